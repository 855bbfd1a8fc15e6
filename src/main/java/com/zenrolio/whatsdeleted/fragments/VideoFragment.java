/*
 * Shows the files produced by VideoFilesLoader in a grid, with pull-to-refresh, tap-to-play and a
 * multi-select action mode for share, select-all and removal. onCreateView sets the context and
 * calls initViews, which wires the listeners, starts loader 0 and forces a first load. Each load
 * result replaces the contents of items, the list the adapter is built over, and the empty-state
 * view is checked again after a short delay. The loader and the action mode are static fields, so
 * every instance shares them, and setUserVisibleHint on any page can finish the action mode.
 * onResume compares the video directory's file count with items and reloads when they differ.
 */
package com.zenrolio.whatsdeleted.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenrolio.whatsdeleted.MainActivity;
import com.zenrolio.whatsdeleted.R;
import com.zenrolio.whatsdeleted.adapter.MediaGridAdapter;
import com.zenrolio.whatsdeleted.loaders.VideoFilesLoader;
import com.zenrolio.whatsdeleted.files.FileDirectories;
import com.zenrolio.whatsdeleted.files.FileSharer;
import com.zenrolio.whatsdeleted.files.MediaFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoFragment extends Fragment {

    /**
     * Static, so all instances share it, and the one assigned by the latest initViews is the one
     * used. It stays null until initViews runs, which is why reloadFiles checks it.
     */
    private static Loader loader;
    GridView gridView;
    /**
     * Assigned in onCreateActionMode. It is finished after a removal and from setUserVisibleHint
     * on this page and the other pages.
     */
    public static ActionMode actionMode;
    SwipeRefreshLayout swipeLayout;
    Context context;
    /**
     * Refilled in place by onLoadFinished rather than replaced, so the adapter built over it in
     * initViews keeps the same list object.
     */
    private ArrayList<MediaFile> items = new ArrayList<>();
    FileSharer fileSharer;
    MediaGridAdapter adapter;
    RelativeLayout emptyLayout;
    /**
     * Holds the last count read from the video directory in onResume, and keeps its previous value when
     * the listing fails.
     */
    int fileCount = 0;
    /**
     * Created once in initViews and reused for every removal. onPreExecute shows it and
     * onPostExecute dismisses it.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Grid scroll state saved when Delete is confirmed and restored in onPostExecute after
     * setAdapter, since setting the adapter again resets the grid's position.
     */
    Parcelable gridState;

    /**
     * reloadFiles starts an asynchronous load, so a count taken at once could still be the old
     * one. The check therefore runs 500 ms later on a Handler for the calling thread's looper. It
     * shows emptyLayout when the adapter holds zero items and hides it otherwise, and
     * onLoadFinished calls this again once the data arrives.
     */
    private void updateEmptyView(){

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (adapter.getCount() == 0) {
                    emptyLayout.setVisibility(View.VISIBLE);
                } else {
                    emptyLayout.setVisibility(View.GONE);
                }
            }
        }, 500);
    }

    /**
     * Needs the context field set first, as onCreateView does. The adapter is created before
     * initLoader, because initLoader can deliver an existing loader's data to onLoadFinished
     * straight away, and onLoadFinished uses the adapter.
     */
    private void initViews(View view) {
        fileSharer = new FileSharer();
        emptyLayout = view.findViewById(R.id.hide_nofile);
        progressDialog = new ProgressDialog(context);

        gridView = view.findViewById(R.id.grid);
        swipeLayout = view.findViewById(R.id.swipe_layout);
        swipeLayout.setColorSchemeResources(R.color.colorPrimary);
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh only when the grid is scrolled to the very top
                if (gridView.getChildAt(0) != null) {
                    // The check needs a laid-out first child. With an empty grid getChildAt(0) is
                    // null, and the swipe layout keeps whatever enabled state it already had.
                    swipeLayout.setEnabled(gridView.getFirstVisiblePosition() == 0 && gridView.getChildAt(0).getTop() == 0);
                }

            }
        });
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Waits 1000 ms, then forces a load and stops the spinner itself. onLoadFinished
                // also stops it when the data arrives.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reloadFiles();
                        if (swipeLayout.isRefreshing()) {
                            swipeLayout.setRefreshing(false);
                        }
                    }
                }, 1000);

            }
        });


        adapter = new MediaGridAdapter(context, R.layout.row_video, items);
        gridView.setAdapter(adapter);
        // Modal multiple choice starts the action mode on a long press and sends each check change
        // to the listener set below.
        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> gridView, View view, final int position, long id) {
                // Taken at tap time, so a reload before the animation ends cannot change it.
                final MediaFile mediaFile = items.get(position);

                // Every tap increments MainActivity.adCount and writes it to MainActivity.prefs
                // under the key adCount_. apply saves the value asynchronously.
                MainActivity.adCount++;
                MainActivity.prefs.edit().putInt("adCount_", MainActivity.adCount).apply();



                Animation animation = AnimationUtils.loadAnimation(context, R.anim.animate);
                // The player is opened only in onAnimationEnd, so the tap animation plays first.
                view.startAnimation(animation);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        File file = new File(mediaFile.getPath());
                        Intent intent = new Intent();
                        intent.setAction(android.content.Intent.ACTION_VIEW);
                        // The authority is the package name plus a fixed suffix.
                        // FileProvider.getUriForFile throws IllegalArgumentException if no
                        // configured provider with that authority covers the file's path.
                        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".my.package.name.provider", file);
                        // Gives the receiving app read access to this content URI, rather than
                        // handing it the file path.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setDataAndType(uri, "video/*");
                        // Any exception from startActivity becomes a short toast instead of propagating.
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(context, "Something went wrong.", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

            }
        });
        gridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // The title is the grid's checked count as text, e.g. "3" once three items are
                // checked.
                mode.setTitle(gridView.getCheckedItemCount() + "");
                // The adapter keeps its own selection, flipped on every event whatever the checked
                // value. Share and removal read this adapter selection, not the grid's checks.
                adapter.toggleSelection(position);
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {

                    case R.id.share:

                        ArrayList<String> selectedVoices = new ArrayList<>();
                        SparseBooleanArray selected = adapter
                                .getSelectedItems();
                        // Walks the entries from last index to first and skips entries whose value
                        // is false, since a SparseBooleanArray can hold unchecked keys. Each
                        // remaining key is a grid position, and that item's path is collected.
                        for (int i = (selected.size() - 1); i >= 0; i--) {
                            if (selected.valueAt(i)) {

                                // Get item object from adapter
                                MediaFile selectedMediaFile = adapter.getItem(selected.keyAt(i));
                                selectedVoices.add(selectedMediaFile.getPath());

                            }
                        }

                        // The action mode stays open after sharing. Only a finished removal or
                        // Cancel finishes it in this listener.
                        fileSharer.shareFiles(selectedVoices, context);
                        return true;
                    case R.id.delete:
                        // Removal starts only after the user confirms. Cancel finishes the action
                        // mode, which clears the adapter's selection in onDestroyActionMode.
                        AlertDialog.Builder dialog = new AlertDialog.Builder(context).setTitle("Confirm").setMessage("Do you want to delete selected video files").setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            @SuppressLint("StaticFieldLeak")
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                gridState = gridView.onSaveInstanceState();
                                // doInBackground runs off the UI thread but posts each removal
                                // back to it. onPreExecute and onPostExecute run on the UI thread
                                // before and after it.
                                new AsyncTask<Void, Void, Void>() {

                                    // Count of removals done so far. It is changed only inside the
                                    // UI-thread runnables, so it is read and written on that one
                                    // thread.
                                    int progress = 0;
                                    @Override
                                    protected Void doInBackground(Void... voids) {
                                        SparseBooleanArray selected = adapter
                                                .getSelectedItems();
                                        // Held as a float so progress / size divides in floating
                                        // point. With 2 of 4 entries done the bar reads (int)(0.5
                                        // * 100) = 50.
                                        float size = selected.size();
                                        // Positions are removed from highest to lowest, so a
                                        // removal never shifts a position still waiting. With 1
                                        // and 4 selected, 4 goes first and position 1 still names
                                        // the same item. The runnables run in the order they were
                                        // posted.
                                        for (int i = (selected.size() - 1); i >= 0; i--) {
                                            if (selected.valueAt(i)) {

                                                // The list the grid reads is only touched on the UI thread
                                                final int position = selected.keyAt(i);

                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // The item is looked up at the position when the
                                                        // runnable runs, on the UI thread.
                                                        adapter.remove(adapter.getItem(position));
                                                        // Shows done/total, e.g. "Deleting... 2/5" after the
                                                        // second of five entries.
                                                        progressDialog.setMessage("Deleting... " + (++progress) + "/" + selected.size());
                                                        progressDialog.setProgress((int) (progress / size * 100));
                                                    }
                                                });

                                            }
                                        }
                                        return null;
                                    }


                                    @Override
                                    protected void onPostExecute(Void aVoid) {
                                        super.onPostExecute(aVoid);
                                        // Runs after every removal runnable, because all of them
                                        // were posted to the UI thread before doInBackground
                                        // returned.
                                        adapter.notifyDataSetChanged();
                                        gridView.setAdapter(adapter);
                                        if (progressDialog != null && progressDialog.isShowing())
                                            progressDialog.dismiss();

                                        if(gridState!=null)
                                        {
                                            gridView.onRestoreInstanceState(gridState);
                                        }
                                        // Finishing the mode triggers onDestroyActionMode, which
                                        // resets the loader and clears the adapter's selection.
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
                                        // Made non-cancelable right after show, so neither back
                                        // nor an outside touch closes it before onPostExecute
                                        // dismisses it.
                                        progressDialog.show();
                                        progressDialog.setCancelable(false);
                                        progressDialog.setCanceledOnTouchOutside(false);
                                    }
                                }.execute();


                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mode.finish();
                            }
                        });
                        dialog.show();
                        return true;
                    case R.id.select_all:
                        // setItemChecked reports every position, checked before or not, which can
                        // toggle one off in the adapter; selectAll then marks every item again.
                        for (int i = 0; i < items.size(); i++) {
                            gridView.setItemChecked(i, true);
                        }
                        adapter.selectAll();
                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.menu_delete, menu);
                // Stored in the static field so other pages and onPostExecute can finish it.
                actionMode = mode;
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Runs however the mode ends: Cancel, a finished removal, back, or another page's
                // setUserVisibleHint. onLoaderReset in loaderCallbacks does nothing.
                loader.reset();
                adapter.clearSelection();
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // False means the menu inflated in onCreateActionMode is left as it is.
                return false;
            }
        });
        // Id 0 is scoped to this fragment's LoaderManager. If a loader with that id already
        // exists, it is reused instead of created again.
        loader = LoaderManager.getInstance(this).initLoader(0, null, loaderCallbacks);

        // Forces a load straight away, even when the loader already holds data.
        reloadFiles();
    }


    /**
     * Does nothing before initViews has set the loader. Otherwise forceLoad starts a new load
     * whose result arrives in onLoadFinished, and the empty view is checked 500 ms later.
     */
    private void reloadFiles() {
        if (loader != null) {
            loader.forceLoad();
            updateEmptyView();
        }

    }

    /**
     * Callbacks for loader 0. onCreateLoader turns the refresh spinner on, and onLoadFinished
     * copies the result into items and turns it off.
     */
    LoaderManager.LoaderCallbacks<List<MediaFile>> loaderCallbacks = new LoaderManager.LoaderCallbacks<List<MediaFile>>() {
        @Override
        public Loader<List<MediaFile>> onCreateLoader(int i, Bundle bundle) {
            if (!swipeLayout.isRefreshing()) {
                swipeLayout.setRefreshing(true);
            }
            // This page's list comes from VideoFilesLoader.
            return new VideoFilesLoader(context);
        }

        @Override
        public void onLoadFinished(Loader<List<MediaFile>> loader, List<MediaFile> data) {
            // An exception while copying or notifying is swallowed, so the spinner is still
            // stopped and the empty view checked below.
            try {
                items.clear();
                // A null result leaves items empty, and updateEmptyView then shows the empty
                // layout.
                if (data != null) {
                    items.addAll(data);
                }

                adapter.notifyDataSetChanged();
            } catch (Exception e) {
            }
            if (swipeLayout.isRefreshing()) {
                swipeLayout.setRefreshing(false);
            }
            updateEmptyView();

        }

        @Override
        public void onLoaderReset(Loader<List<MediaFile>> loader) {
        }
    };


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When this page is reported visible, every page's static action mode is finished, this
        // page's included, so no selection stays open.
        if (isVisibleToUser) {
            // Close any selection mode left open on the other pages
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


    @Override
    public void onResume() {

        // listFiles returns null when the directory is missing or unreadable. files.length then
        // throws, the catch swallows it, and fileCount keeps its earlier value.
        File[] files = FileDirectories.videoDirectory.listFiles();
        try {
            fileCount = files.length;
        } catch (Exception e) {
        }
        // A reload happens only when the sizes differ, e.g. 12 items against 13 files. A change
        // that keeps the count the same is not detected here.
        if (items.size() != fileCount) {
            reloadFiles();
        }

        updateEmptyView();
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be set before initViews, which uses it for the dialog, the adapter and the loader.
        this.context = getContext();
        View rootView = inflater.inflate(R.layout.fragment_video, container, false);
        initViews(rootView);
        return rootView;
    }


}
