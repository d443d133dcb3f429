/*
 * Lists link titles fetched page by page from the server and opens a tapped link with an
 * ACTION_VIEW intent. onCreateView starts the first ApiCall. Scrolling to the footer queues
 * loadMoreItems, which starts the next page. Each accepted page advances page and is appended both
 * to linkArrayList, the full set loaded so far, and to the adapter's own list. displayQueryData
 * filters the loaded titles locally and pauses paging through inSearchMode, while displayAllData
 * restores the full list. refreshList starts over at page 1, and each task's loadingInto list
 * drops results meant for a list that has since been replaced.
 */
package com.ixrilor.ust;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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

import com.ixrilor.ust.models.Link;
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

public class LinksFragment extends Fragment {

    private final String TAG = "LinksFragment";
    private ProgressBar pb;
    private ProgressBar pbFooter;
    /**
     * Every link loaded since the last refresh, in server order. refreshList replaces it with a
     * new list instead of clearing it, and each task compares against that new list.
     */
    private ArrayList<Link> linkArrayList;
    private ListView listView;
    private String url;
    private String message;
    private View footer;
    private TextView moreInfoTV;
    /**
     * Next page to request, starting at 1 and advanced only when a page is accepted; limit is the
     * page size sent with it.
     */
    private int page = 1;
    private int limit = 10;
    private LinksListAdapter linksListAdapter;
    /**
     * Set from each reply's next_page; once it is true, paging stops and the footer shows the end
     * text.
     */
    private boolean noMoreData = false;
    private Handler handler = new Handler();
    /**
     * True while a search filter is shown; it blocks scroll loading and keeps new pages out of the
     * filtered adapter.
     */
    private boolean inSearchMode = false;
    private boolean apiCallInProgress = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        pb = (ProgressBar) view.findViewById(R.id.pb);
        linkArrayList = new ArrayList<>();
        listView = (ListView)view.findViewById(R.id.list);

        //Footer Handling
        footer = getActivity().getLayoutInflater().inflate(R.layout.list_footer_layout, null);
        pbFooter = (ProgressBar)footer.findViewById(R.id.pb_footer);
        moreInfoTV = (TextView)footer.findViewById(R.id.moreInfo);
        // Footer holding the spinner and load-more text. It is added with isSelectable false so it
        // takes no clicks, and before any adapter is set, since older platform levels accept
        // ListView footers only before setAdapter.
        listView.addFooterView(footer, null, false);

        setListScrollListener();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent in = new Intent(Intent.ACTION_VIEW);
                // Position i indexes the adapter's list directly, as the list has no header view.
                in.setData(Uri.parse(linksListAdapter.linksList.get(i).link));
                startActivity(in);
            }
        });

        // The task ignores its parameters and builds the URL itself from page and limit.
        new ApiCall().execute();

        return view;
    }

    /**
     * Attaches the listener that pages in more links when the last row, the footer, comes into
     * view. refreshList re-attaches it because reaching the last page removes it.
     */
    private void setListScrollListener() {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            boolean flag = false;
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                if(scrollState == SCROLL_STATE_FLING && !inSearchMode && !noMoreData)
                {
                    flag =true;
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, final int totalItemCount) {
                // Example: 5 as first visible row plus 6 visible rows gives 11, which equals a
                // total of 10 links plus the footer, so the bottom is reached. A lastItem of 0
                // means nothing is laid out yet.
                int lastItem = firstVisibleItem + visibleItemCount;

                if(lastItem==totalItemCount && lastItem!=0 && !inSearchMode)
                {
                    if(!noMoreData) {
                        flag = false;
                        // onScroll fires repeatedly at the bottom, so several delayed loads may be
                        // queued. The first one starts a task whose onPreExecute sets
                        // apiCallInProgress, and loadMoreItems skips the rest.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadMoreItems();
                            }
                        }, 300);
                    }
                }
            }
        });
    }

    /**
     * Restarts from page 1 without waiting for a running call; that call's late result is dropped
     * because linkArrayList is now a different list.
     */
    public void refreshList() {

        page = 1;
        noMoreData = false;
        linkArrayList = new ArrayList<>();
        if(linksListAdapter!=null)
        {
            linksListAdapter.linksList.clear();
            linksListAdapter.notifyDataSetChanged();
        }
        // Nulling the adapter makes the next result build a fresh one.
        linksListAdapter = null;
        listView.setAdapter(null);
        setListScrollListener();
        pbFooter.setVisibility(View.VISIBLE);
        moreInfoTV.setText(getString(R.string.load_more));
        new ApiCall().execute();
    }

    /**
     * Skips the call while a fetch is running or once the fragment has left, as a load queued by
     * scrolling may run later. Once the last page is known, it detaches the scroll listener and
     * shows the end text instead.
     */
    private void loadMoreItems() {
        if(!apiCallInProgress && getActivity()!=null) {
            if (!noMoreData) {
                new ApiCall().execute();
            } else {
                listView.setOnScrollListener(null);
                moreInfoTV.setText("No more links to load");
                pbFooter.setVisibility(View.GONE);
            }
        }
    }

    private void displayAllData() {

        // Clearing inSearchMode lets scrolling load pages again and lets new pages reach this
        // adapter.
        inSearchMode = false;
        // A copy, so later pages added to both lists do not appear twice
        linksListAdapter = new LinksListAdapter(getActivity(),R.layout.cell_list_item, new ArrayList<>(linkArrayList));

        // The footer was removed while searching, so it is put back before the adapter is set.
        if(listView.getFooterViewsCount()==0) {
            listView.addFooterView(footer, null, false);
            LogEvent.Log(TAG, "Footer added");
        }
        listView.setAdapter(linksListAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent in = new Intent(Intent.ACTION_VIEW);
                in.setData(Uri.parse(linksListAdapter.linksList.get(i).link));
                startActivity(in);
            }
        });
    }

    /**
     * queryText must not be null; the empty string shows all loaded links again.
     */
    public void displayQueryData(String queryText) {
        if(queryText.equals(""))
        {
            displayAllData();
        }
        else
        {
            inSearchMode = true;
            listView.removeFooterView(footer);
            LogEvent.Log(TAG, "Footer removed");
            ArrayList<Link> mList = new ArrayList<>();
            // Case-insensitive substring test on titles already downloaded, so "dev" matches
            // "Android Developers", but pages not yet fetched are never searched.
            for(int i=0; i<linkArrayList.size(); i++)
            {
                Link data = linkArrayList.get(i);
                if(data.title.toLowerCase().contains(queryText.toLowerCase()))
                {
                    mList.add(data);
                }
            }
            // The filtered list is separate from linkArrayList, so pages arriving during a search
            // land only in linkArrayList and appear after displayAllData.
            linksListAdapter = new LinksListAdapter(getActivity(),R.layout.cell_list_item, mList);
            listView.setAdapter(linksListAdapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Intent in = new Intent(Intent.ACTION_VIEW);
                    in.setData(Uri.parse(linksListAdapter.linksList.get(i).link));
                    startActivity(in);
                }
            });
        }
    }



    /**
     * Fetches one page: onPreExecute runs on the UI thread, doInBackground fetches and parses, and
     * onPostExecute merges the result. The request uses whatever page number is current when
     * doInBackground runs.
     */
    public class ApiCall extends AsyncTask<String, Void, ArrayList<Link>> {
        // refreshList starts a new list, and a call still running for the old one is then dropped
        private final ArrayList<Link> loadingInto = linkArrayList;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            apiCallInProgress = true;
            message = getString(R.string.low_connection_msg);
            // The centre spinner shows only while the list is empty; later pages rely on the
            // footer spinner.
            if(linkArrayList.size()==0) {
                pb.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected ArrayList<Link> doInBackground(String... params) {
            try {
                // Example: with page 2 and limit 10 the URL ends in PARAM_PAGE, 2,
                // PARAM_SEPARATOR, PARAM_LIMIT, 10. The url field keeps this last URL.
                url = Singleton.BASE_URL + Singleton.ENDPOINT_GET_LINKS + Singleton.PARAM_PAGE + page + Singleton.PARAM_SEPARATOR + Singleton.PARAM_LIMIT + limit;

                LogEvent.Log(TAG, url);

                URLConnection urlConnection = new URL(url).openConnection();
                urlConnection.setConnectTimeout(30000);
                urlConnection.setReadTimeout(30000);
                urlConnection.setDoInput(true);
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                StringBuilder sb = new StringBuilder();
                String line;
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(in), 8)) {
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                }
                String json = sb.toString();

                LogEvent.Log(TAG, json);

                //Parsing Main JSON Response
                JSONObject obj = new JSONObject(json);
                String response = obj.getString("res_type");
                if(response!=null &&!response.isEmpty())
                {
                    // Every named res_type returns null. The toast then shows the low-connection
                    // text, or the server's msg for MsgShow and MsgStickyNote.
                    if(response.equalsIgnoreCase("MsgHidden"))
                    {
                        LogEvent.Log(TAG, "MsgHidden:" +obj.getString("msg"));
                        return null;
                    }
                    else if(response.equalsIgnoreCase("Warning"))
                    {
                        LogEvent.Log(TAG, "Warning:" +obj.getString("msg"));
                        return null;
                    }
                    else if(response.equalsIgnoreCase("Error"))
                    {
                        LogEvent.Log(TAG, "Error:" +obj.getString("msg"));
                        return null;
                    }
                    else if(response.equalsIgnoreCase("MsgShow"))
                    {
                        message = obj.getString("msg");
                        LogEvent.Log(TAG, "MsgShow:" +message);
                        return null;
                    }
                    else if(response.equalsIgnoreCase("MsgStickyNote"))
                    {
                        message = obj.getString("msg");
                        LogEvent.Log(TAG, "MsgStickyNote:" +message);
                        return null;
                    }
                    else
                    {
                        // Any other res_type is read as a page. More pages exist only when
                        // next_page equals "Available" exactly. noMoreData is set before the
                        // entries are parsed, so it stands even if an entry then fails. AsyncTask
                        // makes this background write visible to onPostExecute.
                        String nextPage = obj.getString("next_page");
                        noMoreData = nextPage==null||!nextPage.equals("Available");
                        ArrayList<Link> linkList = new ArrayList<>();
                        JSONArray arr = obj.getJSONArray("links");
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject jObj = arr.getJSONObject(i);

                            // Each entry needs id, title and link; a missing one throws
                            // JSONException and the whole page becomes null.
                            String id = jObj.getString("id");
                            String title = jObj.getString("title");
                            String link = jObj.getString("link");

                            linkList.add(new Link(id, title, link));
                        }
                        return linkList;
                    }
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
        protected void onPostExecute(ArrayList<Link> result) {
            // A task started before refreshList was loading into the old list, so its result is
            // dropped before it touches the spinner, the flag or the adapter.
            if(loadingInto!=linkArrayList) return;
            pb.setVisibility(View.GONE);
            apiCallInProgress = false;
            if (result == null) {
                if(!(MainActivity.weakRef.get()==null)&&!MainActivity.weakRef.get().isFinishing()) {
                    Toast.makeText(MainActivity.weakRef.get(), message, Toast.LENGTH_SHORT).show();
                }
            }
            else if(getActivity()!=null) { // a page for a fragment that was replaced has no list to go to
                // Example: the first page moves page from 1 to 2 and adds its 10 links to
                // linkArrayList.
                page++;
                linkArrayList.addAll(result);
                if(linksListAdapter==null)
                {
                    // The adapter wraps the page list itself, not linkArrayList, so the two lists
                    // grow separately through matching addAll calls.
                    linksListAdapter = new LinksListAdapter(getActivity(),R.layout.cell_list_item, result);
                    listView.setAdapter(linksListAdapter);
                }
                else if(!inSearchMode)
                {
                    // While searching, the page goes only into linkArrayList; notifyDataSetChanged
                    // still runs on the filtered adapter.
                    linksListAdapter.linksList.addAll(result);
                }
                linksListAdapter.notifyDataSetChanged();

                if(noMoreData)
                {
                    // On the last page the scroll listener is removed so no more loads are queued.
                    listView.setOnScrollListener(null);
                    moreInfoTV.setText("No more links to load");
                    pbFooter.setVisibility(View.GONE);
                }
            }
        }
    }


    /**
     * Holds a row's title view in the row's tag, so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        private TextView txtArticleHeading;
    }

    /**
     * Adapter over its own linksList, which getCount, getView and item clicks read and
     * onPostExecute appends to. It needs the fragment to be attached, because its inflater comes
     * from getActivity().
     */
    private class LinksListAdapter extends ArrayAdapter<Link> {

        private int resource;
        private LayoutInflater inflater;
        private Context context;
        private ArrayList<Link> linksList;

        public LinksListAdapter(Context context, int resource, ArrayList<Link> objects) {
            super(context, resource, objects);
            this.resource = resource;
            inflater = getActivity().getLayoutInflater();
            this.context = context;
            this.linksList = objects;
        }

        @Override
        public int getCount() {
            return linksList.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                // Inflated without a parent; later calls reuse it through convertView, together
                // with the holder kept in its tag.
                convertView = inflater.inflate(resource, null);
                holder.txtArticleHeading = (TextView) convertView.findViewById(R.id.txt_article_heading);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.txtArticleHeading.setText(linksList.get(position).title);

            return convertView;
        }
    }

    /**
     * Retry dialog: Try Again starts a new ApiCall, which ignores the url passed in and requests
     * the current page; Cancel only dismisses.
     */
    private void displayNetworkAlert(String alert)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setMessage(alert);
        dialog.setNegativeButton("Try Again", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                new ApiCall().execute(url);
            }
        });
        dialog.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        dialog.create().show();
    }
    /**
     * One-button dialog that shows the message until OK dismisses it.
     */
    private void displayErrorAlert(String alert)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setMessage(alert);
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        dialog.create().show();
    }

}
