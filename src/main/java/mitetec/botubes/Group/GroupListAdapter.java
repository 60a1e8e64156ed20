/*
 * Shows one row per SoundTouch controller in Utils.allControllers, with its name, a check mark
 * when it is active, and a join or leave button. A row's position is turned into a controller id
 * through Utils.uuids, so that list must stay in step with allControllers for the row count and
 * the lookups to agree.
 */
package mitetec.botubes.Group;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import mitetec.botubes.R;
import mitetec.botubes.SoundTouch.SoundTouchController;
import mitetec.botubes.Utils;

public class GroupListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    @Override
    public int getItemCount() {
        return Utils.allControllers.size();
    }
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new GroupHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.group_item, parent, false));
    }
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        GroupHolder groupHolder = (GroupHolder) holder;
        Button bnTitle = groupHolder.bnTitle;
        ImageView ivChecked = groupHolder.ivChecked;
        Button bnJoin = groupHolder.bnJoin;
        // Both buttons carry the controller id as their tag, so a click on either one identifies
        // the device.
        String id = Utils.uuids.get(position);
        bnTitle.setTag(id);
        bnJoin.setTag(id);
        SoundTouchController controller = Utils.allControllers.get(id);
        // When no controller matches the id, nothing is rebound and a recycled holder keeps its
        // previous row's text and visibility.
        if (controller != null) {
            bnTitle.setText(controller.name);
            if (controller.active) {
                ivChecked.setVisibility(View.VISIBLE);
                // An active controller shows leave only while other speakers are in the group;
                // otherwise its button is hidden.
                if (Utils.slaveUUIDs.size() > 0) {
                    bnJoin.setText(R.string.group_leave);
                    bnJoin.setVisibility(View.VISIBLE);
                }
                else bnJoin.setVisibility(View.INVISIBLE);
            }
            else {
                ivChecked.setVisibility(View.INVISIBLE);
                // An inactive controller always gets a visible join button.
                bnJoin.setText(R.string.group_join);
                bnJoin.setVisibility(View.VISIBLE);
            }
        }
    }
}
