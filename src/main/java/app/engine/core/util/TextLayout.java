package app.engine.core.util;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Breaks text into lines for a given width.
 */
public final class TextLayout {

    private TextLayout() {
    }

    /**
     * Word wrap: words are put on a line while it stays no wider than width. A single word wider
     * than width gets a line of its own.
     */
    public static String[] wrap(String text, int width, Font font) {
        Vector lines = new Vector();
        String line = "";
        int start = 0;

        while (start < text.length()) {
            // The split is on single spaces, so two spaces in a row make an empty word and stay in
            // the line.
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }

            String word = text.substring(start, end);
            // The first word of a line is never measured, which is how an over-wide word gets a
            // line of its own.
            if (line.length() == 0) {
                line = word;
            } else if (font.stringWidth(line + " " + word) <= width) {
                line = line + " " + word;
            } else {
                lines.addElement(line);
                line = word;
            }
            start = end + 1;
        }
        // The last line is always added: empty text gives one empty line.
        lines.addElement(line);

        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
