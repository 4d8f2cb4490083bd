/*
 * Runs LabelItem, ResourceRef, Message and Properties once each inside a MIDlet and prints what
 * they return, with inputs much like those LibraryTest asserts on. startApp calls the steps in a
 * fixed order. An IOException can come only from the LabelItem or ResourceRef step; it skips the
 * remaining steps and is printed. Most inputs are written with a DataOutputStream and read back
 * through a DataInputStream, so the order of the written fields must match the order the reading
 * code expects.
 */
import app.display.LabelItem;
import app.display.ResourceRef;

import com.obretor.io.Message;
import com.obretor.io.MessageListener;
import com.obretor.util.Properties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Uses the library classes the game itself does not call, printing what each returns. A MIDlet, so
 * that MicroEmulator provides fonts, images and HTTP; see the README for the command. The Message
 * exchange goes once to the game server stand-in and once to a port where nothing listens.
 */
public class LibraryExample extends MIDlet {

    protected void startApp() {
        try {
            labelItem();
            resourceRef();
            message("http://localhost:18080/chess/records");
            message("http://localhost:18089/chess/records");
            properties();
        } catch (IOException e) {
            System.out.println("failed: " + e);
        }
        // notifyDestroyed tells the emulator the MIDlet has ended, and System.exit then stops the
        // Java process as well.
        notifyDestroyed();
        System.exit(0);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    static void labelItem() throws IOException {
        LabelItem plain = new LabelItem("Check!");
        plain.layout(20, 200, 0);
        plain.arrange();
        System.out.println("LabelItem from a text: height " + plain.measureHeight());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The fields up to the two alignment bytes follow the order VisualItem.readFrom reads:
        // label, minimum height 0, margins 1, 1, 1, 1 and padding 2.
        out.writeUTF("label");
        out.writeShort(0);
        out.write(new byte[] {1, 1, 1, 1, 2});
        // In VisualItem's order these are normal background, alternate background, foreground and
        // border, then the same four for the focused state.
        for (int colour : new int[] {0x000000, 0x000000, 0xffffff, 0x808080, 0x000040, 0x000040, 0xffff00, 0xffffff}) {
            out.writeInt(colour);
        }
        out.write(new byte[] {0, 0});
        out.writeUTF("{0} moves, then {1} answers");
        out.writeByte(8);
        out.writeShort(0);
        out.writeByte(0);
        // ValueResolver.resolve with these two args would turn the text below into "White moves,
        // then Black answers".
        LabelItem wrapped = new LabelItem(new Object[] {"White", "Black"});
        wrapped.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        wrapped.layout(20, 60, 0);
        wrapped.arrange();
        // Image.createImage rejects a height of zero or less, so measureHeight must be positive
        // once arrange has run.
        Image image = Image.createImage(60, wrapped.measureHeight());
        wrapped.draw(image.getGraphics());
        System.out.println("LabelItem from its stream form, 60 wide: height " + wrapped.measureHeight());
    }

    static void resourceRef() throws IOException {
        ResourceRef parsed = new ResourceRef("admgr:3, 12, 0, a, b");
        System.out.println("ResourceRef admgr: kind " + parsed.kind + " id " + parsed.id + " level " + parsed.level
                + " values " + parsed.values.length + " blank " + parsed.isBlank());
        ResourceRef plain = new ResourceRef("");
        System.out.println("ResourceRef plain string: kind " + plain.kind + " blank " + plain.isBlank());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A leading short of -1 begins the binary fields. In LibraryTest, a non-negative short
        // instead gives the byte length of a text form such as "admgr:4,{0}".
        out.writeShort(-1);
        out.writeInt(3);
        out.writeInt(12);
        out.writeInt(1);
        out.writeByte(2);
        out.writeByte(1);
        out.writeUTF("{0} to move");
        out.writeByte(3);
        out.writeInt(42);
        // The single argument fills the {0} of the text read from the stream, which gives "White
        // to move".
        ResourceRef binary = new ResourceRef(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())),
                new Object[] {"White"}, null);
        System.out.println("ResourceRef binary: values " + binary.values[0] + ", " + binary.values[1]
                + "; equals the admgr one " + binary.equals(parsed));
    }

    static void message(String url) {
        Message message = new Message();
        message.url = url;
        message.id = 7;
        message.type = 1;
        message.text = "hello";
        message.listener = new MessageListener() {
            public void onWrite(Message msg, DataOutputStream out) {
                System.out.println("Message onWrite");
            }

            public void onRecord(Message msg, long id, short type, String text, DataInputStream in) {
                System.out.println("Message onRecord " + id + " " + type + " " + text);
            }

            public void onStart(Message msg) {
                System.out.println("Message onStart");
            }

            public void onSent(Message msg) {
                System.out.println("Message onSent");
            }

            public void onFinished(Message msg) {
                System.out.println("Message onFinished");
            }

            public void onHttpError(Message msg, int code, String description) {
                System.out.println("Message onHttpError " + code);
            }

            public void onBlocked(Message msg) {
                System.out.println("Message onBlocked");
            }

            public void onError(Message msg, Throwable error) {
                System.out.println("Message onError " + error);
            }
        };
        // LibraryTest reads its callback list as soon as run returns, so the whole exchange and
        // its callbacks happen on this thread inside run.
        message.run();
    }

    static void properties() {
        Properties game = node("game", null);
        game.children = new Properties[] {node("white", "ann"), node("black", "bob")};
        game.childCount = 2;
        Properties root = new Properties();
        root.children = new Properties[] {game, node("level", "2")};
        root.childCount = 2;
        // LibraryTest expects this tree to print as "game.white:ann", ".black:bob" and "level:2"
        // on three lines.
        System.out.print("Properties:\n" + root);
    }

    static Properties node(String name, String value) {
        Properties node = new Properties();
        node.name = name.toCharArray();
        node.value = value;
        return node;
    }
}
