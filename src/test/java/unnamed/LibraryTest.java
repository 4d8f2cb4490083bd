package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import app.display.LabelItem;
import app.display.ResourceRef;

import com.obretor.io.Message;
import com.obretor.io.MessageListener;
import com.obretor.util.Properties;
import com.obretor.util.RotatingBuffer;

/**
 * The library classes and calls the game does not make: LabelItem, ResourceRef, Message, Properties,
 * RotatingBuffer after clear.
 */
public class LibraryTest {

    @BeforeClass
    public static void startEmulator() {
        Phone.start();
    }

    private static DataInputStream stream(DataWriter writer) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        writer.write(new DataOutputStream(bytes));
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    /**
     * This is its own interface so that lambdas may make DataOutputStream calls that throw
     * IOException, which the java.util.function types do not allow.
     */
    interface DataWriter {
        void write(DataOutputStream out) throws IOException;
    }

    /**
     * Reads a label with margins of 1 and padding 2, lays it out at the given width, draws it and
     * returns its measured height. The pixel check needs the 0xffffff written in the third colour
     * slot, the foreground in VisualItem's order, to appear somewhere in the drawing.
     */
    private static int height(int width) throws IOException {
        LabelItem label = new LabelItem(new Object[] {"White"});
        label.readFrom(stream(out -> {
            out.writeUTF("label");
            out.writeShort(0);
            out.write(new byte[] {1, 1, 1, 1, 2});
            for (int colour : new int[] {0, 0, 0xffffff, 0x808080, 0, 0, 0xffffff, 0xffffff}) {
                out.writeInt(colour);
            }
            out.write(new byte[] {0, 0});
            out.writeUTF("{0} moves and the clock runs on");
            out.writeByte(8);
            out.writeShort(0);
            out.writeByte(0);
        }));
        label.layout(20, width, 0);
        label.arrange();
        Image image = Image.createImage(width, label.measureHeight());
        label.draw(image.getGraphics());
        int[] pixels = new int[width * label.measureHeight()];
        image.getRGB(pixels, 0, width, 0, 0, width, label.measureHeight());
        // Only the low 24 bits are compared, because getRGB also returns an alpha byte.
        assertTrue(java.util.Arrays.stream(pixels).anyMatch(p -> (p & 0xffffff) == 0xffffff));
        return label.measureHeight();
    }

    @Test
    public void labelItemWrapsItsTextAtTheLaidOutWidthAndDrawsIt() throws IOException {
        int oneLine = height(400);
        // The 6 pixels of box are the top and bottom margins of 1 plus padding 2 on both sides, so
        // oneLine - 6 is one text line and at 60 wide the text must fill at least three. For
        // example, a 20 pixel line gives oneLine 26 and requires at least 66.
        assertTrue(height(60) >= 3 * (oneLine - 6) + 6);
        LabelItem plain = new LabelItem("Check!");
        plain.layout(20, 400, 0);
        plain.arrange();
        assertTrue(plain.measureHeight() > 0 && plain.measureHeight() < oneLine);
    }

    @Test
    public void resourceRefParsesItsStringAndBinaryForms() throws IOException {
        ResourceRef parsed = new ResourceRef("admgr:3, 12, 0, a, b");
        assertEquals(3, parsed.kind);
        assertEquals(12, parsed.id);
        assertEquals(List.of("a", "b"), List.of(parsed.values));
        assertTrue(new ResourceRef("").isBlank());
        // An ordinary text without the prefix is not blank, while the empty one is.
        assertFalse(new ResourceRef("a king").isBlank());
        ResourceRef binary = new ResourceRef(stream(out -> {
            // The kind 3 and id 12 that follow match the admgr text above, and the test expects
            // the two refs to compare equal.
            out.writeShort(-1);
            out.writeInt(3);
            out.writeInt(12);
            out.writeInt(1);
            out.writeByte(2);
            out.writeByte(1);
            out.writeUTF("{0} to move, {5} stays");
            out.writeByte(3);
            out.writeInt(42);
        }), new Object[] {"White"}, null);
        // {0} takes "White", while {5} lies past the single argument and stays as written, as
        // ValueResolver.resolve also does for an index outside args.
        assertEquals("White to move, {5} stays", binary.values[0]);
        assertEquals(42, binary.values[1]);
        assertEquals(parsed, binary);
        ResourceRef text = new ResourceRef(stream(out -> {
            byte[] utf8 = "admgr:4,{0}".getBytes("UTF-8");
            // Here the short is the UTF-8 byte count of a text form, 11 for "admgr:4,{0}". The {0}
            // becomes the "9" that is then read as the id.
            out.writeShort(utf8.length);
            out.write(utf8);
        }), new Object[] {"9"}, null);
        assertEquals(4, text.kind);
        assertEquals(9, text.id);
    }

    /**
     * Sends id 7, type 1 and text "hello" and returns the callbacks in the order they arrived,
     * each as a word or, for a record, as its id, type and text.
     */
    private static List<String> exchange(String url) {
        List<String> calls = new ArrayList<>();
        Message message = new Message();
        message.url = url;
        message.id = 7;
        message.type = 1;
        message.text = "hello";
        message.listener = new MessageListener() {
            public void onWrite(Message msg, DataOutputStream out) {
                calls.add("write");
            }

            public void onRecord(Message msg, long id, short type, String text, DataInputStream in) {
                calls.add(id + " " + type + " " + text);
            }

            public void onStart(Message msg) {
                calls.add("start");
            }

            public void onSent(Message msg) {
                calls.add("sent");
            }

            public void onFinished(Message msg) {
                calls.add("finished");
            }

            public void onHttpError(Message msg, int code, String description) {
                calls.add("http " + code);
            }

            public void onBlocked(Message msg) {
                calls.add("blocked");
            }

            public void onError(Message msg, Throwable error) {
                calls.add("error");
            }
        };
        message.run();
        return calls;
    }

    @Test
    public void messageExchangesRecordsWithTheStandInAndReportsAnErrorWithoutIt() throws IOException {
        Server.start();
        try {
            assertEquals(List.of("start", "write", "sent", "7 1 hello", "finished"), exchange(Server.URL + "/records"));
        } finally {
            Server.stop();
        }
        // With nothing on 18089, the exchange reports one error and still finishes, and onWrite is
        // not called.
        assertEquals(List.of("start", "error", "finished"), exchange("http://localhost:18089/records"));
    }

    @Test
    public void propertiesPrintAsATreeWithLaterSiblingsShortened() {
        Properties game = node("game", null);
        game.children = new Properties[] {node("white", "ann"), node("black", "bob")};
        game.childCount = 2;
        Properties root = new Properties();
        root.children = new Properties[] {game, node("level", "2")};
        root.childCount = 2;
        // The first child prints joined to its parent's name by a dot, while a later sibling drops
        // the parent prefix and starts with the dot alone.
        assertEquals("game.white:ann\n.black:bob\nlevel:2\n", root.toString());
    }

    @Test
    public void aClearedRotatingBufferTakesItemsAgain() {
        // With capacity 2, a cleared buffer takes two new items and returns them oldest first, and
        // the item added before clear is gone.
        RotatingBuffer buffer = new RotatingBuffer(2);
        buffer.add("a");
        buffer.clear();
        buffer.add("b");
        buffer.add("c");
        assertEquals("b", buffer.poll());
        assertEquals("c", buffer.poll());
    }

    private static Properties node(String name, String value) {
        Properties node = new Properties();
        node.name = name.toCharArray();
        node.value = value;
        return node;
    }
}
