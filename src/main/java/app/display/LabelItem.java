/*
 * Lays out and paints a text label, optionally with a value drawn in a reserved column on its
 * left. Its settings are read from a stream in a fixed order: base item, text, style byte, extra
 * width, value kind and value. Then layout fixes the width, arrange works out the line breaks,
 * height and draw origin, and draw paints the text. Line breaks are stored as indexes of the space
 * or newline that ends each line, so draw can split the text without copying it.
 */
package app.display;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A visual item which shows a single line or multiple lines of text.
 */
public class LabelItem extends VisualItem {

    private Font font;
    private boolean wrap;
    private int lineCount;
    /**
     * Index in text of the separator that ends each line except the last; only the first lineCount
     * - 1 entries are read.
     */
    private int [] lineEnds;
    /**
     * Width reserved left of the text for the value; textX is the centre of this column.
     */
    private int extraWidth;

    private int textX;
    private int textY;

    private int valueKind;
    private Object value;
    private String text;
    private int textWidth;

    public LabelItem(Object [] args) {
        super(args);
    }

    public LabelItem(String text) {
        super(new String [] {});
        // Negative so that measureHeight's computed height wins in its Math.max.
        this.minHeight = -100;
        this.margins[0] = 0;
        this.margins[1] = 0;
        this.margins[2] = 0;
        this.margins[3] = 0;
        bgNormal = 0;
        fgNormal = 0xffffff;
        bgAlt = bgNormal;
        padding = 0;
        borderNormal = 0;
        bgFocus = bgNormal;
        fgFocus = fgNormal;
        bgFocusAlt = bgAlt;
        borderFocus = borderNormal;
        vAlign = 1;
        hAlign = 1;
        label = "";

        this.text = text;
        font = Font.getDefaultFont();
        extraWidth = 0;
        this.valueKind = 0;
    }

    public void readFrom(DataInputStream in) throws IOException {
        super.readFrom(in);
        // The order of these reads must match the stream layout; changing it misreads every later
        // field.
        setText(in.readUTF());
        applyStyle(in.readByte());
        extraWidth = in.readShort();
        valueKind = in.readByte();
        if (valueKind == 1) {
            this.value = in.readUTF();
        }
    }

    public void layout(int rowHeight, int maxWidth, int fixedWidth) {
        minHeight = fit(minHeight, rowHeight);
        extraWidth = fit(extraWidth, maxWidth);

        if (fixedWidth < 1) {
            // Left and right margins are margins[1] and margins[3]; the width is capped at
            // maxWidth, so long text must wrap or overflow.
            width = padding * 2 + margins[1] + extraWidth + font.stringWidth(text) + margins[3];
            if (width > maxWidth) {
                width = maxWidth;
            }
        } else {
            width = fixedWidth;
        }
        // Resetting height makes the next measureHeight recompute lines for the new width instead
        // of returning the cached value.
        height = 0;
    }

    public void arrange() {
        height = measureHeight();

        textX = originX + padding + extraWidth / 2;
        // alignment: 0 = left/top, 1 = center, 2 = right/bottom
        switch (hAlign) {
        case 0:
            drawX = originX + padding + extraWidth + margins[1];
            anchor = Graphics.TOP|Graphics.LEFT;
            break;
        case 1:
            // Centres within the text area. For example, with width 100, padding 2, extraWidth 20
            // and zero margins, this is originX + 22 + 76 / 2 = originX + 60.
            drawX = originX + padding + extraWidth + margins[1] + (width - padding * 2 - extraWidth - margins[1] - margins[3]) / 2;
            anchor = Graphics.TOP|Graphics.HCENTER;
            break;
        case 2:
            drawX = originX + width - padding - margins[3];
            anchor = Graphics.TOP|Graphics.RIGHT;
            break;
        }
        int ih = font.getHeight() * lineCount;
        switch (vAlign) {
        case 0:
            drawY = originY + padding + margins[0];
            break;
        case 1:
            // For example, with height 40, padding 2, zero margins and two 7-pixel lines (ih 14),
            // drawY = originY + 2 + 22 / 2 = originY + 13.
            drawY = originY + padding + margins[0] + (height - padding * 2 - margins[0] - margins[2] - ih) / 2;
            break;
        case 2:
            drawY = originY + height - padding - margins[2] - ih;
            break;
        }
        textY = drawY;
    }

    public int measureHeight() {
        if (this.height > 0) {
            return this.height;
        }

        // sep0 is the separator ending the previous line (-1 before the first); sep1 is the last
        // space at which the current line still fits, where 0 means none.
        textWidth = width - padding * 2 - extraWidth - margins[1] - margins[3];
        int sep0 = -1;
        int sep1 = 0;
        int lines = 1;
        int tlen = text.length();
        int w = 0;
        int endCount = 0;

        int [] ends = new int [5];
        for (int i=0; i<tlen; i++) {
            switch (text.charAt(i)) {
            case '\t':
                break;
            case ' ':
                if (wrap) {
                    w = font.substringWidth(text, sep0 + 1, i - sep0 - 1);
                    // w measures the text from the line start up to this space, so the whole line
                    // is tested and not just the last word.
                    if (w < textWidth) {
                        // can append another word
                        sep1 = i;
                    } else if (w == textWidth) {
                        // reached end of line
                        sep0 = i;
                        sep1 = 0;
                        lines++;
                        ends = addLineEnd(sep0, endCount, ends);
                        endCount++;
                    } else {
                        // reached end of line
                        if (sep1 == 0) {
                            // A single word already wider than the line gets its own line, broken
                            // at the space after it.
                            sep0 = i;
                            sep1 = 0;
                        } else {
                            // The line is broken at the last space that fitted, and the current
                            // space becomes the next break candidate.
                            sep0 = sep1;
                            sep1 = i;
                        }
                        lines++;
                        ends = addLineEnd(sep0, endCount, ends);
                        endCount++;
                    }
                }
                break;
            case '\n':
                if (wrap) {
                    w = font.substringWidth(text, sep0 + 1, i - sep0 - 1);
                } else {
                    w = 0;
                }
                // Before a hard newline, an overlong line is first broken at its last fitting
                // space, adding an extra line.
                if (w > textWidth && sep1 != 0) {
                    sep0 = sep1;
                    lines++;
                    ends = addLineEnd(sep0, endCount, ends);
                    endCount++;
                }
                sep1 = 0;
                sep0 = i;
                lines++;
                ends = addLineEnd(sep0, endCount, ends);
                endCount++;

                break;
            }
        }
        // This checks the tail after the last break. For "aa bb cc" where only "aa bb" fits, sep1
        // is 5, so line end 5 is added and lines becomes 2.
        if (sep1 > sep0 && font.substringWidth(text, sep0 + 1, tlen - sep0 - 1) > textWidth) {
            lines++;
            ends = addLineEnd(sep1, endCount, ends);
        }
        lineCount = lines;
        lineEnds = ends;
        // The height covers every line plus padding and the top and bottom margins, and is never
        // below minHeight.
        return Math.max(font.getHeight() * lines + (padding * 2 + margins[0] + margins[2]), minHeight);
    }

    public void draw(Graphics g) {
        drawBackground(g);
        drawFrame(g);
        g.setColor(focused ? fgFocus : fgNormal);
        g.setFont(font);
        if (extraWidth > 0) {
            drawValue(g);
        }
        if (lineCount == 1) {
            g.drawString(text, drawX, drawY, anchor);
        } else {
            int si = -1;
            int lh = font.getHeight();
            for (int i=0; i<lineCount - 1; i++) {
                // Each line skips the separator at its start, so spaces and newlines used as
                // breaks are not drawn.
                g.drawSubstring(text, si + 1, lineEnds[i] - si - 1, drawX, drawY + i * lh, anchor);
                si = lineEnds[i];
            }
            // When the text ends with a separator, the last line is empty and nothing more is
            // drawn.
            if (si + 1 == text.length()) {
            } else {
                g.drawSubstring(text, si + 1, text.length() - si - 1, drawX, drawY + (lineCount - 1) * lh, anchor);
            }
        }
    }

    private int [] addLineEnd(int lineEnd, int num, int [] ends) {
        // The array grows by 5 only when full, so callers must keep the returned array.
        if (num == ends.length) {
            int [] grown = new int [ends.length + 5];
            System.arraycopy(ends, 0, grown, 0, ends.length);
            grown[num] = lineEnd;
            return grown;
        }
        ends[num] = lineEnd;
        return ends;
    }

    private void drawValue(Graphics g) {
        switch (valueKind) {
        case 0:
            return;
        case 1:
            g.drawString(value.toString(), textX, textY, Graphics.HCENTER|Graphics.TOP);
            break;
        }
    }

    // bits 6-7: face, bits 4-5: size, bit 3: wrap, bits 0-2: style
    private void applyStyle(byte style) {
        // For example, style 0x9C sets wrap and gives a proportional, medium, bold font; 0xC0 face
        // bits and 0x30 size bits fall back to system face and small size.
        if ((style & 8) == 8) {
            wrap = true;
        } else {
            wrap = false;
        }
        int f;
        int s;
        int t = 0;
        int fv = (style & 0xc0);
        int sv = (style & 0x30);
        
        if (fv == 128) {
            f = Font.FACE_PROPORTIONAL;
        } else if (fv == 64) {
            f = Font.FACE_MONOSPACE;
        } else {
            f = Font.FACE_SYSTEM;
        }
        if (sv == 16) {
            s = Font.SIZE_MEDIUM;
        } else if (sv == 32) {
            s = Font.SIZE_LARGE;
        } else {
            s = Font.SIZE_SMALL;
        }         
        if ((style & 4) == 4) {
            t = t | Font.STYLE_BOLD;
        }
        if ((style & 2) == 2) {
            t = t | Font.STYLE_ITALIC;
        }
        if ((style & 1) == 1) {
            t = t | Font.STYLE_UNDERLINED;
        }
        font = Font.getFont(f, t, s);
    }

    public LabelItem setText(String text) {
        // The stored text is the resolver's result, not the raw argument, and the label returns
        // itself so calls can be chained.
        this.text = AppController.resolver.resolve(text, args, null);
        return this;
    }
}
