/*
 * Lets the user fine-tune a clip's start point, or its end point when the clip is looped, in
 * tenths of a second around a base time. The offset is shown as a knob on a slider and as a
 * mm:ss:mmm label, and is changed by arrow keys while dragging or by touch. Leaving edit mode
 * replays a preview segment through an AudioPlayer. sizeChanged derives every position from the
 * ImageAssets images, and paint and the pointer hit tests use those positions. Next stores the
 * offset in the clip and navigates on, releasing the player. Help, Volume and Back hand control to
 * other screens.
 */
package com.elvonia.ringtonecreator;

import com.nokia.mid.ui.TactileFeedback;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class FineTuneCanvas extends Canvas implements CommandListener {

    /**
     * The clip's file name, drawn in the top bar.
     */
    private String title = "";
    private RingtoneCreator clip;
    private AudioPlayer player;
    private int topBarHeight;
    // variables for thresholds & x & y positions of buttons etc
    //
    private int width, height;
    /**
     * Tenths of a second added to basePosition. clampOffset keeps it within -10..10, or within
     * 0..10 when the range is 10.
     */
    private int offset;
    /**
     * 20 for a window of one second either side of the base, or 10 when the base is 0 so the time
     * never goes below zero.
     */
    private int range;
    /**
     * Milliseconds, as refreshDisplay shows: the displayed time is basePosition + offset * 100.
     */
    private long basePosition;
    
    private int sliderY;
    private int sliderX;
    private int sliderWidth;
    /**
     * x coordinate of the knob centre, because the knob is drawn with HCENTER.
     */
    private int sliderPosition;
    private int sliderCenterY;
    private int titleX;
    private int titleY;
    
    private int buttonY;
    private int playButtonX;
    private int pauseButtonX;
    private int pauseButtonY;
    private int stopButtonX;
    private int stopButtonY;
    
    private int bottomBarY;
    
    private int labelY;
    private int labelX;
    private int labelWidth;
    private int maxSliderX;
    private String timeText;
    
    private TactileFeedback feedback;
    
    private Font font;
    
    private Command backCommand;
    private Command nextCommand;
    private Command volumeCommand;
    private Command helpCommand;
    
    // variables for state (selected ui components)
    //
    private final int
            SLIDER = 0,
            PLAY_BUTTON = 1,
            PAUSE_BUTTON = 2,
            STOP_BUTTON = 3,
            NEXT_BUTTON = 4;
    
    private boolean dragging;
    /**
     * One of the selection constants, or -1 after a pointer release, which highlights nothing.
     */
    private int selection;
    
    // variables for the player
    //
    private byte mode;
    private final static byte
            PLAY = 1,
            PAUSE = 2,
            STOP = 3;
    
    // used for going back to the saved state on cancel
    //
    private int savedSliderPosition;
    private int savedLabelX;
    private long savedBasePosition;
    private String savedTimeText;
    private int savedOffset;
    
    private Command cancelCommand;
    /**
     * While true, all key, pointer and command input is ignored.
     */
    private boolean leaving;
    
    public FineTuneCanvas(RingtoneCreator clip) {
        
        this.clip = clip;
        
        title = this.clip.getFileName();
        
        player = new AudioPlayer();
        
        backCommand = new Command("Back", Command.BACK, 1);
        cancelCommand = new Command("Cancel", Command.SCREEN, 2);
        helpCommand = new Command("Help", Command.HELP, 1);
        nextCommand = new Command("Next", Command.SCREEN, 1);
        volumeCommand = new Command("Volume", "Device Volume", Command.SCREEN, 2);
        
        addCommand(backCommand);
        addCommand(nextCommand);
        addCommand(volumeCommand);
        addHelpCommand();
        
        setCommandListener(this);
        
        // The matching tenths value becomes the starting offset. For example, an end time of 30000
        // with 3 tenths shows 00:30:300.
        if(clip.isLooped()) {
            setTitle("Fine-Tune End");
            setPosition(clip.getEndTime(), clip.getEndTenths());
        } else {
            setTitle("Fine-Tune Start");
            setPosition(clip.getStartTime(), clip.getStartTenths());
        }
        
        // feedback stays null when touch feedback is unsupported or construction throws, and
        // activate checks for that before giving haptic feedback.
        try {
            feedback = new TactileFeedback();
            if(!feedback.isTouchFeedbackSupported())
                feedback = null;
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    
    private void setPosition(long basePosition, int offset) {
        this.basePosition = basePosition;
        this.offset = offset;
        
        // Range depends only on the base, so a clip starting at 0 can be nudged later but never
        // earlier.
        range = 20;
        
        if(this.basePosition == 0) {
            range = 10;
        }
        
        refreshDisplay();
    }
    
    private void addHelpCommand() {
        addCommand(helpCommand);
    }

    protected void sizeChanged(int w, int h) {
        width = w;
        height = h;
        
        // Layout is recomputed when loadImages reloads for a new orientation, or on the first
        // call, while buttonY is still 0.
        if(ImageAssets.loadImages(w, h) || buttonY == 0) {
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                                Font.SIZE_SMALL);
            
            // The sample string sets a fixed label width. maxSliderX is the largest label x that
            // keeps the label fully on screen.
            labelWidth = font.stringWidth("88:88.888");
            maxSliderX = width - labelWidth;
            
            topBarHeight = ImageAssets.topBackground.getHeight();
            
            // On a 640-pixel-wide screen the title is one pixel lower, and its x depends on the
            // height of the top image.
            if(w != 640) {
                titleY = 7;
                titleX = 9;
            } else {
                titleY = 8;
                
                if(ImageAssets.topBackground.getHeight() == 152) {
                    titleX = 9;
                }
                else {
                    titleX = 36;
                }
            }
            
            labelY = 8 + topBarHeight;
            
            // The slider track sits one text line plus 5 pixels below the label's top.
            sliderY = font.getHeight() + 5 + labelY;
            
            sliderX = (width - ImageAssets.slider.getWidth()) / 2;
            sliderWidth = ImageAssets.slider.getWidth();
            sliderCenterY = sliderY + (ImageAssets.slider.getHeight() / 2);
            sliderPosition = sliderX;
            
            bottomBarY = height - ImageAssets.nextButtonOver.getHeight();
            
            // The button row is centred vertically between the space under the slider (its bottom
            // plus one text line plus 4) and the bottom bar.
            int buttonSpaceY = sliderY + ImageAssets.slider.getHeight()
                             + font.getHeight() + 4;
            buttonY = buttonSpaceY + (bottomBarY - buttonSpaceY
                    - ImageAssets.playButton.getHeight()) / 2;
            
            // Five button widths and six gaps. For a width of 240 and 40-pixel buttons the gap is
            // 6 and play starts at 6+40+6 = 52. For a width of 360 the gap of 26 is capped at 16,
            // and the three buttons are centred at (360-152)/2 = 104.
            int spaceWidth = (width - (ImageAssets.playButton.getWidth() * 5)) / 6;
            
            if(spaceWidth > 16) {
                spaceWidth = 16;
                playButtonX = (width - ((ImageAssets.playButton.getWidth() * 3) + spaceWidth * 2)) / 2;
            } else {
                playButtonX = spaceWidth + ImageAssets.playButton.getWidth() + spaceWidth;
            }
            
            pauseButtonX = playButtonX + ImageAssets.playButton.getWidth()
                         + spaceWidth;
            pauseButtonY = buttonY;
            
            stopButtonX = pauseButtonX + ImageAssets.pauseButton.getWidth()
                        + spaceWidth;
            stopButtonY = buttonY;
            
            
            updateLabelPosition();
            refreshDisplay();
        }
    }

    protected void paint(Graphics g) {
        g.setFont(font);
        
        // Drawing order matters: backgrounds first, then the track, the knob and the buttons, with
        // the label and title on top.
        g.drawImage(ImageAssets.topBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(ImageAssets.bottomBackground, 0, topBarHeight,
                Graphics.TOP | Graphics.LEFT);
        
        // draw non-selected ui elements first here
        g.drawImage(ImageAssets.slider, sliderX, sliderY,
                Graphics.TOP | Graphics.LEFT);
        
        // draw slider button
        g.setColor(0xffffff);
        
        // The knob image shows state: moving while dragging, selected when focused, plain
        // otherwise.
        if(selection == SLIDER) {
            if(dragging) {
                g.drawImage(ImageAssets.sliderButtonMoving, sliderPosition, sliderCenterY,
                        Graphics.VCENTER | Graphics.HCENTER);
            } else {
                g.drawImage(ImageAssets.sliderButtonSelected, sliderPosition, sliderCenterY,
                        Graphics.VCENTER | Graphics.HCENTER);
            }
        } else {
            g.drawImage(ImageAssets.sliderButton, sliderPosition, sliderCenterY,
                        Graphics.VCENTER | Graphics.HCENTER);
        }
        
        // draw play button
        if(selection == PLAY_BUTTON) {
            g.drawImage(ImageAssets.playButtonOver, playButtonX, buttonY,
                    Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(ImageAssets.playButton, playButtonX, buttonY,
                        Graphics.TOP | Graphics.LEFT);
        }
        
        // draw pause button
        if(selection == PAUSE_BUTTON) {
            g.drawImage(ImageAssets.pauseButtonOver, pauseButtonX, pauseButtonY,
                    Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(ImageAssets.pauseButton, pauseButtonX, pauseButtonY,
                        Graphics.TOP | Graphics.LEFT);
        }
        
        // draw stop button
        if(selection == STOP_BUTTON) {
            g.drawImage(ImageAssets.stopButtonOver, stopButtonX, stopButtonY,
                    Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(ImageAssets.stopButton, stopButtonX, stopButtonY,
                        Graphics.TOP | Graphics.LEFT);
        }
        
        // Next has no plain image. It is drawn only while selected, over the bottom bar at the
        // left edge.
        if(selection == NEXT_BUTTON) {
            g.drawImage(ImageAssets.nextButtonOver, 0, bottomBarY,
                    Graphics.TOP | Graphics.LEFT);
        }
        
        // draw slider position text
        g.drawString(timeText, labelX, labelY,
                Graphics.TOP | Graphics.LEFT);
        
        // The title is drawn only when the top image is taller than one pixel.
        if(ImageAssets.topBackground.getHeight() > 1) {
            g.drawString(title, titleX, titleY, 
                    Graphics.TOP | Graphics.LEFT);
        }
    }
    
    private void updateLabelPosition() {
        // Centres the label on the knob, then clamps it. With the knob at 10 and a label width of
        // 60, -20 becomes 0.
        labelX = sliderPosition - labelWidth / 2;
        
        if(labelX < 0) {
            labelX = 0;
        } else if(labelX > maxSliderX) {
            labelX = maxSliderX;
        }
    }
    
    private void clampOffset() {
        // With range 10 the offset is kept within 0..10, otherwise within -10..10.
        if(range == 10) {
            if(offset < 0) {
                offset = 0;
            } else if(offset > range) {
                offset = range;
            }
        } else if(offset < -10) {
            offset = -10;
        } else if(offset > 10) {
            offset = 10;
        }
    }
    
    private void nudgeOffset(int increment) {
        offset += increment;
        
        clampOffset();
        refreshDisplay();
    }
    
    private void refreshDisplay() {
        // format position text
        //
        long pos = basePosition + (offset * 100);
        // pos 83450 splits into 1 minute, 23 seconds and 450 ms, giving "01:23:450". 5 ms is
        // padded to "005".
        int timeMinutes = (int)((pos / 1000) / 60);
        int timeSeconds = (int)((pos / 1000) % 60);
        int timeMilliseconds = (int)(pos % 1000);
        
        StringBuffer str = new StringBuffer();
        
        if(timeMinutes < 10) {
            str.append(0);
        }
        
        str.append(timeMinutes).append(":");
        
        if(timeSeconds < 10) {
            str.append(0);
        }
        
        str.append(timeSeconds).append(":");
        
        if(timeMilliseconds < 10) {
            str.append("00");
        } else if(timeMilliseconds < 100) {
            str.append("0");
        }
        
        str.append(timeMilliseconds);
        timeText = str.toString();
        // --end formatting
        
        float fraction;
        
        // For range 20, offset -10 maps to 0 and offset 0 maps to the middle. With sliderX 20,
        // width 200 and offset 0 the knob lands at 0.5*200+20 = 120.
        if(range == 10) {
            fraction = ((float)(offset) / range);
        } else {
            fraction = ((float)(offset + 10) / range);
        }
        
        if(!Float.isInfinite(fraction)) {
            sliderPosition = (int)(fraction * sliderWidth) + sliderX;
        }
        
        updateLabelPosition();
        
        repaint();
    }
    
    protected void keyPressed(int keyCode) {
        if(leaving) return;
        
        // device select key
        if(keyCode == -5) {
            activate(false);
            return;
        }
        
        int action = getGameAction(keyCode);
        
        // While dragging, Left and Right move by one tenth and Up and Down by two, each clamped.
        if(dragging) {
            if(action == LEFT) {
                nudgeOffset(-1);
                return;
            } else if(action == UP) {
                nudgeOffset(-2);
                return;
            } else if(action == RIGHT) {
                nudgeOffset(1);
                return;
            } else if(action == DOWN) {
                nudgeOffset(2);
                return;
            }
        } else {
            // Left and Right move only among Play, Pause and Stop. With nothing selected (-1),
            // Right selects the slider and Down selects Next, while Left and Up do nothing.
            if(action == LEFT) {
                if(selection > PLAY_BUTTON && selection != NEXT_BUTTON) {
                    setSelection(selection - 1);
                    return;
                }
            } else if(action == RIGHT) {
                if(selection < STOP_BUTTON && selection != SLIDER) {
                    setSelection(selection + 1);
                    return;
                }
            } else if(action == UP) {
                if(selection == NEXT_BUTTON) {
                    setSelection(PLAY_BUTTON);
                    return;
                } else if(selection > SLIDER) {
                    setSelection(SLIDER);
                    return;
                }
            } else if(action == DOWN) {
                if(selection == SLIDER) {
                    setSelection(PLAY_BUTTON);
                    return;
                } else if(selection != NEXT_BUTTON) {
                    setSelection(NEXT_BUTTON);
                }
            }
        }
    }
    
    private void setSelection(int selectedComponent) {
        selection = selectedComponent;
        repaint();
    }
    
    /**
     * Holding an arrow keeps moving the offset, but only in edit mode. Focus changes need separate
     * presses.
     */
    protected void keyRepeated(int keyCode) {
        if(leaving) return;
        
        if(dragging) {
            int action = getGameAction(keyCode);
            
            if(action == LEFT) {
                nudgeOffset(-1);
                return;
            } else if(action == UP) {
                nudgeOffset(-2);
                return;
            } else if(action == RIGHT) {
                nudgeOffset(1);
                return;
            } else if(action == DOWN) {
                nudgeOffset(2);
                return;
            }
        }
    }
    
    protected void pointerDragged(int x, int y) {
        if(leaving) return;
        
        if(dragging) {
            // The touch x sets the offset directly. With sliderX 20, width 200 and x 170 the
            // fraction is 0.75, which gives 15-10 = 5 for range 20 or 7 for range 10.
            float fraction = (float)(x - sliderX) / sliderWidth;
            
            if(!Float.isInfinite(fraction)) {
                if(fraction < 0) {
                    fraction = 0;
                } else if(fraction > 1) {
                    fraction = 1;
                }
                
                offset = (int)(range * fraction);
                
                if(range > 10) {
                    offset -= 10;
                }
                
                clampOffset();
                refreshDisplay();
            }
        }
    }
    
    protected void pointerReleased(int x, int y) {
        if(leaving) return;

        // Ending a drag plays the preview at the new offset and leaves edit mode. The highlight is
        // cleared whether or not a drag happened.
        if(dragging) {
            mode = PLAY;
            commitPlayback();
            removeCommand(cancelCommand);
            addHelpCommand();
            dragging = !dragging;
        }
        
        setSelection(-1);
    }

    protected void pointerPressed(int x, int y) {
        if(leaving) return;

        // Hits are tested from the bottom up: the bottom bar, the button row, then the slider
        // band. The slider band accepts touches within one knob width either side of the knob and
        // down to twice the track height below its top.
        if(y >= bottomBarY) {
            setSelection(NEXT_BUTTON);
            activate(true);
        } else if(y >= buttonY) {
            if(y <= buttonY + ImageAssets.playButton.getHeight()) {
                if(x >= stopButtonX) {
                    if(x <= stopButtonX + ImageAssets.stopButton.getWidth()) {
                        setSelection(STOP_BUTTON);
                        activate(true);
                    }
                } else if(x >= pauseButtonX) {
                    if(x <= pauseButtonX + ImageAssets.pauseButton.getWidth()) {
                        setSelection(PAUSE_BUTTON);
                        activate(true);
                    }
                } else if(x >= playButtonX) {
                    if(x <= playButtonX + ImageAssets.playButton.getWidth()) {
                        setSelection(PLAY_BUTTON);
                        activate(true);
                    }
                }
            }
        } else if(y >= topBarHeight - 80) {
            if(y <= sliderY + (ImageAssets.slider.getHeight() << 1)) {
                if(x >= sliderPosition - ImageAssets.sliderButton.getWidth()
                   && x <= sliderPosition + ImageAssets.sliderButton.getWidth()) {
                    setSelection(SLIDER);
                    activate(true);
                }
            }
        }
    }
    
    /**
     * Restarts the preview: closes the player, loads the segment extractSegment gives for the
     * current offset, and resumes. Errors are printed and ignored.
     */
    private void commitPlayback() {
        try {
            player.close();
            player.load(clip.extractSegment(clip.isLooped() ? -2 : 5, offset));
            player.resume();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void activate(boolean fromTouch) {
        // Haptic feedback is given only for touch and only when feedback exists.
        if(fromTouch && feedback != null) {
            try {
                feedback.directFeedback(1);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
        
        // The first activation snapshots the displayed state and enters edit mode. The second
        // plays the preview and leaves it. Cancel is offered only for key-started edits, because
        // touch edits end on release.
        if(selection == SLIDER) {
            if(dragging) {
                mode = PLAY;
                commitPlayback();
                removeCommand(cancelCommand);
                addHelpCommand();
            } else {
                savedSliderPosition = sliderPosition;
                savedLabelX = labelX;
                savedBasePosition = basePosition;
                savedTimeText = timeText;
                savedOffset = offset;

                if(!fromTouch) {
                    addCommand(cancelCommand);
                    removeCommand(helpCommand);
                }
            }
            
            dragging = !dragging;
            repaint();
        } else if(selection == PLAY_BUTTON) {
            try {
                // Play always restarts the preview from the current offset and leaves mode at
                // PLAY.
                if(player.isStarted() || mode != PAUSE) {
                    mode = PLAY;
                }
                
                commitPlayback();
                
                mode = PLAY;
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        } else if(selection == PAUSE_BUTTON) {
            try {
                // If the player is running, Pause only stops it. Otherwise it restarts the preview
                // from the offset's start. After Stop, mode becomes PLAY first.
                if(mode == STOP) {
                    mode = PLAY;
                } else {
                    mode = PAUSE;
                }
                
                if(player.isStarted()) {
                    try {
                        player.stop();
                    } catch(Exception ex) {
                        System.out.println(ex.toString());
                    }
                    
                    return;
                }
                
                commitPlayback();
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        } else if(selection == STOP_BUTTON) {
            try {
                // Setting STOP makes the next Pause press restart playback and not stay paused.
                mode = STOP;
                player.stop();
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        } else if(selection == NEXT_BUTTON) {
            saveAndReturn();
        }
    }
 
    /**
     * Closes and drops the player, stores the offset as end tenths or start tenths, then navigates
     * to state 6 or 3. leaving is set only after navigation returns, so an exception leaves the
     * canvas active.
     */
    private void saveAndReturn() {
        try {
            player.close();
            releasePlayer();
            
            if(clip.isLooped()) {
                clip.setEndTenths(offset);
                RingtoneMidlet.getInstance().navigate((byte) 6);
            } else {
                clip.setStartTenths(offset);
                RingtoneMidlet.getInstance().navigate((byte) 3);
            }
            
            leaving = true;
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public void commandAction(Command c, Displayable d) {
        // Help, Volume, Next (once it has moved on) and Back set leaving, blocking all input until
        // resume() is called.
        if(leaving) return;
        
        if(c == helpCommand) {
            leaving = true;
            // Playback is stopped before help is shown, and mode records STOP.
            if(player != null) {
                try {
                    mode = STOP;
                    player.stop();
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
            
            RingtoneMidlet.getInstance().showHelp();
        } else if(c == volumeCommand) {
            leaving = true;
            // The volume form gets this canvas as the screen to return to, and the player for live
            // volume changes.
            RingtoneMidlet.getInstance().show(new DeviceVolumeForm(this, player));
        } else if(c == nextCommand) {
            saveAndReturn();
        } else if(c == cancelCommand) {
            // load back saved states
            //
            sliderPosition = savedSliderPosition;
            labelX = savedLabelX;
            basePosition = savedBasePosition;
            timeText = savedTimeText;
            offset = savedOffset;
            
            removeCommand(cancelCommand);
            addHelpCommand();
            
            dragging = false;
            refreshDisplay();
        } else if(c == backCommand) {
            leaving = true;
            // Back discards the current offset without storing it in the clip.
            RingtoneMidlet.getInstance().advanceState();
        }
    }
    
    /**
     * Closes the player and sets it to null. Help checks for null before stopping it.
     */
    public void releasePlayer() {
        if(player != null) {
            try {
                player.close();
            } catch(Exception ex) {
                ex.printStackTrace();
            }
            
            player = null;
        }
    }
    
    /**
     * Clears leaving so that input is accepted again after another screen hands control back.
     */
    public void resume() {
        leaving = false;
    }

}
