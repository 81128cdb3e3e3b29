/*
 * Lists videos in a RecyclerView and handles what the user does with a row. A tap adds the video
 * to the "his3-" history and plays it. A long press plays it through NotVisibleActivity. The share
 * icon sends a text intent, and the more icon opens a popup for adding to a playlist, going to the
 * channel, or deleting. A row whose id is null or at most one character long is a placeholder that
 * shows only a title, and taps and long presses on it do nothing. Static fields carry the chosen
 * row to AddToPlaylistDialog and removeVideo, so showPopupMenu must run before its menu actions.
 */
package android.support.v7;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galralio.tubeplayer.MainActivity;
import com.galralio.tubeplayer.R;
import com.galralio.tubeplayer.floating.NotVisibleActivity;

public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoViewHolder> implements PopupMenu.OnMenuItemClickListener, View.OnClickListener, View.OnLongClickListener {

    /**
     * Set by addToPlaylist just before the dialog is shown, and read by AddToPlaylistDialog when
     * it is constructed.
     */
    public static VideoEntry selectedVideo;
    /**
     * Set by showPopupMenu and read by the menu actions that follow it; being static, it is shared
     * by every VideoAdapter.
     */
    public static int selectedPosition;
    public VideoEntry[] videos;
    /**
     * Taken from getDescription of the row whose menu was opened, then passed to
     * showChannelPlaylists.
     */
    private static String selectedChannelId;
    /**
     * Set only when views are created for a list whose first entry is a real video;
     * onBindViewHolder uses it for every real row's thumbnail.
     */
    private ViewWrapper lastHolder;
    private VideoActionListener actionListener;
    private VideoActionListener secondaryListener;
    private com.galralio.tubeplayer.VideoListFragment fragment;

    public interface VideoActionListener {
        void onItemSelected(String videoId);
    }

    public VideoAdapter(VideoEntry[] videos, com.galralio.tubeplayer.VideoListFragment fragment) {
        this.videos = videos;
        this.fragment = fragment;
        try {
            // The hosting activity must implement VideoActionListener; otherwise the cast fails
            // and is rethrown with a message naming the activity.
            actionListener = (VideoActionListener) fragment.getActivity();
            // A new VideoPlayerFragment, never attached here, also receives every id passed to
            // openVideo's listeners.
            secondaryListener = new com.galralio.tubeplayer.VideoPlayerFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(fragment.getActivity().toString() + " must implement VideoActionListener");
        }
    }

    public static class VideoViewHolder extends RecyclerView.ViewHolder {
        public TextView title, length, date, views;
        public ImageView thumbnail, moreIcon, shareIcon;

        public VideoViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.list_textview);
            length = (TextView) itemView.findViewById(R.id.list_length);
            date = (TextView) itemView.findViewById(R.id.list_date);
            views = (TextView) itemView.findViewById(R.id.list_views);
            thumbnail = (ImageView) itemView.findViewById(R.id.list_imageview);
            moreIcon = (ImageView) itemView.findViewById(R.id.iconMore);
            shareIcon = (ImageView) itemView.findViewById(R.id.iconShare);
        }
    }

    @Override
    public VideoAdapter.VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_video_item, parent, false);
        VideoViewHolder viewHolder = new VideoViewHolder(view);
        // Listeners, tags and the wrapper are set up only when the first entry is a real video, so
        // a list that starts with a placeholder gets rows without click handling.
        if (videos[0].getId() != null && videos[0].getId().length() > 1) {
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            viewHolder.moreIcon.setOnClickListener(this);
            viewHolder.moreIcon.setTag(viewHolder);
            viewHolder.shareIcon.setOnClickListener(this);
            viewHolder.shareIcon.setTag(viewHolder);
            view.setTag(viewHolder);
            lastHolder = new ViewWrapper(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(VideoAdapter.VideoViewHolder holder, int position) {
        holder.title.setText(videos[position].getViews());
        // Real rows show duration, date, views and a thumbnail built from the id. Placeholder rows
        // show getTitle and clear the other fields, so a recycled row keeps no stale text.
        if (videos[position].getId() != null && videos[position].getId().length() > 1) {
            String duration = TextFormatter.formatDuration(videos[position].getDuration());
            holder.length.setText(duration);
            // Keeps the first ten characters of the date; a shorter string makes substring throw.
            String date = videos[position].getDate().substring(0, 10);
            holder.date.setText(date);
            String views = TextFormatter.formatViews(videos[position].getTitle());
            holder.views.setText(fragment.getString(R.string.views) + views);
            lastHolder.attach(holder.thumbnail).loadThumbnail("http://img.youtube.com/vi/" + videos[position].getId() + "/3.jpg");
        } else {
            holder.title.setText(videos[position].getTitle());
            holder.length.setText("");
            holder.date.setText("");
            holder.views.setText("");
        }
    }

    public void addVideos(VideoEntry[] newVideos) {
        videos = concatVideos(videos, newVideos);
        // Only the appended slots are reported, starting at the previous length.
        notifyItemRangeInserted(videos.length - newVideos.length, newVideos.length);
    }

    /**
     * Copies array1 and then array2 into a new array of the combined length.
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
        VideoViewHolder viewHolder = (VideoViewHolder) v.getTag();
        int itemPosition = viewHolder.getPosition();
        if (videos[itemPosition].getId() != null && videos[itemPosition].getId().length() > 1) {
            // The share and more icons have their own actions; a tap anywhere else on the row
            // plays the video.
            if (v.getId() == viewHolder.shareIcon.getId())
                shareVideo(itemPosition);
            else if (v.getId() == viewHolder.moreIcon.getId())
                showPopupMenu(itemPosition, viewHolder.moreIcon);
            else {
                addToHistory(itemPosition);
                // PlaybackController.video is set before openVideo runs.
                com.galralio.tubeplayer.PlaybackController.video = videos[itemPosition];
                openVideo(videos[itemPosition].getId());
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        VideoViewHolder viewHolder = (VideoViewHolder) v.getTag();
        int itemPosition = viewHolder.getPosition();
        // Long presses on placeholder rows do nothing, as taps do.
        if (videos[itemPosition].getId() != null && videos[itemPosition].getId().length() > 1) {
            addToHistory(itemPosition);
            // The embedded player is released first. If no NotVisibleActivity instance exists,
            // mode and videoId are set in its statics before it is started; otherwise the running
            // instance loads the id.
            com.galralio.tubeplayer.VideoPlayerFragment.releasePlayer();
            if (NotVisibleActivity.instance == null) {
                NotVisibleActivity.mode = 1;
                NotVisibleActivity.videoId = videos[itemPosition].getId();
                Intent i = new Intent(fragment.getActivity(), NotVisibleActivity.class);
                fragment.getActivity().startActivity(i);
            } else NotVisibleActivity.loadVideo(videos[itemPosition].getId());
        }
        // Always consumes the long press, placeholder rows included.
        return true;
    }

    private void openVideo(String id) {
        if (id != null) {
            // A running NotVisibleActivity takes the video. Otherwise both listeners receive the
            // id, the activity first.
            if (NotVisibleActivity.instance != null)
             NotVisibleActivity.loadVideo(id);
            else {
                actionListener.onItemSelected(id);
                secondaryListener.onItemSelected(id);
            }
        }
    }

    private void addToHistory(int position) {
        // Writes to the "his3-" store, the same key removeVideo reads back for the history list.
        VideoStorage.addVideo(fragment.getActivity(), videos[position], "his3-");
    }

    private void showPopupMenu(int position, View anchor) {
        selectedChannelId = videos[position].getDescription();
        selectedPosition = position;
        final PopupMenu popupMenu = new PopupMenu(fragment.getActivity(), anchor);
        popupMenu.setOnMenuItemClickListener(this);
        MenuInflater inflater = popupMenu.getMenuInflater();
        // A list whose first entry is marked selected, as removeVideo leaves it, gets
        // popup_video_list2; other lists get popup_video_list.
        if (videos[0].getSelected())
            inflater.inflate(R.menu.popup_video_list2, popupMenu.getMenu());
        else inflater.inflate(R.menu.popup_video_list, popupMenu.getMenu());
        popupMenu.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add_to_playlist:
                addToPlaylist();
                return true;
            case R.id.action_gochannel:
                // When the search list is not visible, the pager is first moved to page 0.
                if (!com.galralio.tubeplayer.VideoListFragment.userVisible) {
                    MainActivity.viewPager.setCurrentItem(0);
                }
                fragment.showChannelPlaylists(selectedChannelId);
                return true;
            case R.id.action_delete:
                removeVideo();
                return true;
            default:
                return false;
        }
    }

    public void addToPlaylist() {
        selectedVideo = videos[selectedPosition];
        DialogFragment addDialog = new AddToPlaylistDialog();
        addDialog.show(MainActivity.fragmentManager, "");
    }

    public void removeVideo() {
        FragmentActivity activity = fragment.getActivity();
        // Each case deletes this id from its store and reloads the whole list. If nothing is left,
        // it inserts a placeholder with an empty id and a message title. It then marks entry 0
        // selected so the popup keeps offering the same menu.
        String removeVideoId = videos[selectedPosition].getId();
        // list currently shown: 0 playlist, 1 history, 2 favorites
        switch (VideoEntry.shownList) {
            case 2:
                VideoStorage.removeVideo(activity, "fav3-", removeVideoId);
                videos = VideoStorage.loadVideos(activity, "fav3-");
                if (videos == null || videos.length < 1) {
                    videos = new VideoEntry[1];
                    videos[0] = new VideoEntry();
                    videos[0].setTitle(fragment.getString(R.string.fav_empty));
                    videos[0].setId("");
                }
                videos[0].setSelected(true);
                // For example, removing row 2 from five rows leaves four; row 2 is reported
                // removed and rows 2 to 3 are rebound, since 4 - 2 = 2.
                notifyItemRemoved(selectedPosition);
                // The rows from the removed one to the end of the list have changed.
                notifyItemRangeChanged(selectedPosition, videos.length - selectedPosition);
                break;
            case 1:
                VideoStorage.removeVideo(activity, "his3-", removeVideoId);
                videos = VideoStorage.loadVideos(activity, "his3-");
                if (videos == null || videos.length < 1) {
                    videos = new VideoEntry[1];
                    videos[0] = new VideoEntry();
                    videos[0].setTitle(fragment.getString(R.string.history_empty));
                    videos[0].setId("");
                }
                videos[0].setSelected(true);
                notifyItemRemoved(selectedPosition);
                notifyItemRangeChanged(selectedPosition, videos.length - selectedPosition);
                break;
            case 0:
                // The playlist name is read from entry 0 before the list is replaced, then copied
                // onto the new entry 0 so later removals can still find the playlist.
                String source = videos[0].getSource();
                int playlistIndex = VideoStorage.indexOfPlaylist(activity, source);
                // Playlist items are stored under "playlists_items19-" followed by the playlist's
                // index.
                VideoStorage.removeVideo(activity, "playlists_items19-" + playlistIndex, removeVideoId);
                videos = VideoStorage.getPlaylistVideos(activity, source);
                if (videos == null || videos.length < 1) {
                    videos = new VideoEntry[1];
                    videos[0] = new VideoEntry();
                    videos[0].setTitle(fragment.getString(R.string.playlist_empty));
                    videos[0].setId("");
                }
                videos[0].setSelected(true);
                videos[0].setSource(source);
                notifyItemRemoved(selectedPosition);
                notifyItemRangeChanged(selectedPosition, videos.length - selectedPosition);

                break;
        }
    }

    private void shareVideo(int position) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        // The shared text is the row's getViews value followed by a short link built from the
        // video id.
        shareIntent.putExtra(Intent.EXTRA_TEXT, videos[position].getViews() + " - http://youtu.be/" + videos[position].getId());
        shareIntent.setType("text/plain");
        fragment.getActivity().startActivity(Intent.createChooser(shareIntent, fragment.getString(R.string.share2)));
    }
}
