/*
 * Shows the audio files found by AudioFilesLoader in a grid, with pull-to-refresh, tap-to-play,
 * and a multi-select mode that deletes or shares files. The loader's results are copied into the
 * items list, which is the same list the FileDateAdapter draws from, so each reload refills it in
 * place and notifies the adapter. reloadFiles forces a new load after a refresh, after a delete,
 * or when onResume finds that the number of files on disk differs from the number shown. The
 * selection mode lives in a static field so that any media tab becoming visible can finish it.
 * onCreateView has to set context before setupViews builds the dialog, the adapter and the loader.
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
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenrolio.whatsdeleted.R;
import com.zenrolio.whatsdeleted.adapter.FileDateAdapter;
import com.zenrolio.whatsdeleted.files.FileDirectories;
import com.zenrolio.whatsdeleted.files.FileSharer;
import com.zenrolio.whatsdeleted.files.MediaFile;
import com.zenrolio.whatsdeleted.loaders.AudioFilesLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AudioFragment extends Fragment {
    FileDateAdapter adapter;
    FileSharer fileSharer;
    Context context;
    /**
     * Static so the visibility handler in setUserVisibleHint can finish the open selection mode of every fragment
     * type without an instance. Set when a mode is created.
     */
    public static ActionMode actionMode;
    Parcelable gridState;
    /**
     * Static, so it outlives this instance, and reloadFiles and onDestroyActionMode use whichever
     * loader the latest setupViews stored.
     */
    private static Loader<List<MediaFile>> loader;
    RelativeLayout emptyView;
    private ProgressDialog progressDialog = null;
    /**
     * The adapter is built on this exact list object, so onLoadFinished clears and refills it
     * rather than replacing it. Item clicks and select-all index into it by grid position.
     */
    private ArrayList<MediaFile> items = new ArrayList<>();
    SwipeRefreshLayout swipeRefreshLayout;
    GridView gridView;
    /**
     * Holds the last count of entries in the audio directory. onResume compares it with
     * items.size() to decide whether to reload.
     */
    int fileCount=0;

    /**
     * Checks the adapter 500 ms later rather than at once, so a notifyDataSetChanged that runs in
     * the meantime is counted. It shows the placeholder at zero items and hides it otherwise.
     * Loads, deletes and resume each call it, so a later check corrects one that ran too early.
     */
    private void updateEmptyState() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (adapter.getCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            }
        }, 500);
    }


    /**
     * Sets up, in order, refresh, taps, selection mode and the loader, then starts the first load.
     * The context field must already be set, because the ProgressDialog and the adapter are built
     * from it.
     */
    private void setupViews(View view) {
        fileSharer = new FileSharer();
        emptyView = view.findViewById(R.id.hide_nofile);
        progressDialog = new ProgressDialog(this.context);
        gridView = view.findViewById(R.id.grid);
        swipeRefreshLayout = view.findViewById(R.id.swipe_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // getChildAt(0) is null when no rows are laid out, and then the refresh enabled
                // state is left as it was.
                if (gridView.getChildAt(0) != null) {
                    // Refresh is allowed only when the first row sits exactly at the top. At
                    // position 0 with a top of -40 px the grid is partly scrolled, so a downward
                    // drag scrolls the grid instead of starting a refresh.
                    swipeRefreshLayout.setEnabled(gridView.getFirstVisiblePosition() == 0 && gridView.getChildAt(0).getTop() == 0);
                }
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Waits one second before forcing the reload, then turns the spinner off here.
                // onLoadFinished also turns it off if it is still on when the results arrive.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reloadFiles();
                        if (swipeRefreshLayout.isRefreshing()) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }
                },1000);
            }
        });
        // row_audio is the cell layout, and items is handed over by reference, which is what lets
        // the in-place refill show up in the grid.
        adapter = new FileDateAdapter(context, R.layout.row_audio, items);
        gridView.setAdapter(adapter);
        // In modal mode a long press starts an action mode. While that mode is open, taps toggle
        // checks and every change reaches onItemCheckedStateChanged below.
        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Taken at tap time, so a reload before the animation ends cannot change it.
                final MediaFile media = items.get(position);
                final Animation myAnim = AnimationUtils.loadAnimation(context, R.anim.animate);
                view.startAnimation(myAnim);

                myAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The file opens only after the click animation ends.
                        File file = new File(media.getPath());
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        // The authority must match a FileProvider declared for this package whose
                        // paths cover the file, or getUriForFile throws IllegalArgumentException.
                        Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".my.package.name.provider", file);
                        // Grants the receiving player read access to this content URI, because it
                        // cannot open the raw file path.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setDataAndType(contentUri, "audio/*");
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
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.menu_delete, menu);
                // The mode is kept in the static field so that onPostExecute, and any fragment's
                // setUserVisibleHint, can finish it later.
                actionMode = mode;
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed after creation.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.delete:
                        AlertDialog.Builder alert = new AlertDialog.Builder(context)
                                .setTitle("Confirm")
                                .setMessage("Do you want to delete selected Audio files")
                                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                    @Override
                                    @SuppressLint("StaticFieldLeak")
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Saves the scroll position now, because onPostExecute
                                        // calls setAdapter, which returns the grid to the top, and
                                        // then restores this state.
                                        gridState = gridView.onSaveInstanceState();
                                        new AsyncTask<Void, Void, Void>() {
                                            // Counts the removals already done. It is only read
                                            // and written inside runnables on the UI thread.
                                            int done = 0;

                                            @Override
                                            protected Void doInBackground(Void... voids) {
                                                // This local items is the adapter's map of position
                                                // to checked flag, and it shadows the field list of
                                                // MediaFile.
                                                final SparseBooleanArray items = adapter.getSelectedItems();
                                                final float total = items.size();
                                                // Walks selected keys from highest to lowest.
                                                // Removing a later position first leaves the lower
                                                // keys still pointing at their items. The list the
                                                // grid reads is only touched on the UI thread.
                                                for (int i = (items.size() - 1); i >= 0; i--) {
                                                    // A key can remain in the array with a false value
                                                    // after being unchecked, so only entries that are
                                                    // still true are removed.
                                                    if (items.valueAt(i)) {
                                                        final int position = items.keyAt(i);
                                                        // Removal and progress updates run on the UI
                                                        // thread. total is the array size, false entries
                                                        // included. For example, done 3 of total 4 gives
                                                        // 0.75, which shows as 75.
                                                        getActivity().runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                adapter.remove(adapter.getItem(position));
                                                                done += 1;
                                                                progressDialog.setMessage("Deleting... " + done + "/" + items.size());
                                                                float current = done / total;
                                                                float percent = current * 100;
                                                                progressDialog.setProgress((int) percent);
                                                            }
                                                        });
                                                    }
                                                }

                                                return null;
                                            }

                                            @Override
                                            protected void onPostExecute(Void aVoid) {
                                                super.onPostExecute(aVoid);
                                                // The removal runnables were all queued on the main
                                                // thread before doInBackground returned, so they
                                                // have run by the time this callback runs after
                                                // them.
                                                adapter.notifyDataSetChanged();
                                                gridView.setAdapter(adapter);
                                                if (progressDialog != null && progressDialog.isShowing()) {
                                                    progressDialog.dismiss();
                                                }

                                                if (gridState != null) {
                                                    gridView.onRestoreInstanceState(gridState);
                                                }

                                                // Finishing the mode triggers onDestroyActionMode,
                                                // which resets the loader and clears the adapter's
                                                // selection before reloadFiles runs.
                                                if (actionMode != null) {
                                                    actionMode.finish();
                                                }
                                                // Reloads once the files are gone, not while the
                                                // selection is still in use.
                                                reloadFiles();
                                                updateEmptyState();
                                            }

                                            @Override
                                            protected void onPreExecute() {
                                                super.onPreExecute();
                                                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                                progressDialog.setMessage("Deleting...");
                                                progressDialog.show();
                                                // Turning off cancel and outside-touch keeps the
                                                // back key or a stray tap from dismissing the dialog
                                                // partway through a delete.
                                                progressDialog.setCancelable(false);
                                                progressDialog.setCanceledOnTouchOutside(false);
                                            }
                                        }.execute();
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Cancel ends the whole selection mode, so the checked
                                        // items are dropped rather than kept for another try.
                                        mode.finish();
                                    }
                                });

                        alert.show();
                        return true;
                    case R.id.select_all:
                        for (int n = 0; n < items.size(); n++) {
                            // setItemChecked updates the grid's own checked state, which is what
                            // getCheckedItemCount reads for the title.
                            gridView.setItemChecked(n, true);
                        }
                        // The adapter keeps a separate selection, the one delete and share read,
                        // so it has to be marked as well.
                        adapter.selectAll();
                        return true;
                    case R.id.share:
                        ArrayList<String> paths = new ArrayList<>();
                        SparseBooleanArray items2 = adapter.getSelectedItems();
                        // Walks the selected positions from highest to lowest, so the path list
                        // comes out in reverse grid order. Selecting 1 and 4 gives the path of 4
                        // first, then the path of 1.
                        for (int i = (items2.size() - 1); i >= 0; i--) {
                            if (items2.valueAt(i)) {
                                final MediaFile media = adapter.getItem(items2.keyAt(i));
                                paths.add(media.getPath());
                            }
                        }
                        fileSharer.shareFiles(paths, context);
                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Runs whenever the mode ends, whether by Cancel, after a delete, or from a tab
                // switch, so each of those resets the loader and clears the adapter's selection.
                loader.reset();
                adapter.clearSelection();
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // The title shows the grid's checked count. Checking three cells shows "3".
                final int checkedCount = gridView.getCheckedItemCount();
                mode.setTitle(checkedCount + "");
                // Toggles the adapter's selection for this position on every check change, which
                // keeps it in step with the grid's own checked state.
                adapter.toggleSelection(position);

            }
        });
        // initLoader with id 0 reuses this fragment's existing loader if there is one, and
        // otherwise calls onCreateLoader. reloadFiles then forces a load either way.
        loader = LoaderManager.getInstance(this).initLoader(0, null, loaderCallbacks);
        reloadFiles();
    }

    LoaderManager.LoaderCallbacks<List<MediaFile>> loaderCallbacks = new LoaderManager.LoaderCallbacks<List<MediaFile>>() {
        @Override
        public Loader<List<MediaFile>> onCreateLoader(int i, Bundle bundle) {
            // Shows the spinner while the AudioFilesLoader created here runs.
            if (!swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(true);
            }
            return new AudioFilesLoader(context);
        }

        @Override
        public void onLoadFinished(Loader<List<MediaFile>> loader, List<MediaFile> mediaFiles) {
            try {
                // Clears and refills the shared list in place. A null result leaves it empty, so
                // the grid shows nothing.
                items.clear();
                if (mediaFiles != null) {
                    items.addAll(mediaFiles);
                }
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
            }
            // Turns off the spinner started by onCreateLoader or by a pull-to-refresh, once the
            // results are in.
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            updateEmptyState();
        }

        @Override
        public void onLoaderReset(Loader<List<MediaFile>> loader) {
        }
    };

    /**
     * Does nothing until setupViews has stored the loader. forceLoad starts a fresh background
     * load, and the empty check made here may run before the results arrive, so onLoadFinished
     * checks again.
     */
    private void reloadFiles() {
        if (loader != null) {
            loader.forceLoad();
            updateEmptyState();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Runs when the pager shows this tab. It finishes any open selection mode of every media
        // fragment, this one included, so no selection stays open on a tab the user has left.
        if (isVisibleToUser) {
            // action mode not null so close it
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
        File Directory = FileDirectories.audioDirectory;
        // listFiles returns null when the directory is missing or cannot be read, and it also
        // counts subdirectories.
        File[] files = Directory.listFiles();
        try {
            // A null array throws here. The exception is caught, and fileCount keeps its previous
            // value, 0 before the first successful count.
            fileCount = files.length;
        } catch (Exception ignored) {
        }
        // With 12 items shown and 13 entries on disk, a reload starts. Equal counts skip the
        // reload even if files were swapped for others.
        if (items.size() != fileCount) {
            reloadFiles();
        }
        updateEmptyState();
        // The base onResume runs only after the count check and the empty-state check have been
        // scheduled.
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Stored before setupViews, which uses it for the dialog, the adapter, the loader and the
        // click animation.
        context = getContext();

        View view = inflater.inflate(R.layout.fragment_audio, container, false);
        setupViews(view);
        return view;
    }

}
