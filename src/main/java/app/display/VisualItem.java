package app.display;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the visual items: a box with margins, padding, colours, alignment and a label, placed at
 * an origin with a width and a height.
 */
public class VisualItem {
    /** Values that "{n}" in the item's texts stands for. */
    protected Object [] args;
    protected String label;
    /** Margins: top, left, bottom, right. */
    protected int [] margins = new int [4];
    protected int padding;
    /**
     * Read as a short. Values of 1000 and over are percentages that fit turns into pixels.
     */
    protected int minHeight;
    protected int bgNormal, bgAlt, fgNormal, borderNormal;
    protected int bgFocus, bgFocusAlt, fgFocus, borderFocus;
    /** Alignment: 0 = left/top, 1 = center, 2 = right/bottom. */
    protected int hAlign, vAlign;
    /**
     * Selects the focus colours in place of the normal ones.
     */
    protected boolean focused;
    protected int originX, originY, width, height;
    /** Where and how the item's content is drawn. */
    protected int drawX, drawY, anchor;

    public VisualItem(Object [] args) {
        this.args = args;
    }

    /**
     * Reads the box: label, minimum height, the four margins, padding, the normal and the focused
     * colours (background, alternate background, foreground, border) and the two alignments.
     */
    public void readFrom(DataInputStream in) throws IOException {
        label = in.readUTF();
        minHeight = in.readShort();
        for (int i = 0; i < 4; i++) {
            // Margins and padding are signed bytes, -128 to 127.
            margins[i] = in.readByte();
        }
        padding = in.readByte();
        bgNormal = in.readInt();
        bgAlt = in.readInt();
        fgNormal = in.readInt();
        borderNormal = in.readInt();
        bgFocus = in.readInt();
        bgFocusAlt = in.readInt();
        fgFocus = in.readInt();
        borderFocus = in.readInt();
        hAlign = in.readByte();
        vAlign = in.readByte();
    }

    /**
     * Turns a relative size into pixels of total: 1000 and more is (size - 1000) percent of total,
     * e.g. 1050 of 200 gives 100; any other size is already in pixels.
     */
    protected int fit(int size, int total) {
        // Integer division truncates, e.g. 1033 of 50 gives 16; 1000 gives 0.
        return size >= 1000 ? (size - 1000) * total / 100 : size;
    }

    /**
     * Fills the box inside the margins with the background colour.
     */
    protected void drawBackground(Graphics g) {
        g.setColor(focused ? bgFocus : bgNormal);
        g.fillRect(originX + margins[1], originY + margins[0], width - margins[1] - margins[3], height - margins[0] - margins[2]);
    }

    /**
     * Outlines the box inside the margins with the border colour.
     */
    protected void drawFrame(Graphics g) {
        g.setColor(focused ? borderFocus : borderNormal);
        // drawRect covers width + 1 by height + 1 pixels, so the -1 keeps the outline on the
        // filled area.
        g.drawRect(originX + margins[1], originY + margins[0], width - margins[1] - margins[3] - 1, height - margins[0] - margins[2] - 1);
    }
}
