package app.engine.core.util;

import app.content.xml.DataNode;

import app.engine.core.view.BaseScreen;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The engine: a full-screen canvas that shows one view of /views.xml at a time, and a loop
 * thread that updates the current view and repaints it about 20 times a second. It also holds
 * the game's strings, the run's properties and the record stores.
 */
public final class Game extends Canvas implements Runnable {

    public static final int keyUp   = -1;
    public static final int keyDown = -2;
    /** Left soft key. */
    public static final int keyFire = -6;
    /** Right soft key. */
    public static final int keyBack = -7;

    public static int screenWidth;
    public static int screenHeight;
    /** Height above the soft key bar. */
    public static int viewHeight;
    public static int defaultLineHeight;

    public static String leftSoftKey  = "";
    public static String rightSoftKey = "";

    private static MIDlet     midlet;
    private static Thread     loop;
    private static DataNode   views;
    private static BaseScreen screen;
    private static int        viewId = -1;

    private static Hashtable  strings;
    private static Hashtable  properties;
    private static Random     random = new Random();
    private static boolean    keyNavigation;

    private Game() {
        // Set before start reads getWidth and getHeight, so the sizes are those of the full
        // screen.
        setFullScreenMode(true);
    }

    /**
     * Shows the first view of /views.xml on a full-screen canvas and starts the loop.
     */
    public static void start(MIDlet m) throws Exception {
        midlet = m;
        Game canvas = new Game();
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        defaultLineHeight = Font.getDefaultFont().getHeight() + 1;
        // The soft key bar gets one line plus 2 pixels: a 320-pixel screen with a 15-pixel font
        // gives viewHeight 302 and an 18-pixel bar.
        viewHeight = screenHeight - defaultLineHeight - 2;

        strings = new Hashtable();
        properties = new Hashtable();
        keyNavigation = true;

        views = DataNode.load("/views.xml");
        // The first view child is shown at start; its id must parse as an int.
        showView(Integer.parseInt(getAttribute(views.findChild("view", new int[] { 1 }), "id")));
        // A view is current before the canvas is shown and the loop starts, since paint, run and
        // the input handlers use screen with no null check.
        Display.getDisplay(m).setCurrent(canvas);

        loop = new Thread(canvas);
        loop.start();
    }

    /**
     * Makes the view with that id current: its screen class is created, entered with the view's
     * node and laid out. An id that no view holds ends the MIDlet.
     */
    public static void showView(int id) {
        int[] index = { 1 };
        DataNode view;

        // Views are searched in document order and the first matching id wins; every view passed
        // must have an integer id.
        while ((view = views.findChild("view", index)) != null
               && Integer.parseInt(getAttribute(view, "id")) != id) {
            index[0]++;
        }

        if (view == null) {
            // Clearing loop makes run stop at its next check.
            loop = null;
            midlet.notifyDestroyed();
            return;
        }

        BaseScreen next;
        try {
            // The class attribute must name a BaseScreen subclass with a public no-argument
            // constructor; reflection failures come out unchecked.
            next = (BaseScreen) Class.forName(getAttribute(view, "class")).newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        // previousId is the view shown until now, -1 for the first.
        next.enter(id, viewId, view, false);
        next.onLayout(0, 0, screenWidth, viewHeight);
        // viewId and screen change only after the new view has been entered and laid out.
        viewId = id;
        screen = next;
    }

    public void run() {
        while (loop == Thread.currentThread()) {
            screen.update();
            repaint();
            try {
                // With 50 ms of sleep after each update and repaint the rate stays at about 20 a
                // second or less.
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        screen.paint(g);
    }

    protected void keyPressed(int keyCode) {
        keyNavigation = true;
        screen.onKey(keyCode, getGameAction(keyCode));
    }

    protected void pointerPressed(int x, int y) {
        keyNavigation = false;
        screen.onTap(x, y);
    }

    protected void pointerDragged(int x, int y) {
        keyNavigation = false;
        screen.onDrag(x, y);
    }

    protected void showNotify() {
        screen.onFocus(true);
    }

    protected void hideNotify() {
        screen.onFocus(false);
    }

    /**
     * True while the player uses keys: a key press sets it, a tap or drag clears it.
     */
    public static boolean isKeyNavigation() {
        return keyNavigation;
    }

    //  STRINGS

    public static String getString(String key) {
        return (String) strings.get(key);
    }

    /**
     * Adds the key=value lines of a UTF-8 resource to the game's strings.
     */
    public static void loadProperties(String resource) throws IOException {
        InputStream in = Game.class.getResourceAsStream(resource);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;

        // The whole resource is read before decoding, so no UTF-8 sequence is split.
        while ((b = in.read()) != -1) {
            bytes.write(b);
        }
        in.close();

        String text = new String(bytes.toByteArray(), "UTF-8");
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            // trim drops the '\r' of CRLF lines, but the split is at the first '=' only: "a = b=c"
            // gives key "a " and value " b=c".
            String line = text.substring(start, end).trim();
            int eq = line.indexOf('=');
            // Lines without '=' or with an empty key are skipped; a repeated key replaces the
            // earlier value.
            if (eq > 0) {
                strings.put(line.substring(0, eq), line.substring(eq + 1));
            }
            start = end + 1;
        }
    }

    /**
     * A label that starts with $ names the string sys.str.<rest>.
     */
    private static String label(String text) {
        // "$ok" shows the string sys.str.ok; any other text shows as it is.
        return text.startsWith("$") ? getString("sys.str." + text.substring(1)) : text;
    }

    public static void setLeftSoftKey(String text, boolean enabled) {
        leftSoftKey = label(text);
    }

    public static void setRightSoftKey(String text) {
        rightSoftKey = label(text);
    }

    //  PROPERTIES, kept across view changes for the whole run

    public static String getProperty(String key, String defValue) {
        String value = (String) properties.get(key);
        return value != null ? value : defValue;
    }

    public static int getIntProperty(String key, int defValue) {
        try {
            // A stored value that is not an integer, "" included, gives defValue.
            return Integer.parseInt(getProperty(key, "" + defValue));
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public static void setProperty(String key, String value, boolean keep) {
        // Hashtable takes no null value; properties live in memory and end with the run.
        properties.put(key, value);
    }

    //  RECORDS

    /**
     * Returns the bytes of a record, or null when the store or the record is missing.
     */
    public static byte[] loadRecord(String store, int id) {
        try {
            // A missing store or record throws a RecordStoreException subclass, which gives null.
            RecordStore records = RecordStore.openRecordStore(store, false);
            byte[] data = records.getRecord(id);
            records.closeRecordStore();
            return data;
        } catch (RecordStoreException e) {
            return null;
        }
    }

    /**
     * Stores the bytes as record 1 of the store.
     */
    public static void saveRecord(String store, byte[] data) throws RecordStoreException {
        RecordStore records = RecordStore.openRecordStore(store, true);
        // A store's first added record gets id 1, so both branches leave the data in record 1.
        if (records.getNumRecords() == 0) {
            records.addRecord(data, 0, data.length);
        } else {
            records.setRecord(1, data, 0, data.length);
        }
        records.closeRecordStore();
    }

    //  DATA AND RESOURCES

    public static String getAttribute(DataNode node, String name) {
        return node.getAttribute(name);
    }

    /**
     * Every font name is served by the device's default font.
     */
    public static Font getFont(String name) {
        return Font.getDefaultFont();
    }

    public static Image loadImage(String path, boolean cache) throws IOException {
        return Image.createImage(path);
    }

    /**
     * Returns 0 .. n - 1.
     */
    public static int random(int n) {
        // n must be positive, or nextInt throws.
        return random.nextInt(n);
    }
}
