/*
 * Drives MainActivity under Robolectric against an HTTP server that the test starts in its own
 * process on a free port, and points Singleton.BASE_URL at it. serve records each request as its
 * path plus sorted query, can hold requests back with a latch, and answers with pages from reply
 * or with a one-time override. The app's main looper is advanced by waitFor in small steps until a
 * condition holds, while server threads answer. Small helpers read rows, click, type and open
 * details, and each test follows one user path: paging, search, details, purchase, sharing, links
 * and the contact form.
 */
package com.ixrilor.ust;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrilor.ust.billing.Billing;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Each job of the app through MainActivity, against an API server of the test's own: every list
 * holds 11 items, so a page of 10 leaves one for the second page. Item 1 has an image, article 2
 * is paid.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * With a page size of 10 this gives one full page and a second page of one item; checkPaging
     * and most row counts depend on it.
     */
    private static final int ITEMS = 11;

    private HttpServer server;
    /**
     * Written from server threads and read on the test thread, hence a thread-safe list; entries
     * look like "articles {limit=10, page=1}", the TreeMap keeping keys sorted.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /** When set, the reply to the next list request instead of its page. */
    private volatile String nextReply;
    /** When set, requests wait until it opens, so the app can act while they are on their way. */
    private volatile CountDownLatch gate;
    private MainActivity activity;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, so tests never clash over one.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        // Set before any activity starts, since the app takes the server address from this static
        // field.
        Singleton.BASE_URL = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
        // The static field outlives a test, so the paying Billing from
        // paidArticleStaysBlurredUntilBought is replaced here.
        MainActivity.billing = new Billing();
    }

    private void serve(HttpExchange exchange) throws IOException {
        // Drops the leading slash: "/articles" becomes "articles", and image paths start with
        // "images/".
        String path = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> query = new TreeMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        // A request without a query gets an empty map; a pair without "=" maps to an empty value.
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            // Decoded so recorded values compare with plain text, as in the contact_us check in
            // sendForm.
            query.put(parts[0], URLDecoder.decode(parts.length > 1 ? parts[1] : "", "UTF-8"));
        }
        // Recorded before the gate wait, so start() sees a request even while it is held.
        requests.add(path + " " + query);
        byte[] body;
        try {
            if (gate != null) {
                // The wait is bounded, so a test that never opens the gate still ends.
                gate.await(10, TimeUnit.SECONDS);
            }
            // Image requests are answered with file bytes from disk; any other path gets JSON from
            // reply.
            body = path.startsWith("images/") ? Files.readAllBytes(Paths.get("stubs", path))
                    : reply(path, query).getBytes(StandardCharsets.UTF_8);
        } catch (JSONException | InterruptedException e) {
            // Rethrown as IOException, the only checked exception serve may throw.
            throw new IOException(e);
        }
        // The body is built in full first, so its length is sent as a fixed Content-Length.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String reply(String path, Map<String, String> query) throws JSONException {
        // Form sends never see nextReply, and the message echoes the name that sendForm waits for
        // in the toast.
        if (path.equals("contact_us")) {
            return new JSONObject().put("res_type", "Success").put("msg", "Thanks, " + query.get("name")).toString();
        }
        // Read and cleared, so only the next list request gets the override and the one after it
        // gets a real page.
        String once = nextReply;
        if (once != null) {
            nextReply = null;
            return once;
        }
        // Every list request must carry page and limit; a missing one makes parseInt throw.
        int page = Integer.parseInt(query.get("page"));
        int limit = Integer.parseInt(query.get("limit"));
        JSONArray items = new JSONArray();
        // Page 1 with limit 10 gives ids 1 to 10; page 2 gives 11 to min(20, 11), so only id 11.
        for (int i = (page - 1) * limit + 1; i <= Math.min(page * limit, ITEMS); i++) {
            JSONObject item = new JSONObject().put("id", "" + i).put("title", "Title " + i);
            // Link rows carry only id, title and link.
            if (path.equals("links")) {
                items.put(item.put("link", "https://example.org/" + i));
                continue;
            }
            // Only item 1 has an image, served by this same server; every other item has an empty
            // image.
            item.put("image", i == 1 ? Singleton.BASE_URL + "images/sample.png" : "")
                    .put("content", "<p>Text " + i + ": the body of this entry, long enough to be cut when shared.</p>");
            if (path.equals("articles")) {
                // Article 2 is the only paid one, and its product id is also the preference key
                // the purchase test reads.
                items.put(item.put("isPaid", i == 2 ? "1" : "0").put("iapId", i == 2 ? "article_2" : ""));
            } else {
                // The day digit cycles by i % 9 + 1, so item 1 gets day 2.
                items.put(item.put("location", "Oslo").put("age", "2026-05-0" + (i % 9 + 1)));
            }
        }
        return new JSONObject().put("res_type", "Success")
                .put("next_page", page * limit < ITEMS ? "Available" : "Not Available").put(path, items).toString();
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 50 ms looper time plus a 20 ms real sleep for server threads; the
        // assert after the loop fails the test if the condition never held.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private void start() throws InterruptedException {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits only for the first request to reach the server, not for its rows.
        waitFor(() -> requests.size() > 0);
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.list);
    }

    private List<String> titles() {
        ListView list = list();
        List<String> titles = new ArrayList<>();
        // Footer rows are left out of the count, and without an adapter the result is empty.
        for (int i = 0; list.getAdapter() != null && i < list.getCount() - list.getFooterViewsCount(); i++) {
            // getView builds a fresh row for position i, read as a TextView holding the title.
            titles.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return titles;
    }

    private void waitForRows(int rows) throws InterruptedException {
        waitFor(() -> titles().size() == rows);
    }

    private void scrollToEnd() throws InterruptedException {
        // Jumping to the top first makes the next selection a real change of position even when
        // the list already sits at its end.
        list().setSelection(0);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        // With one footer, count - 2 is the last item, bringing the end of the list into view.
        list().setSelection(list().getCount() - 2);
        // The longer idle gives the scroll and any page request it starts time to run.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling runs what the click posted, such as fragment transactions, before the caller
        // checks the screen.
        shadowOf(getMainLooper()).idle();
    }

    private void search(String query) {
        ((TextView) activity.findViewById(R.id.et_search)).setText(query);
        shadowOf(getMainLooper()).idle();
    }

    private void openRow(int position) throws InterruptedException {
        // No row view is needed; the position doubles as the id.
        list().performItemClick(null, position, position);
        // Back becomes visible only once displayBack has run for the new detail.
        waitFor(() -> activity.findViewById(R.id.txt_btn_back).getVisibility() == View.VISIBLE);
    }

    /** The spinner beside a detail's image goes once the image has loaded. */
    private void waitForImage(int imageId) throws InterruptedException {
        // Looked up through the image's parent, so this detail's own spinner is watched.
        View spinner = ((View) activity.findViewById(imageId).getParent()).findViewById(R.id.pb);
        waitFor(() -> spinner.getVisibility() == View.GONE);
    }

    private String shared() {
        // Share must start a chooser; the text is read from the intent wrapped inside it.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    /** First page, the second when scrolled to the end, the end text, and Refresh from page 1. */
    private void checkPaging(String endpoint, String endText) throws InterruptedException {
        // Ten rows plus the load-more text mean page 1 arrived and page 2 is still offered.
        waitForRows(10);
        TextView moreInfo = (TextView) activity.findViewById(R.id.moreInfo);
        assertEquals(activity.getString(R.string.load_more), moreInfo.getText().toString());
        scrollToEnd();
        // All 11 rows once page 2 arrived, the last being Title 11, so nothing is lost or doubled.
        waitForRows(ITEMS);
        assertEquals("Title 11", titles().get(10));
        assertEquals(endText, moreInfo.getText().toString());
        // Refresh clears the search and reloads from page 1, so this endpoint's page 1 has then
        // been asked for twice.
        click(R.id.txt_btn_refresh);
        waitForRows(10);
        assertEquals(2, requests.stream().filter((endpoint + " {limit=10, page=1}")::equals).count());
        assertEquals(activity.getString(R.string.load_more), moreInfo.getText().toString());
    }

    /** The query is typed while page 2 is on its way, and stays alone with its matches. */
    private void searchWhilePageTwoLoads(String query, String endText) throws InterruptedException {
        TextView moreInfo = (TextView) activity.findViewById(R.id.moreInfo);
        // Holds the page-2 reply so the query is typed before that page arrives.
        gate = new CountDownLatch(1);
        scrollToEnd();
        search(query);
        // The held page now arrives after the search; the end text then shows it was handled.
        gate.countDown();
        waitFor(() -> endText.equals(moreInfo.getText().toString()));
    }

    private void openTab(int tabId, String title) {
        click(tabId);
        assertEquals(title, text(R.id.txt_title));
    }

    @Test
    public void articlesLoadPageByPageAndRefresh() throws Exception {
        start();
        assertEquals("Articles", text(R.id.txt_title));
        checkPaging("articles", "No more articles to load");
    }

    @Test
    public void articleSearchByTitleOrContentAndClearedSearchLoadsEachTitleOnce() throws Exception {
        start();
        waitForRows(10);
        // Matching ignores case: "title 1" finds Title 1 and Title 10, as Title 11 is not loaded
        // yet.
        search("title 1");
        assertEquals(List.of("Title 1", "Title 10"), titles());
        // No title contains "TEXT 7", only item 7's content, so search also covers content.
        search("TEXT 7");
        assertEquals(List.of("Title 7"), titles());
        // After clearing, paging goes on; the set size below proves no title was loaded twice.
        search("");
        waitForRows(10);
        scrollToEnd();
        waitForRows(ITEMS);
        assertEquals(ITEMS, new HashSet<>(titles()).size());
    }

    @Test
    public void articleDetailShowsTextAndImageThatOpensFullScreen() throws Exception {
        start();
        waitForRows(10);
        openRow(0);
        assertEquals("Title 1", text(R.id.txt_article_title));
        assertTrue(text(R.id.txt_article_content).startsWith("Text 1: the body"));
        assertEquals(View.GONE, activity.findViewById(R.id.txt_article_content_blurry).getVisibility());
        waitForImage(R.id.img_article);
        click(R.id.img_article);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Singleton.BASE_URL + "images/sample.png", intent.getStringExtra("imageUrl"));

        // Robolectric records started activities without launching them, so the image screen is
        // built from the captured intent.
        ImageScreenActivity screen = Robolectric.buildActivity(ImageScreenActivity.class, intent).setup().get();
        android.widget.ImageView image = (android.widget.ImageView) screen.findViewById(R.id.image);
        waitFor(() -> image.getDrawable() != null);

        // Back pops the detail, and the Articles header with its search field returns.
        click(R.id.txt_btn_back);
        assertEquals("Articles", text(R.id.txt_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.et_search).getVisibility());
    }

    @Test
    public void paidArticleStaysBlurredUntilBought() throws Exception {
        start();
        waitForRows(10);
        // With default true, this passes only if false is stored under article_2 before the detail
        // opens.
        assertFalse(Singleton.INSTANCE.getAppPrefs().getBoolean("article_2", true));
        openRow(1);
        assertEquals(View.GONE, activity.findViewById(R.id.txt_article_content).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_blur_layer).getVisibility());
        // Opening a paid article shows a purchase prompt, so the latest dialog is that prompt.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.purchase_articles), shadowOf(prompt).getMessage().toString());
        // The purchase does not come back paid here, as the not-bought toast checked below shows,
        // so the text stays hidden.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(activity.getString(R.string.article_not_bought), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.txt_article_content).getVisibility());

        // Reports every purchase as paid at once, on the calling thread.
        MainActivity.billing = new Billing() {
            @Override
            public void purchase(String sku, PurchaseListener listener) {
                listener.onPurchaseFinished(sku, true);
            }
        };
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_article_content).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.view_blur_layer).getVisibility());
        // Buying stores true under the product id.
        assertTrue(Singleton.INSTANCE.getAppPrefs().getBoolean("article_2", false));
    }

    @Test
    public void shareSendsWholeFreeArticleButOnlyTheStartOfAPaidOne() throws Exception {
        start();
        waitForRows(10);
        openRow(0);
        click(R.id.txt_btn_share);
        // A free article is shared whole, after the free-share text and a blank line.
        assertEquals(activity.getString(R.string.share_content_free) + "\n\n" + text(R.id.txt_article_content), shared());
        click(R.id.txt_btn_back);
        openRow(1);
        click(R.id.txt_btn_share);
        // A paid one is shared as its first 60 characters, an ellipsis and the paid-share text.
        assertEquals(text(R.id.txt_article_content).substring(0, 60) + "... "
                + activity.getString(R.string.share_article_paid), shared());
    }

    @Test
    public void userStoriesLoadPageByPageRefreshAndSearch() throws Exception {
        start();
        openTab(R.id.tab_user_stories, "User Stories");
        checkPaging("user_stories", "No more user stories to load");
        // Page 2 arrives after the query, yet only the match Title 2 is left.
        searchWhilePageTwoLoads("title 2", "No more user stories to load");
        assertEquals(List.of("Title 2"), titles());
    }

    @Test
    public void userStoryDetailKeepsItsTabAndShares() throws Exception {
        openFirstStory();
        assertEquals("Title 1", text(R.id.txt_title));
        // Item 1's day digit is 2, and the detail adds the "Date:" label before it.
        assertEquals("Date: 2026-05-02", text(R.id.txt_us_age));
        assertEquals("Location: Oslo", text(R.id.txt_us_location));
        assertTrue(text(R.id.txt_us_content).startsWith("Text 1: the body"));
        waitForImage(R.id.img_us);
        int selected = activity.getResources().getColor(R.color.tab_selected);
        // The User Stories tab stays selected while its detail is open.
        assertEquals(selected, ((ColorDrawable) activity.findViewById(R.id.tab_user_stories).getBackground()).getColor());
        click(R.id.txt_btn_share);
        assertEquals(activity.getString(R.string.share_content_free) + "\n\n" + text(R.id.txt_us_content), shared());
    }

    @Test
    public void submitYourStoryOpensTheFormThatSendsIt() throws Exception {
        openFirstStory();
        click(R.id.txt_btn_submit_your_story);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SubmitUserStoryActivity.class.getName(), intent.getComponent().getClassName());
        // The form in its own activity sends the same request; nothing runs while that send is
        // held.
        sendForm(Robolectric.buildActivity(SubmitUserStoryActivity.class, intent).setup().get(), () -> { });
    }

    private void openFirstStory() throws InterruptedException {
        start();
        openTab(R.id.tab_user_stories, "User Stories");
        waitForRows(10);
        openRow(0);
    }

    private void sendForm(android.app.Activity form, Runnable whileSending) throws InterruptedException {
        int[] fields = {R.id.et_name, R.id.et_email, R.id.et_subject, R.id.et_content};
        // The subject holds an ampersand, which must reach the server inside its value without
        // splitting the query.
        String[] values = {"Ann", "ann@example.org", "Q & A", "My story"};
        for (int i = 0; i < fields.length; i++) {
            ((TextView) form.findViewById(fields[i])).setText(values[i]);
        }
        TextView content = (TextView) form.findViewById(R.id.et_content);
        // Holds the send so whileSending can act while it is on its way.
        gate = new CountDownLatch(1);
        form.findViewById(R.id.txt_btn_submit).performClick();
        whileSending.run();
        gate.countDown();
        waitFor(() -> "Thanks, Ann".equals(ShadowToast.getTextOfLatestToast()));
        // version is added by the app, not typed in the form.
        assertTrue(requests.contains("contact_us {content=My story, email=ann@example.org, name=Ann, subject=Q & A, version=Android (1.0)}"));
        // A successful send clears the content field.
        assertEquals("", content.getText().toString());
    }

    @Test
    public void linksLoadPageByPageSearchAndOpen() throws Exception {
        start();
        openTab(R.id.tab_links, "Links");
        checkPaging("links", "No more links to load");
        searchWhilePageTwoLoads("title 3", "No more links to load");
        assertEquals(List.of("Title 3"), titles());
        // Row 0 is now Title 3, so the click opens item 3's link.
        list().performItemClick(null, 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.org/3", intent.getDataString());
    }

    @Test
    public void contactFormNamesTheFirstEmptyFieldThenSends() throws Exception {
        start();
        openTab(R.id.tab_contact_us, "Contact Us");
        assertEquals(View.GONE, activity.findViewById(R.id.et_search).getVisibility());
        ((TextView) activity.findViewById(R.id.et_name)).setText("Ann");
        click(R.id.txt_btn_submit);
        // The name is filled but email is empty, so email is the first empty field named.
        assertEquals("Please enter your email", ShadowToast.getTextOfLatestToast());
        // Leaving the tab while the send is held still shows the reply in a toast.
        sendForm(activity, () -> openTab(R.id.tab_articles, "Articles"));
    }

    @Test
    public void serverMessagesAreToastedAndAFailedPageIsAskedForAgain() throws Exception {
        start();
        waitForRows(10);
        // A MsgShow reply is toasted with the server's message, and the page adds no rows.
        nextReply = "{\"res_type\": \"MsgShow\", \"msg\": \"Down for maintenance\"}";
        scrollToEnd();
        waitFor(() -> "Down for maintenance".equals(ShadowToast.getTextOfLatestToast()));
        // A MsgHidden reply shows the connection toast instead of its message.
        nextReply = "{\"res_type\": \"MsgHidden\", \"msg\": \"quiet\"}";
        scrollToEnd();
        waitFor(() -> activity.getString(R.string.low_connection_msg).equals(ShadowToast.getTextOfLatestToast()));
        // Neither failed reply added rows.
        assertEquals(10, titles().size());
        scrollToEnd();
        waitForRows(ITEMS);
        // Page 2 was asked for three times: two failed replies, then the one that loaded.
        assertEquals(3, requests.stream().filter("articles {limit=10, page=2}"::equals).count());

        // Tabs left while their first pages load: the failed page is still toasted.
        gate = new CountDownLatch(1);
        // Whichever held first-page request is answered first gets this reply; the others get
        // normal pages.
        nextReply = "{\"res_type\": \"MsgShow\", \"msg\": \"Try later\"}";
        openTab(R.id.tab_user_stories, "User Stories");
        openTab(R.id.tab_links, "Links");
        openTab(R.id.tab_articles, "Articles");
        gate.countDown();
        // The Articles tab still fills with 10 rows after its three quick tab changes.
        waitForRows(10);
        assertEquals("Try later", ShadowToast.getTextOfLatestToast());
    }
}
