/*
 * Lets the user pick a position in the loaded song: the ringtone start, or its end when the
 * creator is looped. sizeChanged derives the whole layout from the image sizes, and paint draws
 * the slider, seven selectable elements and three time labels. Keys and pointer move
 * selectedButton, and activateSelected runs the chosen action on the AudioPlayer. While the player
 * runs, a PlaybackThread calls updateStartLabel with its media time. saveRingtone writes
 * positionMillis into the creator before navigating on.
 */
package com.elvonia.ringtonecreator;

import com.nokia.mid.ui.TactileFeedback;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.MediaException;

import unnamed.FrameIndex;

/**
 * A canvas that displays the form used to pick the start/end of a ringtone.
 */
final class RangeCanvas extends Canvas implements CommandListener {

	private Command exitCommand;
	private Command backCommand;
	private Command cancelCommand;
	private Command selectMusicCommand;
	private Command helpCommand;
	private Command nextCommand;
	private Command volumeCommand;
	private Command aboutCommand;

	/**
	 * Values of playMode. Its initial value, zero, matches none of them, so applyPlayback does
	 * nothing on a stopped player until Play or Pause sets one.
	 */
	private static final byte PLAY = 0x01;
	private static final byte PAUSE = 0x02;
	private static final byte STOP = 0x03;

	private int nameX;
	private int nameY;

	private int sliderX;
	private int sliderY;
	private int sliderWidth;

	private int markerY;
	private int firstButtonX;
	private int firstButtonY;
	private int secondButtonX;
	private int secondButtonY;
	private int thirdButtonX;
	private int thirdButtonY;
	private int fourthButtonX;
	private int fourthButtonY;
	private int fifthButtonX;
	private int fifthButtonY;

	private RingtoneCreator ringtone;
	private AudioPlayer player;
	/**
	 * 0 is the slider marker, 1 to 5 the button row from left to right, and 6 the Next bar;
	 * pointerReleased sets -1 so nothing is highlighted.
	 */
	private int selectedButton;
	/**
	 * True while the marker is being moved, so arrow keys seek instead of changing the selection.
	 */
	private boolean scrubbing;
	private int markerX;
	private int startLabelX;
	private int startLabelY;
	private long startLabelMillis;
	private String startLabel;
	private int endLabelX;
	private int endLabelY;

	private long durationMillis;
	private String durationLabel;

	private int positionLabelX;
	private int positionLabelY;
	private long positionMillis;
	private String positionLabel;

	/**
	 * Width of "88:88", used to keep every time label inside the screen.
	 */
	private int timeLabelWidth;
	/**
	 * Largest x for the centred position label, so the label still fits at the right edge.
	 */
	private int maxMarkerX;

	private PlaybackThread playbackThread;
	private Font font;

	private int buttonRowY;
	private int secondRowY;

	private int progressX;
	private int progressY;
	private int progressWidth;
	private int progressHeight;

	/**
	 * Snapshot taken when key or touch scrubbing starts, and restored by the Cancel command.
	 */
	private int savedMarkerX;
	private int savedLabelX;
	private long savedPositionMillis;
	private String savedPositionLabel;
	/**
	 * Set when control passes to another screen; every key and pointer handler returns at once
	 * while it is set.
	 */
	private boolean leaving;
	/**
	 * Lower bound of the selectable range: 0 when picking the start, or the creator's end bound
	 * when picking the end.
	 */
	private long startMillis;

	private String songName = "No Song";

	private int canvasWidth;
	private int canvasHeight;
	private TactileFeedback feedback;
        
	public RangeCanvas(RingtoneCreator ringtone) {
		this.durationLabel = "00:00";
		this.positionLabel = "00:00";
		this.ringtone = ringtone;

		this.cancelCommand = new Command("Cancel", Command.SCREEN, 2);
		this.helpCommand = new Command("Help", Command.HELP, 1);
		this.nextCommand = new Command("Next", Command.SCREEN, 1);
		this.volumeCommand = new Command("Volume", "Device Volume",
				Command.SCREEN, 2);

		// when choosing the end, Back replaces Exit, Select Music and About
		if (this.ringtone != null && this.ringtone.getIndex() != null
				&& this.ringtone.isLooped()) {
			this.backCommand = new Command("Back", Command.BACK, 1);
			addCommand(this.backCommand);
		} else {
			this.selectMusicCommand = new Command("Select Music", Command.SCREEN,
					0);
			this.exitCommand = new Command("Exit", Command.EXIT, 1);
			aboutCommand = new Command("About", Command.SCREEN, 10);
			addCommand(this.exitCommand);
		}

		addMenuCommands();

		setCommandListener(this);

		// Uses the same looped test as the command setup above, so the title and the Back command
		// always go together.
		if (ringtone != null && ringtone.getIndex() != null
				&& ringtone.isLooped()) {

			setTitle("Choose End");
			resetStart(ringtone.getEndBound());
		} else {
			setTitle("Choose Start");

			resetStart(0);
		}
                
                try
                {                    
                    // If the constructor throws, feedback stays null and activateSelected skips
                    // the vibration. It is also dropped when touch feedback is unsupported.
                    this.feedback = new TactileFeedback();            
                    
                    if (!this.feedback.isTouchFeedbackSupported())
                    {
                        this.feedback = null;
                    }
                    
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
	}

	/**
	 * Puts the range floor, start label and position on the same value, so the marker starts at
	 * the slider's left end.
	 */
	private void resetStart(long startMillis) {
		this.startMillis = startMillis;
		startLabelMillis = startMillis;
		startLabel = RingtoneCreator.formatTime(startLabelMillis);
		positionMillis = startLabelMillis;
		positionLabel = startLabel;
	}

	public final void loadSong() throws IOException, MediaException {
		int frameCount = 0;

		// Does nothing without an index and a path, which leaves player null so hasPlayer later
		// asks for music.
		if (ringtone != null && ringtone.getIndex() != null
				&& ringtone.hasPath()) {

			FrameIndex index = ringtone.getIndex();
			frameCount = (index.table != null ? index.table.length : 0);
			// Each index table entry counts as one second, so a 180-entry table gives 180000 ms;
			// no table gives a duration of 0.
			durationMillis = frameCount * 1000;

			durationLabel = RingtoneCreator.formatTime(durationMillis);

			songName = ringtone.getFileName();

			// Created last, so if it throws the labels already show the new song; FileLoadThread
			// then calls clearSong.
			player = new AudioPlayer(ringtone.getPath());
		}
	}

	public final void clearSong() {
		durationMillis = 0;
		durationLabel = "00:00";
		songName = "No Song";
	}

	private void addMenuCommands() {
		if (this.selectMusicCommand != null) {
			addCommand(this.selectMusicCommand);
		}

		if (aboutCommand != null) {
			addCommand(aboutCommand);
		}

		addCommand(helpCommand);
		addCommand(volumeCommand);
		addCommand(nextCommand);
	}

	protected final void sizeChanged(int w, int h) {
		canvasWidth = w;
		canvasHeight = h;

		// Recomputes the layout when loadImages reports a change, or on the first call while
		// firstButtonY is still 0.
		if (ImageAssets.loadImages(w, h) || firstButtonY == 0) {
			font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
					Font.SIZE_SMALL);

			secondRowY = ImageAssets.topBackground.getHeight();
			timeLabelWidth = font.stringWidth("88:88");
			maxMarkerX = canvasWidth - timeLabelWidth;

			// song name position for the supported screen layouts
			if (canvasWidth == 640) {
				if (ImageAssets.topBackground.getHeight() == 152) {
					nameX = 9;				
				}
				else {
					nameX = 36;
				}
				
				nameY = 8;
			} else {
				nameX = 9;
				nameY = 7;
			}

			positionLabelY = secondRowY + 8;

			sliderY = positionLabelY + font.getHeight() + 5;

			progressHeight = 5;

			startLabelX = 0;

			endLabelX = canvasWidth - timeLabelWidth;
			endLabelY = positionLabelY;

			// Centres the slider image horizontally; the marker starts at its left end and the
			// progress bar one pixel inside it.
			sliderX = (canvasWidth - ImageAssets.slider.getWidth()) / 2;
			sliderWidth = ImageAssets.slider.getWidth();
			markerY = sliderY + ImageAssets.slider.getHeight() / 2;

			markerX = sliderX;

			progressX = sliderX + 1;
			progressY = sliderY + ImageAssets.slider.getHeight() / 2;

			progressWidth = 0;
			startLabelY = sliderY + ImageAssets.slider.getHeight() + 4;
			endLabelY = startLabelY;

			buttonRowY = canvasHeight - ImageAssets.nextButtonOver.getHeight();
			// Centres the buttons between the bottom of the start label and the Next bar. For
			// example, label bottom 100, buttonRowY 300 and button height 40 give 100 + (200 - 40)
			// / 2 = 180.
			int buttonY = (startLabelY + font.getHeight())
					+ (buttonRowY - (startLabelY + font.getHeight()) - ImageAssets.playButton
							.getHeight()) / 2;

			// Splits the spare width into six gaps around five play-sized buttons, capping gaps at
			// 16 pixels and centring the row. For example, width 360 and button width 48 give (360
			// - 240) / 6 = 20, capped to 16, so firstButtonX = (360 - 304) / 2 = 28.
			int buttonSpacing = (canvasWidth - ImageAssets.playButton
					.getWidth() * 5) / 6;

			if (buttonSpacing > 16) {
				buttonSpacing = 16;
				firstButtonX = (canvasWidth - (ImageAssets.playButton.getWidth()
						* 5 + (buttonSpacing * 4))) / 2;
			} else {
				firstButtonX = buttonSpacing;
			}

			firstButtonY = buttonY;

			secondButtonX = firstButtonX + ImageAssets.playButton.getWidth()
					+ buttonSpacing;
			secondButtonY = buttonY;

			thirdButtonX = secondButtonX + ImageAssets.pauseButton.getWidth()
					+ buttonSpacing;
			thirdButtonY = buttonY;

			fourthButtonX = thirdButtonX + ImageAssets.stopButton.getWidth()
					+ buttonSpacing;
			fourthButtonY = buttonY;

			fifthButtonX = fourthButtonX + ImageAssets.setButton.getWidth()
					+ buttonSpacing;
			fifthButtonY = buttonY;

			// Re-places the label, marker and progress bar for the current position using the new
			// sizes.
			clampMarker();
			updatePosition();
			syncLabels();
		}
	}

	protected final void paint(Graphics g) {
		g.setFont(font);

		// top background
		g.drawImage(ImageAssets.topBackground, 0, 0, Graphics.TOP
				| Graphics.LEFT);

		// bottom background
		g.drawImage(ImageAssets.bottomBackground, 0, secondRowY, Graphics.TOP
				| Graphics.LEFT);

		g.drawImage(ImageAssets.slider, sliderX, sliderY, Graphics.TOP
				| Graphics.LEFT);

		// The progress bar is drawn after the slider image and before the marker, so the marker
		// sits on top of it.
		g.setColor(0x00C5C5B4);
		g.fillRect(progressX, progressY, progressWidth, progressHeight);
		g.setColor(0x00FFFFFF);

		if (selectedButton == 0) {
			if (scrubbing) {
				g.drawImage(ImageAssets.sliderButtonMoving, markerX, markerY,
						Graphics.VCENTER | Graphics.HCENTER);
			} else {
				g.drawImage(ImageAssets.sliderButtonSelected, markerX, markerY,
						Graphics.VCENTER | Graphics.HCENTER);
			}
		} else {
			g.drawImage(ImageAssets.sliderButton, markerX, markerY,
					Graphics.VCENTER | Graphics.HCENTER);
		}

		if (selectedButton == 1) {
			g.drawImage(ImageAssets.playButtonOver, firstButtonX, firstButtonY,
					Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawImage(ImageAssets.playButton, firstButtonX, firstButtonY,
					Graphics.TOP | Graphics.LEFT);
		}

		if (selectedButton == 2) {
			g.drawImage(ImageAssets.pauseButtonOver, secondButtonX,
					secondButtonY, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawImage(ImageAssets.pauseButton, secondButtonX, secondButtonY,
					Graphics.TOP | Graphics.LEFT);
		}

		if (selectedButton == 3) {
			g.drawImage(ImageAssets.stopButtonOver, thirdButtonX, thirdButtonY,
					Graphics.TOP | Graphics.LEFT);
		} else {

			g.drawImage(ImageAssets.stopButton, thirdButtonX, thirdButtonY,
					Graphics.TOP | Graphics.LEFT);
		}

		if (selectedButton == 4) {
			g.drawImage(ImageAssets.setButtonOver, fourthButtonX,
					fourthButtonY, Graphics.TOP | Graphics.LEFT);
		} else {

			g.drawImage(ImageAssets.setButton, fourthButtonX, fourthButtonY,
					Graphics.TOP | Graphics.LEFT);
		}

		if (selectedButton == 5) {
			g.drawImage(ImageAssets.cancelButtonOver, fifthButtonX,
					fifthButtonY, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawImage(ImageAssets.cancelButton, fifthButtonX, fifthButtonY,
					Graphics.TOP | Graphics.LEFT);
		}

		// The Next bar has only a highlighted image; unselected, the background shows through.
		if (selectedButton == 6) {
			g.drawImage(ImageAssets.nextButtonOver, 0, buttonRowY,
					Graphics.TOP | Graphics.LEFT);
		}

		g.drawString(startLabel, 0, startLabelY, Graphics.TOP
				| Graphics.LEFT);
		g.drawString(durationLabel, endLabelX, endLabelY, Graphics.TOP
				| Graphics.LEFT);
		g.drawString(positionLabel, positionLabelX, positionLabelY, Graphics.TOP
				| Graphics.LEFT);

		if (ImageAssets.topBackground.getHeight() > 1) {			
			g.drawString(songName, nameX, nameY, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Centres the position label on the marker, then clamps it. With a label width of 30 and
	 * maxMarkerX of 210, markerX 10 gives -5, clamped to 0, and markerX 230 gives 215, clamped to
	 * 210.
	 */
	private void clampMarker() {
		positionLabelX = markerX - timeLabelWidth / 2;
		if (positionLabelX < 0) {
			positionLabelX = 0;
		} else if (positionLabelX > maxMarkerX) {
			positionLabelX = maxMarkerX;
		}
	}

	/**
	 * Moves by whole seconds, kept within startMillis to durationMillis - 1000. With start 0 and
	 * duration 60000, 55000 + 10 s gives 65000, which becomes 59000.
	 */
	private void seekBy(int seconds) {
		positionMillis += seconds * 1000;

		if (positionMillis < startMillis) {
			positionMillis = startMillis;
		} else if (positionMillis >= durationMillis) {
			positionMillis = durationMillis - 1000L;
		}

		updatePosition();
	}

	/**
	 * Only the upper clamp is applied here. syncLabels then copies the position into the start
	 * label and the progress bar.
	 */
	public final void setPosition(long ms) {
		positionMillis = ms;

		if (positionMillis >= durationMillis) {
			positionMillis = durationMillis - 1000L;
		}

		updatePosition();
		syncLabels();
	}

	private void updatePosition() {
		positionLabel = RingtoneCreator.formatTime(positionMillis);

		// Maps the position linearly onto the slider. With start 0, duration 60000 and position
		// 15000, slider x 20 and width 200 give ratio 0.25 and markerX 70. A zero range with a
		// nonzero offset is infinite and leaves the marker where it was. 0/0 is NaN, which casts
		// to 0 and puts the marker at sliderX.
		float ratio = ((float) (positionMillis - startMillis) / (float) (durationMillis - startMillis));

		if (!Float.isInfinite(ratio)) {
			markerX = ((int) (ratio * (float) sliderWidth)) + sliderX;
		}

		clampMarker();
		repaint();
	}

	private void syncLabels() {
		startLabel = positionLabel;
		updateProgress(positionMillis);
		repaint();
	}

	protected final void keyPressed(int keyCode) {
		if (leaving) {
			return;
		}

		// -5 is the centre select key
		if (keyCode == -5) {
			activateSelected(false);
			return;
		}

		int gameAction = getGameAction(keyCode);
		// While scrubbing, LEFT and RIGHT step one second, and UP and DOWN step ten seconds back
		// or forward.
		if (scrubbing) {
			if (gameAction == LEFT) {
				seekBy(-1);
			} else if (gameAction == UP) {
				seekBy(-10);
			} else if (gameAction == RIGHT) {
				seekBy(1);
			} else if (gameAction == DOWN) {
				seekBy(10);
			}
		} else {
			// LEFT and RIGHT walk buttons 1 to 5 and stop at both ends. UP goes from Next to Play,
			// or from a button to the marker. DOWN goes from the marker to Play, or from a button
			// to Next. From -1, RIGHT selects the marker and DOWN selects Next.
			if (gameAction == LEFT) {
				if (selectedButton > 1 && selectedButton != 6) {
					selectButton(selectedButton - 1);
				}
			} else if (gameAction == RIGHT) {
				if (selectedButton < 5 && selectedButton != 0) {
					selectButton(selectedButton + 1);
				}
			} else if (gameAction == UP) {
				if (selectedButton == 6) {
					selectButton(1);
				} else if (selectedButton > 0) {
					selectButton(0);
				}
			} else if (gameAction == DOWN) {
				if (selectedButton == 0) {
					selectButton(1);
				} else if (selectedButton != 6) {
					selectButton(6);
				}
			}
		}
	}

	private void selectButton(int button) {
		selectedButton = button;
		repaint();
	}

	protected final void keyRepeated(int keyCode) {
		if (leaving) {
			return;
		}

		// Held keys seek in larger steps: 30 seconds sideways, 60 seconds up or down.
		if (scrubbing) {
			int gameAction = getGameAction(keyCode);
			if (gameAction == LEFT) {
				seekBy(-30);
			} else if (gameAction == UP) {
				seekBy(-60);
			} else if (gameAction == RIGHT) {
				seekBy(30);
			} else if (gameAction == DOWN) {
				seekBy(60);
			}
		}
	}

	protected final void pointerDragged(int x, int y) {
		if (leaving) {
			return;
		}

		if (scrubbing) {
			// Turns x into a fraction of the slider clamped to 0..1 and maps it onto the range.
			// With a slider at 20..220, x 120 and range 0..60000, the position is 30000.
			float ratio = ((float) (x - sliderX) / (float) sliderWidth);

			if (!Float.isInfinite(ratio)) {
				if (ratio < 0.0F) {
					ratio = 0.0F;
				} else if (ratio > 1.0F) {
					ratio = 1.0F;
				}

				long diff = (long) ((float) (durationMillis - startMillis) * ratio);

				positionMillis = startMillis + diff;

				if (positionMillis >= durationMillis) {
					positionMillis = durationMillis - 1000L;
				}

				updatePosition();
			}
		}
	}

	protected final void pointerReleased(int x, int y) {
		if (leaving) {
			return;
		}

		// Ends a touch scrub by playing from the new position and restoring the menu. A
		// touch-started scrub never added Cancel, so removing it then has no effect.
		if (scrubbing) {
			playMode = PLAY;
			applyPlayback();
			removeCommand(cancelCommand);
			addMenuCommands();
			scrubbing = !scrubbing;
		}

		// Clears the highlight after every release, whatever was touched.
		selectButton(-1);
	}

	protected final void pointerPressed(int x, int y) {
		if (leaving) {
			return;
		}

		// Hit-tests from the bottom up: the Next bar, then the button row right to left so each
		// test needs only a left edge plus a width, then a band around the slider within one
		// marker width of the marker.
		if (y >= buttonRowY) {
			selectButton(6);
			activateSelected(true);
		} else if (y >= firstButtonY) {
			if (y <= firstButtonY + ImageAssets.playButton.getHeight()) {
				if (x >= fifthButtonX) {
					if (x <= fifthButtonX + ImageAssets.cancelButton.getWidth()) {
						selectButton(5);
						activateSelected(true);
					}
				} else if (x >= fourthButtonX) {
					if (x <= fourthButtonX + ImageAssets.setButton.getWidth()) {
						selectButton(4);
						activateSelected(true);
					}
				} else if (x >= thirdButtonX) {
					if (x <= thirdButtonX + ImageAssets.stopButton.getWidth()) {
						selectButton(3);
						activateSelected(true);
					}
				} else if (x >= secondButtonX) {
					if (x <= secondButtonX + ImageAssets.pauseButton.getWidth()) {
						selectButton(2);
						activateSelected(true);
					}
				} else if (x >= firstButtonX) {
					if (x <= firstButtonX + ImageAssets.playButton.getWidth()) {
						selectButton(1);
						activateSelected(true);
					}
				}
			}
		} else if (y >= secondRowY - 80 && y <= sliderY + ImageAssets.slider.getHeight()*2) {
			if (x >= markerX - ImageAssets.sliderButton.getWidth()) {
				if (x <= markerX + ImageAssets.sliderButton.getWidth()){
					selectButton(0);
					activateSelected(true);
				}
			}
		}
	}

	private void applyPlayback() {
		try {

			if (hasPlayer()) {

				// A stopped player in PLAY mode resumes and seeks, while in PAUSE mode play
				// continues from where it stopped; a running player only seeks. The range start
				// seeks to startMillis directly, and other positions go through the index's
				// offsetAtMillis.
				if (!player.isStarted()) {
					if (playMode == PLAY) {
						player.resume();
						if (positionMillis == startMillis) {
							player.setMediaTime(startMillis);
						} else {
							player.setMediaTime(ringtone.getIndex()
									.offsetAtMillis(positionMillis));
						}
					} else if (playMode == PAUSE) {
						player.play();
					}
				} else {
					if (positionMillis == startMillis) {
						player.setMediaTime(startMillis);
					} else {
						player.setMediaTime(ringtone.getIndex().offsetAtMillis(
								positionMillis));
					}
				}

				// The thread is started once and afterwards woken with notify on itself, which is
				// the lock it waits on while the player is stopped.
				if (playbackThread == null) {
					playbackThread = new PlaybackThread(this);
					playbackThread.start();
				} else {
					synchronized (playbackThread) {
						playbackThread.notify();
					}
				}
			}
		} catch (Exception e) {
			RingtoneMidlet.getInstance().showMessageOver(e.getMessage(), this);
			e.printStackTrace();
		}
	}

	/**
	 * Shows a prompt over this canvas when no song is loaded, so each action that needs the player
	 * returns early.
	 */
	private boolean hasPlayer() {
		if (player == null) {
			RingtoneMidlet.getInstance().showMessageOver(
					"Select Music to continue.", this);
			return false;
		}

		return true;
	}

	private void stopPlayback() {
		if (player != null) {
			try {
				playMode = STOP;
				player.stop();
				// Stopping keeps the current position and copies it into the start label and
				// progress bar.
				syncLabels();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private byte playMode;

	private void activateSelected(boolean fromTouch) {
            
                if (fromTouch && this.feedback != null)
                {
                    try
                    {
                        this.feedback.directFeedback(1);                        
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            
		if (!hasPlayer()) {
			return;
		}

		// The marker toggles scrubbing. Entering saves the position for Cancel, and for keys only
		// swaps the menu for Cancel; leaving plays from the new position.
		if (selectedButton == 0) {
			if (scrubbing) {
				playMode = PLAY;
				applyPlayback();
				removeCommand(cancelCommand);
				addMenuCommands();
			} else {
				savedMarkerX = markerX;
				savedLabelX = positionLabelX;
				savedPositionMillis = positionMillis;
				savedPositionLabel = positionLabel;

				if (!fromTouch) {
					addCommand(cancelCommand);

					if (selectMusicCommand != null) {
						removeCommand(selectMusicCommand);
					}

					if (aboutCommand != null) {
						removeCommand(aboutCommand);
					}

					removeCommand(helpCommand);
					removeCommand(volumeCommand);
					removeCommand(nextCommand);
				}
			}

			scrubbing = !scrubbing;
			repaint();
		} else if (selectedButton == 1) {
			try {
				// PAUSE survives only when the player is stopped after a pause, so applyPlayback
				// calls play; otherwise PLAY makes it resume and seek to positionMillis.
				if (player.isStarted() || playMode != PAUSE) {
					playMode = PLAY;
				}

				applyPlayback();
				playMode = PLAY;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (selectedButton == 2) {
			try {
				// Pause toggles: a running player is stopped, and a stopped one is restarted
				// through applyPlayback. After Stop, playMode becomes PLAY so the restart also
				// seeks.
				if (playMode == STOP) {
					playMode = PLAY;
				} else {
					playMode = PAUSE;
				}

				if (player.isStarted()) {
					try {
						player.stop();
					} catch (Exception e) {
						System.out.println(e.toString());
					}
				} else {
					applyPlayback();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (selectedButton == 3) {
			stopPlayback();
		} else if (selectedButton == 4) {
			try {
				// Set acts only while playing: it stops the player and takes its media time
				// divided by 1000 as the position, so 12500000 becomes 12500.
				if (!player.isStarted()) {
					return;
				}

				player.stop();
				setPosition(player.getMediaTime() / 1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (selectedButton == 5) {
			try {
				// Cancel stops the player and returns the position to the range start.
				player.stop();
				setPosition(startMillis);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (selectedButton == 6) {
			saveRingtone();
		}
	}

	/**
	 * Closes the player and stops the polling thread, then stores positionMillis as the end time
	 * in the looped pass or the start time otherwise. leaving is set only after navigate returns,
	 * so if anything throws, input stays enabled.
	 */
	private void saveRingtone() {
		if (!hasPlayer()) {
			return;
		}

		try {
			player.close();
			release();

			if (ringtone.isLooped()) {
				ringtone.setEndTime(positionMillis);

				RingtoneMidlet.getInstance().navigate((byte) 5);

			} else {
				ringtone.setStartTime(positionMillis);
				RingtoneMidlet.getInstance().navigate((byte) 2);
			}
			
			leaving = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every other command sets leaving (Next once it has moved on), so key and pointer input is
	 * ignored until enable() is called.
	 */
	public final void commandAction(Command cmd, Displayable d) {
		// Restores the snapshot from the start of scrubbing, ends scrubbing and brings the menu
		// back.
		if (cmd == cancelCommand) {
			markerX = savedMarkerX;
			positionLabelX = savedLabelX;
			positionMillis = savedPositionMillis;
			positionLabel = savedPositionLabel;
			removeCommand(cancelCommand);
			addMenuCommands();
			scrubbing = false;
			updatePosition();
		} else if (cmd == selectMusicCommand) {
			leaving = true;
			// Releases the player and polling thread before navigating away.
			release();
			RingtoneMidlet.getInstance().navigate((byte) 0);
		} else if (cmd == volumeCommand) {
			leaving = true;
			// The volume form gets this canvas and the current player; playback is not stopped
			// first, unlike Help and About.
			RingtoneMidlet.getInstance().show(
					new DeviceVolumeForm(this, player));
		} else if (cmd == helpCommand) {
			leaving = true;
			stopPlayback();
			RingtoneMidlet.getInstance().showHelp();
		} else if (cmd == aboutCommand) {
			leaving = true;
			stopPlayback();
			RingtoneMidlet.getInstance().show(
					new AboutForm(this));
		} else if (cmd == nextCommand) {
			saveRingtone();
		} else if (cmd == backCommand) {
			leaving = true;
			RingtoneMidlet.getInstance().navigate((byte) 3);
		} else if (cmd == exitCommand) {
			leaving = true;
			RingtoneMidlet.getInstance().notifyDestroyed();
		}
	}

	/**
	 * Uses the same ratio as the marker but over sliderWidth - 2, the inside of the slider. A
	 * range of 0..60000, position 30000 and width 200 give 99. An infinite ratio keeps the old
	 * width.
	 */
	private void updateProgress(long positionMillis) {
		float ratio = ((float) positionMillis - startMillis)
				/ (float) (durationMillis - startMillis);

		if (Float.isInfinite(ratio)) {
			return;
		}

		progressWidth = (int) (ratio * (float) (sliderWidth - 2));
	}

	/**
	 * Stops the polling thread before closing the player, and nulls both so loadSong and hasPlayer
	 * see no player.
	 */
	public final void release() {
		if (playbackThread != null) {
			playbackThread.requestStop();
			playbackThread = null;
		}

		if (player != null) {
			try {
				player.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			player = null;
		}
	}

	/**
	 * Clears leaving when this canvas is shown again, so key and pointer input works once more.
	 */
	public final void enable() {
		leaving = false;
	}

	final AudioPlayer getPlayer() {
		return player;
	}

	/**
	 * Called from the PlaybackThread with the player's media time; dividing by 1000 turns 15000000
	 * into 15000 before it is formatted and used for the progress bar.
	 */
	final void updateStartLabel(long time) {
		startLabelMillis = time / 1000L;
		startLabel = RingtoneCreator.formatTime(startLabelMillis);
		updateProgress(time / 1000L);
		repaint();
	}
}
