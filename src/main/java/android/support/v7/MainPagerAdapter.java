/*
 * Supplies the four pages of the main pager: a search list, a playback page, a favorites page and
 * a history page. getItem creates each page on demand, and the page titles come from a fixed
 * array. The adapter keeps the last search fragment it created so that other code can reach it
 * through getSearchFragment. The playback page reports POSITION_NONE, so notifyDataSetChanged
 * makes the pager rebuild it.
 */
package android.support.v7;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class MainPagerAdapter extends FragmentPagerAdapter {

    public MainPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    /**
     * Indexed by position, so it must stay in step with getCount and with the cases in getItem.
     */
    private String[] pageTitles = {"Search", "View", "Favorites", "History"};

    public CharSequence getPageTitle(int position) {
        return pageTitles[position];
    }

    com.galralio.tubeplayer.VideoListFragment searchFragment;

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;

        switch (position) {
            case 0: {
                searchFragment = new com.galralio.tubeplayer.VideoListFragment();
                fragment = searchFragment;
            }
            break;
            case 1: {
                fragment = new com.galralio.tubeplayer.PlaybackController();
            }
            break;
            case 2: {
                fragment = new com.galralio.tubeplayer.FavoriteFragment();
            }
            break;
            case 3: {
                fragment = new com.galralio.tubeplayer.HistoryFragment();
            }
            break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return 4;
    }

    @Override
    public int getItemPosition(Object object) {
        if (object instanceof com.galralio.tubeplayer.PlaybackController)
            return POSITION_NONE;
        return super.getItemPosition(object);
    }

    public com.galralio.tubeplayer.VideoListFragment getSearchFragment() {
        // Returns null until the pager has requested page 0.
        return searchFragment;
    }

}
