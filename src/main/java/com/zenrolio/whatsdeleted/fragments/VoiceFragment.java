/*
 * Lists the files produced by VoiceFilesLoader in a grid of voice rows, with pull-to-refresh,
 * tap-to-play through an audio viewer, and a multi-select action mode for share, select-all and
 * removal. onCreateView stores the context and calls initViews, which wires the listeners, starts
 * loader 0 and forces a load. Each load result replaces the contents of items, which the
 * FileDateAdapter is built over, and a delayed check then shows or hides the empty layout. The
 * loader and action mode are static and shared by every instance, and the action mode can be
 * finished from any page's setUserVisibleHint. onResume reloads when the voice directory's file
 * count no longer matches items.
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

import com.zenrolio.whatsdeleted.R;
import com.zenrolio.whatsdeleted.adapter.FileDateAdapter;
import com.zenrolio.whatsdeleted.loaders.VoiceFilesLoader;
import com.zenrolio.whatsdeleted.files.FileDirectories;
import com.zenrolio.whatsdeleted.files.FileSharer;
import com.zenrolio.whatsdeleted.files.MediaFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VoiceFragment extends Fragment {


    /**
     * Static and shared by all instances, holding the loader from the most recent initViews. It is
     * null until initViews runs, which reloadFiles checks.
     */
    private static Loader loader;
    GridView gridView;
    /**
     * Set in onCreateActionMode. It is finished after a removal and from the setUserVisibleHint of
     * every page.
     */
    public static ActionMode actionMode;
    SwipeRefreshLayout swipeLayout;
    Context context;
    /**
     * onLoadFinished clears and refills this same object, so the adapter built over it keeps
     * reading the current data.
     */
    private ArrayList<MediaFile> items = new ArrayList<>();
    FileSharer fileSharer;
    FileDateAdapter adapter;
    RelativeLayout emptyLayout;
    /**
     * The voice directory's file count from the last onResume. It is left unchanged when the listing
     * fails.
     */
    int fileCount = 0;
    /**
     * One dialog, created in initViews and reused for each removal. It is shown in onPreExecute
     * and dismissed in onPostExecute.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Saved when Delete is confirmed and restored after setAdapter in onPostExecute, since setting
     * the adapter again moves the grid back to the top.
     */
    Parcelable gridState;

    /**
     * Loads are asynchronous, so the adapter count is read 500 ms later on a Handler for the
     * calling thread's looper instead of at once. Zero items shows emptyLayout, and any other
     * count hides it. onLoadFinished repeats the check when data arrives.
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
     * Needs context already set, as onCreateView does. The adapter exists before initLoader,
     * because initLoader may hand an existing loader's data to onLoadFinished immediately.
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
                    // With no laid-out first child, getChildAt(0) is null, and the swipe layout
                    // keeps its current enabled state.
                    swipeLayout.setEnabled(gridView.getFirstVisiblePosition() == 0 && gridView.getChildAt(0).getTop() == 0);
                }

            }
        });
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // After a 1000 ms delay this forces a load and turns the spinner off.
                // onLoadFinished turns it off again when the result arrives.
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

        adapter = new FileDateAdapter(context, R.layout.row_voice, items);
        gridView.setAdapter(adapter);
        // Modal multiple choice opens the action mode on a long press and sends check changes to
        // the listener below.
        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> gridView, View view, final int position, long id) {
                // Taken at tap time, so a reload before the animation ends cannot change it.
                final MediaFile mediaFile = items.get(position);
                Animation animation = AnimationUtils.loadAnimation(context, R.anim.animate);
                // The audio viewer opens only in onAnimationEnd, after the tap animation has
                // played.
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
                        // Authority is the package name plus a fixed suffix. getUriForFile throws
                        // IllegalArgumentException if no configured provider with that authority
                        // covers the file's path.
                        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".my.package.name.provider", file);
                        // The receiving app gets read access to this content URI only, not the raw
                        // path.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setDataAndType(uri, "audio/*");
                        // An exception from startActivity shows a short toast rather than propagating.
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
                // The title shows the grid's checked count, e.g. "2" after two items are checked.
                mode.setTitle(gridView.getCheckedItemCount() + "");
                // The adapter tracks its own selection, flipped on each event regardless of the
                // checked flag. Share and removal use this adapter selection.
                adapter.toggleSelection(position);
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {


                    case R.id.share:

                        ArrayList<String> audios = new ArrayList<>();
                        SparseBooleanArray selected = adapter
                                .getSelectedItems();
                        // Goes from the last entry to the first, skipping entries whose value is
                        // false, since a SparseBooleanArray can keep unchecked keys. Each key is a
                        // grid position whose path is collected.
                        for (int i = (selected.size() - 1); i >= 0; i--) {
                            if (selected.valueAt(i)) {

                                // Get item object from adapter
                                MediaFile selectedMediaFile = adapter.getItem(selected.keyAt(i));
                                audios.add(selectedMediaFile.getPath());

                            }
                        }

                        // Sharing leaves the action mode open. Only a finished removal or Cancel
                        // finishes it here.
                        fileSharer.shareFiles(audios, context);
                        return true;

                    case R.id.delete:
                        // Nothing is removed until the user confirms. Cancel finishes the mode,
                        // and onDestroyActionMode then clears the selection.
                        AlertDialog.Builder dialog = new AlertDialog.Builder(context).setTitle("Confirm").setMessage("Do you want to delete selected Voice files").setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            @SuppressLint("StaticFieldLeak")
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                gridState = gridView.onSaveInstanceState();

                                // The background step only walks the selection and posts each
                                // removal to the UI thread. onPreExecute and onPostExecute run on
                                // the UI thread around it.
                                new AsyncTask<Void, Void, Void>() {

                                    // Removals completed so far, updated only in the UI-thread
                                    // runnables.
                                    int progress = 0;
                                    @Override
                                    protected Void doInBackground(Void... voids) {
                                        SparseBooleanArray selected = adapter
                                                .getSelectedItems();
                                        // A float total makes progress / size a floating-point
                                        // division. 3 done of 4 entries gives (int)(0.75 * 100) =
                                        // 75.
                                        float size = selected.size();
                                        // Removing from the highest position down keeps the
                                        // pending lower positions pointing at the same items. With
                                        // 2 and 5 selected, 5 is removed first. The posted
                                        // runnables run in posting order.
                                        for (int i = (selected.size() - 1); i >= 0; i--) {
                                            if (selected.valueAt(i)) {

                                                // The list the grid reads is only touched on the UI thread
                                                final int position = selected.keyAt(i);

                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // The item at this position is read when the
                                                        // runnable runs, on the UI thread.
                                                        adapter.remove(adapter.getItem(position));
                                                        // Message reads done/total, e.g. "Deleting... 1/3"
                                                        // after the first of three entries.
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
                                        // Every removal runnable was posted before doInBackground
                                        // returned, so all of them have run by the time this
                                        // executes.
                                        adapter.notifyDataSetChanged();
                                        gridView.setAdapter(adapter);
                                        if (progressDialog != null && progressDialog.isShowing())
                                            progressDialog.dismiss();

                                        if(gridState!=null)
                                            {
                                            gridView.onRestoreInstanceState(gridState);
                                        }
                                        // Finishing the mode runs onDestroyActionMode, which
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
                                        // Non-cancelable right after show, so back and outside
                                        // touches cannot close it before onPostExecute does.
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
                        // Every position fires onItemCheckedStateChanged, checked before or not.
                        // selectAll then marks all adapter items.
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
                // Kept in the static field so other pages and onPostExecute can finish it.
                actionMode = mode;
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Runs on every way the mode ends, including another page's setUserVisibleHint.
                // onLoaderReset in loaderCallbacks does nothing.
                loader.reset();
                adapter.clearSelection();
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false leaves the menu inflated in onCreateActionMode untouched.
                return false;
            }
        });
        // Loader id 0 belongs to this fragment's LoaderManager. An existing loader with that id is
        // reused, not created again.
        loader = LoaderManager.getInstance(this).initLoader(0, null, loaderCallbacks);

        // Forces a load immediately, even when the loader already has data.
        reloadFiles();
    }


    /**
     * Skips everything until initViews has set the loader. Otherwise forceLoad starts a load that
     * ends in onLoadFinished, and the empty view is checked after 500 ms.
     */
    private void reloadFiles() {
        if (loader != null) {
            loader.forceLoad();
            updateEmptyView();
        }

    }

    /**
     * Callbacks for loader 0. Creation turns the spinner on, and a finished load copies the data
     * into items and turns it off.
     */
    LoaderManager.LoaderCallbacks<List<MediaFile>> loaderCallbacks = new LoaderManager.LoaderCallbacks<List<MediaFile>>() {
        @Override
        public Loader<List<MediaFile>> onCreateLoader(int i, Bundle bundle) {
            if (!swipeLayout.isRefreshing()) {
                swipeLayout.setRefreshing(true);
            }
            // This page's list is produced by VoiceFilesLoader.
            return new VoiceFilesLoader(context);
        }

        @Override
        public void onLoadFinished(Loader<List<MediaFile>> loader, List<MediaFile> data) {
            // Exceptions while copying or notifying are swallowed, so the spinner and empty view
            // are still updated after.
            try {
                items.clear();
                // With a null result items stays empty, and updateEmptyView shows the empty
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
        // On becoming visible, this page finishes the static action mode of every page, its own
        // included.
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
        // listFiles returns null for a missing or unreadable directory. files.length then throws,
        // the catch swallows it, and fileCount keeps its previous value.
        File[] files = FileDirectories.voiceDirectory.listFiles();
        try {
            fileCount = files.length;
        } catch (Exception e) {
        }
        // Reloads only on a size mismatch, e.g. 7 items against 8 files. A change that keeps the
        // count equal goes unnoticed here.
        if (items.size() != fileCount) {
            reloadFiles();
        }

        updateEmptyView();
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before initViews, which needs it for the dialog, the adapter and the loader.
        this.context = getContext();
        View rootView = inflater.inflate(R.layout.fragment_voice, container, false);
        initViews(rootView);
        return rootView;
    }


}
