/*
 * Shows a volume gauge that starts at the stored device volume and saves the chosen value when the
 * user presses Back, then goes back to the screen that opened it. While a player is attached, a
 * VolumePoller thread reads the gauge every 300 ms and writes any change into the same shared
 * settings object, then calls applyVolume on the player. Back halts the poller before it writes
 * the final value and saves. The poller also stops by itself once the player is no longer started.
 */
package com.elvonia.ringtonecreator;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

/**
 * Screen with a 0–10 gauge for playback volume. The volume is stored in settings as the device
 * volume in steps of 10. When a player is given, a background poller applies gauge changes to it
 * while the form is open.
 */
public final class DeviceVolumeForm extends Form
        implements CommandListener {
    
    /**
     * Null when no player was given, after Back, or after the poller has seen the player stop.
     */
    private VolumePoller poller;
    private AudioPlayer player;
    private Command backCommand;
    private Gauge volumeGauge;
    private RingtoneSettings settings;
    private Displayable previous;
    /**
     * Set on the first Back so that further commands do nothing.
     */
    private boolean finished;
    
    public DeviceVolumeForm(Displayable previous, AudioPlayer player) {
        super("Device Volume");
        
        this.previous = previous;
        this.player = player;
        
        settings = RingtoneMidlet.getInstance().getPrefs();
        
        // Integer division maps the stored value onto the gauge: 57 becomes 5 and 100 becomes 10,
        // the gauge maximum.
        volumeGauge = new Gauge("", true, 10, settings.getDeviceVolume() / 10);
        append(volumeGauge);
        
        append("\n\nNote: This will not affect the Ringtone volume.");
        
        backCommand = new Command("Back", Command.BACK, 1);
        addCommand(backCommand);
        setCommandListener(this);
        
        if(player != null) {
            poller = new VolumePoller(this);
            poller.start();
        }
    }
    
    public void commandAction(Command c, Displayable d) {
        if(finished) return;
        
        if(c == backCommand) {
            finished = true;
            
            // halt only sets a flag that the loop checks at its top, so a pass already past that
            // check can still write the settings once more.
            if(poller != null) {
                poller.halt();
                poller = null;
            }
            
            // Gauge step 7 is stored as 70, the inverse of the division in the constructor.
            int volume = volumeGauge.getValue() * 10;
            
            settings.setDeviceVolume(volume);
            settings.save();
            RingtoneMidlet.getInstance().showReplacing(previous);
        }
    }
    
    /**
     * Reads the gauge from its own thread and holds the form through a field, using the form's
     * settings, player and poller fields directly.
     */
    private static final class VolumePoller extends Thread {
        private DeviceVolumeForm form;
        private int lastVolume;
        private boolean halted;
        
        public VolumePoller(DeviceVolumeForm form) {
            this.form = form;
            // Starting from the stored volume means an unchanged gauge never triggers applyVolume
            // on the first pass.
            lastVolume = form.settings.getDeviceVolume();
        }
        
        public void run() {
            while(!halted) {
                try {
                    sleep(300);
                } catch(Exception ex) {
                    System.out.println(ex.toString());
                }
                
                try {
                    // When the player has stopped, the thread clears the form's poller reference
                    // and ends. An exception from isStarted is printed and polling goes on.
                    if(!form.player.isStarted()) {
                        form.poller = null;
                        return;
                    }
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
                
                int volume = form.volumeGauge.getValue() * 10;
                
                // Only a change in the gauge reaches the player. The settings are updated here but
                // are saved only by the Back handler.
                if(volume != lastVolume) {
                    lastVolume = volume;
                    form.settings.setDeviceVolume(volume);
                    form.player.applyVolume();
                }
            }
        }
        
        public void halt() {
            halted = true;
        }
    }
}
