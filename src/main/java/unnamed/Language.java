package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

/** Hands a link to the phone's browser. */
public final class Language {

    private Language() {
    }

    public static void openLink(MIDlet app, String url) throws ConnectionNotFoundException {
        // Throws ConnectionNotFoundException when the platform cannot handle the url.
        app.platformRequest(url);
    }
}
