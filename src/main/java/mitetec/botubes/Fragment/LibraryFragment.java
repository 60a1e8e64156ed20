/*
 * Shows the user's library as three vertical lists (playlists, subscriptions and favorite
 * playlists) in a scrolling screen, with a toolbar title, an edit-mode toggle and a
 * create-playlist button. The three adapters and layout managers are built once in onCreate and
 * attached again in each onCreateView, so they outlive any one view. Scroll listeners write each
 * list's first visible position and offset into public static fields, and onResume scrolls back to
 * them. The outer scroll view's offset goes through Utils.libraryScrollPosition: it is written in
 * onDestroyView and onSaveInstanceState and read back in onActivityCreated. Write-storage
 * permission is checked when the view is created and again before a playlist is created; when the
 * user grants it, any library list not yet loaded is loaded and its adapter refreshed.
 */
package mitetec.botubes.Fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import mitetec.botubes.Activity.MainActivity;
import mitetec.botubes.BoTubesPlaylist.BoTubesPlaylistListAdapter;
import mitetec.botubes.BoTubesSubscription.BoTubesSubscriptionListAdapter;
import mitetec.botubes.FavoritePlaylist.FavoritePlaylistListAdapter;
import mitetec.botubes.Model.TypefaceSpan;
import mitetec.botubes.R;
import mitetec.botubes.Utils;

public class LibraryFragment extends Fragment {

    private BoTubesPlaylistListAdapter btPlaylistListAdapter = null;
    private LinearLayoutManager btPlaylistListLayoutManager = null;
    /**
     * First visible playlist position, or -1 when no scroll has been recorded yet. Being static,
     * it survives the fragment instance and is shared by all instances; onResume restores it only
     * when it is not -1.
     */
    public static int btPlaylistIndex = -1;
    /**
     * Pixel offset of the first visible row's top from the list's top padding, paired with
     * btPlaylistIndex for scrollToPositionWithOffset.
     */
    public static int btPlaylistTop = -1;

    private BoTubesSubscriptionListAdapter btSubscriptionListAdapter= null;
    private LinearLayoutManager btSubscriptionListLayoutManager = null;
    public static int btSubscriptionIndex = -1;
    public static int btSubscriptionTop = -1;

    private FavoritePlaylistListAdapter fPlaylistListAdapter = null;
    private LinearLayoutManager fPlaylistListLayoutManager = null;
    public static int fPlaylistIndex = -1;
    public static int fPlaylistTop = -1;

    private NestedScrollView scrollView = null;
    private MenuItem editItem = null;
    /**
     * Edit mode is off in every new instance and is not saved, so the adapters' edit display is
     * only switched by the menu toggle.
     */
    private boolean bEdit = false;

    public LibraryFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment LibraryFragment.
     */
    public static LibraryFragment newInstance() {
        return new LibraryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapters and managers are created here rather than in onCreateView so the same
        // instances are reused when the view is rebuilt. The casts require the host activity to be
        // a MainActivity.
        btPlaylistListLayoutManager = new LinearLayoutManager(getContext());
        btPlaylistListAdapter = new BoTubesPlaylistListAdapter((MainActivity)getActivity());

        btSubscriptionListLayoutManager = new LinearLayoutManager(getContext());
        btSubscriptionListAdapter = new BoTubesSubscriptionListAdapter((MainActivity)getActivity());

        fPlaylistListLayoutManager = new LinearLayoutManager(getContext());
        fPlaylistListAdapter = new FavoritePlaylistListAdapter((MainActivity) getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_library, container, false);
        // Requests a stable layout and immersive system UI for the library view.
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE);


        scrollView = view.findViewById(R.id.library_scroll);
        Toolbar toolbar = view.findViewById(R.id.library_toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        // Without this, onCreateView would set the toolbar as the action bar but
        // onCreateOptionsMenu would never be called, so the edit item would not appear.
        setHasOptionsMenu(true);

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            SpannableString title = new SpannableString("Library");
            // The custom typeface span covers the whole title, from 0 to its length.
            title.setSpan(new TypefaceSpan(getContext(), "Panton-Bold.otf"), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(title);
        }

        RecyclerView btPlaylistListView = view.findViewById(R.id.botubes_playlists);
        btPlaylistListView.setHasFixedSize(true);
        btPlaylistListView.setLayoutManager(btPlaylistListLayoutManager);
        btPlaylistListView.setAdapter(btPlaylistListAdapter);
        // Clearing first leaves exactly one scroll listener, the one added below.
        btPlaylistListView.clearOnScrollListeners();
        btPlaylistListView.addItemDecoration(new DividerItemDecoration(btPlaylistListView.getContext(), btPlaylistListLayoutManager.getOrientation()));
        btPlaylistListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Example: if item 5 is the first visible row and its top sits 30 px above the
                // padding edge, this stores 5 and -30, and onResume scrolls to position 5 with
                // offset -30 to show the same view. An empty list yields RecyclerView.NO_POSITION
                // (-1), so nothing is restored.
                btPlaylistIndex = btPlaylistListLayoutManager.findFirstVisibleItemPosition();
                View v = recyclerView.getChildAt(0);
                // getChildAt(0) is null when no rows are laid out, and the offset falls back to 0.
                btPlaylistTop = (v == null) ? 0 : (v.getTop() - recyclerView.getPaddingTop());
            }
        });

        final InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any touch on the list hides the soft keyboard. Returning false leaves the event
        // unconsumed, so scrolling and row clicks still work.
        btPlaylistListView.setOnTouchListener((View v, MotionEvent motionEvent) -> {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            return false;
        });

        RecyclerView btSubscriptionListView = view.findViewById(R.id.botubes_subscriptions);
        btSubscriptionListView.setHasFixedSize(true);
        btSubscriptionListView.setLayoutManager(btSubscriptionListLayoutManager);
        btSubscriptionListView.setAdapter(btSubscriptionListAdapter);
        btSubscriptionListView.clearOnScrollListeners();
        btSubscriptionListView.addItemDecoration(new DividerItemDecoration(btSubscriptionListView.getContext(), btSubscriptionListLayoutManager.getOrientation()));
        btSubscriptionListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Same position and offset tracking as the playlist list, kept in the subscription
                // fields.
                btSubscriptionIndex = btSubscriptionListLayoutManager.findFirstVisibleItemPosition();
                View v = recyclerView.getChildAt(0);
                btSubscriptionTop = (v == null) ? 0 : (v.getTop() - recyclerView.getPaddingTop());
            }
        });

        final InputMethodManager inputMethodManager2 = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        btSubscriptionListView.setOnTouchListener((View v, MotionEvent motionEvent) -> {
            inputMethodManager2.hideSoftInputFromWindow(view.getWindowToken(), 0);
            return false;
        });

        RecyclerView fPlaylistView = view.findViewById(R.id.favorite_playlists);
        fPlaylistView.setHasFixedSize(true);
        fPlaylistView.setLayoutManager(fPlaylistListLayoutManager);
        fPlaylistView.setAdapter(fPlaylistListAdapter);
        fPlaylistView.clearOnScrollListeners();
        fPlaylistView.addItemDecoration(new DividerItemDecoration(fPlaylistView.getContext(), fPlaylistListLayoutManager.getOrientation()));
        fPlaylistView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Same tracking for the favorite playlist list.
                fPlaylistIndex = fPlaylistListLayoutManager.findFirstVisibleItemPosition();
                View v = recyclerView.getChildAt(0);
                fPlaylistTop = (v == null) ? 0 : (v.getTop() - recyclerView.getPaddingTop());
            }
        });

        final InputMethodManager inputMethodManager3 = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        fPlaylistView.setOnTouchListener((View v, MotionEvent motionEvent) -> {
            inputMethodManager3.hideSoftInputFromWindow(view.getWindowToken(), 0);
            return false;
        });

        ImageButton createPlaylistButton = view.findViewById(R.id.create_playlist_button);
        createPlaylistButton.setOnClickListener((View view1) -> {

            MainActivity mainActivity = (MainActivity)getActivity();
            if (mainActivity == null)
                return;
            // When permission is missing, the helper shows the prompt and returns false, so the
            // user has to tap the button again after granting.
            if (!isStoragePermissionGranted(mainActivity))
                return;

            // Creation is refused once the playlist count has reached the limit. For example, with
            // a limit of 10 and 10 playlists, 10 >= 10 shows the toast.
            if (Utils.btPlaylists.size() >= Utils.numLimit) {
                mainActivity.runOnUiThread(() -> {
                    Toast.makeText(mainActivity, "BoTubes supports at most " + Utils.numLimit + " playlists", Toast.LENGTH_SHORT).show();
                });
            } else {
                CreateFragment createFragment = CreateFragment.newInstance();
                FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
                if (fragmentManager != null) {
                    // toAddVideoId is reset before the dialog opens, and the dialog is given this
                    // fragment's own playlist adapter instance.
                    Utils.toAddVideoId = null;
                    createFragment.btPlaylistListAdapter = btPlaylistListAdapter;
                    createFragment.show(fragmentManager, "Create_Fragment");
                }
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null)
            return;
        // The result is ignored; the call is made only so the permission prompt appears as soon as
        // the screen shows when access is missing.
        isStoragePermissionGranted(mainActivity);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each list is restored on its own; a list whose index is still -1 keeps its default
        // position.
        if (btPlaylistIndex != -1) {
            btPlaylistListLayoutManager.scrollToPositionWithOffset(btPlaylistIndex, btPlaylistTop);
        }
        if (btSubscriptionIndex != -1) {
            btSubscriptionListLayoutManager.scrollToPositionWithOffset(btSubscriptionIndex, btSubscriptionTop);
        }
        if (fPlaylistIndex != -1) {
            fPlaylistListLayoutManager.scrollToPositionWithOffset(fPlaylistIndex, fPlaylistTop);
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The outer scroll offset is stored in a static array so the next view of this screen can
        // return to it.
        Utils.libraryScrollPosition[0] = scrollView.getScrollX(); //save x scroll
        Utils.libraryScrollPosition[1] = scrollView.getScrollY(); //save y scroll
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Utils.libraryScrollPosition[0] = scrollView.getScrollX(); //save x scroll
        Utils.libraryScrollPosition[1] = scrollView.getScrollY(); //save y scroll
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // will be executed after onCreate
        scrollView.post(() -> scrollView.scrollTo(Utils.libraryScrollPosition[0], Utils.libraryScrollPosition[1]));
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.library_menu, menu);
        // The edit item is kept so its icon can be swapped when edit mode toggles.
        editItem = menu.findItem(R.id.action_edit);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_edit) {
            // Each press flips edit mode, switches all three adapters to match, and sets the icon
            // to apply while editing or to edit when not.
            if (bEdit) {
                bEdit = false;
                btPlaylistListAdapter.showEditStatus(false);
                btSubscriptionListAdapter.showEditStatus(false);
                fPlaylistListAdapter.showEditStatus(false);
                editItem.setIcon(R.mipmap.toolbar_edit);
            } else {
                bEdit = true;
                btPlaylistListAdapter.showEditStatus(true);
                btSubscriptionListAdapter.showEditStatus(true);
                fPlaylistListAdapter.showEditStatus(true);
                editItem.setIcon(R.mipmap.toolbar_apply);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 22 is the request code passed to requestPermissions in isStoragePermissionGranted, so
        // only that request is handled here.
        if (requestCode == 22) {
            // permissions and grantResults are parallel arrays, read at the same index.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];

                if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {

                        // Each flag keeps the loader's result, so a list is loaded at most once
                        // after success, a failed load is tried again on a later grant, and an
                        // adapter is refreshed only after its load succeeds.
                        if (!Utils.bLoadedBoTubesPlaylists) {
                            Utils.bLoadedBoTubesPlaylists = Utils.loadBoTubesPlaylists();
                            if (Utils.bLoadedBoTubesPlaylists)
                                btPlaylistListAdapter.updateData();
                        }

                        if(!Utils.bLoadedBoTubesSubscriptions ) {
                            Utils.bLoadedBoTubesSubscriptions = Utils.loadBoTubesSubscriptions();
                            if (Utils.bLoadedBoTubesSubscriptions)
                                btSubscriptionListAdapter.updateData();
                        }

                        if (!Utils.bLoadedFavoritePlaylists) {
                            Utils.bLoadedFavoritePlaylists = Utils.loadFavoritePlaylists();
                            if (Utils.bLoadedFavoritePlaylists)
                                fPlaylistListAdapter.updateData();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true at once when write permission is held. Otherwise it shows a dialog and returns
     * false without waiting for the answer. The dialog cannot be cancelled and does not close
     * itself, so each button dismisses it explicitly. Yes calls the fragment's requestPermissions,
     * so the result comes back to this fragment's onRequestPermissionsResult; No does nothing
     * more.
     */
    private boolean isStoragePermissionGranted(MainActivity activity) {

        // Check if we have write permission
        if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            return true;

        activity.runOnUiThread(() -> {
            new MaterialDialog.Builder(activity)
                    .title(R.string.app_name)
                    .content("BoTubes needs your permission to save and read BoTubes library on your Android phone or pad. Do you grant the permission?")
                    .autoDismiss(false)
                    .cancelable(false)
                    .positiveText("Yes")
                    .onPositive((MaterialDialog dialog, DialogAction which) -> {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 22);
                        dialog.dismiss();
                    })
                    .negativeText("No")
                    .onNegative((MaterialDialog dialog, DialogAction which) -> dialog.dismiss())
                    .show();
        });

        return false;
    }
}
