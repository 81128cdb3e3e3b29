package android.support.v7;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Wraps a Context or a row view and loads thumbnail images into the ImageView it was last attached
 * to.
 */
public class BaseViewWrapper {

    protected final Context context;
    private ImageView target;

    public BaseViewWrapper(Context context) {
        this.context = context;
    }

    public BaseViewWrapper(View view) {
        this(view.getContext());
    }

    /**
     * Must be called before loadThumbnail; with no view attached, loadThumbnail fails on the null
     * target.
     */
    public BaseViewWrapper attach(ImageView imageView) {
        target = imageView;
        return this;
    }

    /**
     * Fetches the image in the background and shows it in the attached view; on any failure the
     * view keeps what it had.
     */
    public void loadThumbnail(final String url) {
        // Taken now, so a later attach() for another row does not redirect this load.
        final ImageView image = target;
        // Rows are recycled, so only the address asked for last may land in the view.
        image.setTag(url);
        // The thread pool lets several thumbnails download at once instead of queuing one after
        // another.
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(10000);
                    try (InputStream in = connection.getInputStream()) {
                        return BitmapFactory.decodeStream(in);
                    } finally {
                        connection.disconnect();
                    }
                } catch (IOException | RuntimeException e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // Dropped if the row was given another address while this one was loading.
                if (bitmap != null && url.equals(image.getTag())) {
                    image.setImageBitmap(bitmap);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
