package com.galralio.tubeplayer.floating;

import android.content.Context;
import android.content.Intent;
import android.support.v7.an;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.galralio.tubeplayer.MainActivity;
import com.galralio.tubeplayer.R;
import com.splunk.mint.Mint;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.ui.Window;

/**
 * Floating window that shows NotVisibleActivity.playerView and finishes that activity when closed.
 */
public class FloatingWindow extends StandOutWindow {


    @Override
    public String getAppName() {
        return "TubeYou";
    }

    @Override
    public int getAppIcon() {
        return android.R.drawable.ic_menu_close_clear_cancel;
    }

    /**
     * Inflates the floating video layout into the window and attaches the player view to it.
     */
    @Override
    public void createAndAttachView(int id, FrameLayout contentView) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout windowContainer = (LinearLayout) inflater.inflate(R.layout.floating_video, contentView, true).findViewById(R.id.video_container);
        // Attaches the shared player view that NotVisibleActivity creates in initPlayer.
        windowContainer.addView(NotVisibleActivity.playerView);
    }

    @Override
    public boolean onShow(int id, Window window) {

        return super.onShow(id, window);
    }

    /**
     * Window size is derived from the main activity's width, with a 12:7 aspect ratio.
     */
    @Override
    public StandOutLayoutParams getParams(int id, Window window) {
        // Integer division runs before the multiply. For example, cardWidth 480 gives 720 by 420
        // (720*7/12), and 481 gives the same 720.
        int width = MainActivity.cardWidth / 2 * 3;
        int height = width * 7 / 12;

        return new StandOutLayoutParams(id, width, height, Integer.MIN_VALUE, 160, width, height, 0);
    }

    /**
     * Called when the window is closed: releases the player and finishes the host activity.
     */
    @Override
    public boolean onClose(int id, Window window) {
        // Reset so the next floating start begins at 0, unless onInitializationSuccess copies in a
        // saved inline position.
        NotVisibleActivity.startPosition = 0;

        if (NotVisibleActivity.player != null) NotVisibleActivity.releasePlayer();

        // The host activity may already have been destroyed by the system.
        if (NotVisibleActivity.instance != null) NotVisibleActivity.instance.finish();
        // A failing stopSelf is only logged, so the close still reaches super.
        try {
            stopSelf();
        } catch (RuntimeException r) {
            Mint.logExceptionMessage("Error 006", "FloatingWindow#onClose", r);
        }

        return super.onClose(id, window);
    }

    @Override
    public int getFlags(int id) {
        return an.f | an.k | an.l | an.m | an.a | an.d;
    }

    @Override
    public String getPersistentNotificationMessage(int id) {
        return "Click to close";
    }

    @Override
    public Intent getPersistentNotificationIntent(int id) {
        return StandOutWindow.getCloseIntent(this, FloatingWindow.class, id);
    }

}
