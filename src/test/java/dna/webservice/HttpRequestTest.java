/*
 * Tests HttpRequest directly, covering three cases. A form POST reaches the WebService and the
 * answer comes back with the same dialog. An error status and an unreachable server both end in
 * onError. An image upload is sent as multipart data to a local HttpServer. Recorder flattens each
 * callback into one string so a test can compare a whole outcome at once. waitFor polls its call
 * count while running main-looper tasks.
 */
package dna.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.sun.net.httpserver.HttpServer;

import dna.ServiceTestBase;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HttpRequestTest extends ServiceTestBase {

    /** Records each callback as "ok|err code body" with the dialog it was handed. */
    static class Recorder implements HttpListener {
        /**
         * Callbacks are kept in arrival order, and each request should add exactly one entry.
         */
        final List<String> calls = new ArrayList<>();
        Dialog dialog;

        public int onHttpResponse(int requestCode, String result, Dialog dialog) {
            calls.add("ok " + requestCode + " " + result);
            this.dialog = dialog;
            return 0;
        }

        public void onError(int requestCode, String result, Dialog dialog) {
            calls.add("err " + requestCode + " " + result);
            this.dialog = dialog;
        }

        public int onHttpAuthorized(int requestCode) {
            return 0;
        }
    }

    /**
     * A field initializer, so each test gets a fresh activity to own its ProgressDialog.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void formPostReachesServiceAndAnswerComesBackWithDialog() throws Exception {
        Recorder r = new Recorder();
        Dialog dialog = new ProgressDialog(activity);
        HttpRequest.instance().request(dialog, r, "http://service.example/addusr.php", "n=ann&p=pw", 7);
        // The request itself shows the dialog, before any answer arrives.
        assertTrue(dialog.isShowing());
        waitFor(() -> r.calls.size() == 1);

        // The uid comes from a counter, so any digits are accepted. The password is transient in
        // WebService.User, so it does not appear in the JSON.
        assertTrue(r.calls.get(0), r.calls.get(0).matches("ok 7 \\{\"uid\":\"\\d+\",\"name\":\"ann\"\\}"));
        assertSame(dialog, r.dialog);
        assertEquals("pw", ws.users.values().iterator().next().password);
    }

    @Test
    public void errorStatusAndDeadServerEndInOnError() throws Exception {
        user("ann", "pw");
        Recorder r = new Recorder();
        Dialog dialog = new ProgressDialog(activity);
        HttpRequest.instance().request(dialog, r, "http://service.example/addusr.php", "n=ann&p=x", 3);
        waitFor(() -> r.calls.size() == 1);
        // Adding a name that already exists gets status 409. The message is the code followed by
        // the reason phrase.
        assertEquals("err 3 409 Conflict", r.calls.get(0));
        assertSame(dialog, r.dialog);

        ws.stop();
        // A null dialog is passed here; Recorder only stores it.
        HttpRequest.instance().request(null, r, "http://service.example/login.php", "n=ann&p=pw", 4);
        waitFor(() -> r.calls.size() == 2);
        // The message is the exception's toString, which starts with its class name.
        assertTrue(r.calls.get(1), r.calls.get(1).startsWith("err 4 java.net.ConnectException"));
    }

    @Test
    public void imageUploadSendsJsonAndJpegAndReportsAnswer() throws Exception {
        List<String> bodies = new ArrayList<>();
        // A one-element array lets the handler lambda read a status that the test changes later.
        int[] status = {200};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // ISO-8859-1 maps each byte to one char, so the binary JPEG bytes survive for the
            // contains checks.
            bodies.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            byte[] body = "stored".getBytes();
            ex.sendResponseHeaders(status[0], body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/upload.php";
            Bitmap img = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            img.eraseColor(Color.RED);
            Recorder r = new Recorder();
            HttpRequest.instance().requestuploadimage(null, r, url, img, "cam1", "{\"a\":1}", 5);
            waitFor(() -> r.calls.size() == 1);

            assertEquals("ok 5 stored", r.calls.get(0));
            String body = bodies.get(0);
            // Multipart parts are separated by CRLF. The jsondata part carries the given JSON text
            // unchanged.
            assertTrue(body.contains("name=\"jsondata\"\r\n\r\n{\"a\":1}\r\n"));
            assertTrue(body.contains("name=\"uploadedfile\";filename=\"cam1.jpg\"\r\n"
                    + "Content-Type: image/jpeg\r\n\r\n\u00ff\u00d8"));

            status[0] = 500;
            HttpRequest.instance().requestuploadimage(null, r, url, img, "cam1", "{}", 6);
            waitFor(() -> r.calls.size() == 2);
            // For uploads, a failure reports only the reason phrase, without the status code that
            // addusr's 409 message has.
            assertEquals("err 6 Internal Server Error", r.calls.get(1));
        } finally {
            server.stop(0);
        }
    }
}
