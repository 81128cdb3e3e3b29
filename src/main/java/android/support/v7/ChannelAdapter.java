/*
 * Shows channel entries in a RecyclerView by reading VideoEntry fields as channel data. The title
 * comes from getViews, the video count from getThumbnail, the view line from a formatted getTitle,
 * the subscriber line from getAuthor, and the image is loaded from getChannel. Any tap or long
 * press on a row or on its title opens that row's channel through the VideoListFragment given to
 * the constructor. addVideos appends a further batch and tells the RecyclerView only about the
 * inserted range.
 */
package android.support.v7;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galralio.tubeplayer.R;

public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder> implements View.OnClickListener, View.OnLongClickListener {

    private VideoEntry[] videos;
    /**
     * Holds the wrapper of the most recently created row view; every binding uses this one shared
     * wrapper to load its thumbnail.
     */
    ViewWrapper lastHolder;
    /**
     * Supplies both the localized label strings and the callback that opens a channel.
     */
    com.galralio.tubeplayer.VideoListFragment listener;

    public ChannelAdapter(VideoEntry[] videos, com.galralio.tubeplayer.VideoListFragment listener) {
        this.videos = videos;
        this.listener = listener;
    }

    public static class ChannelViewHolder extends RecyclerView.ViewHolder {
        public TextView title, videosCount, subscribers, date, views;
        public ImageView thumbnail;

        public ChannelViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.list_textview);
            videosCount = (TextView) itemView.findViewById(R.id.list_videos_count);
            subscribers = (TextView) itemView.findViewById(R.id.list_subscribers);
            date = (TextView) itemView.findViewById(R.id.list_date);
            views = (TextView) itemView.findViewById(R.id.list_views);
            thumbnail = (ImageView) itemView.findViewById(R.id.list_imageview);
        }
    }

    @Override
    public ChannelAdapter.ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_channel_item, parent, false);
        ChannelViewHolder viewHolder = new ChannelViewHolder(view);
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        viewHolder.title.setOnClickListener(this);
        viewHolder.title.setOnLongClickListener(this);
        // The title and the row carry the same holder as their tag, so onClick can find the
        // position from whichever view was hit.
        viewHolder.title.setTag(viewHolder);
        view.setTag(viewHolder);
        lastHolder = new ViewWrapper(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ChannelAdapter.ChannelViewHolder holder, int position) {
        holder.title.setText(videos[position].getViews());
        holder.videosCount.setText(videos[position].getThumbnail() + listener.getString(R.string.videos));
        // Keeps the first ten characters of the stored date; a shorter string makes substring
        // throw.
        String date = videos[position].getDate().substring(0, 10);
        holder.date.setText(date);
        String views = TextFormatter.formatViews(videos[position].getTitle());
        holder.views.setText(listener.getString(R.string.views) + views);
        holder.subscribers.setText(videos[position].getAuthor() + listener.getString(R.string.subscribers));
        lastHolder.attach(holder.thumbnail).loadThumbnail(videos[position].getChannel());
    }

    public void addVideos(VideoEntry[] newVideos) {
        videos = concatVideos(videos, newVideos);
        // Only the appended range is announced. For example, with 20 existing rows and 10 new
        // ones, rows 20 to 29 are reported as inserted.
        notifyItemRangeInserted(videos.length - newVideos.length, newVideos.length);
    }

    /**
     * Returns a new array with array1's entries first and array2's after them; neither input array
     * is changed.
     */
    private VideoEntry[] concatVideos(VideoEntry[] array1, VideoEntry[] array2) {
        int length1 = array1.length;
        int length2 = array2.length;
        VideoEntry[] result = new VideoEntry[length1 + length2];
        System.arraycopy(array1, 0, result, 0, length1);
        System.arraycopy(array2, 0, result, length1, length2);
        return result;
    }

    @Override
    public int getItemCount() {
        return videos.length;
    }

    @Override
    public void onClick(View v) {
        ChannelViewHolder holder = (ChannelViewHolder) v.getTag();
        // getPosition gives the holder's current adapter position, which indexes directly into
        // videos.
        int itemPosition = holder.getPosition();
        // Both branches open the same channel, so the title and the rest of the row behave alike.
        if (v.getId() == holder.title.getId())
            openChannel(videos[itemPosition].getId());
        else
            openChannel(videos[itemPosition].getId());
    }

    @Override
    public boolean onLongClick(View v) {
        ChannelViewHolder holder = (ChannelViewHolder) v.getTag();
        int itemPosition = holder.getPosition();
        if (v.getId() == holder.title.getId())
            openChannel(videos[itemPosition].getId());
        else
            openChannel(videos[itemPosition].getId());
        // Returning true marks the long press as handled, so no click fires after it.
        return true;
    }

    private void openChannel(String id) {
        // A null id is ignored, so such an entry cannot open a channel.
        if (id != null)
            listener.showChannelPlaylists(id);
    }

}
