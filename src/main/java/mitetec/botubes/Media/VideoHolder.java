/*
 * Holds the views of one video row, looked up once when the row is inflated so that binding code
 * such as MediaBuilder and VideosListAdapter can set them directly. The fields are package-private
 * and final, and both the search and video-list adapters use this holder.
 */
package mitetec.botubes.Media;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import mitetec.botubes.R;
import mitetec.botubes.Utils;

class VideoHolder extends RecyclerView.ViewHolder {
    final TextView tvQuality, tvDuration, tvTitle, tvSource, tvViewsTime;
    final ImageView ivThumbnail;
    final Button bnSelect,bnDelete;
    final ImageButton ibAddToList;

    VideoHolder(View vItem) {
        super(vItem);
        // All IDs come from the video_item layout, which both adapters inflate before building
        // this holder.
        ivThumbnail = vItem.findViewById(R.id.video_item_thumbnail);
        tvQuality = vItem.findViewById(R.id.video_item_quality);
        tvDuration = vItem.findViewById(R.id.video_item_duration);
        tvTitle = vItem.findViewById(R.id.video_item_title);
        tvSource = vItem.findViewById(R.id.video_item_source);
        tvViewsTime = vItem.findViewById(R.id.video_item_views_time);
        bnSelect = vItem.findViewById(R.id.video_item_select);
        ibAddToList = vItem.findViewById(R.id.video_item_add_list);
        bnDelete = vItem.findViewById(R.id.video_item_delete);

        // Fonts are set once per holder rather than on every bind; bnSelect and ibAddToList get no
        // typeface here.
        tvQuality.setTypeface(Utils.lightPanton);
        tvDuration.setTypeface(Utils.lightPanton);
        tvTitle.setTypeface(Utils.semiBoldPanton);
        tvSource.setTypeface(Utils.regularPanton);
        tvViewsTime.setTypeface(Utils.lightPanton);
        bnDelete.setTypeface(Utils.semiBoldPanton);

    }
}
