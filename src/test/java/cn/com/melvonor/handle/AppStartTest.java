/*
 * Robolectric tests of the main screen at launch and of drawer navigation. Each test builds a
 * fresh MainActivity through start(), which runs the main looper once so posted work settles. The
 * tests then inspect the fragment in the content frame, the toolbar title and menu, and the drawer
 * header. The launch test also checks that, with no handle linked, the header shows the
 * not-connected text in place of the battery images.
 */
package cn.com.melvonor.handle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import cn.com.melvonor.handle.ui.MainActivity;
import cn.com.melvonor.handle.ui.about.AboutFragment;
import cn.com.melvonor.handle.ui.book.BookFragment;
import cn.com.melvonor.handle.ui.device.DeviceListFragment;
import cn.com.melvonor.handle.ui.photo.shoot.PhotoHomeFragment;

/** Start and drawer navigation. */
public class AppStartTest extends HandleTestBase {

    private MainActivity start() {
        // setup() drives the activity through create, start, resume and visible; idle(0) then runs
        // what is already posted to the main looper, such as fragment transactions.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
        return activity;
    }

    private Fragment shown(MainActivity activity) {
        // The page is whatever fragment currently occupies the main content frame, so this
        // reflects the latest committed transaction.
        return activity.getSupportFragmentManager().findFragmentById(R.id.flayout_main_content);
    }

    @Test
    public void startShowsPhotoHomeAndNoHandle() {
        MainActivity activity = start();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(str(R.string.menu_handle), toolbar.getTitle().toString());
        assertTrue(shown(activity) instanceof PhotoHomeFragment);
        // All four shooting entry buttons must be shown on the home page, not merely present in
        // the layout.
        for (int id : new int[]{R.id.btn_photo_home_single, R.id.btn_photo_home_batch, R.id.btn_photo_home_b, R.id.btn_photo_home_delay}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        View header = ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals(View.VISIBLE, header.findViewById(R.id.txt_battery_not_connected).getVisibility());
        assertEquals(View.GONE, header.findViewById(R.id.llayout_battery_img).getVisibility());
    }

    @Test
    public void drawerItemsShowTheirPagesAndRefreshOnlyOnDevices() {
        MainActivity activity = start();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        int[][] pages = {{R.id.nav_device, R.string.menu_device}, {R.id.nav_handbook, R.string.menu_handbook},
                {R.id.nav_about, R.string.menu_about}, {R.id.nav_handle, R.string.menu_handle}};
        Class<?>[] fragments = {DeviceListFragment.class, BookFragment.class, AboutFragment.class, PhotoHomeFragment.class};
        for (int i = 0; i < pages.length; i++) {
            nav.getMenu().performIdentifierAction(pages[i][0], 0);
            idle(0);
            assertEquals(str(pages[i][1]), toolbar.getTitle().toString());
            assertTrue(fragments[i].isInstance(shown(activity)));
            // The refresh action must be visible only on the device page: the expected value
            // compares the current item with nav_device, so only the first of the four pages
            // expects true.
            assertEquals(pages[i][0] == R.id.nav_device, toolbar.getMenu().findItem(R.id.action_refresh).isVisible());
        }
    }

    @Test
    public void backClosesAnOpenDrawerFirst() {
        MainActivity activity = start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START, false);
        idle(0);
        activity.onBackPressed();
        // The close is animated, so the loop advances the clock 50 × 20 ms = 1 s and calls
        // computeScroll each step so the drawer's scroller can reach its closed position.
        for (int i = 0; i < 50; i++) {
            idle(20);
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        // Back is used up by closing the drawer, so the activity must not finish.
        assertFalse(activity.isFinishing());
    }
}
