// Stand-in for the StandOut floating window library: a service that shows and closes overlay windows.
package wei.mark.standout;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import wei.mark.standout.ui.Window;

public abstract class StandOutWindow extends Service {
    static final String SHOW = "SHOW", CLOSE = "CLOSE", CLOSE_ALL = "CLOSE_ALL", ID = "id";
    private static final String CHANNEL = "standout";

    /** Shown windows by id. */
    public static final Map<Integer, Window> windows = new HashMap<>();

    public static class StandOutLayoutParams extends WindowManager.LayoutParams {

        /** x of Integer.MIN_VALUE places the window at the right edge; the minimum sizes and threshold are unused. */
        public StandOutLayoutParams(int id, int w, int h, int xpos, int ypos, int minWidth, int minHeight, int threshold) {
            super(w, h, TYPE_APPLICATION_OVERLAY, FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            gravity = Gravity.TOP | (xpos == Integer.MIN_VALUE ? Gravity.RIGHT : Gravity.LEFT);
            x = xpos == Integer.MIN_VALUE ? 0 : xpos;
            y = ypos;
        }
    }

    public abstract String getAppName();

    public abstract int getAppIcon();

    public abstract void createAndAttachView(int id, FrameLayout frame);

    public abstract StandOutLayoutParams getParams(int id, Window window);

    /**
     * getFlags is never read in this stub, so window flags such as decorations or dragging have no
     * effect, unlike StandOut, which applies them to the windows it shows.
     */
    public abstract int getFlags(int id);

    public abstract String getPersistentNotificationMessage(int id);

    public abstract Intent getPersistentNotificationIntent(int id);

    /** Hook called when a window is shown. */
    public boolean onShow(int id, Window window) {
        return false;
    }

    /** Hook called before a window closes; returning true cancels the close. */
    public boolean onClose(int id, Window window) {
        return false;
    }

    public static void closeAll(Context context, Class<? extends StandOutWindow> cls) {
        context.startService(new Intent(context, cls).setAction(CLOSE_ALL));
    }

    public static void show(Context context, Class<? extends StandOutWindow> cls, int id) {
        context.startService(new Intent(context, cls).setAction(SHOW).putExtra(ID, id));
    }

    public static Intent getCloseIntent(Context context, Class<? extends StandOutWindow> cls, int id) {
        return new Intent(context, cls).setAction(CLOSE).putExtra(ID, id);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        int id = intent == null ? 0 : intent.getIntExtra(ID, 0);
        if (SHOW.equals(action)) show(id);
        else if (CLOSE.equals(action)) close(id);
        else if (CLOSE_ALL.equals(action)) {
            for (int shown : new ArrayList<>(windows.keySet())) close(shown);
        }
        return START_NOT_STICKY;
    }

    private void show(int id) {
        if (windows.containsKey(id)) return;
        Window window = new Window(this, id);
        createAndAttachView(id, window.content);
        ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(window, getParams(id, window));
        windows.put(id, window);
        // The return value of onShow is ignored here, and the hook runs only after the view has
        // been added; in StandOut, onShow runs before the view is added, and returning true
        // cancels the show.
        onShow(id, window);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, getAppName(), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setContentTitle(getAppName()).setSmallIcon(getAppIcon()).setContentText(getPersistentNotificationMessage(id)).setOngoing(true)
                .setContentIntent(PendingIntent.getService(this, 0, getPersistentNotificationIntent(id),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        nm.notify(getClass().getName(), id, builder.build());
    }

    private void close(int id) {
        Window window = windows.get(id);
        if (window == null || onClose(id, window)) return;
        ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(window);
        windows.remove(id);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(getClass().getName(), id);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
