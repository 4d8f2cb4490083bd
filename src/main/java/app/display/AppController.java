package app.display;

import com.obretor.gameserver.GameMIDlet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Holds the running MIDlet and the value resolver, and sets what the display shows.
 */
public class AppController {
    /** The controller whose start starts the game. */
    public static final AppController instance = new AppController();
    /** The running MIDlet, set by its constructor. */
    public static GameMIDlet midlet;
    /** Puts argument values into texts. */
    public static ValueResolver resolver = ValueResolver.getInstance();

    /**
     * Starts the game, or resumes it once started.
     */
    public void start() {
        // midlet must be set before start is called.
        midlet.startGame();
    }

    /**
     * Lets go of the MIDlet once the host has destroyed it.
     */
    public static void shutdown() {
        midlet = null;
    }

    /**
     * Tells the host that the MIDlet has ended.
     */
    public static void destroy() {
        midlet.notifyDestroyed();
    }

    public static Displayable getCurrent(Display display) {
        return display.getCurrent();
    }

    /**
     * Shows next, unless it is already shown.
     */
    public static void setCurrent(Display display, Displayable next) {
        if (display.getCurrent() != next) {
            display.setCurrent(next);
        }
    }
}
