import app.engine.core.util.Game;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The quiz game's MIDlet: hands itself to the engine, which shows the first view of /views.xml.
 */
public final class QuizMIDlet extends MIDlet {

    protected void startApp() throws MIDletStateChangeException {
        // Any failure to start is handed to the platform as a refused start, keeping only the
        // exception's text.
        try {
            Game.start(this);
        } catch (Exception e) {
            throw new MIDletStateChangeException(e.toString());
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
