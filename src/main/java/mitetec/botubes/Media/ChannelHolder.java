/*
 * Caches the views of one channel row so MediaBuilder.buildChannel can fill them on each bind
 * without looking them up again, and applies the shared Utils typefaces once when the row is
 * created.
 */
package mitetec.botubes.Media;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import mitetec.botubes.R;
import mitetec.botubes.Utils;

class ChannelHolder extends RecyclerView.ViewHolder {
    final ImageView ivThumbnail;
    final TextView tvTitle;
    final TextView tvSubscribers;
    final TextView tvViews;
    final Button bnSelect;

    ChannelHolder(View view){
        super(view);
        ivThumbnail = view.findViewById(R.id.channel_item_thumbnail);
        tvTitle = view.findViewById(R.id.channel_item_title);
        tvSubscribers = view.findViewById(R.id.channel_item_subscribers);
        tvViews = view.findViewById(R.id.channel_item_views);
        bnSelect = view.findViewById(R.id.channel_item_select);

        // Typefaces are set here rather than on bind because a recycled row keeps them, so each
        // bind only has to change text, visibility and images.
        tvTitle.setTypeface(Utils.semiBoldPanton);
        tvSubscribers.setTypeface(Utils.regularPanton);
        tvViews.setTypeface(Utils.lightPanton);
    }
}
