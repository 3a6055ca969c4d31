// Small stand-in for the core.base io library's StreamUtil (not obtainable): the one call the app makes.
package core.base.util.io;

import java.io.IOException;
import java.io.InputStream;

public final class StreamUtil {
    private StreamUtil() {
    }

    /** Closes the stream if there is one, ignoring a failure to close. */
    public static void close(InputStream in) {
        if (in == null) return;
        try {
            in.close();
        } catch (IOException ignored) {
        }
    }
}
