/*
 * Keeps the UI images in public static fields that are shared by every screen using them.
 * loadImages fills them from application resources. It picks the backgrounds, slider and
 * next-button images by orientation and loads the remaining images from the same paths in both
 * orientations. The fields stay null until the first call, so FineTuneCanvas calls loadImages in
 * sizeChanged before any of its layout code reads them.
 */
package com.elvonia.ringtonecreator;

import javax.microedition.lcdui.Image;

public final class ImageAssets {

    public static Image topBackground;
    public static Image bottomBackground;
            
    public static Image slider;
    public static Image sliderButton;
    public static Image sliderButtonMoving;
    public static Image sliderButtonSelected;
    
    public static Image playButton;
    public static Image playButtonOver;
    public static Image pauseButton;
    public static Image pauseButtonOver;
    public static Image stopButton;
    public static Image stopButtonOver;
    
    public static Image setButton;
    public static Image setButtonOver;
    public static Image cancelButton;
    public static Image cancelButtonOver;
    
    public static Image nextButtonOver;
    
    /**
     * Orientation of the last load, compared with the new one to decide whether to reload.
     */
    private static boolean landscape;
    
    public static boolean loadImages(int w, int h) {
        boolean landscape = (w > h);
        
        // The first call always loads, because topBackground is still null. Later calls reload
        // only when the orientation flips. A square screen counts as portrait.
        if(ImageAssets.landscape != landscape || topBackground == null) {
            ImageAssets.landscape = landscape;
        } else
            return false;
        
        // An exception stops loading the remaining images, and the method still returns true, so
        // later fields keep their earlier images or stay null.
        try {
            if(landscape) {
                topBackground = Image.createImage("/landscape/bg_top.jpg");
                bottomBackground = Image.createImage("/landscape/bg_bottom.jpg");
                slider = Image.createImage("/landscape/slider.png");
                nextButtonOver = Image.createImage("/landscape/next_over.png");
            } else {
                topBackground = Image.createImage("/bg_top.jpg");
                bottomBackground = Image.createImage("/bg_bottom.jpg");
                slider = Image.createImage("/slider.png");
                nextButtonOver = Image.createImage("/next_over.png");
            }
            
            // These images come from the same paths in both orientations.
            sliderButton = Image.createImage("/slider_button.png");
            sliderButtonMoving = Image.createImage("/slider_button_moving.png");
            sliderButtonSelected = Image.createImage("/slider_button_selected.png");
            
            playButton = Image.createImage("/play.png");
            playButtonOver = Image.createImage("/play_over.png");
            pauseButton = Image.createImage("/pause.png");
            pauseButtonOver = Image.createImage("/pause_over.png");
            stopButton = Image.createImage("/stop.png");
            stopButtonOver = Image.createImage("/stop_over.png");
            
            setButton = Image.createImage("/set.png");
            setButtonOver = Image.createImage("/set_over.png");
            cancelButton = Image.createImage("/cancel.png");
            cancelButtonOver = Image.createImage("/cancel_over.png");
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        
        return true;
    }
    
}
