/*
 * Shows the chat titles stored in DeletedChatDatabase in a ListView and keeps that list current.
 * onCreateView calls initViews, which sets up the views and listeners and starts the first load;
 * onResume, pull-to-refresh, the broadcast receiver and the delete action all reload the list.
 * Each reload runs on an AsyncTask: the worker thread reads and sorts the titles into the shared
 * chatList, and the main thread builds a new ChatListAdapter2 from chatList and filePaths.
 * refreshChatsKeepingScroll also restores the row saved in scrollPosition by onPause. The receiver
 * is registered in initViews and unregistered in onDestroy, so initViews must run first.
 */
package com.zenrolio.whatsdeleted.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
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
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenrolio.whatsdeleted.OpenSingleChatActivity;
import com.zenrolio.whatsdeleted.R;
import com.zenrolio.whatsdeleted.adapter.ChatListAdapter2;
import com.zenrolio.whatsdeleted.chat.DeletedChatDatabase;
import com.zenrolio.whatsdeleted.chat.DeletedEntry;
import com.zenrolio.whatsdeleted.files.FileDirectories;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Shows deleted-chat titles from DeletedChatDatabase, newest first. Supports pull-to-refresh and
 * multi-select deletion, and reloads on each "com.zenrolio.whatsdeleted.USER_ACTION" broadcast.
 */
public class DeletedChatsFragment extends Fragment {


    Context context;

    SwipeRefreshLayout swipeRefresh;
    DeletedChatDatabase chatDatabase;
    ChatListAdapter2 chatAdapter;

    RelativeLayout emptyLayout;

    BroadcastReceiver chatReceiver;

    /**
     * Absolute paths of the files in the user icons directory, handed to every new adapter;
     * loadFileList replaces the whole list.
     */
    ArrayList<String> filePaths;

    /**
     * Set to the newest action mode each time multi-select starts; it is static, so every instance
     * of this fragment shares it.
     */
    public static ActionMode actionMode;


    /**
     * Written on the worker thread by both refresh tasks and read in their onPostExecute on the
     * main thread.
     */
    List<DeletedEntry> chatList;
    /**
     * Scratch values written by the sort comparators in both refresh tasks.
     */
    Date firstDate, secondDate;
    /**
     * Result of the last listing of the user icons directory.
     */
    File[] files;
    ListView listView;

    private ProgressDialog progressDialog = null;

    /**
     * The first visible row, saved in onPause and restored by refreshChatsKeepingScroll.
     */
    int scrollPosition = 0;

    /**
     * Shows emptyLayout when the adapter has zero rows and hides it otherwise; until the first
     * reload has built an adapter, the layout keeps the visibility set in XML.
     */
    private void updateEmptyView() {
        if (chatAdapter != null) {
            emptyLayout.setVisibility(chatAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Gives filePaths a non-null empty list before loadFileList first runs.
     */
    public DeletedChatsFragment() {
        filePaths = new ArrayList<>();
    }

    /**
     * The database and file list are set up before refreshChats at the end of the scroll setup,
     * because the load task reads both.
     */
    private void initViews(View view) {
        chatDatabase = new DeletedChatDatabase(getContext());
        progressDialog = new ProgressDialog(getContext());
        loadFileList();

        listView = view.findViewById(R.id.listviewchat);
        emptyLayout = view.findViewById(R.id.hide_layout);

        swipeRefresh = view.findViewById(R.id.swipe_layout);
        swipeRefresh.setColorSchemeResources(R.color.colorPrimary);

        // Only allow pull-to-refresh while the list is scrolled to the top
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // No child exists when no rows are laid out; in that case the refresh gesture
                // keeps its previous enabled state.
                if (listView.getChildAt(0) != null) {
                    // For example, if position 0 is visible but its top is at -12 px, the row is
                    // partly scrolled off, so refreshing is turned off until the list is fully at
                    // the top.
                    swipeRefresh.setEnabled(listView.getFirstVisiblePosition() == 0 &&
                            listView.getChildAt(0).getTop() == 0);
                }

            }
        });

        // The first load starts here, before the pull-to-refresh listener is attached.
        refreshChats();

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @SuppressLint("StaticFieldLeak")
            @Override
            public void onRefresh() {
                refreshChats();
            }
        });

        // In this mode a long press starts the action mode, and then taps check or uncheck rows.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int i, long id) {

                // The opened activity gets the title and the sender's icon under "user_icon".
                Intent intent = new Intent(getActivity(), OpenSingleChatActivity.class);
                intent.putExtra("title", ((DeletedEntry) a.getItemAtPosition(i)).getTitle());


                // findImagePath looks up the icon for this title; a String result goes in as a
                // String extra, and any other result is unboxed into an int extra.
                Object object = chatAdapter.findImagePath(((DeletedEntry) a.getItemAtPosition(i)).getTitle());

                //object string h yaa int
                if (object instanceof String)
                    intent.putExtra("user_icon", (String) object);
                else intent.putExtra("user_icon", (int) object);

                try {
                    startActivity(intent);
                } catch (Exception ex) {
                    // A failure to start the activity is logged and the list stays on screen.
                    Log.e("Activity_Mode", ex.getMessage());
                }

            }
        });

        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override

            public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {

                if (R.id.chat_delete == item.getItemId()) {

                    // Read the selected positions from the adapter's own record, not from the
                    // ListView.
                    SparseBooleanArray selected = chatAdapter

                            .getSelectedItems();

                    ArrayList<DeletedEntry> selectedItemsList = new ArrayList<DeletedEntry>();

                    // All selected entries are collected first, walking keys from last to first,
                    // before any removal, so each position still maps to the row it named.
                    for (int i = (selected.size() - 1); i >= 0; i--) {

                        if (selected.valueAt(i)) {

                            DeletedEntry selecteditem

                                    = chatAdapter.getItem(selected.keyAt(i));

                            selectedItemsList.add(selecteditem);

                        }

                    }


                    //delete code goes here...

                    for (int i = 0; i < selectedItemsList.size(); i++) {

                        // For each entry, the title row and its messages are deleted and the row
                        // is removed from the adapter; a failure on one entry is skipped and the
                        // loop moves on to the next.
                        try {
                            chatDatabase.deleteChatTitle(selectedItemsList.get(i).getTitle());
                            chatDatabase.deleteChatMessages((selectedItemsList.get(i).getTitle()));
                            chatAdapter.remove(selectedItemsList.get(i));
                        } catch (Exception e) {
                            //ignore this exception...
                        }

                    }

                    // Close CAB
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // 500 ms after the delete, the list is reloaded with the scroll
                            // position kept, and the mode is finished, which runs
                            // onDestroyActionMode and clears the adapter's selection.
                            refreshChatsKeepingScroll();
                            mode.finish();
                        }
                    }, 500);

                    // Returning true marks the delete click as handled.
                    return true;

                } else {

                    return false;

                }

            }

            // Inflates the delete menu and keeps the mode in the static field; returning true lets
            // the mode start.
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {

                MenuInflater inflater = mode.getMenuInflater();

                inflater.inflate(R.menu.menu_delete_chat, menu);

                actionMode = mode;

                return true;

            }

            public void onDestroyActionMode(ActionMode mode) {
                // The list clears its checked rows when the mode ends; the adapter's selection goes too.
                chatAdapter.getSelectedItems().clear();
            }

            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

                // False means the menu needed no change.
                return false;

            }

            public void onItemCheckedStateChanged(ActionMode mode,

                                                  int position, long id, boolean checked) {

                // The title is the number of checked rows, for example "3" after three rows are
                // checked.
                mode.setTitle("" + listView.getCheckedItemCount());

                // Toggling on each change keeps the adapter's selection in step with the list's
                // checked rows.
                chatAdapter.toggleSelection(position);

            }

        });

        // Any broadcast with this action reloads the list; registration is skipped when the
        // fragment has no context.
        chatReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshChats();
            }
        };
        if (getContext() != null)
            getContext().registerReceiver(chatReceiver, new IntentFilter("com.zenrolio.whatsdeleted.USER_ACTION"));
    }

    /**
     * The row saved here is what refreshChatsKeepingScroll scrolls back to.
     */
    @Override
    public void onPause() {
        //save the position of the list view where user was..
        scrollPosition = listView.getFirstVisiblePosition();

        super.onPause();
    }

    /**
     * When the page becomes visible, the empty view is brought up to date with the current
     * adapter.
     */
    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (visible) {
            updateEmptyView();
        }
    }

    @Override
    public void onResume() {

        if (getActivity() != null) {
            // The database object is recreated and the list reloaded only when getActivity() is non-null.
            chatDatabase = new DeletedChatDatabase(getContext());
            // The load is asynchronous, so the updateEmptyView call below still sees the old
            // adapter; the task updates the empty view again when it finishes.
            refreshChatsKeepingScroll();

            updateEmptyView();
        }

        super.onResume();
    }

    /**
     * Puts every entry of the user icons directory into a fresh list; if the path is not a
     * directory, filePaths stays empty.
     */
    public void loadFileList() {
        filePaths = new ArrayList<>();
        File directory = new File(FileDirectories.userIconsDir.getPath());
        if (directory.isDirectory()) {
            files = directory.listFiles();
            for (File file : files) {
                filePaths.add(file.getAbsolutePath());
            }
        }
    }

    /**
     * onPreExecute turns on the spinner and reloads the icon paths on the main thread,
     * doInBackground reads and sorts the titles, and onPostExecute stops the spinner and builds
     * the adapter; the list is not scrolled back to a saved row.
     */
    @SuppressLint("StaticFieldLeak")
    public void refreshChats() {

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                chatList = chatDatabase.getChatTitles();

                //sorting code based on date
                Collections.sort(chatList, new Comparator<DeletedEntry>() {
                    // Parses dates at millisecond precision; each sort gets its own formatter
                    // instance.
                    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

                    @Override
                    public int compare(DeletedEntry o1, DeletedEntry o2) {
                        if (o1.getDate() != null && o2.getDate() != null) {
                            try {
                                firstDate = f.parse(o1.getDate());
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            try {
                                secondDate = f.parse(o2.getDate());
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            // The arguments are swapped to give descending order, newest first.
                            // Entries with a null date go last.
                            return secondDate.compareTo(firstDate);
                        } else {
                            // This branch runs when at least one date is null; for example, o1
                            // null and o2 set gives Boolean.compare(true, false) = 1, and two
                            // nulls give 0.
                            return Boolean.compare(o1.getDate() == null, o2.getDate() == null);
                        }
                    }
                });
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

                // Stops the spinner, whether the load was started by a pull or by code.
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }

                try {
                    // The adapter is rebuilt only when getActivity() is non-null; otherwise the previous
                    // adapter is set again. Any exception is swallowed.
                    if (getActivity() != null)
                        chatAdapter = new ChatListAdapter2(getActivity(),
                                R.layout.row_chat_view, chatList, filePaths);
                    listView.setAdapter(chatAdapter);

                } catch (Exception ex) {
                    // ignore
                }

                updateEmptyView();


                super.onPostExecute(aVoid);
            }

            @Override
            protected void onPreExecute() {

                // The spinner also shows for loads not started by a pull, such as from a broadcast
                // or a delete.
                if (!swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(true);
                }

                // The paths are reloaded before the worker runs, so the new adapter gets the
                // current icons.
                loadFileList();


                super.onPreExecute();
            }
        }.execute();


    }

    /**
     * Same load and sort as refreshChats, except that the icon paths are not reloaded, the adapter
     * is built even when getActivity() is null, and the first visible row is set back to
     * scrollPosition.
     */
    @SuppressLint("StaticFieldLeak")
    public void refreshChatsKeepingScroll() {

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                chatList = chatDatabase.getChatTitles();

                //sorting code based on date
                Collections.sort(chatList, new Comparator<DeletedEntry>() {
                    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

                    @Override
                    public int compare(DeletedEntry o1, DeletedEntry o2) {
                        if (o1.getDate() != null && o2.getDate() != null) {
                            try {
                                firstDate = f.parse(o1.getDate());
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            try {
                                secondDate = f.parse(o2.getDate());
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            return secondDate.compareTo(firstDate);
                        } else {
                            return Boolean.compare(o1.getDate() == null, o2.getDate() == null);
                        }
                    }
                });
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }

                try {
                    // Any exception from building or setting the adapter is swallowed, and the
                    // previous adapter stays.
                    chatAdapter = new ChatListAdapter2(getActivity(),
                            R.layout.row_chat_view, chatList, filePaths);
                    listView.setAdapter(chatAdapter);
                } catch (Exception ex) {
                    // ignore
                }

                updateEmptyView();


                if (listView != null) {
                    //set the list view to the required position.
                    if (listView.getCount() > scrollPosition) {
                        listView.setSelectionFromTop(scrollPosition, 0);
                    } else {
                        //redirect to the top of the list..
                        listView.setSelectionFromTop(0, 0);
                    }
                }

                super.onPostExecute(aVoid);
            }

            @Override
            protected void onPreExecute() {

                if (!swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(true);
                }

                super.onPreExecute();
            }
        }.execute();


    }

    /**
     * The layout is inflated, views are set up, and then the context field is stored.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_whats_app, container, false);

        // This is a process-wide AppCompat setting that lets vector drawables be used from
        // resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        initViews(rootView);
        context = getContext();

        return rootView;
    }


    /**
     * Undoes the registration made in initViews.
     */
    @Override
    public void onDestroy() {

        //unregister the receiver
        if (chatReceiver != null)
            getContext().unregisterReceiver(chatReceiver);

        super.onDestroy();
    }
}
