/*
 * Shows playlist entries in a RecyclerView by reading VideoEntry fields as playlist data. The
 * title comes from getViews, the item count from getThumbnail, the date from the first ten
 * characters of getDate, and the thumbnail is loaded from getChannel. Any tap or long press on a
 * row or on its title passes that row's id to the VideoListFragment's showChannel. addVideos
 * appends a further batch and notifies the RecyclerView of just the inserted range.
 */
package android.support.v7;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galralio.tubeplayer.R;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.PlaylistViewHolder> implements View.OnClickListener, View.OnLongClickListener {

    private VideoEntry[] videos;
    /**
     * Wrapper of the most recently created row view; all bindings share it to load thumbnails.
     */
    ViewWrapper lastHolder;
    private com.galralio.tubeplayer.VideoListFragment listener;

    public PlaylistAdapter(VideoEntry[] videos, com.galralio.tubeplayer.VideoListFragment listener) {
        this.videos = videos;
        this.listener = listener;
    }

    public static class PlaylistViewHolder extends RecyclerView.ViewHolder {
        public TextView title, date, videosCount;
        public ImageView thumbnail;

        public PlaylistViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.list_textview);
            date = (TextView) view.findViewById(R.id.list_date);
            videosCount = (TextView) view.findViewById(R.id.list_videos_count);
            thumbnail = (ImageView) view.findViewById(R.id.list_imageview);
        }
    }

    @Override
    public PlaylistAdapter.PlaylistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_playlist_item, parent, false);
        PlaylistViewHolder viewHolder = new PlaylistViewHolder(view);
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        viewHolder.title.setOnClickListener(this);
        viewHolder.title.setOnLongClickListener(this);
        // Giving both views the same holder as their tag lets one listener find the row position
        // from either view.
        viewHolder.title.setTag(viewHolder);
        view.setTag(viewHolder);
        lastHolder = new ViewWrapper(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(PlaylistAdapter.PlaylistViewHolder holder, int position) {
        holder.title.setText(videos[position].getViews());
        // substring throws if the stored date has fewer than ten characters.
        String date = videos[position].getDate().substring(0, 10);
        holder.date.setText(date);
        holder.videosCount.setText(videos[position].getThumbnail() + listener.getString(R.string.videos));
        lastHolder.attach(holder.thumbnail).loadThumbnail(videos[position].getChannel());
    }

    public void addVideos(VideoEntry[] newVideos) {
        videos = concatVideos(videos, newVideos);
        // The insertion starts at the old length. For example, 5 rows plus 3 new ones reports an
        // insertion at position 5 with a count of 3.
        notifyItemRangeInserted(videos.length - newVideos.length, newVideos.length);
    }

    /**
     * Allocates length1 + length2 slots and copies both arrays in order, leaving the inputs
     * untouched.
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
        PlaylistViewHolder holder = (PlaylistViewHolder) v.getTag();
        int itemPosition = holder.getPosition();
        // A click on the title and a click elsewhere on the row open the same playlist.
        if (v.getId() == holder.title.getId())
            openPlaylist(videos[itemPosition].getId());
        else openPlaylist(videos[itemPosition].getId());
    }

    @Override
    public boolean onLongClick(View v) {
        PlaylistViewHolder holder = (PlaylistViewHolder) v.getTag();
        int itemPosition = holder.getPosition();
        if (v.getId() == holder.title.getId()) {
            openPlaylist(videos[itemPosition].getId());
        } else openPlaylist(videos[itemPosition].getId());
        // Returning true consumes the long press, so no click follows it.
        return true;
    }

    private void openPlaylist(String id) {
        // Entries with a null id are ignored.
        if (id != null)
            listener.showChannel(id);
    }

}
