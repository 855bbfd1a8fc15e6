/*
 * Shows the files of FileDirectories.statusDir in a grid of thumbnails and lets the user open,
 * share or delete them. A loader fills the files list, which the MediaGridAdapter wraps.
 * onLoadFinished then refreshes the grid, stops the swipe indicator and updates the empty view.
 * onCreateView must run first, because it sets context and calls setupViews, and every other
 * method reads the views, adapter and loader that setupViews creates. Long-press selection runs
 * through a modal action mode that is stored in a static field, so any tab's setUserVisibleHint
 * can end it.
 */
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import com.zenrolio.whatsdeleted.adapter.MediaGridAdapter;
import com.zenrolio.whatsdeleted.loaders.StatusFilesLoader;
import com.zenrolio.whatsdeleted.files.FileDirectories;
import com.zenrolio.whatsdeleted.files.FileSharer;
import com.zenrolio.whatsdeleted.files.MediaFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StatusFragment extends Fragment {
    GridView gridView;
    MediaGridAdapter adapter;
    RelativeLayout emptyView;

    /**
     * Public and static so that setUserVisibleHint in any fragment tab can finish a selection left open here.
     */
    public static ActionMode actionMode;


    Context context;


    /**
     * Entry count of FileDirectories.statusDir as last read by onResume. It starts at 0 and is left
     * unchanged when listFiles yields null.
     */
    int fileCount;

    Parcelable gridState;
    FileSharer shareHelper;
    SwipeRefreshLayout swipeRefresh;

    private ProgressDialog progressDialog = null;
    /**
     * Static, so it is shared by every StatusFragment instance. It stays null until setupViews
     * calls initLoader, which is why reloadFiles checks it first.
     */
    private static Loader loader; // The loader that fetches the files shown in the grid
    /**
     * The same list object is kept for the fragment's whole life, because the adapter and
     * ImageViewer.launchViewer both read this list.
     */
    private ArrayList<MediaFile> files = new ArrayList<>();

    public StatusFragment() {
        this.fileCount = 0;
    }

    /**
     * Checks the adapter count 500 ms after the call rather than at once, then shows the empty
     * view only when the grid holds no items.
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

    /**
     * Creates the loader and receives its results. The results go into files, which the grid reads
     * through the adapter.
     */
    LoaderManager.LoaderCallbacks<List<MediaFile>> loaderCallbacks = new LoaderManager.LoaderCallbacks<List<MediaFile>>() {
        @Override
        public Loader<List<MediaFile>> onCreateLoader(int id, Bundle args) {
            // Shows the refresh indicator while the loader is created, guarded by
            // swipeRefresh.isRefreshing().
            if (!swipeRefresh.isRefreshing())
                swipeRefresh.setRefreshing(true);
            // Uses the context field, so it depends on onCreateView having set context before
            // setupViews reaches initLoader.
            return new StatusFilesLoader(context);
        }

        @Override
        public void onLoadFinished(Loader<List<MediaFile>> loader, List<MediaFile> data) {
            // Any exception while copying data is swallowed. The indicator is still stopped and
            // the empty view still updated below.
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
        // Set before setupViews, because the ProgressDialog, the adapter, the loader and the
        // dialogs all use context.
        context = getContext();
        View view = inflater.inflate(R.layout.fragment_status, container, false);
        setupViews(view);
        return view;
    }


    @Override
    public void onResume() {
        // listFiles returns null if the directory is missing or unreadable. files.length then
        // throws, and the catch leaves fileCount at its previous value.
        File files[] = FileDirectories.statusDir.listFiles();
        try {
            fileCount = files.length;
        }catch (Exception e){

        }


        // Reloads only when the counts differ. For example, 12 entries on disk against 10 loaded
        // files triggers a reload, while 10 against 10 does not.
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
                // With an empty grid there is no first child, so the swipe layout keeps whatever
                // enabled state it last had.
                if (gridView.getChildAt(0) == null)
                    return;

                // Pull-to-refresh is enabled only when position 0 is the first visible item and
                // its top edge sits exactly at the grid's top. Any scroll away from the top
                // disables it.
                swipeRefresh.setEnabled(gridView.getFirstVisiblePosition() == 0 && gridView.getChildAt(0).getTop() == 0);
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override // What happens when the swipe refresh is triggered
            public void onRefresh() {
                // After a 1000 ms delay, asks for a reload and stops the indicator right away. onLoadFinished
                // stops it again once data arrives.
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

        // The adapter wraps the files field directly, which is why onLoadFinished mutates that list rather
        // than replacing it.
        adapter = new MediaGridAdapter(context, R.layout.row_status, files);

        gridView.setAdapter(adapter);
        // In this mode a long press starts the action mode handled by the MultiChoiceModeListener
        // below, while a short tap still reaches onItemClick.
        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The viewer opens only in onAnimationEnd, so a tap first plays R.anim.animate on
                // the tapped cell.
                Animation animation = AnimationUtils.loadAnimation(context, R.anim.animate);
                view.startAnimation(animation);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        try {

                            // Passes the whole files list and the tapped position. Any exception
                            // from the viewer is ignored, so a failed launch leaves the grid as it
                            // was.
                            ImageViewer.launchViewer(context, files, position);

                        } catch (Exception e) {

                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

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
                // Runs whenever the mode ends, whether through Cancel, after a delete, or from setUserVisibleHint,
                // so the adapter selection is cleared every time.
                loader.reset(); // Reset the loader
                adapter.clearSelection();
            }

            // This callback is invoked when CAB is activated.
            @Override
            public boolean onCreateActionMode(ActionMode actionModeP, Menu menu) {
                MenuInflater inflater = actionModeP.getMenuInflater();
                inflater.inflate(R.menu.menu_delete, menu);
                // Stored statically so that setUserVisibleHint and onPostExecute can end the mode.
                actionMode = actionModeP;
                return true;
            }


            // This callback is invoked when items are to be checked for enabled/disabled.
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed here.
                return false;
            }

            // This callback is invoked when a menu item is clicked.
            @Override
            public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {

                int choice = item.getItemId();
                switch (choice) {
                    case R.id.delete:
                        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Confirm").setMessage("Do you want to delete selected status files").setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            @Override
                            @SuppressLint("StaticFieldLeak")
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Saves the grid's scroll state before the delete. onPostExecute
                                // restores it after re-setting the adapter.
                                gridState = gridView.onSaveInstanceState();

                                new AsyncTask<Void, Void, Void>() {
                                    int processed = 0;
                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        // The adapter's own selection is used here, not the grid's
                                        // checked positions. keyAt gives a position and valueAt
                                        // tells whether it is selected.
                                        SparseBooleanArray checkedItemPositions = adapter.getSelectedItems();

                                        final float total = (float) checkedItemPositions.size();

                                        // Walks from the highest position down, so each removal
                                        // leaves lower positions unchanged. With positions 2 and 5
                                        // selected, 5 is removed first and the item at 2 is still
                                        // the one the user chose.
                                        for (int i = checkedItemPositions.size() - 1; i >= 0; i--) {
                                            if (checkedItemPositions.valueAt(i)) {
                                                final int position = checkedItemPositions.keyAt(i);

                                                // The list the grid reads and the counter are updated
                                                // only on the UI thread inside these runnables.
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Runs on the UI thread, because the adapter's list
                                                        // is also read by the grid there.
                                                        adapter.remove(adapter.getItem(position));
                                                        ++processed;
                                                        progressDialog.setMessage("Deleting... " + processed + "/" + checkedItemPositions.size());
                                                        // processed is divided by a float total, so the
                                                        // division is not truncated. With 3 selected, the
                                                        // bar reads 33, then 66, then 100.
                                                        progressDialog.setProgress((int) ((processed / total) * 100));
                                                    }
                                                });
                                            }
                                        }
                                        // Every runnable is posted before this returns, so they
                                        // are queued on the main thread ahead of onPostExecute.
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void aVoid) {
                                        super.onPostExecute(aVoid);
                                        adapter.notifyDataSetChanged();
                                        // Setting the adapter again rebuilds the grid's views.
                                        // This is also why gridState is restored only afterwards.
                                        gridView.setAdapter(adapter);


                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();

                                        }

                                        if (gridState != null) {
                                            gridView.onRestoreInstanceState(gridState);
                                        }

                                        // Finishing the mode triggers onDestroyActionMode, which
                                        // resets the loader and clears the adapter selection
                                        // before reloadFiles runs.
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
                                        // The dialog cannot be dismissed by the back key or by an
                                        // outside touch, so it stays up until onPostExecute
                                        // dismisses it.
                                        progressDialog.show();
                                        progressDialog.setCancelable(false);
                                        progressDialog.setCanceledOnTouchOutside(false);

                                    }
                                }.execute();

                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Ends the action mode without deleting, which clears the
                                // selection through onDestroyActionMode.
                                mode.finish();
                            }
                        }).show();

                        return true;
                    case R.id.select_all:
                        // Marks every current position as checked in the grid, then marks all
                        // items in the adapter's own selection.
                        for (int i = 0; i < files.size(); i++)
                            gridView.setItemChecked(i, true);

                        adapter.selectAll();

                        return true;


                    case R.id.share:
                        ArrayList<String> arrayList = new ArrayList<String>();

                        SparseBooleanArray checkedItemPositions = adapter.getSelectedItems();

                        // Collects the path of each selected item, from the highest position to
                        // the lowest, and passes the list to FileSharer in that order.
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




        // Loader id 0 is local to this fragment's LoaderManager. The callbacks above receive its
        // results.
        loader = LoaderManager.getInstance(this).initLoader(0, null, loaderCallbacks);

        // Run reload at start
        reloadFiles();
    }

    private void reloadFiles() {
        // Does nothing before setupViews has created the loader. Otherwise forceLoad starts a new
        // load, whose result arrives in onLoadFinished.
        if (loader != null) {
            loader.forceLoad();
            updateEmptyView();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When this tab becomes visible, ends any selection still open in any of the six tabs,
        // including this one. A selection therefore never carries over when the user switches
        // tabs.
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
