package app.display;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A reference to a resource: its kind, identifier and level, with optional values.
 */
public class ResourceRef {
    /** Kind of referenced resource. */
    public int kind;
    /** Identifier of the referenced resource. */
    public int id;
    /** Level of the referenced resource. */
    public int level;

    /**
     * Optional values; parse stores the raw string at index 0 for kind 1, the binary form stores
     * resolved strings, byte arrays or Integers.
     */
    public Object [] values;

    /**
     * Creates an empty <code>ResourceRef</code> object.
     */
    public ResourceRef() {}

    /**
     * Requires values to be non-null whenever kind is 1, otherwise values[0] throws.
     */
    public boolean isBlank() {
        return kind == 1 && (null == values[0] || "".equals(values[0]));
    }

    /**
     * Creates resource reference with preset resource kind.
     * @param kind kind of resource to reference.
     */
    public ResourceRef(int kind) {
        this.kind = kind;
    }

    /**
     * Creates a reference to the specified resource.
     * @param kind kind of resource to reference.
     * @param id identifier of resource to reference.
     * @param level level of resource to reference.
     */
    public ResourceRef(int kind, int id, int level) {
        this.kind = kind;
        this.id = id;
        this.level = level;
    }

    public ResourceRef(DataInputStream in, Object [] args, Hashtable notifs) throws IOException {
        // A negative length marks the binary form; zero or more is the byte length of an encoded
        // reference string.
        short len = in.readShort();
        if (len < 0) {
            this.kind = in.readInt();
            this.id = in.readInt();
            this.level = in.readInt();
            // Unsigned byte, so at most 255 values; zero leaves values null.
            int valsz = in.readUnsignedByte();
            if (valsz > 0) {
                values = new Object [valsz];
                for (int i=0; i<valsz; i++) {
                    // Each value starts with a type tag: 1 string, 2 byte block, 3 int. Any other
                    // tag reads nothing and leaves that slot null, so the following bytes are
                    // misread.
                    switch (in.readUnsignedByte()) {
                    case 1:
                        values[i] = ValueResolver.getInstance().resolve(in.readUTF(), args, notifs);
                        break;
                    case 2:
                        // Block length is an unsigned short, up to 65535 bytes.
                        byte bin [] = new byte[in.readUnsignedShort()];
                        in.readFully(bin);
                        values[i] = bin;
                        break;
                    case 3:
                        values[i] = new Integer(in.readInt());
                        break;
                    }
                }
            }
        } else {
            byte byts [] = new byte [len];
            in.readFully(byts);
            String str = ByteStrings.fromBytes(byts);
            // The decoded string is resolved before parsing, so the resolver's output, not the raw
            // bytes, decides whether the "admgr:" form applies.
            parse(ValueResolver.getInstance().resolve(str, args, notifs));
        }
    }

    public ResourceRef(String str) {
        parse(str);
    }

    /**
     * Format "admgr:kind,id,level[,value...]", e.g. "admgr:3, 12, 0, a, b" gives kind 3, id 12,
     * level 0, values {"a","b"}. Any other string becomes kind 1 holding the whole string.
     */
    private void parse(String str) {
        if (str.startsWith("admgr:")) {
            String args = str.substring(6);
            Vector vals = new Vector();
            while (args != null) {
                String val = args.trim();
                // An empty remainder, such as after a trailing comma, ends the scan; inner empty
                // items are kept.
                if (val.length() > 0) {
                    int idx = val.indexOf(',');
                    if (idx < 0) {
                        vals.addElement(val);
                        args = null;
                    } else {
                        vals.addElement(val.substring(0, idx).trim());
                        args = val.substring(idx + 1);
                    }
                } else {
                    break;
                }
            }
            int akind = parseInt(vals);
            // A kind of 0 or non-numeric kind leaves every field untouched, so kind, id and level
            // keep their prior values.
            if (akind != 0) {
                this.kind = akind;
                this.id = parseInt(vals);
                this.level = parseInt(vals);
                // Values are only set when tokens remain after the three numbers; otherwise values
                // stays as it was.
                if (vals.size() > 0) {
                    String svals [] = new String[vals.size()];
                    for (int i=0; i<svals.length; i++) {
                        svals[i] = nextToken(vals);
                    }
                    setValues(svals);
                }
            }
        } else {
            this.kind = 1;
            this.values = new Object[] {str};
        }
    }

    public ResourceRef setValues(Object [] values) {
        this.values = values;
        return this;
    }

    /**
     * Tests two <code>ResourceRef</code> objects for equality.
     * @param o object to compare.
     * @return <code>true</code> if provided object is a <code>ResourceRef</code> with the same kind and identifier as
     * this one.
     */
    public boolean equals(Object o) {
        if (o instanceof ResourceRef) {
            ResourceRef rref = (ResourceRef) o;
            // Level and values are ignored, and hashCode is not overridden, so instances should
            // not be used as hash keys.
            return (rref.kind == kind) && (rref.id == id);
        } else {
            return false;
        }
    }

    /**
     * Takes the first token off the list, so calls must run in field order; missing or non-numeric
     * tokens give 0.
     */
    private static final int parseInt(Vector vals) {
        String item = nextToken(vals);
        if (null != item) {
            try {
                return Integer.parseInt(item);
            } catch (NumberFormatException nfe) {
                return 0;
            }
        } else {
            return 0;
        }
    }

    private static final String nextToken(Vector vals) {
        if (vals.size() > 0) {
            Object item = vals.elementAt(0);
            vals.removeElementAt(0);
            return (String) item;
        } else {
            return null;
        }
    }
}
