/*
 * Shows the shared Utils.searchList as a mixed list of videos, playlists and channels. Each item's
 * kind string picks a view type (1 playlist, 2 channel, 0 anything else). onCreateViewHolder
 * inflates the matching layout and holder for that type, and onBindViewHolder hands the holder and
 * item to MediaBuilder according to the holder's class. The adapter keeps no list of its own, so
 * any code that changes Utils.searchList must also trigger a notify call.
 */
package mitetec.botubes.Media;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import mitetec.botubes.Activity.MainActivity;
import mitetec.botubes.R;
import mitetec.botubes.Utils;

import java.util.List;

public class SearchListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private MainActivity activity;
    /**
     * One builder is created per adapter and reused for every bind.
     */
    private final MediaBuilder mbMediaBuilder;

    public SearchListAdapter(MainActivity activity) {
        this.activity = activity;
        mbMediaBuilder = new MediaBuilder(activity);
    }

    public void addItemList(List<Media> itemList) {
        if (itemList != null) {
            // Appends rather than replaces, so successive result pages accumulate; a null list is
            // ignored and causes no refresh.
            Utils.searchList.addAll(itemList);
            // Posted to the UI thread so callers may add items from a background thread; every row
            // is redrawn.
            activity.runOnUiThread(() -> notifyDataSetChanged());
        }
    }

    @Override
    public int getItemCount() {
        return Utils.searchList.size();
    }

    @Override
    public int getItemViewType(int position) {
        switch (Utils.searchList.get(position).kind) {
            case "youtube#playlist":
                return 1;

            case "youtube#channel":
                return 2;

            default:
                return 0;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        switch (viewType) {
            case 1:
                return new PlaylistHolder(LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.playlist_item, viewGroup, false));

            case 2:
                return new ChannelHolder(LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.channel_item, viewGroup, false));

            case 0:
            default:
                return new VideoHolder(LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.video_item, viewGroup, false));
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        // Dispatches on holder class, which matches the view type from getItemViewType; the item
        // is read again by position from the shared list.
        if (viewHolder instanceof VideoHolder) {
            mbMediaBuilder.buildVideo((VideoHolder) viewHolder, Utils.searchList.get(position));

        } else if (viewHolder instanceof PlaylistHolder) {
            mbMediaBuilder.buildPlaylist((PlaylistHolder) viewHolder, Utils.searchList.get(position));

        } else if (viewHolder instanceof ChannelHolder) {
            mbMediaBuilder.buildChannel((ChannelHolder) viewHolder, Utils.searchList.get(position));
        }
    }
}
