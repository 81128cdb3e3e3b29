/*
 * Checks how a tapped or long-pressed search row gets played: inline on the View page, in the
 * floating window, from the page menus and from the notification. Each test starts from a launched
 * app that has searched "guide", with the recorded started activities cleared so that later reads
 * see only what the test itself triggers. Robolectric only records activity and service starts, so
 * startFloating builds NotVisibleActivity from the recorded intent and then feeds every recorded
 * service start to a new FloatingWindow. Player state is read by casting the static player fields
 * to PlayerStandIn.
 */
package com.galralio.tubeplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.VideoAdapter;
import android.support.v7.VideoEntry;
import android.support.v7.VideoStorage;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.galralio.tubeplayer.floating.FloatingWindow;
import com.galralio.tubeplayer.floating.NotVisibleActivity;
import com.google.android.youtube.player.PlayerStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import wei.mark.standout.StandOutWindow;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private MainActivity activity;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        activity = AppHarness.launch();
        AppHarness.search("guide");
        // Without this, the launch's own recorded starts would be returned first by
        // getNextStartedActivity in startFloating and sharedText.
        shadowOf(app).clearNextStartedActivities();
    }

    /**
     * Ids come from the adapter's loaded videos, so the expectations follow whatever the server
     * returned rather than fixed ids.
     */
    private static String id(int position) {
        return ((VideoAdapter) AppHarness.searchList().getAdapter()).videos[position].getId();
    }

    private static PlayerStandIn inline() {
        return (PlayerStandIn) VideoPlayerFragment.player;
    }

    private void tapAndWaitForPlay(final int position) throws Exception {
        AppHarness.row(AppHarness.searchList(), position).performClick();
        AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The null check comes first because launch sets VideoPlayerFragment.player to
                // null and it stays null until the View page creates a player.
                return inline() != null && id(position).equals(inline().videoId()) && inline().isPlaying();
            }
        });
    }

    /** Selects the item of the shown page's menu in the action bar, as a tap on it would. */
    private void selectMenu(int itemId) {
        AppHarness.idle();
        Menu menu = ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        // performIdentifierAction returns false when the item is not found in the shown menu,
        // which fails the test here.
        assertTrue(menu.performIdentifierAction(itemId, 0));
        AppHarness.idle();
    }

    /** Plays the host's part: starts the floating activity and delivers its commands to the window service. */
    private ActivityController<NotVisibleActivity> startFloating() {
        // The intent must name NotVisibleActivity, and the same intent is passed to the built
        // activity so that it receives the extras the app put in.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(NotVisibleActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<NotVisibleActivity> floating = Robolectric.buildActivity(NotVisibleActivity.class, intent).setup();
        // Drains every recorded service start, each handed to a freshly created FloatingWindow
        // with flags 0 and start id 1.
        for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
            Robolectric.buildService(FloatingWindow.class, s).create().startCommand(0, 1);
        }
        return floating;
    }

    private String sharedText() {
        // The share goes out wrapped in a chooser, and the text is the EXTRA_TEXT of the intent
        // held in the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    private static List<String> ids(VideoEntry[] videos) {
        List<String> ids = new ArrayList<String>();
        for (VideoEntry v : videos) ids.add(v.getId());
        return ids;
    }

    @Test
    public void tappingRowAddsHistoryShowsViewPageAndPlaysInline() throws Exception {
        // Index 1 of the pager is the View tab, and the history list then holds exactly the tapped
        // video.
        tapAndWaitForPlay(0);
        assertEquals(1, MainActivity.viewPager.getCurrentItem());
        assertEquals(Arrays.asList(id(0)), ids(VideoStorage.loadVideos(app, "his3-")));
    }

    @Test
    public void longPressPlaysRowInFloatingWindow() throws Exception {
        // A long press skips the inline player and asks for the floating activity instead.
        AppHarness.row(AppHarness.searchList(), 1).performLongClick();
        startFloating();
        assertEquals(id(1), ((PlayerStandIn) NotVisibleActivity.player).videoId());
        // The window opened by the service is registered in StandOutWindow.windows under id 0.
        assertTrue(StandOutWindow.windows.containsKey(0));
        assertEquals(Arrays.asList(id(1)), ids(VideoStorage.loadVideos(app, "his3-")));

        // a second long press loads into the open window, which plays it a second later
        AppHarness.row(AppHarness.searchList(), 2).performLongClick();
        // Advances the looper clock by one second so that the delayed play on the open window runs
        // before the player is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        PlayerStandIn player = (PlayerStandIn) NotVisibleActivity.player;
        assertEquals(id(2), player.videoId());
        assertTrue(player.isPlaying());
    }

    @Test
    public void viewMenuFloatResumesFloatingPlayerAtInlinePosition() throws Exception {
        tapAndWaitForPlay(0);
        // Five seconds of looper time let the inline position move on: the assertion below expects
        // it to be at least 5000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        int position = inline().getCurrentTimeMillis();
        selectMenu(R.id.action_float);
        startFloating();
        PlayerStandIn floating = (PlayerStandIn) NotVisibleActivity.player;
        assertEquals(id(0), floating.videoId());
        // The floating player has to resume within one second after the inline position, for
        // example from 5000 ms up to 5999 ms.
        assertTrue(position >= 5000 && floating.getCurrentTimeMillis() >= position && floating.getCurrentTimeMillis() < position + 1000);
        // The inline player is released once playback moves to the floating window.
        assertNull(VideoPlayerFragment.player);
    }

    @Test
    public void viewMenuAddsFavoriteAndSharesVideo() throws Exception {
        // The title is read from the search list before the tap moves the pager to the View page.
        String title = AppHarness.rows(AppHarness.searchList()).get(0);
        tapAndWaitForPlay(0);
        selectMenu(R.id.action_fav);
        assertEquals(Arrays.asList(id(0)), ids(VideoStorage.loadVideos(app, "fav3-")));
        selectMenu(R.id.action_share);
        // Shared text is the title, a spaced dash and the short video link built from the id.
        assertEquals(title + " - http://youtu.be/" + id(0), sharedText());
    }

    @Test
    public void rowShareIconSharesItsVideo() throws Exception {
        String title = AppHarness.rows(AppHarness.searchList()).get(1);
        AppHarness.row(AppHarness.searchList(), 1).findViewById(R.id.iconShare).performClick();
        assertEquals(title + " - http://youtu.be/" + id(1), sharedText());
    }

    @Test
    public void searchMenuPlaysAllListedVideosInFloatingPlayer() throws Exception {
        // The ids are taken before the menu action; 20 is the size of the first page, as the
        // search request asks for maxResults=20.
        List<String> listed = ids(((VideoAdapter) AppHarness.searchList().getAdapter()).videos);
        selectMenu(R.id.action_float);
        startFloating();
        assertEquals(20, listed.size());
        assertEquals(listed, ((PlayerStandIn) NotVisibleActivity.player).list());
    }

    @Test
    public void historyPlayAllPlaysHistoryInFloatingPlayer() throws Exception {
        tapAndWaitForPlay(0);
        // The tap moves the pager to the View page, so it goes back to the Search page before the
        // second row is tapped.
        MainActivity.viewPager.setCurrentItem(0);
        tapAndWaitForPlay(1);
        MainActivity.viewPager.setCurrentItem(3);
        selectMenu(R.id.action_float);
        startFloating();
        // Play-all takes the history newest first: the second tapped video comes before the first.
        assertEquals(Arrays.asList(id(1), id(0)), ((PlayerStandIn) NotVisibleActivity.player).list());
    }

    @Test
    public void notificationCloseReleasesPlayerAndFinishesFloatingActivity() throws Exception {
        AppHarness.row(AppHarness.searchList(), 0).performLongClick();
        NotVisibleActivity floating = startFloating().get();
        // The player is kept in a local variable because closing sets the static field to null,
        // and its state is still checked afterwards.
        PlayerStandIn player = (PlayerStandIn) NotVisibleActivity.player;
        closeFromNotification();
        assertNull(NotVisibleActivity.player);
        assertFalse(player.isPlaying());
        assertTrue(floating.isFinishing());
    }

    /**
     * The floating activity is destroyed before the close, and the close must still remove the
     * window and the notification, as closeFromNotification asserts.
     */
    @Test
    public void notificationCloseAfterTheSystemDestroyedTheFloatingActivity() throws Exception {
        AppHarness.row(AppHarness.searchList(), 0).performLongClick();
        startFloating().destroy();
        closeFromNotification();
    }

    private void closeFromNotification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        // The notification's content intent holds the close command, which is delivered to a new
        // FloatingWindow with start id 2.
        Intent close = shadowOf(notification.contentIntent).getSavedIntent();
        Robolectric.buildService(FloatingWindow.class, close).create().startCommand(0, 2);
        // After a close no window stays registered and no notification is left.
        assertTrue(StandOutWindow.windows.isEmpty());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }
}
