/*
 * Shows a paged list of user stories fetched as JSON over HTTP, with scroll-driven loading, title
 * search and a full reset. onCreateView builds the list with a footer and starts the first
 * ApiCall. The scroll listener queues loadMoreItems when the footer comes into view, and each
 * successful ApiCall appends a page and advances page. Every load adds to userStoriesArrayList,
 * the master list, while the adapter may hold that list, the first page's own list, or a filtered
 * copy from displayQueryData. apiCallInProgress keeps scroll loads from overlapping, noMoreData
 * ends paging, and refreshList swaps in a new master list so that calls for the old one are
 * ignored.
 */
package com.ixrilor.ust;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrilor.ust.models.UserStory;
import com.ixrilor.ust.utils.LogEvent;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserStoriesFragment extends Fragment {
    private final String TAG = UserStoriesFragment.class.getSimpleName();
    /**
     * Set in onAttach by casting the host activity to MainActivity, and used to set titles and
     * open the detail screen.
     */
    public CallBacks mCallback;
    private ListView listView;
    private ArrayList<UserStory> userStoriesArrayList; // user stories retrieved from url
    private UserStoriesListAdapter userStoriesListAdapter;
    private ProgressBar pb, pbFooter; // general progress bar and footer progress bar
    private View footer;
    private TextView moreInfoTV;
    private String message; // message to be displayed when the API call returns no stories
    private int page = 1; // page number
    /**
     * Sent together with page in every request URL that doInBackground builds.
     */
    private int limit = 10; // stories per page
    private boolean noMoreData = false; // set to true when no more stories to be retrieved
    private Handler mHandler = new Handler(); // Handler is used to set a delay before loading more items into the ListView
    private static class ViewHolder { // ViewHolder
        private TextView txtArticleHeading;
    }
    private String url; // For storing current url so that in case of network/API error, through a dialog, user can retry by pressing button
    /**
     * True while a non-empty search filter is showing; it blocks scroll loads and keeps new pages
     * out of the filtered adapter.
     */
    private boolean inSearchMode = false;
    /**
     * Set in onPreExecute and cleared in onPostExecute; loadMoreItems checks it so that repeated
     * scroll callbacks do not start a second request while one runs.
     */
    private boolean apiCallInProgress = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Casting to MainActivity ties this fragment to that host; any other activity gets a
            // ClassCastException with a readable message.
            mCallback = (MainActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement CallBacks");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        // Sets the title for the user stories tab each time the view is rebuilt.
        mCallback.setTITLE(getString(R.string.user_stories), MainActivity.Tabs.USER_STORIES);
        pb = (ProgressBar) view.findViewById(R.id.pb);

        // A fresh master list for each view; each ApiCall captures this reference when it is
        // created.
        userStoriesArrayList = new ArrayList<>();
        listView = (ListView) view.findViewById(R.id.list);
        footer = getActivity().getLayoutInflater().inflate(R.layout.list_footer_layout, null);
        pbFooter = (ProgressBar) footer.findViewById(R.id.pb_footer);
        moreInfoTV = (TextView) footer.findViewById(R.id.moreInfo);
        // Added before any adapter and not selectable, so taps on the footer never reach the item
        // click listener and positions map straight into the adapter's list.
        listView.addFooterView(footer, null, false);
        setListScrollListener();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The position indexes the adapter's own list, which after a search is the
                // filtered list rather than userStoriesArrayList.
                mCallback.openUserStoryDetailScreen(userStoriesListAdapter.userStoriesList.get(position), MainActivity.Tabs.USER_STORIES);
            }
        });
        // Starts the first load; onPreExecute shows the full-screen progress bar because the list
        // is still empty.
        new ApiCall().execute();

        return view;
    }

    private void setListScrollListener() {
        // Set again on refresh because loadMoreItems and onPostExecute remove the listener once
        // noMoreData is set.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            boolean flag = false;
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                if (scrollState == SCROLL_STATE_FLING && !inSearchMode && !noMoreData) {
                    flag = true;
                }
            }
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The footer counts in totalItemCount, so lastItem equals the total only when the
                // footer is on screen. For example, 10 stories plus the footer give 11; with
                // firstVisibleItem 5 and 6 items visible, lastItem is 11 and a load is queued.
                int lastItem = firstVisibleItem + visibleItemCount;
                // lastItem != 0 skips layout passes that happen before any rows exist.
                if (lastItem == totalItemCount && lastItem != 0 && !inSearchMode && !noMoreData) {
                    flag = false;
                    // Each matching scroll callback posts its own runnable; loadMoreItems ignores
                    // those that run while apiCallInProgress is true.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadMoreItems();
                        }
                    }, 300);
                }
            }
        });
    }

    /**
     * Description: This method is called for refreshing the list
     */
    public void refreshList() {
        // init flags
        page = 1;
        noMoreData = false;
        // clear the list and reload data
        userStoriesArrayList = new ArrayList<>();
        // Clearing the old adapter empties whichever list it holds, which may be the old master
        // list or a filtered copy.
        if (userStoriesListAdapter != null) {
            userStoriesListAdapter.userStoriesList.clear();
            userStoriesListAdapter.notifyDataSetChanged();
        }
        // A null adapter makes the next successful onPostExecute build a new one from the first
        // page.
        userStoriesListAdapter = null;
        // Removing the adapter clears the rows at once, while the footer stays attached.
        listView.setAdapter(null);
        setListScrollListener();
        // display api calls
        pbFooter.setVisibility(View.VISIBLE);
        moreInfoTV.setText(getString(R.string.load_more));
        // Runs without checking apiCallInProgress, so it can overlap an older call; page is 1
        // again, so the first page is fetched.
        new ApiCall().execute();
    }

    /**
     * Called from the delayed scroll runnable. It either starts the next page or, when noMoreData
     * is already set, ends paging by removing the scroll listener and showing the end text in the
     * footer.
     */
    private void loadMoreItems() {
        if (!apiCallInProgress && getActivity() != null) { // a load queued by scrolling may come after the fragment left
            if (!noMoreData) {
                new ApiCall().execute();
            } else {
                listView.setOnScrollListener(null);
                moreInfoTV.setText("No more user stories to load");
                pbFooter.setVisibility(View.GONE);
            }
        }
    }

    private void displayAllData() {
        inSearchMode = false;
        // This adapter shares userStoriesArrayList itself, so pages added later to the master list
        // appear without a second addAll.
        userStoriesListAdapter = new UserStoriesListAdapter(getActivity(), R.layout.cell_list_item, userStoriesArrayList);
        // The footer was removed when a search began, so a count of 0 means it must be restored
        // for paging to resume.
        if (listView.getFooterViewsCount() == 0) {
            listView.addFooterView(footer, null, false);
            LogEvent.Log(TAG, "Footer added");
        }
        listView.setAdapter(userStoriesListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                mCallback.openUserStoryDetailScreen(userStoriesListAdapter.userStoriesList.get(position), MainActivity.Tabs.USER_STORIES);
            }
        });
    }

    public void displayQueryData(String queryText) {
        // An empty query restores the full list; the check uses equals, so a query of only spaces
        // still filters.
        if (queryText.equals("")) {
            displayAllData();
        } else {
            inSearchMode = true;
            // No footer is shown during a search, since scroll loads are blocked while
            // inSearchMode is set.
            listView.removeFooterView(footer);
            LogEvent.Log(TAG, "Footer removed");
            ArrayList<UserStory> mList = new ArrayList<>();
            for (int i = 0; i < userStoriesArrayList.size(); i++) {
                UserStory data = userStoriesArrayList.get(i);
                // Case-insensitive substring match on the title only; for example, the query Run
                // keeps a story titled Morning run.
                if (data.title.toLowerCase().contains(queryText.toLowerCase())) {
                    mList.add(data);
                }
            }
            // The filtered list is a new list, so pages that arrive during a search go only into
            // userStoriesArrayList and appear once the query is cleared.
            userStoriesListAdapter = new UserStoriesListAdapter(getActivity(), R.layout.cell_list_item, mList);
            listView.setAdapter(userStoriesListAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    mCallback.openUserStoryDetailScreen(userStoriesListAdapter.userStoriesList.get(position), MainActivity.Tabs.USER_STORIES);
                }
            });
        }
    }

    /**
     * Try Again passes the stored url, but doInBackground reads no params and rebuilds the URL
     * from page and limit, so the retry fetches the current page.
     */
    private void displayNetworkAlert(String alert) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setMessage(alert);
        dialog.setNegativeButton("Try Again", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new ApiCall().execute(url);
            }
        });
        dialog.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.create().show();
    }

    /**
     * Shows the message with a single OK button that only closes the dialog.
     */
    private void displayErrorAlert(String alert) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setMessage(alert);
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.create().show();
    }

    /**
     * Backed by whichever list it is given; getCount reads that list directly, so changes to it
     * appear after notifyDataSetChanged.
     */
    private class UserStoriesListAdapter extends ArrayAdapter<UserStory> {
        private int resource;
        private LayoutInflater inflater;
        private Context context;
        private ArrayList<UserStory> userStoriesList;

        public UserStoriesListAdapter(Context context, int resource, ArrayList<UserStory> objects) {
            super(context, resource, objects);
            this.resource = resource;
            inflater = getActivity().getLayoutInflater();
            this.context = context;
            userStoriesList = objects;
        }

        @Override
        public int getCount() {
            return userStoriesList.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows reuse the ViewHolder stored in their tag, which avoids a findViewById
            // call for every row.
            View cellView = convertView;
            ViewHolder holder;
            if (cellView == null) {
                holder = new ViewHolder();
                cellView = inflater.inflate(resource, null);
                holder.txtArticleHeading = (TextView) cellView.findViewById(R.id.txt_article_heading);
                cellView.setTag(holder);
            } else {
                holder = (ViewHolder) cellView.getTag();
            }
            holder.txtArticleHeading.setText(userStoriesList.get(position).title);
            return cellView;
        }
    }

    /**
     * Host operations this fragment needs, opening a story's detail screen and setting the title,
     * each tagged with the tab.
     */
    public interface CallBacks {
        void openUserStoryDetailScreen(UserStory userStory, MainActivity.Tabs inTab);
        void setTITLE(String title, MainActivity.Tabs inTab);
    }

    /**
     * Fetches one page in the background and applies it on the main thread. The page number is
     * read from the fragment when doInBackground runs.
     */
    public class ApiCall extends AsyncTask<String, Void, ArrayList<UserStory>> {
        // refreshList starts a new list, and a call still running for the old one is then dropped
        private final ArrayList<UserStory> loadingInto = userStoriesArrayList;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set on the main thread during execute, before the background work starts, so a
            // queued scroll load sees it at once.
            apiCallInProgress = true;
            // Default toast text for any failure. Only MsgShow and MsgStickyNote replace it, so
            // MsgHidden, Warning, Error, network and parse failures all show this text.
            message = getString(R.string.low_connection_msg);
            // The full-screen bar shows only for the first page; later pages rely on the footer
            // bar.
            if (userStoriesArrayList.size() == 0) pb.setVisibility(View.VISIBLE);
        }
        @Override
        protected ArrayList<UserStory> doInBackground(String... params) {
            try {
                url = Singleton.BASE_URL + Singleton.ENDPOINT_GET_USER_STORIES + Singleton.PARAM_PAGE + page +
                        Singleton.PARAM_SEPARATOR + Singleton.PARAM_LIMIT + limit;
                LogEvent.Log(TAG, url);

                URLConnection urlConnection = new URL(url).openConnection();
                // 30 seconds each for connecting and reading; a timeout raises an IOException and
                // the call returns null.
                urlConnection.setConnectTimeout(30000);
                urlConnection.setReadTimeout(30000);
                urlConnection.setDoInput(true);
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                StringBuilder sb = new StringBuilder();

                String line;
                // Lines are joined without separators, which does not change the parsed JSON;
                // try-with-resources closes the reader and the stream it wraps.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(in), 8)) {
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                }
                String json = sb.toString();
                LogEvent.Log(TAG, json);
                // Parse json here
                JSONObject obj = new JSONObject(json);
                // getString throws JSONException when res_type is missing, which ends in a null
                // result; an empty res_type skips parsing and also returns null.
                String response = obj.getString("res_type");
                if (response != null && !response.isEmpty()) {
                    // Don't show msg to the user, only log it
                    if (response.equalsIgnoreCase("MsgHidden")) {
                        LogEvent.Log(TAG, "MsgHidden:" + obj.getString("msg"));
                        return null;
                    } else if (response.equalsIgnoreCase("Warning")) {
                        LogEvent.Log(TAG, "Warning:" + obj.getString("msg"));
                        return null;
                    } else if (response.equalsIgnoreCase("Error")) {
                        LogEvent.Log(TAG, "Error:" + obj.getString("msg"));
                        return null;
                    } else if (response.equalsIgnoreCase("MsgShow")) {
                        // Kept for onPostExecute to show as a toast in place of the default
                        // message.
                        message = obj.getString("msg");
                        LogEvent.Log(TAG, "MsgShow:" + message);
                        return null;
                    } else if (response.equalsIgnoreCase("MsgStickyNote")) { // MsgStickyNote is shown to the user as a Toast
                        message = obj.getString("msg");
                        LogEvent.Log(TAG, "MsgStickyNote:" + message);
                        return null;
                    }

                    String nextPage = obj.getString("next_page");
                    // Written on the background thread. Only the exact string Available keeps
                    // paging on, so any other value or letter case ends paging after this page.
                    noMoreData = nextPage == null || !nextPage.equals("Available");

                    ArrayList<UserStory> list = new ArrayList<>();
                    // Every story needs all six keys; a missing key throws JSONException and the
                    // whole page is dropped.
                    JSONArray arr = obj.getJSONArray("user_stories");
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject jObj = arr.getJSONObject(i);
                        String id = jObj.getString("id"); // id
                        String title = jObj.getString("title"); // title
                        String location = jObj.getString("location"); // location
                        String age = jObj.getString("age"); // age
                        String image = jObj.getString("image"); // image
                        String content = jObj.getString("content"); // content
                        list.add(new UserStory(id, title, location, age, image, content)); // add user story to the list
                    }
                    return list;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<UserStory> result) {
            // A call created for an older master list ends here without touching the views or
            // apiCallInProgress.
            if (loadingInto != userStoriesArrayList) return;
            pb.setVisibility(View.GONE);
            apiCallInProgress = false;
            // page does not advance on failure, so the next load asks for the same page again.
            if (result == null) { // Error occurred
                // Uses the activity's weak reference, so no toast is shown once the activity is
                // gone or finishing.
                if (MainActivity.weakRef.get() != null && !MainActivity.weakRef.get().isFinishing()) {
                    Toast.makeText(MainActivity.weakRef.get(), message, Toast.LENGTH_SHORT).show();
                }
            } else if (getActivity() != null) { // a page for a fragment that was replaced has no list to go to
                // Advanced only on success, so page names the next page to fetch.
                page++; // get the next page so as to load the next set of stories if user loads more stories
                userStoriesArrayList.addAll(result);

                // On the first page the adapter is built on result, a list separate from
                // userStoriesArrayList, so later pages must be added to both.
                if (userStoriesListAdapter == null) {
                    userStoriesListAdapter = new UserStoriesListAdapter(getActivity(), R.layout.cell_list_item, result);
                    listView.setAdapter(userStoriesListAdapter);
                } else if (!inSearchMode && userStoriesListAdapter.userStoriesList != userStoriesArrayList) {
                    // the adapter may already share userStoriesArrayList, which got the result above;
                    // search results keep only their matches
                    userStoriesListAdapter.userStoriesList.addAll(result);
                }
                // Also runs in search mode, where the filtered list is unchanged but the master
                // list now holds the new page for when the search ends.
                userStoriesListAdapter.notifyDataSetChanged();
                // Ends paging as soon as the last page arrives, without waiting for another
                // scroll.
                if (noMoreData) {
                    listView.setOnScrollListener(null);
                    moreInfoTV.setText("No more user stories to load");
                    pbFooter.setVisibility(View.GONE);
                }
            }
        }
    }
}
