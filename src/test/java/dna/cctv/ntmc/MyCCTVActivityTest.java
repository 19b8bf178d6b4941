/*
 * Robolectric tests of MyCCTVActivity against the in-memory WebService set up by ServiceTestBase.
 * They cover login state read from preferences, the login and register dialogs, adding, updating
 * and deleting links, failed requests, and watching a link. Each test seeds the service with
 * user() and link(), then starts the activity, optionally after saving uid and name preferences.
 * It drives views and dialogs through the helpers and uses waitFor to let requests finish before
 * checking views, toasts, preferences and the service's maps. The helpers assume
 * ShadowDialog.getLatestDialog is the dialog the last click opened.
 */
package dna.cctv.ntmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import dna.ServiceTestBase;
import dna.util.function;

import net.hasna.cctv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tcking.github.com.giraffeplayer.GiraffePlayerActivity;

import webstub.WebService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyCCTVActivityTest extends ServiceTestBase {
    MyCCTVActivity activity;

    private void start() {
        // setup() runs create, start and resume, so any request made in onCreate is already under
        // way when this returns.
        activity = Robolectric.buildActivity(MyCCTVActivity.class).setup().get();
    }

    private void startLoggedIn(String uid, String name) {
        // The preferences are saved before start() because the tests expect the profile panel to
        // show right after setup.
        function.savePreverence(RuntimeEnvironment.getApplication(), "uid", uid);
        function.savePreverence(RuntimeEnvironment.getApplication(), "name", name);
        start();
    }

    private boolean shows(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private int rows() {
        return activity.lv.getAdapter().getCount();
    }

    private Dialog tapRow(int position) {
        // The view is null and the position doubles as the row id.
        activity.lv.performItemClick(null, position, position);
        return ShadowDialog.getLatestDialog();
    }

    private static void type(Dialog d, int id, String text) {
        ((TextView) d.findViewById(id)).setText(text);
    }

    private static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private Dialog loginDialog() {
        activity.findViewById(R.id.blogin).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private void waitForRequest() throws Exception {
        // Assumes the latest dialog is the request's progress dialog, which closes once the reply
        // has been handled on either outcome.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void startLoggedOutShowsLoginPanel() {
        start();
        assertTrue(shows(R.id.rllogin));
        assertFalse(shows(R.id.rlprofile));
    }

    @Test
    public void startLoggedInShowsProfileAndLinksThenLogoutClears() throws Exception {
        link("uann", "Gate", "rtsp://cam/gate");
        link("ubob", "Other", "rtsp://cam/other");
        startLoggedIn("uann", "ann");
        assertTrue(shows(R.id.rlprofile));
        assertFalse(shows(R.id.rllogin));
        assertEquals("ann", ((TextView) activity.findViewById(R.id.tname)).getText().toString());
        // Links load asynchronously. Exactly one row shows that only uann's link is listed, not
        // ubob's.
        waitFor(() -> rows() == 1);
        assertEquals("Gate", rowText(activity.lv, 0));

        activity.findViewById(R.id.blogout).performClick();
        // Logout writes "" rather than removing the keys, so these reads give "". A key that was
        // never saved gives null instead.
        assertEquals("", function.getPreverence(activity, "uid"));
        assertEquals("", function.getPreverence(activity, "name"));
        assertTrue(shows(R.id.rllogin));
        assertFalse(shows(R.id.rlprofile));
        assertEquals(0, rows());
    }

    @Test
    public void loginWithWrongPasswordChangesNothingAndWithRightOneShowsProfile() throws Exception {
        user("ann", "pw");
        link("uann", "Gate", "rtsp://cam/gate");
        start();

        Dialog login = loginDialog();
        type(login, R.id.tusername, "ann");
        type(login, R.id.tpassword, "bad");
        click(login, R.id.blogin);
        // The login dialog closes at the click, before the answer arrives, so the test waits on
        // the progress dialog instead.
        assertFalse(login.isShowing());
        waitForRequest();
        assertTrue(shows(R.id.rllogin));
        // A wrong password saves nothing, so uid stays never written and reads as null.
        assertNull(function.getPreverence(activity, "uid"));

        login = loginDialog();
        type(login, R.id.tusername, "ann");
        type(login, R.id.tpassword, "pw");
        click(login, R.id.blogin);
        waitFor(() -> rows() == 1);
        assertTrue(shows(R.id.rlprofile));
        assertFalse(shows(R.id.rllogin));
        assertEquals("ann", ((TextView) activity.findViewById(R.id.tname)).getText().toString());
        assertEquals("uann", function.getPreverence(activity, "uid"));
        assertEquals("ann", function.getPreverence(activity, "name"));
        assertEquals("Gate", rowText(activity.lv, 0));
    }

    @Test
    public void registerChecksRetypedPasswordThenCreatesUser() throws Exception {
        start();
        Dialog login = loginDialog();
        click(login, R.id.bregister);
        // The register button replaces the login dialog with the register dialog, which becomes
        // the latest dialog.
        assertFalse(login.isShowing());
        Dialog register = ShadowDialog.getLatestDialog();
        type(register, R.id.tusername, "bob");
        type(register, R.id.tpassword, "secret");
        type(register, R.id.tretypepassword, "secreT");
        click(register, R.id.bregister);
        // The mismatch is caught before any request: the dialog stays open and the service has no
        // users.
        assertEquals("Password Not Match", ShadowToast.getTextOfLatestToast());
        assertTrue(register.isShowing());
        assertTrue(ws.users.isEmpty());

        type(register, R.id.tretypepassword, "secret");
        click(register, R.id.bregister);
        // The success toast appears only after the service's reply has been handled, hence the
        // wait.
        waitFor(() -> "Register Success,Now you can login!".equals(ShadowToast.getTextOfLatestToast()));
        // bob is the only user, so the first value is his.
        WebService.User bob = ws.users.values().iterator().next();
        assertEquals("bob", bob.name);
        assertEquals("secret", bob.password);
    }

    @Test
    public void addLinkThroughDialogStoresAndListsIt() throws Exception {
        startLoggedIn("uann", "ann");
        // The initial empty link load must finish first, so the single row awaited after the add
        // is the new link.
        waitForRequest();
        activity.findViewById(R.id.badd).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Cancel", text(d, R.id.bcancel));
        assertEquals("Submit", text(d, R.id.bupdate));
        // In add mode the delete button is hidden; the row dialog below shows it.
        assertEquals(View.GONE, d.findViewById(R.id.bdelete).getVisibility());
        type(d, R.id.tname, "Gate");
        // The "?" and "&" in the link test that it arrives as a single field. The stored url must
        // equal the full text.
        type(d, R.id.tlink, "http://cam/live?a=1&b=2");
        click(d, R.id.bupdate);
        waitFor(() -> rows() == 1);

        assertEquals("Add Success", ShadowToast.getTextOfLatestToast());
        WebService.Link stored = ws.links.values().iterator().next();
        assertEquals("Gate|http://cam/live?a=1&b=2|uann", stored.name + "|" + stored.url + "|" + stored.uid);
        assertEquals("Gate", rowText(activity.lv, 0));
    }

    @Test
    public void updateAndDeleteFromRowDialog() throws Exception {
        link("uann", "Gate", "rtsp://cam/gate");
        link("uann", "Yard", "rtsp://cam/yard");
        startLoggedIn("uann", "ann");
        waitFor(() -> rows() == 2);

        Dialog d = tapRow(0);
        assertEquals("Gate", text(d, R.id.tname));
        assertEquals("rtsp://cam/gate", text(d, R.id.tlink));
        assertEquals("Update", text(d, R.id.bupdate));
        assertEquals(View.VISIBLE, d.findViewById(R.id.bdelete).getVisibility());
        type(d, R.id.tname, "Front gate");
        type(d, R.id.tlink, "http://cam/front?a=1&b=2");
        click(d, R.id.bupdate);
        waitForRequest();
        assertEquals("Update Success", ShadowToast.getTextOfLatestToast());
        // link() gives ids of "t" plus the name, so the renamed link is still found under "tGate".
        assertEquals("Front gate http://cam/front?a=1&b=2", ws.links.get("tGate").name + " " + ws.links.get("tGate").url);

        click(tapRow(0), R.id.bdelete);
        waitFor(() -> rows() == 1);
        assertEquals("Delete Success", ShadowToast.getTextOfLatestToast());
        // After the delete, only Yard's id is left in the service.
        assertEquals("[tYard]", ws.links.keySet().toString());
        assertEquals("Yard", rowText(activity.lv, 0));

        // Deleting the last row checks that the list can become empty.
        click(tapRow(0), R.id.bdelete);
        waitFor(() -> rows() == 0);
    }

    @Test
    public void failedRequestsDismissTheirProgressDialog() throws Exception {
        // With the service stopped before start, every request fails. The waits pass only if each
        // progress dialog is dismissed on error.
        ws.stop();
        startLoggedIn("uann", "ann");
        waitForRequest();

        activity.findViewById(R.id.blogout).performClick();
        Dialog login = loginDialog();
        type(login, R.id.tusername, "ann");
        type(login, R.id.tpassword, "pw");
        click(login, R.id.blogin);
        waitForRequest();
        assertTrue(shows(R.id.rllogin));
    }

    @Test
    public void watchFromDialogOpensPlayerOnLinkUrl() throws Exception {
        link("uann", "Gate", "rtsp://cam/gate");
        startLoggedIn("uann", "ann");
        waitFor(() -> rows() == 1);
        click(tapRow(0), R.id.bwatch);

        // Robolectric records the started activity instead of launching it, so the intent and its
        // "url" extra can be inspected.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GiraffePlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("rtsp://cam/gate", started.getStringExtra("url"));
    }
}
