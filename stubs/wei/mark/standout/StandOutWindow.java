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
import android.support.v7.ap;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class StandOutWindow extends Service {
    static final String SHOW = "SHOW", CLOSE = "CLOSE", CLOSE_ALL = "CLOSE_ALL", ID = "id";
    private static final String CHANNEL = "standout";

    /** Shown windows by id. */
    public static final Map<Integer, ap> windows = new HashMap<>();

    public static class StandOutLayoutParams extends WindowManager.LayoutParams {

        /** x of Integer.MIN_VALUE places the window at the right edge; the minimum sizes and threshold are unused. */
        public StandOutLayoutParams(int id, int w, int h, int xpos, int ypos, int minWidth, int minHeight, int threshold) {
            super(w, h, TYPE_APPLICATION_OVERLAY, FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            gravity = Gravity.TOP | (xpos == Integer.MIN_VALUE ? Gravity.RIGHT : Gravity.LEFT);
            x = xpos == Integer.MIN_VALUE ? 0 : xpos;
            y = ypos;
        }
    }

    public abstract String a();

    public abstract int b();

    public abstract void a(int id, FrameLayout frame);

    public abstract StandOutLayoutParams c(int id, ap window);

    public abstract int a(int id);

    public abstract String b(int id);

    public abstract Intent c(int id);

    /** Hook called when a window is shown. */
    public boolean b(int id, ap window) {
        return false;
    }

    /** Hook called before a window closes; returning true cancels the close. */
    public boolean a(int id, ap window) {
        return false;
    }

    public static void a(Context context, Class<? extends StandOutWindow> cls) {
        context.startService(new Intent(context, cls).setAction(CLOSE_ALL));
    }

    public static void a(Context context, Class<? extends StandOutWindow> cls, int id) {
        context.startService(new Intent(context, cls).setAction(SHOW).putExtra(ID, id));
    }

    public static Intent c(Context context, Class<? extends StandOutWindow> cls, int id) {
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
        ap window = new ap(this, id);
        a(id, window.content);
        ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(window, c(id, window));
        windows.put(id, window);
        b(id, window);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, a(), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setContentTitle(a()).setSmallIcon(b()).setContentText(b(id)).setOngoing(true)
                .setContentIntent(PendingIntent.getService(this, 0, c(id),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        nm.notify(getClass().getName(), id, builder.build());
    }

    private void close(int id) {
        ap window = windows.get(id);
        if (window == null || a(id, window)) return;
        ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(window);
        windows.remove(id);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(getClass().getName(), id);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
