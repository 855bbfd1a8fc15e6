/*
 * Shows the document files found by a DocumentFilesLoader in a grid and lets the user open, share
 * or remove them. onCreateView stores the context and then calls initViews, which builds the
 * views, registers the loader callbacks and forces a first load. Each load result is copied into
 * the documents list that the FileTypeAdapter was built on, and the adapter is then notified. A
 * long press starts a multi-select action mode whose menu selects all, shares the selected paths
 * through FileSharer, or removes the selected items in an AsyncTask and reloads afterwards. The
 * action mode and the loader are held in static fields, and the other tab fragments' action modes
 * are closed when this tab becomes visible.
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
import com.zenrolio.whatsdeleted.adapter.FileTypeAdapter;
import com.zenrolio.whatsdeleted.files.FileDirectories;
import com.zenrolio.whatsdeleted.files.FileSharer;
import com.zenrolio.whatsdeleted.files.MediaFile;
import com.zenrolio.whatsdeleted.loaders.DocumentFilesLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Grid of document files with pull-to-refresh and a multi-select action mode for deleting and
 * sharing. The list is filled by a DocumentFilesLoader.
 */
public class DocumentFragment extends Fragment {

    /**
     * Set in onCreateView before initViews runs, because initViews needs it for the progress
     * dialog, the adapter and the loader.
     */
    Context context;
    FileSharer fileSharer;
    GridView gridView;
    FileTypeAdapter adapter;
    /**
     * Static so that the tab fragments can finish each other's selection mode; it is set when a
     * selection mode is created and is not cleared when that mode ends.
     */
    public static ActionMode actionMode;
    /**
     * Static handle to loader id 0; reloadDocuments does nothing until initViews assigns it.
     */
    private static Loader<List<MediaFile>> documentLoader;
    /**
     * The same list instance is handed to the adapter, so onLoadFinished refills it in place
     * instead of replacing it.
     */
    private ArrayList<MediaFile> documents = new ArrayList<>();
    RelativeLayout emptyView;
    /**
     * Number of entries in the documents directory, compared with the list size in onResume; it
     * keeps its previous value when the directory cannot be listed.
     */
    int fileCount = 0;
    /**
     * Grid scroll state saved just before a delete and restored afterwards, so the grid does not
     * jump back to the top when the adapter is set again.
     */
    Parcelable listState;
    SwipeRefreshLayout swipeRefresh;

    private ProgressDialog progressDialog = null;

    LoaderManager.LoaderCallbacks<List<MediaFile>> loaderCallbacks = new LoaderManager.LoaderCallbacks<List<MediaFile>>() {

        @Override
        public Loader<List<MediaFile>> onCreateLoader(int id, Bundle args) {
            // initLoader calls this only when no loader with id 0 exists yet, so the spinner is
            // shown for that first load.
            if (!swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(true);
            }
            return new DocumentFilesLoader(context);
        }

        @Override
        public void onLoadFinished(Loader<List<MediaFile>> loader, List<MediaFile> data) {
            try {
                // A null result leaves the list empty, so the empty view appears instead of stale
                // entries.
                documents.clear();
                if (data != null) {
                    documents.addAll(data);
                }
                adapter.notifyDataSetChanged();
            } catch (Exception e) {

            }

            // Runs even if the update above threw, so the spinner never stays on after a load.
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
            updateEmptyView();
        }

        @Override
        public void onLoaderReset(Loader<List<MediaFile>> loader) {

        }
    };

    /**
     * Reads the adapter count half a second after the call, so the visibility reflects changes
     * made in the meantime, such as a load that finishes within that time.
     */
    private void updateEmptyView() {
        // Handler with no looper argument binds to the calling thread's looper; every caller in
        // this class runs on the UI thread.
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

    private void initViews(View v) {

        fileSharer = new FileSharer();
        emptyView = v.findViewById(R.id.hide_nofile);
        // Created once per view and reused by every delete run.
        progressDialog = new ProgressDialog(context);


        gridView = v.findViewById(R.id.grid);
        swipeRefresh = v.findViewById(R.id.swipe_layout);
        swipeRefresh.setColorSchemeResources(R.color.colorPrimary);


        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh is only allowed while the grid is scrolled to the very top
                if (gridView.getChildAt(0) == null)
                    return;
                swipeRefresh.setEnabled(gridView.getFirstVisiblePosition() == 0 && gridView.getChildAt(0).getTop() == 0);
            }
        });
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // After one second the loader is forced and the spinner turned off; onLoadFinished
                // turns it off as well if it was turned on again.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reloadDocuments();
                        if (swipeRefresh.isRefreshing()) {
                            swipeRefresh.setRefreshing(false);
                        }
                    }
                }, 1000);
            }
        });
        adapter = new FileTypeAdapter(context, R.layout.row_document, documents);
        gridView.setAdapter(adapter);

        // In modal mode a long press starts the action mode handled by the MultiChoiceModeListener
        // set below.
        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taken at tap time, so a reload before the animation ends cannot change it.
                final MediaFile currentFile = documents.get(position);
                Animation animation = AnimationUtils.loadAnimation(context, R.anim.animate);
                view.startAnimation(animation);

                // The file opens only when the click animation ends.
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        Intent intent;
                        // The extension is the text after the last dot, e.g. "report.final.pdf"
                        // gives "pdf"; a name with no dot yields the whole name, since lastIndexOf
                        // returns -1 and adding one starts at 0.
                        File file = new File(currentFile.getPath());
                        String str = file.getName();
                        String extension = str.substring(str.lastIndexOf(".") + 1);
                        // contains is used, not equals, and branches are tried in order, so the
                        // first listed type found in the extension picks the MIME type.
                        if (extension.contains("pdf")) {

                            intent = new Intent(Intent.ACTION_VIEW);
                            // A content Uri from the FileProvider with a read grant lets the
                            // viewer app open the file without direct access to its path.
                            Uri uri = FileProvider.getUriForFile(context, context
                                    .getPackageName() + ".my.package.name.provider", file);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setDataAndType(uri, "application/pdf");
                            try {
                                // Starting the activity fails when no installed app handles the
                                // type; the exception becomes a toast instead of a crash.
                                startActivity(intent);
                            } catch (Exception e) {
                                Toast.makeText(context, "Something went Wrong..!", Toast.LENGTH_SHORT).show();
                            }

                        } else if (extension.contains("docx")) {

                            intent = new Intent(Intent.ACTION_VIEW);
                            Uri uri = FileProvider.getUriForFile(context, context
                                    .getPackageName() + ".my.package.name.provider", file);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setDataAndType(uri, "application/msword");
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                                Toast.makeText(context, "Something went Wrong..!", Toast.LENGTH_SHORT).show();
                            }

                        } else if (extension.contains("rar")) {

                            intent = new Intent(Intent.ACTION_VIEW);
                            Uri uri = FileProvider.getUriForFile(context, context
                                    .getPackageName() + ".my.package.name.provider", file);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setDataAndType(uri, "application/x-rar-compressed");
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                                Toast.makeText(context, "Something went Wrong..!", Toast.LENGTH_SHORT).show();
                            }

                        } else if (extension.contains("zip")) {

                            intent = new Intent(Intent.ACTION_VIEW);
                            Uri uri = FileProvider.getUriForFile(context, context
                                    .getPackageName() + ".my.package.name.provider", file);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setDataAndType(uri, "application/zip");
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                                Toast.makeText(context, "Something went Wrong..!", Toast.LENGTH_SHORT).show();
                            }

                        } else if (extension.contains("apk")) {

                            intent = new Intent(Intent.ACTION_VIEW);
                            Uri uri = FileProvider.getUriForFile(context, context
                                    .getPackageName() + ".my.package.name.provider", file);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setDataAndType(uri, "application/vnd.android.package-archive");
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                                Toast.makeText(context, "Something went Wrong..!", Toast.LENGTH_SHORT).show();
                            }

                        } else {

                            // Reached for any extension that contains none of the five checked
                            // types; nothing is started.
                            Toast.makeText(DocumentFragment.this.context, "You cannot open zip file", Toast.LENGTH_SHORT).show();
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
                mode.getMenuInflater().inflate(R.menu.menu_delete, menu);
                // Stored so that setUserVisibleHint and the end of a delete can finish this mode
                // from outside the listener.
                actionMode = mode;
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Runs however the mode ends (back, Cancel, after a delete or on a tab switch),
                // resetting the loader and dropping the adapter's selection.
                documentLoader.reset();
                adapter.clearSelection();
            }

            @Override
            public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {

                    case R.id.select_all:
                        // Marks each position checked in the grid, then selectAll marks every item
                        // in the adapter's own selection.
                        for (int i = 0; i < documents.size(); i++) {
                            gridView.setItemChecked(i, true);
                        }
                        adapter.selectAll();
                        return true;

                    case R.id.delete:

                        new AlertDialog.Builder(context)
                                .setTitle("Confirm")
                                .setMessage("Do you want to delete selected Documents files")
                                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {

                                    @SuppressLint("StaticFieldLeak")
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Saved before any item is removed, while the grid still
                                        // shows the full list.
                                        listState = gridView.onSaveInstanceState();

                                        new AsyncTask<Void, Void, Void>() {

                                            // Only changed on the UI thread, inside the posted
                                            // runnables.
                                            int count = 0;

                                            @Override
                                            protected void onPreExecute() {
                                                super.onPreExecute();
                                                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                                progressDialog.setMessage("Deleting...");
                                                progressDialog.show();
                                                // Not cancelable, so the dialog stays until
                                                // onPostExecute dismisses it.
                                                progressDialog.setCancelable(false);
                                                progressDialog.setCanceledOnTouchOutside(false);
                                            }

                                            @Override
                                            protected Void doInBackground(Void... params) {
                                                final SparseBooleanArray checkedItems = adapter.getSelectedItems();
                                                // Kept as a float so count / total divides as
                                                // floats: with four selected items, the second
                                                // removal gives (int)(2 / 4.0 * 100) = 50 percent.
                                                final float total = checkedItems.size();

                                                // SparseBooleanArray keys are in ascending order.
                                                // Removing from the highest position down keeps the
                                                // lower positions still to be read valid. The list
                                                // the grid reads is only touched on the UI thread.
                                                for (int x = checkedItems.size() - 1; x >= 0; x--) {
                                                    if (!checkedItems.valueAt(x)) continue;

                                                    final int position = checkedItems.keyAt(x);

                                                    // Each removal is posted to the UI thread from the
                                                    // background loop; positions are captured per
                                                    // iteration in a final local.
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            adapter.remove(adapter.getItem(position));
                                                            progressDialog.setMessage("Deleting... " + (++count) + "/" + checkedItems.size());
                                                            progressDialog.setProgress((int) (count / total * 100));
                                                        }
                                                    });
                                                }
                                                return null;
                                            }

                                            @Override
                                            protected void onPostExecute(Void aVoid) {
                                                super.onPostExecute(aVoid);
                                                // Reattaching the adapter redraws the grid from the
                                                // changed list; the saved scroll state is then
                                                // restored on it.
                                                adapter.notifyDataSetChanged();
                                                gridView.setAdapter(adapter);
                                                if (progressDialog != null && progressDialog.isShowing())
                                                    progressDialog.dismiss();

                                                if (listState != null)
                                                    gridView.onRestoreInstanceState(listState);

                                                // Finishing the mode triggers onDestroyActionMode,
                                                // which resets the loader and clears the selection
                                                // before the reload below.
                                                if (actionMode != null)
                                                    actionMode.finish();

                                                // Reloads once the files are gone, not while the
                                                // selection is still in use.
                                                reloadDocuments();
                                                updateEmptyView();
                                            }
                                        }.execute();
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Cancel only ends the selection mode; nothing is removed.
                                        mode.finish();
                                    }
                                }).show();

                        // The dialog is shown and the event is reported handled right away; the
                        // delete happens only if the user confirms.
                        return true;

                    case R.id.share:
                        ArrayList<String> arrayList = new ArrayList<>();
                        final SparseBooleanArray array = adapter.getSelectedItems();
                        int size = array.size();
                        // Walks positions from highest to lowest, so the shared list is in reverse
                        // grid order, e.g. selected positions 1 and 3 give [path of 3, path of 1].
                        for (int z = size - 1; z >= 0; z--) {
                            if (array.valueAt(z)) {
                                arrayList.add(adapter.getItem(array.keyAt(z)).getPath());
                            }
                        }
                        fileSharer.shareFiles(arrayList, context);
                        return true;

                    default:
                        // Returning false leaves unknown menu items to other handlers.
                        return false;
                }
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // The title shows the grid's own checked count, while the toggle below keeps the
                // adapter's selection in step with the grid.
                mode.setTitle("" + gridView.getCheckedItemCount());
                adapter.toggleSelection(position);
            }
        });
        // Registers the callbacks and stores the loader before the forced load, because
        // reloadDocuments does nothing while the loader is null.
        documentLoader = LoaderManager.getInstance(this).initLoader(0, null, loaderCallbacks);
        reloadDocuments();
    }

    private void reloadDocuments() {
        if (documentLoader != null) {
            // forceLoad starts a fresh load whose result arrives in onLoadFinished.
            documentLoader.forceLoad();
            updateEmptyView();
        }
    }

    @Override
    public void setUserVisibleHint(boolean menuVisible) {
        super.setUserVisibleHint(menuVisible);
        // Close any selection mode still open in this or the other tabs
        if (menuVisible) {
            if (actionMode != null)
                actionMode.finish();
            if (ImageFragment.actionMode != null)
                ImageFragment.actionMode.finish();
            if (StatusFragment.actionMode != null)
                StatusFragment.actionMode.finish();
            if (VideoFragment.actionMode != null)
                VideoFragment.actionMode.finish();
            if (VoiceFragment.actionMode != null)
                VoiceFragment.actionMode.finish();
            if (AudioFragment.actionMode != null)
                AudioFragment.actionMode.finish();
        }
    }

    @Override
    public void onResume() {
        // listFiles returns null when the directory is missing or unreadable; the length read
        // below then throws and is ignored.
        File[] filesList = FileDirectories.documentsDirectory.listFiles();

        // Reload when the number of files on disk no longer matches the list
        try {
            fileCount = filesList.length;

        } catch (Exception e) {
        }
        // Example: 12 entries on disk against 10 items in the list forces a reload; equal counts
        // skip it.
        if (documents.size() != fileCount)
            reloadDocuments();

        updateEmptyView();
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        // A new view and a fresh set of listeners, adapter and loader callbacks are built each
        // time the fragment's view is created.
        View v = inflater.inflate(R.layout.fragment_document, container, false);

        initViews(v);
        return v;
    }


}
