/*
 * Launches the app once and checks its first screen: the four tab titles in order, a search list
 * holding only the loading row, four fragments with live views, and that tapping the last tab
 * moves the pager to index 3 while the search fragment stays added.
 */
package com.galralio.tubeplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensOnFourTabsWithAllPagesAliveAndTabsSwitchPages() throws Exception {
        MainActivity activity = AppHarness.launch();

        assertEquals(Arrays.asList("Search", "View", "Favorites", "History"), AppHarness.tabs(activity));
        assertEquals(Arrays.asList(activity.getString(R.string.loading)), AppHarness.rows(AppHarness.searchList()));
        int pages = 0;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Only fragments with a created view are counted, so a page that the pager had not
            // built or had already torn down would leave the count below four.
            if (fragment != null && fragment.getView() != null) pages++;
        }
        assertEquals(4, pages);

        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
        strip.getChildAt(3).performClick();
        AppHarness.idle();
        assertEquals(3, MainActivity.viewPager.getCurrentItem());
        assertTrue(VideoListFragment.instance.isAdded());
    }
}
