/*
 * Shows each saved channel subscription from Utils.btSubscriptions as a row with title and
 * thumbnail, a select button that opens a dialog of that channel's videos, and a delete button
 * visible only in edit mode. A row's position indexes into the map's key set in iteration order,
 * and each value is read as a two-item list of title then thumbnail address. Thumbnails load
 * through the shared Universal Image Loader instance with memory caching. updateData posts a full
 * refresh to the UI thread, and showEditStatus stores the flag before refreshing.
 */
package mitetec.botubes.BoTubesSubscription;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import mitetec.botubes.Activity.MainActivity;
import mitetec.botubes.Fragment.SubscriptionVideosFragment;
import mitetec.botubes.Model.ImageErrorLoadingListener;
import mitetec.botubes.R;
import mitetec.botubes.Utils;

import java.util.List;

public class BoTubesSubscriptionListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * One loader and one options object serve every row; caching in memory lets a recycled row
     * showing the same channel again skip a reload.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .build();

    private MainActivity activity;
    private boolean bShowEdit = false;

    public void updateData() {
        activity.runOnUiThread(() -> notifyDataSetChanged());
    }

    public void showEditStatus(boolean bShowEdit) {
        this.bShowEdit = bShowEdit;
        updateData();
    }

    @Override
    public int getItemCount() {
        return Utils.btSubscriptions.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.botubes_subscription_item, parent, false);
        return new BoTubesSubscriptionHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Object[] channelIds = Utils.btSubscriptions.keySet().toArray();
        if (channelIds != null) {
            // A position past the end of the key array leaves the row untouched instead of
            // throwing.
            if (channelIds.length > position) {
                BoTubesSubscriptionHolder subscriptionHolder = (BoTubesSubscriptionHolder)holder;
                final TextView tvTitle = subscriptionHolder.tvTitle;
                final ImageView ivThumbnail = subscriptionHolder.ivThumbnail;

                final String channelId = (String)channelIds[position];
                List<String> channelData = Utils.btSubscriptions.get(channelId);
                String tmpTitle = "";
                // Data of any other shape leaves the title and image as the recycled holder last
                // showed them, and the captured title stays empty.
                if (channelData != null && channelData.size() == 2) {
                    tmpTitle = channelData.get(0);
                    tvTitle.setText(tmpTitle);
                    // The placeholder goes in first so a recycled row does not show the previous
                    // channel's image while the new one loads.
                    ivThumbnail.setImageResource(R.mipmap.dummy_thumbnail_channel);
                    imageLoader.displayImage(channelData.get(1), ivThumbnail, displayImageOptions, new ImageErrorLoadingListener());
                }
                // Copied into a final local so the click lambdas can use it; the dialog and the
                // delete toast both get this bind-time title.
                final String channelTitle = tmpTitle;

                subscriptionHolder.bnSelect.setOnClickListener(v -> {
                    SubscriptionVideosFragment subscriptionVideosFragment = SubscriptionVideosFragment.newInstance();
                    FragmentManager fragmentManager = activity.getSupportFragmentManager();

                    if (fragmentManager != null) {
                        subscriptionVideosFragment.channelId = channelId;
                        subscriptionVideosFragment.channelTitle = channelTitle;
                        subscriptionVideosFragment.showSubscribe = false;
                        subscriptionVideosFragment.show(fragmentManager, "Subscription_Videos_Fragment");
                    }
                });

                Button bnDelete = subscriptionHolder.bnDelete;
                // Visibility is set on every bind because holders are recycled.
                if (bShowEdit) bnDelete.setVisibility(View.VISIBLE);
                else bnDelete.setVisibility(View.GONE);

                bnDelete.setOnClickListener(v -> {
                    if (Utils.isStoragePermissionGranted(activity)) {
                        // Removal is keyed by channel id, so it works even when the title came out
                        // empty; without storage permission the click does nothing.
                        Utils.btSubscriptions.remove(channelId);
                        Utils.saveBoTubesSubscriptions(activity);
                        updateData();
                        activity.runOnUiThread(() -> Toast.makeText(activity, channelTitle + " deleted", Toast.LENGTH_SHORT).show());
                    }
                });
            }
        }
    }

    public BoTubesSubscriptionListAdapter(MainActivity activity) {
        this.activity = activity;
    }
}
