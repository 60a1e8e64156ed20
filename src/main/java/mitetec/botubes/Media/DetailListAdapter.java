/*
 * Feeds a RecyclerView whose first row is always the current-video header and whose remaining rows
 * are the videos in the shared Utils.detailList. The adapter keeps no list of its own: it reads
 * Utils.detailList for its count and items and hands each row to a MediaBuilder for filling. List
 * changes and refresh notices are posted to the activity's UI thread so the list and the
 * RecyclerView never disagree.
 */
package mitetec.botubes.Media;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import mitetec.botubes.Activity.MainActivity;
import mitetec.botubes.R;
import mitetec.botubes.Utils;

import java.util.List;

public class DetailListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final MediaBuilder mediaBuilder;
    private MainActivity activity = null;

    public DetailListAdapter(MainActivity activity){
        this.activity = activity;
        mediaBuilder = new MediaBuilder(activity);
    }

    /**
     * A null list is ignored. The append and the full refresh run together on the UI thread, so
     * the count the RecyclerView reads always matches Utils.detailList.
     */
    public void addItemList(List<Media> itemList){
        if(itemList != null) {
            activity.runOnUiThread(() -> {
                Utils.detailList.addAll(itemList);
                notifyDataSetChanged();
            });
        }
    }

    public void updateData(){
        activity.runOnUiThread(() -> notifyDataSetChanged());
    }

    @Override
    public int getItemCount(){
        // The extra 1 is the header row, so an empty detail list still yields one row: the header
        // alone. With three videos the count is 4.
        return Utils.detailList.size() + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        switch(type){
            case 0:
                return new VideoHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.video_item, parent, false));
            default:
                return new ContentHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.content_item, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The instanceof checks guard against a holder of the wrong type for its position, in
        // which case the row is left unbound. A video at position p reads Utils.detailList index
        // p-1: position 1 shows index 0.
        if(position == 0 && holder instanceof ContentHolder){
            mediaBuilder.buildContent((ContentHolder) holder);
        } else if(position > 0 && holder instanceof VideoHolder){
            mediaBuilder.buildVideo((VideoHolder) holder, Utils.detailList.get(position-1));
        }
    }

    @Override
    public int getItemViewType(int position) {
        if(position == 0){
            // Any non-zero type reaches the default branch in onCreateViewHolder, so 3 yields a
            // ContentHolder; 0 yields a VideoHolder.
            return 3; //content item
        } else if(position > 0){
            return 0; //video item
        } else {
            return -1;
        }
    }
}
