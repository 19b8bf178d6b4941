/*
 * Tests browsing from OthersActivity's user list to CCTVListActivity and on to the player, and an
 * error object sent in place of the user list. The first test seeds two users and three links,
 * waits for each list to load, and follows each recorded intent by building the next activity from
 * it. Robolectric records started activities rather than launching them. The second test points
 * the proxy at a server that always answers with an object and checks that the list stays empty.
 */
package dna.cctv.ntmc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import dna.ServiceTestBase;
import dna.db.user;

import java.net.InetSocketAddress;

import net.hasna.cctv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import tcking.github.com.giraffeplayer.GiraffePlayerActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OthersActivityTest extends ServiceTestBase {

    @Test
    public void othersListUsersAndATapListsThatUsersLinksToWatch() throws Exception {
        user("ann", "pw");
        user("bob", "pw");
        link("uann", "Gate", "rtsp://cam/gate");
        link("uann", "Yard", "rtsp://cam/yard");
        link("ubob", "Shop", "rtsp://cam/shop");

        OthersActivity others = Robolectric.buildActivity(OthersActivity.class).setup().get();
        ListView users = others.findViewById(R.id.list1);
        waitFor(() -> users.getAdapter().getCount() == 2);
        // Users come back in the order they were added, ann then bob.
        assertEquals("ann bob", rowText(users, 0) + " " + rowText(users, 1));

        users.performItemClick(null, 0, 0);
        Intent opened = shadowOf(others).getNextStartedActivity();
        assertEquals(CCTVListActivity.class.getName(), opened.getComponent().getClassName());
        // The whole user travels as a Serializable extra, and CCTVListActivity reads its uid from
        // it.
        assertEquals("uann", ((user) opened.getSerializableExtra("usr")).getUid());

        CCTVListActivity list = Robolectric.buildActivity(CCTVListActivity.class, opened).setup().get();
        ListView links = list.findViewById(R.id.list1);
        waitFor(() -> links.getAdapter().getCount() == 2);
        // Only ann's two links are listed; bob's Shop link is left out.
        assertEquals("Gate Yard", rowText(links, 0) + " " + rowText(links, 1));

        links.performItemClick(null, 1, 1);
        Intent player = shadowOf(list).getNextStartedActivity();
        assertEquals(GiraffePlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("rtsp://cam/yard", player.getStringExtra("url"));
    }

    @Test
    public void anErrorObjectInsteadOfTheListLeavesOthersEmpty() throws Exception {
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", ex -> {
            // Status 200 with an object body makes the failure happen in JSON parsing, not in
            // HTTP.
            byte[] body = "{\"error\":\"database down\"}".getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        failing.start();
        try {
            System.setProperty("http.proxyPort", String.valueOf(failing.getAddress().getPort()));
            OthersActivity others = Robolectric.buildActivity(OthersActivity.class).setup().get();
            // The test waits for the progress dialog to close, because the row count is 0 both
            // before and after the reply.
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
            assertEquals(0, ((ListView) others.findViewById(R.id.list1)).getAdapter().getCount());
        } finally {
            failing.stop(0);
        }
    }
}
