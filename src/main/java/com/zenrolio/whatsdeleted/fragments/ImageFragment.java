package com.zenrolio.whatsdeleted.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenrolio.whatsdeleted.ImageViewer;
import com.zenrolio.whatsdeleted.R;
import com.zenrolio.whatsdeleted.adapter.ThumbnailAdapter;
import com.zenrolio.whatsdeleted.loaders.ImageFilesLoader;
import com.zenrolio.whatsdeleted.files.FileDirectories;
import com.zenrolio.whatsdeleted.files.FileSharer;
import com.zenrolio.whatsdeleted.files.MediaFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Grid of files with swipe-to-refresh and a multi-select action mode for deleting and sharing. The
 * files field is the same list object the adapter holds, so every change to it must be followed by
 * notifyDataSetChanged.
 */
public class ImageFragment extends Fragment {
    GridView gridView;
    ThumbnailAdapter adapter;
    RelativeLayout emptyView;

    /**
     * Static and public so that setUserVisibleHint in any of the fragment tabs can finish a selection left open
     * here.
     */
    public static ActionMode actionMode;


    Context context;


    /**
     * Entry count of FileDirectories.imagesDir as last read by onResume. It is 0 until then and keeps
     * its old value when listFiles yields null.
     */
    int fileCount;

    Parcelable gridState;
    FileSharer shareHelper;
    SwipeRefreshLayout swipeRefresh;

    private ProgressDialog progressDialog = null;
    /**
     * Static, so every instance of this fragment shares the loader last created in setupViews.
     */
    private static Loader loader; // The loader that fetches the files shown in the grid
    private ArrayList<MediaFile> files = new ArrayList<>();

    public ImageFragment() {
        this.fileCount = 0;
    }

    /**
     * Checks the adapter count 500 ms after the call, so changes posted just before it are seen.
     * The Handler binds to the calling thread's Looper, so this must be called from a thread that
     * has one.
     */
    private void updateEmptyView() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (adapter.getCount() == 0)
                    emptyView.setVisibility(View.VISIBLE);
                else
                    emptyView.setVisibility(View.GONE);
            }
        }, 500);
    }

    LoaderManager.LoaderCallbacks<List<MediaFile>> loaderCallbacks = new LoaderManager.LoaderCallbacks<List<MediaFile>>() {
        @Override
        public Loader<List<MediaFile>> onCreateLoader(int id, Bundle args) {
            // Shows the refresh indicator while the loader is created, guarded by
            // swipeRefresh.isRefreshing().
            if (!swipeRefresh.isRefreshing())
                swipeRefresh.setRefreshing(true);
            return new ImageFilesLoader(context);
        }

        // Replaces the contents in place rather than assigning a new list, because the adapter
        // wraps this same list. Null data leaves the grid empty.
        @Override
        public void onLoadFinished(Loader<List<MediaFile>> loader, List<MediaFile> data) {
            // Any exception here is swallowed, so the indicator and the empty view below are still
            // updated.
            try {
                // Clear the list
                files.clear();

                // Add the items from data and tell the adapter that
                // the data has changed.
                if (data != null) files.addAll(data);
                adapter.notifyDataSetChanged();

            } catch (Exception e) {
            }

            // Stop refreshing
            if (swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(false);

            updateEmptyView();

        }

        @Override
        public void onLoaderReset(Loader<List<MediaFile>> loader) { }
    };



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for the adapter, progress dialog, loader, viewer and share calls made later.
        context = getContext();
        View view = inflater.inflate(R.layout.fragment_image, container, false);
        setupViews(view);
        return view;
    }

    @Override
    @SuppressLint("StaticFieldLeak")
    public void onResume() {
        // This local array shadows the files field, so this.files below is the shown list.
        // listFiles returns null for a missing or unreadable directory; the resulting exception
        // from .length is caught, and fileCount keeps its previous value.
        File files[] = FileDirectories.imagesDir.listFiles();
        try {
            fileCount = files.length;
        }catch (Exception e){

        }


        // Reloads only when the counts differ. For example, 12 entries on disk against 10 shown
        // items triggers a reload, while equal counts skip it even if the files themselves
        // changed.
        if (this.files.size() != this.fileCount)
            reloadFiles();
        updateEmptyView();
        super.onResume();
    }

    private void setupViews(View view) {

        shareHelper = new FileSharer();

        emptyView = view.findViewById(R.id.hide_nofile);

        progressDialog = new ProgressDialog(context);


        gridView = view.findViewById(R.id.grid);
        swipeRefresh = view.findViewById(R.id.swipe_layout);
        swipeRefresh.setColorSchemeResources(R.color.colorPrimary);

        // This block decides if the user initiates a swipe down refresh
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // An empty grid has no child, and returning early leaves the swipe enabled state
                // as it was.
                if (gridView.getChildAt(0) == null)
                    return;

                // Swipe is enabled only when the first row sits exactly at the top, so pulling
                // down mid-list scrolls instead of refreshing.
                swipeRefresh.setEnabled(gridView.getFirstVisiblePosition() == 0 && gridView.getChildAt(0).getTop() == 0);
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override // What happens when the swipe refresh is triggered
            public void onRefresh() {
                // Waits 1000 ms, then asks for a reload and stops the indicator without waiting
                // for the result. onLoadFinished stops it again when the data arrives.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reloadFiles();
                        if(swipeRefresh.isRefreshing())
                            swipeRefresh.setRefreshing(false);

                    }
                }, 1000);

            }
        });

        // The adapter wraps the files field itself, which is why onLoadFinished mutates that list instead of
        // replacing it.
        adapter = new ThumbnailAdapter(context, R.layout.row_image, files);

        gridView.setAdapter(adapter);
        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try {

                    // The viewer receives the whole list and the tapped position. Any exception
                    // from launching it is swallowed.
                    ImageViewer.launchViewer(context, files, position);

                } catch (Exception e) {

                }
            }
        });

        // Create the listener to handle multiple-selection on the GridView
        gridView.setMultiChoiceModeListener(new GridView.MultiChoiceModeListener() {

            // This callback is invoked when an item's selection state is changed.
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // Set the CAB title according to total checked items
                mode.setTitle(gridView.getCheckedItemCount() + "");
                // Toggle the item's selection in the adapter
                adapter.toggleSelection(position);
            }

            // This callback is invoked when action mode destroyed.
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Runs on every finish, whether from Cancel, after a delete, or from setUserVisibleHint, so the
                // adapter selection is cleared each time the mode ends.
                loader.reset(); // Reset the loader
                adapter.clearSelection();
            }

            // This callback is invoked when CAB is activated.
            @Override
            public boolean onCreateActionMode(ActionMode actionModeP, Menu menu) {
                MenuInflater inflater = actionModeP.getMenuInflater();
                inflater.inflate(R.menu.menu_delete, menu);
                // Kept so that setUserVisibleHint and onPostExecute can finish the mode from outside this
                // listener.
                actionMode = actionModeP;
                return true;
            }


            // This callback is invoked when items are to be checked for enabled/disabled.
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework that the menu is left unchanged.
                return false;
            }

            // This callback is invoked when a menu item is clicked.
            @Override
            public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {

                int choice = item.getItemId();
                switch (choice) {
                    case R.id.delete:
                        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Confirm").setMessage("Do you want to delete selected image files").setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            @Override
                            @SuppressLint("StaticFieldLeak")
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Saved before deletion so the scroll position can be restored
                                // after setAdapter below resets it.
                                gridState = gridView.onSaveInstanceState();

                                new AsyncTask<Void, Void, Void>() {
                                    int processed = 0;
                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        SparseBooleanArray checkedItemPositions = adapter.getSelectedItems();

                                        final float total = (float) checkedItemPositions.size();

                                        // Walks from the highest key down. SparseBooleanArray
                                        // keeps its keys in ascending order, so removing higher
                                        // positions first leaves lower ones valid. With 2 and 5
                                        // selected, removing 5 first keeps item 2 at position 2.
                                        for (int i = checkedItemPositions.size() - 1; i >= 0; i--) {
                                            if (checkedItemPositions.valueAt(i)) {
                                                final int position = checkedItemPositions.keyAt(i);

                                                // The list the grid reads and processed are changed
                                                // only on the UI thread, inside these posted runnables.
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        adapter.remove(adapter.getItem(position));
                                                        ++processed;
                                                        progressDialog.setMessage("Deleting... " + processed + "/" + checkedItemPositions.size());
                                                        // total is a float so the ratio is not truncated: 3
                                                        // of 4 gives 75, not 0.
                                                        progressDialog.setProgress((int) ((processed / total) * 100));
                                                    }
                                                });
                                            }
                                        }
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void aVoid) {
                                        super.onPostExecute(aVoid);
                                        adapter.notifyDataSetChanged();
                                        // Setting the adapter again rebuilds the grid and drops
                                        // its scroll position, hence the restore from gridState
                                        // afterwards.
                                        gridView.setAdapter(adapter);


                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();

                                        }

                                        if (gridState != null) {
                                            gridView.onRestoreInstanceState(gridState);
                                        }

                                        // Finishing the mode runs onDestroyActionMode, which
                                        // clears the adapter selection.
                                        if (actionMode != null) {
                                            actionMode.finish();
                                        }

                                        // Reloads once the files are gone, not while the
                                        // selection is still in use.
                                        reloadFiles();
                                        updateEmptyView();

                                    }

                                    @Override
                                    protected void onPreExecute() {
                                        super.onPreExecute();
                                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                        progressDialog.setMessage("Deleting...");
                                        progressDialog.show();
                                        // Back presses and outside taps cannot close the dialog;
                                        // only onPostExecute dismisses it.
                                        progressDialog.setCancelable(false);
                                        progressDialog.setCanceledOnTouchOutside(false);

                                    }
                                }.execute();

                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Cancel ends the action mode, which clears the selection without
                                // deleting anything.
                                mode.finish();
                            }
                        }).show();

                        return true;
                    case R.id.select_all:
                        // Checks every grid position, then also marks all items in the adapter,
                        // since delete and share read the adapter's selection.
                        for (int i = 0; i < files.size(); i++)
                            gridView.setItemChecked(i, true);

                        adapter.selectAll();

                        return true;


                    case R.id.share:
                        ArrayList<String> arrayList = new ArrayList<String>();

                        SparseBooleanArray checkedItemPositions = adapter.getSelectedItems();

                        // Paths are gathered from the highest selected position down, and false
                        // entries are skipped. With nothing selected, an empty list is passed on.
                        for (int i = checkedItemPositions.size() - 1; i >= 0; i--) {
                            if (checkedItemPositions.valueAt(i)) {
                                MediaFile selected = adapter.getItem(checkedItemPositions.keyAt(i));
                                arrayList.add(selected.getPath());
                            }
                        }

                        shareHelper.shareFiles(arrayList, context);

                        return true;
                    default:
                        return false;
                }
            }

        });




        // Loader id 0 with no arguments. It is stored in the static field that reloadFiles and
        // onDestroyActionMode use.
        loader = LoaderManager.getInstance(this).initLoader(0, null, loaderCallbacks);

        // Run reload at start
        reloadFiles();
    }

    /**
     * Does nothing until setupViews has created the loader.
     */
    private void reloadFiles() {
        if (loader != null) {
            loader.forceLoad();
            updateEmptyView();
        }
    }

    /**
     * Acts only when this tab becomes visible. It finishes the action mode of every fragment tab,
     * this one included, so a selection never carries over between tabs.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (DocumentFragment.actionMode != null) {
                DocumentFragment.actionMode.finish();
            }
            if (ImageFragment.actionMode != null) {
                ImageFragment.actionMode.finish();
            }
            if (StatusFragment.actionMode != null) {
                StatusFragment.actionMode.finish();
            }
            if (VideoFragment.actionMode != null) {
                VideoFragment.actionMode.finish();
            }
            if (VoiceFragment.actionMode != null) {
                VoiceFragment.actionMode.finish();
            }
            if (AudioFragment.actionMode != null) {
                AudioFragment.actionMode.finish();
            }
        }
    }

}
