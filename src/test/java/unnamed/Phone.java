package unnamed;

import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

import com.obretor.gameserver.Game;
import com.obretor.gameserver.GameInfo;
import com.obretor.util.ExecQueueTask;

import static org.junit.Assert.fail;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless mode, once a JVM, and works it the way
 * the host does: keys and commands go through the emulator's display.
 */
public class Phone {
    /**
     * These are static and shared, so every test class in one JVM drives the same phone.
     */
    static ChessMIDP2 midlet;
    static ChessGame game;

    static ChessGame start() {
        // Headless.main runs once per JVM; later calls return the running game.
        if (game == null) {
            // With the system class loader, the MIDlet's classes are the ones this test casts to,
            // such as ChessGame and Position. Under a separate loader those casts would fail.
            Headless.main(new String[] {"--usesystemclassloader", "unnamed.ChessMIDP2"});
            started();
        }
        return game;
    }

    /** Waits until the MIDlet the host has started shows its game. */
    static void started() {
        // The canvas can be current before its position is set, and the helpers need both.
        waitFor(() -> current() instanceof ChessGame && get(current(), "position") != null);
        midlet = (ChessMIDP2) app.display.AppController.midlet;
        game = (ChessGame) current();
        waitFor(() -> (Boolean) get(game, "connectDone"));
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        // Null while no MIDlet runs, for example between exit and restart, so waitFor conditions
        // see null instead of throwing.
        return MIDletBridge.getMIDletAccess() == null || display() == null ? null : display().getCurrent();
    }

    /** Presses the keys of these game actions, one after the other. */
    static void keys(int... gameActions) {
        for (int action : gameActions) {
            display().keyPressed(game.getKeyCode(action));
            // Settles after each key, so the next read of the cursor fields sees this key's
            // effect.
            settle();
        }
    }

    /** Fires a command that starts a game again, and waits until the game has started. */
    static void restart(String label) {
        // Compared by reference: the wait ends only once a new Position object has replaced this
        // one.
        Position before = position();
        command(label);
        waitFor(() -> position() != before && (Boolean) get(game, "connectDone"));
    }

    /** Moves the cursor to a square of the board, seen from the side that plays, and presses FIRE. */
    static void fire(int row, int col) {
        // When flipped is 1, both coordinates are mirrored: square (6,4) sits at cursor (1,3).
        int flipped = (int) get(game, "flipped");
        row = flipped == 1 ? 7 - row : row;
        col = flipped == 1 ? 7 - col : col;
        while ((int) get(game, "cursorRow") != row) {
            keys((int) get(game, "cursorRow") < row ? Canvas.DOWN : Canvas.UP);
        }
        while ((int) get(game, "cursorCol") != col) {
            keys((int) get(game, "cursorCol") < col ? Canvas.RIGHT : Canvas.LEFT);
        }
        keys(Canvas.FIRE);
    }

    /** Plays a move with the keys: rows count from black's back rank (0) to white's (7). */
    static void move(int fromRow, int fromCol, int toRow, int toCol) {
        fire(fromRow, fromCol);
        fire(toRow, toCol);
    }

    static Position position() {
        return (Position) get(game, "position");
    }

    /** Waits until the computer has answered and the player may move. */
    static void answered(int plies) {
        // All three must hold: the ply is reached, no move is pending, and the clock task has
        // stopped.
        waitFor(() -> position().plyIndex == plies && !(boolean) get(game, "pendingMove")
                && ((ExecQueueTask) get(game, "clockTask")).isCancelled());
    }

    /** Fires the current screen's command of that label, as the soft keys do, and waits for it to run. */
    static void command(String label) {
        // Does not settle. restartMidlet uses press because its command ends the MIDlet, and
        // settle then has no display or queue to wait on.
        press(label);
        settle();
    }

    /** Fires the current screen's command of that label, as the soft keys do. */
    static void press(String label) {
        Displayable d = current();
        for (Object c : commands(d)) {
            if (((Command) c).getLabel().equals(label)) {
                display().commandAction((Command) c, d);
                return;
            }
        }
        // The message lists the labels that the screen does offer.
        fail("no command " + label + " on " + d + " " + labels());
    }

    /** Waits until the host's events and the game's user queue have run what they hold. */
    static void settle() {
        // Host events run first, since they may put work on the queue. The marker task then goes
        // behind whatever the queue holds, and the events it posts run last.
        events();
        CountDownLatch queue = new CountDownLatch(1);
        game.queue.schedule(0, new ExecQueueTask() {
            public void run() {
                queue.countDown();
            }
        });
        await(queue);
        events();
    }

    private static void events() {
        CountDownLatch events = new CountDownLatch(1);
        // callSerially runs the countdown on the event thread after the events already pending.
        display().getDisplay().callSerially(events::countDown);
        await(events);
    }

    private static void await(CountDownLatch latch) {
        boolean done;
        try {
            done = latch.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (!done) {
            fail("timed out");
        }
    }

    /** Selects the item of the current list page that starts so, with the keys. */
    static void choose(String item) {
        // Lists arrive from the server asynchronously, so this waits until the item is there.
        waitFor(() -> current() instanceof GameInfo && index(item) >= 0);
        GameInfo page = (GameInfo) current();
        int index = index(item);
        // Only DOWN is pressed, so the selection must start at or above the item.
        while (page.getSelectedIndex() < index) {
            keys(Canvas.DOWN);
        }
        keys(Canvas.FIRE);
    }

    private static int index(String item) {
        String[] items = (String[]) get(current(), "items");
        for (int i = 0; items != null && i < items.length; i++) {
            // Matches by prefix: "Play p2" picks "Play p20", the first entry that starts so.
            if (items[i].startsWith(item)) {
                return i;
            }
        }
        return -1;
    }

    /** Types these values into the fields of the form on screen. */
    static void fill(String... values) {
        waitFor(() -> current() instanceof Form);
        Form form = (Form) current();
        for (int i = 0; i < values.length; i++) {
            // Value i goes to form item i, and every item filled must be a TextField.
            TextField field = (TextField) form.get(i);
            // TextField.setString throws IllegalArgumentException on text that its constraints
            // forbid; this assertion names the value instead.
            assertTrue("a phone number field cannot take " + values[i], (field.getConstraints() & TextField.CONSTRAINT_MASK)
                    != TextField.PHONENUMBER || values[i].matches("[0-9+*#]*"));
            field.setString(values[i]);
        }
    }

    /** Goes online from the board and waits for the login or register choice, or the game list. */
    static void goOnline() {
        command("Play online");
        // The tips page may or may not come first; its OK leads on to the choice or the list.
        waitFor(() -> current() == Game.loginChoiceInfo || current() == Game.gameListInfo
                || current() instanceof GameInfo && info().startsWith("Online tips"));
        if (current() != Game.loginChoiceInfo && current() != Game.gameListInfo) {
            command("OK");
        }
        waitFor(() -> current() == Game.loginChoiceInfo || current() == Game.gameListInfo);
    }

    /** Dismisses the pages on top of the board until the board shows. */
    static void toBoard() {
        waitFor(() -> {
            // Presses OK on each poll while a page offers it. Pages without OK are waited out.
            if (current() != game && labels().contains("OK")) {
                command("OK");
            }
            return current() == game;
        });
    }

    /** Ends the MIDlet with its exit command unless it is ending, and starts it again from the emulator. */
    static void restartMidlet() {
        if (!game.exiting && game.state != 6) {
            while (!labels().contains("Exit") && !labels().contains("Resign")) {
                command("OK");
            }
            // press rather than command: see the note on command.
            press(labels().contains("Exit") ? "Exit" : "Resign");
        }
        // A List screen becomes current once the MIDlet has ended.
        waitFor(() -> current() instanceof javax.microedition.lcdui.List);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // Picks up the new MIDlet and game into the static fields.
        started();
    }

    /** Starts the MIDlet again and goes online. */
    static void relaunch() {
        restartMidlet();
        goOnline();
    }

    /** Registers through the server's form and logs in, from the login or register choice. */
    static void registerAndLogin(String name, String password) {
        choose("Register");
        fill(name, password);
        command("Send");
        waitFor(() -> current() == Game.loginChoiceInfo);
        choose("Login");
        fill(name, password);
        command("Login");
        waitFor(() -> current() == Game.gameListInfo);
    }

    static List<String> labels() {
        List<String> labels = new ArrayList<>();
        for (Object c : commands(current())) {
            labels.add(((Command) c).getLabel());
        }
        return labels;
    }

    private static Vector<?> commands(Displayable d) {
        try {
            // getCommands is looked up on Displayable itself, so it is found for every subclass.
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            return (Vector<?>) m.invoke(d);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts a screen draws. */
    static List<String> texts(Canvas canvas) {
        List<String> texts = new ArrayList<>();
        J2SEMutableImage image = new J2SEMutableImage(canvas.getWidth(), canvas.getHeight());
        // Records each drawString instead of drawing it. Text drawn with drawChar or drawSubstring
        // is not recorded.
        Graphics g = new J2SEDisplayGraphics((Graphics2D) image.getImage().getGraphics(), image) {
            public void drawString(String s, int x, int y, int anchor) {
                texts.add(s);
            }
        };
        try {
            Method paint = canvas.getClass().getMethod("paint", Graphics.class);
            paint.invoke(canvas, g);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return texts;
    }

    /** The body of the info page on screen, once one is. */
    static String info() {
        waitFor(() -> current() instanceof GameInfo);
        return ((GameInfo) current()).getSelectedText();
    }

    static Object get(Object o, String name) {
        try {
            return field(o, name).get(o);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object o, String name, Object value) {
        try {
            field(o, name).set(o, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object o, String name) {
        // Walks up the superclasses, so private fields of a parent class are found. A field in the
        // subclass wins over a parent's field of the same name.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name);
    }

    static void waitFor(BooleanSupplier condition) {
        waitFor(15000, condition);
    }

    static void waitFor(long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before the clock, so a condition that is already true never
        // times out.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
