/*
 * Holds the three views of one group row and sets their fonts once when the holder is created, so
 * GroupListAdapter's binding only has to set text, tags and visibility.
 */
package mitetec.botubes.Group;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import mitetec.botubes.R;
import mitetec.botubes.Utils;

class GroupHolder extends RecyclerView.ViewHolder {
    final Button bnTitle;
    final ImageView ivChecked;
    final Button bnJoin;
    GroupHolder(View view) {
        super(view);
        bnTitle = view.findViewById(R.id.group_title);
        ivChecked = view.findViewById(R.id.group_check);
        bnJoin = view.findViewById(R.id.group_join);
        bnTitle.setTypeface(Utils.regularPanton);
        bnJoin.setTypeface(Utils.lightPanton);
    }
}
