/*
 * Hosts the inline player page: it inflates its layout, puts a new VideoPlayerFragment in the
 * youtube_fragment slot, and offers float, favourite and share menu actions on the current video.
 * State lives in static fields so other classes can reach it. video is the entry to act on,
 * visible mirrors the pager hint, and hostContext is the activity used to start the floating
 * player. floatVideo hands video's id to NotVisibleActivity, either by launching it or by loading
 * into its running instance, then clears video and returns the pager to page 0.
 */
package com.galralio.tubeplayer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.VideoEntry;
import android.support.v7.VideoStorage;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galralio.tubeplayer.floating.NotVisibleActivity;

public class PlaybackController extends Fragment {
    public static boolean visible;
    public static VideoEntry video;
    public static boolean autoplay;
    public static LinearLayout youtubeLayout;
    static Context hostContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_view, container, false);

        setHasOptionsMenu(true);

        // Each new view gets a fresh player fragment, replacing whatever the slot held.
        VideoPlayerFragment playerFragment = VideoPlayerFragment.create();
        getChildFragmentManager().beginTransaction()
                .replace(R.id.youtube_fragment, playerFragment)
                .commit();

        youtubeLayout = (LinearLayout) view.findViewById(R.id.layout_youtube_frag);
        // floatVideo is static and uses this Context to start NotVisibleActivity; onDestroy sets
        // it back to null.
        hostContext = getActivity();

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Tracks the pager's hint, so visible is true only while this page is the one shown.
        if (isVisibleToUser)
            visible = true;
        else
            visible = false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_view, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The three known actions count as handled; any other id takes the superclass result.
        boolean itemSelected = true;

        switch (item.getItemId()) {
            case R.id.action_float:
                floatVideo();
                break;

            case R.id.action_fav:
                addToFavorites();
                break;

            case R.id.action_share:
                shareVideo();
                break;

            default:
                itemSelected = super.onOptionsItemSelected(item);
                break;
        }

        return itemSelected;
    }

    private void addToFavorites() {
        // Does nothing when no video is set, for example right after floatVideo has cleared it.
        if (video != null) {
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.add_to_fav), Toast.LENGTH_SHORT).show();
            VideoStorage.addVideo(getActivity(), video, "fav3-");
        }
    }

    private void shareVideo() {
        if (video != null) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // Shares the title, a dash, then a youtu.be link built from the same value floatVideo
            // passes as the video id.
            sendIntent.putExtra(Intent.EXTRA_TEXT, video.getViews() + " - http://youtu.be/" + video.getId());
            sendIntent.setType("text/plain");
            getActivity().startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
        }
    }

    /**
     * Moves the current video to the floating player and switches the pager back to the first page.
     */
    public static void floatVideo() {
        if (video != null) {
            // With no floating host running, the inline position is saved and the inline player
            // released before launching one; onInitializationSuccess reads savedPosition back when
            // the ids match.
            if (NotVisibleActivity.instance == null) {
                VideoPlayerFragment.savedPosition = VideoPlayerFragment.getCurrentPosition();
                VideoPlayerFragment.releasePlayer();

                // mode 3 is not 2, so onInitializationSuccess takes the single-video path and
                // loads videoId.
                NotVisibleActivity.mode = 3;
                NotVisibleActivity.videoId = video.getId();

                Intent intent = new Intent(hostContext, NotVisibleActivity.class);
                hostContext.startActivity(intent);
            } else {
                // A running host keeps its window and loads the new id into its existing player.
                NotVisibleActivity.loadVideo(video.getId());
            }

            // Once cleared, a second float, favourite or share does nothing until a new video is
            // set.
            video = null;

            MainActivity.viewPager.setCurrentItem(0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        video = null;
        hostContext = null;
        youtubeLayout = null;
    }
}
