package dna.cctv.ntmc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import dna.ServiceTestBase;
import dna.db.user;

import net.hasna.cctv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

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
        assertEquals("ann bob", rowText(users, 0) + " " + rowText(users, 1));

        users.performItemClick(null, 0, 0);
        Intent opened = shadowOf(others).getNextStartedActivity();
        assertEquals(CCTVListActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("uann", ((user) opened.getSerializableExtra("usr")).getUid());

        CCTVListActivity list = Robolectric.buildActivity(CCTVListActivity.class, opened).setup().get();
        ListView links = list.findViewById(R.id.list1);
        waitFor(() -> links.getAdapter().getCount() == 2);
        assertEquals("Gate Yard", rowText(links, 0) + " " + rowText(links, 1));

        links.performItemClick(null, 1, 1);
        Intent player = shadowOf(list).getNextStartedActivity();
        assertEquals(GiraffePlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("rtsp://cam/yard", player.getStringExtra("url"));
    }
}
