package app.display;

import java.util.Hashtable;

/**
 * Puts argument values into texts.
 */
public class ValueResolver {
    private static final ValueResolver instance = new ValueResolver();

    public static ValueResolver getInstance() {
        return instance;
    }

    /**
     * Replaces each "{n}" whose n indexes args with args[n], e.g. "{0} moves" with args {"White"}
     * gives "White moves"; any other text is left as it is.
     * @param notifs not used.
     */
    public String resolve(String text, Object [] args, Hashtable notifs) {
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (i < text.length()) {
            // Only a '{' with a later '}' is a candidate for replacement.
            int close = text.charAt(i) == '{' ? text.indexOf('}', i) : -1;
            // close > i + 1 requires at least one character between the braces, so "{}" is copied
            // unchanged; null args leave all text as it is.
            if (close > i + 1 && args != null) {
                try {
                    int n = Integer.parseInt(text.substring(i + 1, close));
                    // A negative or out-of-range index falls through, so "{5}" with two args is
                    // copied unchanged.
                    if (n >= 0 && n < args.length) {
                        // A null argument appends "null".
                        sb.append(args[n]);
                        i = close + 1;
                        continue;
                    }
                } catch (NumberFormatException e) {
                }
            }
            // On no match, only the '{' or other character is copied and scanning resumes at the
            // next one, so "{x}" stays as it is.
            sb.append(text.charAt(i));
            i++;
        }
        return sb.toString();
    }
}
