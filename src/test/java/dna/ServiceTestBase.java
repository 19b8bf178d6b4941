package dna;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import net.hasna.cctv.R;

import org.junit.After;
import org.junit.Before;

import webstub.WebService;

/**
 * Starts the web-service stand-in on a free port and points the code's http://service.example
 * URLs at it through the JVM's proxy setting.
 */
public abstract class ServiceTestBase {
    protected WebService ws;

    @Before
    public void startService() throws Exception {
        // Port 0 lets the OS pick a free port, and ws.port() reports it.
        ws = new WebService(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(ws.port()));
    }

    @After
    public void stopService() {
        ws.stop();
    }

    protected WebService.User user(String name, String password) {
        WebService.User u = new WebService.User();
        // The uid is "u" plus the name, e.g. "uann" for ann, which is the uid the tests pass to
        // link().
        u.uid = "u" + name;
        u.name = name;
        u.password = password;
        ws.users.put(u.uid, u);
        return u;
    }

    protected WebService.Link link(String uid, String name, String url) {
        WebService.Link l = new WebService.Link();
        // The tvid is "t" plus the name, e.g. "tGate", so tests can look a link up by that key.
        l.tvid = "t" + name;
        l.uid = uid;
        l.name = name;
        l.url = url;
        ws.links.put(l.tvid, l);
        return l;
    }

    /** The name that a list's menurow shows at that position. */
    protected static String rowText(ListView lv, int position) {
        return ((TextView) lv.getAdapter().getView(position, null, lv).findViewById(R.id.tmenu)).getText().toString();
    }

    /** Lets requests finish on their background threads and their callbacks run on the UI thread. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // This waits at most 250 rounds of 20 ms, about 5 s. Idling the main looper runs posted
        // callbacks such as onPostExecute.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
