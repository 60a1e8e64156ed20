/*
 * Holds the title, thumbnail, select button and delete button of one row in the subscription list,
 * all looked up once when the row view is created. Fonts are set here too: the title in the shared
 * regular typeface and the delete button in the semi-bold one.
 */
package mitetec.botubes.BoTubesSubscription;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import mitetec.botubes.R;
import mitetec.botubes.Utils;

class BoTubesSubscriptionHolder extends RecyclerView.ViewHolder {
    final TextView tvTitle;
    final ImageView ivThumbnail;
    final Button bnSelect;
    final Button bnDelete;

    BoTubesSubscriptionHolder(@NonNull View itemView) {
        super(itemView);
        tvTitle = itemView.findViewById(R.id.botubes_subscription_item_title);
        ivThumbnail = itemView.findViewById(R.id.botubes_subscription_item_thumbnail);
        bnSelect = itemView.findViewById(R.id.botubes_subscription_item_select);
        bnDelete = itemView.findViewById(R.id.botubes_subscription_item_delete);
        tvTitle.setTypeface(Utils.regularPanton);
        bnDelete.setTypeface(Utils.semiBoldPanton);
    }
}
