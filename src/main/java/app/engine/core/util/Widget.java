package app.engine.core.util;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text box: the text wrapped to the box width, each line centred in the box. With the "shadow"
 * effect each line is drawn in black 1 pixel down-right under the coloured one.
 */
public final class Widget {

    private String[] lines;
    private int      x;
    private int      y;
    private int      width;
    private int      height;
    private Font     font;
    private int      color;
    private boolean  shadow;
    private boolean  active = true;

    public Widget(String text, int x, int y, int w, int h, Font font, int color, String effect) {
        // Wrapped once here to the box width; other text needs a new widget.
        this.lines  = TextLayout.wrap(text, w, font);
        this.x      = x;
        this.y      = y;
        this.width  = w;
        this.height = h;
        this.font   = font;
        this.color  = color;
        this.shadow = "shadow".equals(effect);
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * A plain text box has nothing to animate.
     */
    public void update() {
    }

    /**
     * Draws the lines inside the box, cut at its edges.
     */
    public void paint(Graphics g) {
        if (!active) {
            return;
        }

        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipWidth = g.getClipWidth();
        int oldClipHeight = g.getClipHeight();

        int lineHeight = font.getHeight() + 1;
        // Lines are centred vertically: 3 lines of 16 pixels in a 60-pixel box start 6 pixels
        // down. Taller text starts above y and the clip cuts it at both ends.
        int lineY = y + (height - lines.length * lineHeight) / 2;
        int centerX = x + width / 2;

        // clipRect narrows the caller's clip; the old clip is restored after, so later drawing is
        // not held to the box.
        g.clipRect(x, y, width, height);
        g.setFont(font);
        for (int i = 0; i < lines.length; i++) {
            if (shadow) {
                // The shadow goes first so the coloured line lies on top of it.
                g.setColor(0);
                g.drawString(lines[i], centerX + 1, lineY + 1, Graphics.TOP | Graphics.HCENTER);
            }
            g.setColor(color);
            g.drawString(lines[i], centerX, lineY, Graphics.TOP | Graphics.HCENTER);
            lineY += lineHeight;
        }

        g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }
}
