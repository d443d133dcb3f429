/*
 * Lists articles fetched page by page from the server, with infinite scroll and a client-side
 * search over what has been loaded. ApiCall fetches the current page on a background thread, and
 * its onPostExecute appends the page to articleArrayList, the master list, and to the adapter. The
 * scroll listener triggers loadMoreItems when the footer row comes into view, and
 * apiCallInProgress keeps loads from overlapping. page advances only after a successful load, and
 * noMoreData, which is set from the response, stops further loads. refreshList starts over from
 * page 1, and displayQueryData swaps in a filtered adapter until an empty query restores the full
 * list.
 */
package com.ixrilor.ust;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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

import com.ixrilor.ust.models.Article;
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

public class ArticlesFragment extends Fragment {

    /**
     * Toast text for a failed load. Each ApiCall resets it to the low-connection string, and only
     * MsgShow or MsgStickyNote responses replace it with the server's msg.
     */
    private String message;
    public CallBacks mCallback;
    /**
     * Every article loaded so far for the current list, which search filters over. refreshList
     * replaces this object so that stale ApiCalls can tell their results are no longer wanted.
     */
    private ArrayList<Article> articleArrayList;
    /**
     * Null until the first page arrives, and again after refreshList. In every place an adapter is
     * created here, its articleList is a different list object from articleArrayList, so appending
     * a page to both does not add the items twice.
     */
    private ArticleListAdapter articleListAdapter;
    private ListView listView;
    private ProgressBar pb;
    /**
     * The last request URL, built in doInBackground.
     */
    private String url;
    private final String TAG = "ArticlesFragment";
    /**
     * The 1-based page to request next; limit is the page size sent with it.
     */
    private int page = 1;
    private int limit = 10;
    /**
     * Set from the next_page field; once it is true, no more pages are requested until
     * refreshList.
     */
    private boolean noMoreData = false;
    private Handler handler = new Handler();
    /**
     * A footer row with a spinner and text. It sits under the list while more pages may exist and
     * is removed during a search.
     */
    private View footer;
    private ProgressBar pbFooter;
    private TextView moreInfoTV;
    private boolean inSearchMode = false;
    /**
     * True from onPreExecute until the current call's onPostExecute. loadMoreItems checks it so
     * that repeated scroll callbacks start only one request.
     */
    private boolean apiCallInProgress = false;

    public interface CallBacks {
        void setTITLE(String title, MainActivity.Tabs iTab);

        void openArticleDetailScreen(Article article, MainActivity.Tabs inTab);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (MainActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement CallBacks");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);

        mCallback.setTITLE(getString(R.string.articles), MainActivity.Tabs.ARTICLES);

        pb = (ProgressBar) rootView.findViewById(R.id.pb);
        articleArrayList = new ArrayList<Article>();
        listView = (ListView) rootView.findViewById(R.id.list);
        footer = getActivity().getLayoutInflater().inflate(R.layout.list_footer_layout,null);
        pbFooter = (ProgressBar) footer.findViewById(R.id.pb_footer);
        moreInfoTV = (TextView) footer.findViewById(R.id.moreInfo);
        // Added before any adapter is set and marked not selectable, so item positions match
        // indices in the adapter's list.
        listView.addFooterView(footer, null, false);

        setListScrollListener();

        // Initialize OnItemClickListener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mCallback.openArticleDetailScreen(articleListAdapter.articleList.get(position), MainActivity.Tabs.ARTICLES);
            }
        });

        // Loads the first page; the list adapter is created when that page returns.
        new ApiCall().execute();

        return rootView;
    }

    private void setListScrollListener() {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            boolean flag = false;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING && !inSearchMode && !noMoreData) {
                    flag = true;
                    LogEvent.Log(TAG, "onScrollStateChanged invoked");
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // totalItemCount includes the footer row. With 10 articles the total is 11, and
                // the condition holds once firstVisibleItem + visibleItemCount reaches 11, that
                // is, once the footer is on screen.
                int lst = firstVisibleItem + visibleItemCount;

                LogEvent.Log(TAG, "onScroll: " + lst);
                LogEvent.Log(TAG, "flag: " + flag);
                LogEvent.Log(TAG, "inSearchMode: " + inSearchMode);
                LogEvent.Log(TAG, "noMoreData: " + noMoreData);
                if (lst == totalItemCount && lst != 0 && !inSearchMode && !noMoreData) {
                    LogEvent.Log(TAG, "onScroll: condition true");
                    flag = false;
                    // Each matching callback posts its own delayed load; the apiCallInProgress
                    // check in loadMoreItems lets only the first of them start a request.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadMoreItems();
                        }
                    }, 300);
                } else {
                    LogEvent.Log(TAG, "onScroll: condition false");
                }
            }
        });
    }

    /**
     * Starts the list over from page 1. The new articleArrayList makes any running ApiCall drop
     * its result, the adapter is cleared and nulled so the next result creates a fresh one, and
     * the footer goes back to its loading state before the first page is requested again.
     */
    public void refreshList(){
        page = 1;
        noMoreData = false;
        articleArrayList = new ArrayList<Article>();
        if(articleListAdapter != null){
            articleListAdapter.articleList.clear();
            articleListAdapter.notifyDataSetChanged();
        }
        articleListAdapter = null;
        listView.setAdapter(null);
        // Reattached here because loadMoreItems and onPostExecute remove the listener once the
        // last page is reached.
        setListScrollListener();
        pbFooter.setVisibility(View.VISIBLE);
        moreInfoTV.setText(getString(R.string.load_more));
        new ApiCall().execute();
    }

    /**
     * Runs from the delayed post in onScroll. It starts a request unless one is already running;
     * when no pages remain, it instead stops scroll callbacks and shows the end-of-list text in
     * the footer.
     */
    private void loadMoreItems() {
        LogEvent.Log(TAG, "loadMoreItems invoked");
        if(!apiCallInProgress && getActivity() != null) { // a load queued by scrolling may come after the fragment left
            if (!noMoreData) {
                new ApiCall().execute();
            } else {
                listView.setOnScrollListener(null);
                moreInfoTV.setText("No more articles to load");
                pbFooter.setVisibility(View.GONE);
            }
        }

    }

    private void displayAllData() {
        inSearchMode = false;
        // The adapter gets a copy of articleArrayList because onPostExecute appends each page to
        // both lists, and a shared list would receive every page twice.
        articleListAdapter = new ArticleListAdapter(getActivity(), R.layout.cell_list_item, new ArrayList<Article>(articleArrayList));
        // The footer is put back only if a search removed it; adding it while it is still present
        // would show it twice.
        if (listView.getFooterViewsCount() == 0) {
            listView.addFooterView(footer, null, false);
            LogEvent.Log(TAG, "Footer added");
        }
        listView.setAdapter(articleListAdapter);
        // Initialize OnItemClickListener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mCallback.openArticleDetailScreen(articleListAdapter.articleList.get(position), MainActivity.Tabs.ARTICLES);
            }
        });
        LogEvent.Log(TAG, "displayAllData completed");
    }

    public void displayQueryData(String queryText) {
        LogEvent.Log(TAG, "displayQueryData invoked");
        if (queryText.equals("")) {
            displayAllData();
        } else {
            inSearchMode = true;

            // With the footer gone and inSearchMode set, scrolling to the end of the results
            // starts no page load.
            listView.removeFooterView(footer);
            LogEvent.Log(TAG, "Footer removed");
            ArrayList<Article> mList = new ArrayList<Article>();
            for (int i = 0; i < articleArrayList.size(); i++) {
                Article data = articleArrayList.get(i);
                // Case-insensitive substring match on the title or on the raw content string, so
                // the query "Java" matches the title "intro to java". Only pages already loaded
                // are searched.
                if (data.title.toLowerCase().contains(queryText.toLowerCase()) || data.content.toLowerCase().contains(queryText.toLowerCase())) {
                    mList.add(data);
                }
            }
            articleListAdapter = new ArticleListAdapter(getActivity(), R.layout.cell_list_item, mList);

            listView.setAdapter(articleListAdapter);
            // Initialize OnItemClickListener
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    mCallback.openArticleDetailScreen(articleListAdapter.articleList.get(position), MainActivity.Tabs.ARTICLES);
                }
            });
            LogEvent.Log(TAG, "displayQueryData completed");
        }
    }

    /**
     * Try Again starts a new ApiCall, which asks for the same page again because page has not
     * advanced; Cancel only dismisses the dialog.
     */
    private void displayNetworkAlert(String alert) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setMessage(alert);
        dialog.setNegativeButton("Try Again", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new ApiCall().execute(url);
            }
        });
        dialog.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog.create().show();
    }

    private void displayErrorAlert(String alert) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setMessage(alert);
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog.create().show();
    }

    private class ArticleListAdapter extends ArrayAdapter<Article> {
        private int resource;
        private LayoutInflater inflater;
        private Context context;
        private ArrayList<Article> articleList;

        public ArticleListAdapter(Context context, int resource, ArrayList<Article> objects) {
            super(context, resource, objects);

            this.resource = resource;
            inflater = getActivity().getLayoutInflater();
            this.context = context;
            // The same list object is passed to super and kept here. getCount and getView read
            // this field, and callers add to it directly and then call notifyDataSetChanged.
            articleList = objects;
        }

        @Override
        public int getCount() {
            return articleList.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row already carries its ViewHolder in the tag, so findViewById runs only
            // when a row is first inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(resource, null);
                holder.txtArticleHeading = (TextView) convertView.findViewById(R.id
                        .txt_article_heading);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.txtArticleHeading.setText(articleList.get(position).title);
            return convertView;
        }
    }

    private static class ViewHolder {
        private TextView txtArticleHeading;
    }


    public class ApiCall extends AsyncTask<String, Void, ArrayList<Article>> {
        // refreshList starts a new list, and a call still running for the old one is then dropped
        private final ArrayList<Article> loadingInto = articleArrayList;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set before the request starts, on the main thread, so a load posted from onScroll
            // that runs next sees it.
            apiCallInProgress = true;
            message = getString(R.string.low_connection_msg);
            // The centered spinner shows only while the list is empty; later pages rely on the
            // footer spinner.
            if (articleArrayList.size() == 0)
                pb.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<Article> doInBackground(String... params) {
            try {
                // page and limit are read here on the background thread; page changes only in
                // onPostExecute, after this call has returned.
                url = Singleton.BASE_URL + Singleton.ENDPOINT_GET_ARTICLES + Singleton.PARAM_PAGE + page
                        + Singleton.PARAM_SEPARATOR + Singleton.PARAM_LIMIT + limit;
                LogEvent.Log(TAG, url);

                URLConnection urlConnection = new URL(url).openConnection();
                // Connecting and reading each time out after 30 seconds, and the resulting
                // IOException ends in a null result and a toast.
                urlConnection.setConnectTimeout(30000);
                urlConnection.setReadTimeout(30000);
                urlConnection.setDoInput(true);
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                StringBuilder sb = new StringBuilder();
                String line;
                // Lines are joined without separators, which leaves the JSON parseable.
                // try-with-resources closes the reader and the streams under it.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(in), 8)) {
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                }
                String json = sb.toString();
                LogEvent.Log(TAG, json);


                JSONObject obj = new JSONObject(json);

                // getString throws JSONException when res_type is missing, and the catch below
                // turns that into a null result.
                String response = obj.getString("res_type");
                // Each response type listed here yields null, and only MsgShow and MsgStickyNote
                // change message, so the others toast the low-connection text. Any other res_type
                // is treated as a page of articles.
                if (response == null || response.isEmpty())
                    return null;
                else if (response.equalsIgnoreCase("MsgHidden")) {
                    LogEvent.Log(TAG, "MsgHidden:" + obj.getString("msg"));
                    return null;
                } else if (response.equalsIgnoreCase("Warning")) {
                    LogEvent.Log(TAG, "Warning:" + obj.getString("msg"));
                    return null;
                } else if (response.equalsIgnoreCase("Error")) {
                    LogEvent.Log(TAG, "Error:" + obj.getString("msg"));
                    return null;
                } else if (response.equalsIgnoreCase("MsgShow")) {
                    message = obj.getString("msg");
                    LogEvent.Log(TAG, "MsgShow:" + message);
                    return null;
                } else if (response.equalsIgnoreCase("MsgStickyNote")) {
                    message = obj.getString("msg");
                    LogEvent.Log(TAG, "MsgStickyNote:" + message);
                    return null;
                } else {
                    String nextPage = obj.getString("next_page");

                    // Only the exact value "Available" keeps paging on; any other value marks this
                    // page as the last one.
                    noMoreData = nextPage == null || !nextPage.equals("Available");
                    ArrayList<Article> list = new ArrayList<Article>();
                    JSONArray arr = obj.getJSONArray("articles");
                    SharedPreferences.Editor editor = Singleton.INSTANCE.getAppPrefs().edit();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject jObj = arr.getJSONObject(i);
                        String id = jObj.getString("id");
                        String title = jObj.getString("title");
                        String image = jObj.getString("image");
                        String content = jObj.getString("content");
                        String isPaid = jObj.getString("isPaid");
                        String iapId = jObj.getString("iapId");

                        // When the purchase inventory is loaded, each paid article's preference
                        // keyed by iapId is overwritten with whether it is owned, and
                        // ArticleDetailFragment reads that flag to unlock content. Free articles,
                        // and a null inventory, leave stored flags untouched.
                        if(MainActivity.purchaseInventory != null && Integer.parseInt(isPaid) == 1){
                            boolean purchased = MainActivity.purchaseInventory.hasPurchase(iapId);
                            editor.putBoolean(iapId,purchased);
                        }

                        list.add(new Article(id, title, image, content, isPaid, iapId));
                    }
                    // A single commit after the loop writes all the flags together.
                    editor.commit();
                    return list;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Malformed URL, I/O and JSON failures all end here and give a null result.
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<Article> result) {
            // A result for a list that refreshList has since replaced is dropped before it touches
            // any state; the newer call owns the spinner and the in-progress flag.
            if (loadingInto != articleArrayList) return;
            pb.setVisibility(View.GONE);
            apiCallInProgress = false;
            // A null result adds nothing, and page is not advanced, so the next load asks for the
            // same page again.
            if (result == null) {
                // The toast uses the activity held by MainActivity.weakRef and is skipped if that
                // activity is gone or finishing.
                if (MainActivity.weakRef.get() != null && !MainActivity.weakRef.get().isFinishing()) {
                    Toast.makeText(MainActivity.weakRef.get(), message, Toast.LENGTH_SHORT).show();
                }
            } else if (getActivity() != null) { // a page for a fragment that was replaced has no list to go to
                // page advances by one for each successful load: after page 1 arrives, the next
                // request asks for page 2.
                page++;
                articleArrayList.addAll(result);
                // The first page's adapter wraps result itself, which is a list separate from
                // articleArrayList.
                if (articleListAdapter == null) {
                    articleListAdapter = new ArticleListAdapter(getActivity(), R.layout.cell_list_item, result);
                    listView.setAdapter(articleListAdapter);
                } else if (!inSearchMode) {
                    articleListAdapter.articleList.addAll(result);
                }
                articleListAdapter.notifyDataSetChanged();
                // The same end-of-data handling as in loadMoreItems, applied as soon as the last
                // page arrives.
                if(noMoreData){
                    listView.setOnScrollListener(null);
                    moreInfoTV.setText("No more articles to load");
                    pbFooter.setVisibility(View.GONE);
                }
            }
        }


    }
}
