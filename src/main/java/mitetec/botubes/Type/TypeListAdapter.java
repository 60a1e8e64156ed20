/*
 * Shows each entry of Utils.allTypes as a checkable row and checks the rows equal to selType.
 * Tapping a row stores its entry in selType and redraws every row, so the check moves to the
 * tapped row. selType is seeded from Utils.selType and read back by callers through the public
 * field.
 */
package mitetec.botubes.Type;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import mitetec.botubes.R;
import mitetec.botubes.Utils;

public class TypeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Starts null and is filled from Utils.selType when the first holder is created; public so the
     * caller can read the user's choice.
     */
    public String selType;
    private Activity activity;

    public TypeListAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return Utils.allTypes.length;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Copies the stored selection once, when the first holder is created.
        if (selType == null) selType = Utils.selType;
        return new TypeHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.type_item,
                parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TypeHolder typeHolder = (TypeHolder) holder;
        CheckedTextView ctvTitle = typeHolder.ctvTitle;

        ctvTitle.setText(Utils.allTypes[position]);

        // Requires selType to be non-null here, so Utils.selType must be set before the list is
        // shown.
        if(selType.equals(Utils.allTypes[position])){
            ctvTitle.setChecked(true);
        }else{
            ctvTitle.setChecked(false);
        }

        ctvTitle.setOnClickListener(v -> {
            // Each row's check is only set during binding, so redrawing every row is what unchecks
            // the previous choice.
            selType = Utils.allTypes[position];
            // Click listeners already run on the UI thread, where runOnUiThread runs the call at
            // once.
            activity.runOnUiThread(this::notifyDataSetChanged);
        });
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout.
        return 0;
    }
}
