/*
 * Dialog with five single-choice lists: type, sort, duration, upload time and quality, each backed
 * by its own adapter made in onCreate. onCreateView styles the labels, sets up each RecyclerView
 * through setUpList and wires the buttons. OK copies each adapter's non-null pick into the
 * matching Utils.sel* field, calls onActivityResult with RESULT_OK on the target fragment and
 * closes the dialog. The caller learns of the change only through that target, if one was set.
 */
package mitetec.botubes.Fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import mitetec.botubes.Duration.DurationListAdapter;
import mitetec.botubes.Quality.QualityListAdapter;
import mitetec.botubes.R;
import mitetec.botubes.Sort.SortListAdapter;
import mitetec.botubes.Type.TypeListAdapter;
import mitetec.botubes.Upload.UploadListAdapter;
import mitetec.botubes.Utils;

/**
 * Dialog choosing the search filters. OK copies the picks into Utils.sel* and reports
 * RESULT_OK to the target fragment; Cancel keeps the stored filters.
 */
public class FilterFragment extends DialogFragment {
    /**
     * The adapters are created once per fragment in onCreate, so their picks outlive a rebuilt
     * view.
     */
    private TypeListAdapter typeListAdapter = null;
    private SortListAdapter sortListAdapter = null;
    private DurationListAdapter durationListAdapter = null;
    private UploadListAdapter uploadListAdapter = null;
    private QualityListAdapter qualityListAdapter = null;

    public static FilterFragment newInstance() {
        return new FilterFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        typeListAdapter = new TypeListAdapter(getActivity());
        sortListAdapter = new SortListAdapter(getActivity());
        durationListAdapter = new DurationListAdapter(getActivity());
        uploadListAdapter = new UploadListAdapter(getActivity());
        qualityListAdapter = new QualityListAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filter, container, false);

        TextView tvTitle = view.findViewById(R.id.filter_title);
        tvTitle.setTypeface(Utils.boldPanton);
        // The five section labels all get the semibold face.
        for (int id : new int[]{R.id.filter_type, R.id.filter_sort, R.id.filter_duration, R.id.filter_upload, R.id.filter_quality})
            ((TextView) view.findViewById(id)).setTypeface(Utils.semiBoldPanton);

        // Each list's row count comes from its Utils.all* array and sizes the recycled pool.
        setUpList(view.findViewById(R.id.type_list), typeListAdapter, Utils.allTypes.length);
        setUpList(view.findViewById(R.id.sort_list), sortListAdapter, Utils.allSorts.length);
        setUpList(view.findViewById(R.id.duration_list), durationListAdapter, Utils.allDurations.length);
        setUpList(view.findViewById(R.id.upload_list), uploadListAdapter, Utils.allUploads.length);
        setUpList(view.findViewById(R.id.quality_list), qualityListAdapter, Utils.allQualities.length);

        Button btnOK = view.findViewById(R.id.filter_ok);
        btnOK.setTypeface(Utils.semiBoldPanton);
        Button btnCancel = view.findViewById(R.id.filter_cancel);
        btnCancel.setTypeface(Utils.semiBoldPanton);

        btnOK.setOnClickListener(v -> {
            // An adapter's pick stays null until its first row has been created.
            if (typeListAdapter.selType != null) Utils.selType = typeListAdapter.selType;
            if (sortListAdapter.selSort != null) Utils.selSort = sortListAdapter.selSort;
            if (durationListAdapter.selDuration != null) Utils.selDuration = durationListAdapter.selDuration;
            if (uploadListAdapter.selUpload != null) Utils.selUpload = uploadListAdapter.selUpload;
            if (qualityListAdapter.selQuality != null) Utils.selQuality = qualityListAdapter.selQuality;

            // With no target set, OK updates only Utils.
            Fragment target = getTargetFragment();
            if (target != null)
                target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
            getDialog().dismiss();
        });

        // The adapters' picks are discarded, because nothing is copied to Utils.
        btnCancel.setOnClickListener(v -> getDialog().dismiss());

        return view;
    }

    /**
     * The recycled pool holds every row, so a rebind after a pick reuses the rows' holders.
     */
    private void setUpList(RecyclerView list, RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, int rows) {
        // Each list gets its own layout manager, since a RecyclerView cannot share one with
        // another.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        list.setHasFixedSize(true);
        list.setLayoutManager(layoutManager);
        // With a list of 5 options, the pool for view type 0 keeps up to 5 holders instead of the
        // default limit.
        list.getRecycledViewPool().setMaxRecycledViews(0, rows);
        list.setAdapter(adapter);
        list.addItemDecoration(new DividerItemDecoration(list.getContext(), layoutManager.getOrientation()));
    }
}
