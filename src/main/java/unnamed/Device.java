package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;

/**
 * Texts by id in the chosen language (d/lang<N>.txt, N = column 0 of the language table's row),
 * falling back to language 0. A text may be set directly (setString), may show another text
 * (setTextRef), and "{k}" in a text is replaced by parameter k (setParam).
 */
public final class Device {

    /**
     * -1 until init.
     */
    private static int table = -1;
    private static Hashtable base = new Hashtable();
    /**
     * Starts as the shared base table, which language 0 also uses.
     */
    private static Hashtable texts = base;
    private static Hashtable setTexts = new Hashtable();
    private static Hashtable refs = new Hashtable();
    private static String[] params = new String[16];
    private static Font[] fonts = new Font[5];

    private Device() {
    }

    /** Language table: one row per language, columns: language number N, text id of its name. */
    public static void init(int languageTable) {
        table = languageTable;
        // Language 0 is the fallback for ids absent from the chosen language.
        base = read(0);
        texts = base;
    }

    /** The language numbers, ascending (row i holds language i). */
    public static int[] getOptions() {
        int n = CheatStore.getRowCount(table);
        int[] o = new int[n];
        for (int i = 0; i < n; ++i) {
            o[i] = CheatStore.getValue(table, i, 0);
        }
        return o;
    }

    /** Switches to the language of row i. */
    public static void apply(int i) {
        int n = CheatStore.getValue(table, i, 0);
        // Language number 0 reuses the base table instead of reading it again.
        texts = n == 0 ? base : read(n);
    }

    /** Shows in text textId the name of choice i of option kind (0: the language). */
    public static void setOption(int kind, int i, int textId) {
        if (kind == 0) {
            setTextRef(textId, CheatStore.getValue(table, i, 1));
        }
    }

    private static Hashtable read(int n) {
        Hashtable h = new Hashtable();
        InputStream in = Device.class.getResourceAsStream("/d/lang" + n + ".txt");
        if (in == null) {
            return h;
        }
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int r;
            while ((r = in.read(buf)) > 0) {
                out.write(buf, 0, r);
            }
            String s = new String(out.toByteArray(), "UTF-8");
            int pos = 0;
            while (pos < s.length()) {
                int end = s.indexOf('\n', pos);
                if (end < 0) {
                    end = s.length();
                }
                String line = s.substring(pos, end);
                pos = end + 1;
                // Accepts CRLF line ends.
                if (line.endsWith("\r")) {
                    line = line.substring(0, line.length() - 1);
                }
                // Line format is id, a space, then the text; lines starting with '#' or with
                // nothing before the space are skipped.
                int sp = line.indexOf(' ');
                if (line.startsWith("#") || sp <= 0) {
                    continue;
                }
                StringBuffer t = new StringBuffer(line.substring(sp + 1));
                // A backslash followed by n becomes a newline.
                for (int i = 0; i < t.length() - 1; ++i) {
                    if (t.charAt(i) == '\\' && t.charAt(i + 1) == 'n') {
                        t.deleteCharAt(i);
                        t.setCharAt(i, '\n');
                    }
                }
                // A non-numeric id throws and ends reading; lines read so far are kept.
                h.put(Integer.valueOf(line.substring(0, sp).trim()), t.toString());
            }
        } catch (Exception e) {
        } finally {
            CheatStore.closeInput(in);
        }
        return h;
    }

    public static String getString(int id) {
        if (id < 0) {
            return "";
        }
        Integer k = new Integer(id);
        // Lookup order: a set text, then a reference, then the chosen language, then language 0,
        // else "".
        Object s = setTexts.get(k);
        if (s == null) {
            Object r = refs.get(k);
            if (r != null) {
                return getString(((Integer) r).intValue());
            }
            s = texts.get(k);
            if (s == null) {
                s = base.get(k);
            }
            if (s == null) {
                return "";
            }
        }
        return fill((String) s);
    }

    private static String fill(String s) {
        int open = s.indexOf('{');
        if (open < 0) {
            return s;
        }
        StringBuffer b = new StringBuffer();
        int from = 0;
        while (open >= 0) {
            int close = s.indexOf('}', open);
            // An unmatched '{' ends substitution, and the rest is copied as is.
            if (close < 0) {
                break;
            }
            b.append(s.substring(from, open));
            try {
                // "{3}" takes params[3], and an unset parameter gives "". A non-number or an index
                // beyond 15 leaves the braces as written.
                String p = params[Integer.parseInt(s.substring(open + 1, close))];
                b.append(p == null ? "" : p);
            } catch (RuntimeException x) {
                b.append(s.substring(open, close + 1));
            }
            from = close + 1;
            open = s.indexOf('{', from);
        }
        return b.append(s.substring(from)).toString();
    }

    /** Sets text id to s (ids below 0 are ignored). */
    public static void setString(int id, String s) {
        if (id >= 0) {
            // A set text outranks any reference on the same id.
            setTexts.put(new Integer(id), s);
        }
    }

    public static void setParam(int k, String s) {
        if (k >= 0) {
            // k must be below 16.
            params[k] = s;
        }
    }

    /** Text id shows text target from now on. */
    public static void setTextRef(int id, int target) {
        // The set text is removed because it would otherwise hide the reference.
        setTexts.remove(new Integer(id));
        refs.put(new Integer(id), new Integer(target));
    }

    /** "value/target" with value capped at target. */
    public static String getProgressText(int value, int target) {
        return Math.min(value, target) + "/" + target;
    }

    /** Milliseconds as m:ss.hh. */
    public static String formatTime(int ms) {
        int cs = ms / 10;
        int s = cs / 100 % 60;
        int h = cs % 100;
        // For example, 83450 ms gives "1:23.45".
        return cs / 6000 + (s < 10 ? ":0" : ":") + s + (h < 10 ? ".0" : ".") + h;
    }

    /** Tenths as a number with one decimal. */
    public static String formatDecimal(int tenths) {
        // Digits come from the absolute value, so -15 gives "-1.5" and -5 gives "-0.5".
        return (tenths < 0 ? "-" : "") + Math.abs(tenths) / 10 + "." + Math.abs(tenths) % 10;
    }

    /** A count with thousands separated by commas. */
    public static String formatCount(int n) {
        String d = String.valueOf(Math.abs(n));
        StringBuffer b = new StringBuffer(n < 0 ? "-" : "");
        for (int i = 0; i < d.length(); ++i) {
            // A comma goes before each group of three digits from the right: 1234567 gives
            // "1,234,567".
            if (i > 0 && (d.length() - i) % 3 == 0) {
                b.append(',');
            }
            b.append(d.charAt(i));
        }
        return b.toString();
    }

    /** Font of a style id: 0 large bold, 1 medium, 2 medium bold, 3 medium, 4 small (others: 1). */
    public static Font getFont(int style) {
        if (style < 0 || style > 4) {
            style = 1;
        }
        // Each style's font is made once, then cached.
        if (fonts[style] == null) {
            int size = style == 0 ? Font.SIZE_LARGE : style == 4 ? Font.SIZE_SMALL : Font.SIZE_MEDIUM;
            fonts[style] = Font.getFont(Font.FACE_PROPORTIONAL, style == 0 || style == 2 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, size);
        }
        return fonts[style];
    }

    public static int fontHeight(int style) {
        return getFont(style).getHeight();
    }

    public static int textWidth(int textId, int style) {
        return getFont(style).stringWidth(getString(textId));
    }
}
