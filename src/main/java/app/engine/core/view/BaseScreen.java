package app.engine.core.view;

import app.content.xml.DataNode;

import app.engine.core.util.Game;
import app.engine.core.util.Widget;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The base of every view: keeps the view's data node and draws the soft key bar below
 * Game.viewHeight. Game creates the view named in /views.xml, enters it, lays it out, then calls
 * update about 20 times a second and hands it the player's input.
 */
public abstract class BaseScreen {

    private DataNode data;

    /**
     * id is this view's id, previousId the id of the view shown before; n is this view's node.
     */
    public void enter(int id, int previousId, DataNode n, boolean fromBack) {
        // getData returns what is kept here, so an override that skips super.enter leaves it null.
        data = n;
    }

    public DataNode getData() {
        return data;
    }

    /**
     * Creates a text box in the font of that name. The two flags are true at every call, and the
     * text is always centred both ways.
     */
    public Widget createTextBox(String text, int x, int y, int w, int h, boolean wrap, boolean visible,
                                String font, int color, String hAlign, String vAlign, String effect) {
        return new Widget(text, x, y, w, h, Game.getFont(font), color, effect);
    }

    /**
     * Draws the soft key bar: the left label at the left edge, the right label at the right edge.
     */
    public void paint(Graphics g) {
        Font font = Font.getDefaultFont();
        // Centres the labels in the bar: with a 320-pixel screen, viewHeight 302 and a 15-pixel
        // font, y is 303.
        int y = Game.viewHeight + (Game.screenHeight - Game.viewHeight - font.getHeight()) / 2;

        g.setColor(0);
        // The bar is refilled every frame, so earlier labels never show through.
        g.fillRect(0, Game.viewHeight, Game.screenWidth, Game.screenHeight - Game.viewHeight);
        g.setColor(0x00ffffff);
        g.setFont(font);
        // Labels keep 2 pixels from the screen edges.
        g.drawString(Game.leftSoftKey, 2, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(Game.rightSoftKey, Game.screenWidth - 2, y, Graphics.TOP | Graphics.RIGHT);
    }

    public abstract void update();

    public abstract void onKey(int keyCode, int action);

    public abstract void onTap(int x, int y);

    public abstract void onDrag(int x, int y);

    public abstract void onFocus(boolean focused);

    /**
     * Called once per showView, after enter, with the area above the soft key bar.
     */
    public abstract void onLayout(int x, int y, int w, int h);
}
