/*
 * Shows each entry of Utils.allUploads as a checkable row and checks the rows equal to selUpload.
 * Tapping a row stores its entry in selUpload and redraws every row, so the check moves to the
 * tapped row. selUpload is seeded from Utils.selUpload and read back by callers through the public
 * field.
 */
package mitetec.botubes.Upload;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import mitetec.botubes.R;
import mitetec.botubes.Utils;

public class UploadListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Starts null and is filled from Utils.selUpload when the first holder is created; public so
     * the caller can read the user's choice.
     */
    public String selUpload;
    private Activity activity;

    public UploadListAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return Utils.allUploads.length;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Copies the stored selection once, when the first holder is created.
        if (selUpload == null) selUpload = Utils.selUpload;
        return new UploadHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.upload_item,
                parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        UploadHolder uploadHolder = (UploadHolder) holder;
        CheckedTextView ctvTitle = uploadHolder.ctvTitle;

        ctvTitle.setText(Utils.allUploads[position]);

        // Requires selUpload to be non-null here, so Utils.selUpload must be set before the list
        // is shown.
        if(selUpload.equals(Utils.allUploads[position])){
            ctvTitle.setChecked(true);
        }else{
            ctvTitle.setChecked(false);
        }

        ctvTitle.setOnClickListener(v -> {
            // Each row's check is only set during binding, so redrawing every row is what unchecks
            // the previous choice.
            selUpload = Utils.allUploads[position];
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
