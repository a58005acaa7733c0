package javax.microedition.lcdui;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: what a user sees of a screen. Lives here to read the package-private
 * Displayable.getCommands().
 */
public final class Screens {

    private Screens() {
    }

    public static Command command(Displayable screen, String label) {
        for (Object c : screen.getCommands()) {
            if (((Command) c).getLabel().equals(label)) {
                return (Command) c;
            }
        }
        return null;
    }

    /** The strings that a canvas draws. */
    public static List<String> texts(Canvas canvas) {
        final List<String> texts = new ArrayList<String>();
        canvas.paint(new Graphics() {
            public void drawString(String s, int x, int y, int anchor) {
                texts.add(s);
            }

            public void drawImage(Image image, int x, int y, int anchor) {
            }

            public void fillRect(int x, int y, int w, int h) {
            }

            public void setColor(int rgb) {
            }

            public void setFont(Font font) {
            }
        });
        return texts;
    }
}
