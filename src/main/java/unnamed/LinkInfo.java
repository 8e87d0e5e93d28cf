package unnamed;

import javax.microedition.midlet.MIDlet;

/** The link the link screen opens: the suite's MIDlet-Info-URL property (null or "none" when unset). */
public final class LinkInfo {

    public static String url;

    private LinkInfo() {
    }

    public static String read(MIDlet app) {
        String s = app.getAppProperty("MIDlet-Info-URL");
        // Trimmed, so spaces around the property value do not end up in the link.
        return s == null ? null : s.trim();
    }
}
