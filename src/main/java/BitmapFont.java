import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A font drawn from a strip of glyphs: glyph i stands at i * charStep in the strip, charWidth
 * wide and charHeight high. The map resource holds one byte a glyph: the character it draws.
 */
public final class BitmapFont {

    public int   charWidth;
    public int   charStep;
    public int   charHeight;

    public Image image;
    public Image activeImage;

    private String map = "";

    /**
     * Reads the characters of the glyphs, in strip order. A missing map leaves the font empty.
     */
    public void loadMap(String resource) {
        // map is replaced only after the whole resource is read, so any failure, a missing
        // resource included, keeps the map it had.
        try {
            InputStream in = getClass().getResourceAsStream(resource);
            StringBuffer chars = new StringBuffer();
            int c;
            // Each byte becomes one character, so position i of map is the character glyph i
            // draws.
            while ((c = in.read()) != -1) {
                chars.append((char) c);
            }
            in.close();
            map = chars.toString();
        } catch (Exception e) {
        }
    }

    /**
     * Draws s from (x, y), or centred on x, with the glyphs charWidth apart. A character that has
     * no glyph leaves its place empty.
     */
    public void drawString(String s, Graphics g, int x, int y, boolean center, boolean active) {
        Image strip = active ? activeImage : image;

        if (center) {
            // Centring counts every character, glyph or not: 5 characters 8 wide move x left by
            // 20.
            x -= s.length() * charWidth / 2;
        }

        for (int i = 0; i < s.length(); i++) {
            // A character listed twice in the map always draws its first glyph.
            int glyph = map.indexOf(s.charAt(i));
            if (glyph >= 0) {
                g.drawRegion(strip, glyph * charStep, 0, charWidth, charHeight, Sprite.TRANS_NONE,
                             x, y, Graphics.TOP | Graphics.LEFT);
            }
            x += charWidth;
        }
    }
}
