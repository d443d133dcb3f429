/*
 * Runs the app's one screen: a header, a fragment container and four tab buttons. openTab clears
 * the back stack, swaps in the tab's list or form fragment and sets the header through setTITLE,
 * which records currentTab. Opening a detail hides the list and adds the detail on the back stack,
 * and displayBack switches the header to Back and Share. Search text, Refresh and Share are routed
 * by the type of the fragment now in the container, and popping the last detail restores the
 * header of currentTab. Purchases go through the shared billing object, and their result goes to
 * the article detail if one is shown.
 */
package com.ixrilor.ust;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrilor.ust.billing.Billing;
import com.ixrilor.ust.billing.Inventory;
import com.ixrilor.ust.models.Article;
import com.ixrilor.ust.models.UserStory;

import java.lang.ref.WeakReference;

/**
 * Hosts the four tabs under one header: the title, Back and Share on a detail screen, the search
 * field and Refresh on a list.
 */
public class MainActivity extends FragmentActivity implements ArticlesFragment.CallBacks,
        ArticleDetailFragment.CallBacks, UserStoriesFragment.CallBacks, UserStoryDetailFragment.CallBacks {

    /**
     * Ordinals index tabViews, so this order must match the order the tab views are put into that
     * array in onCreate.
     */
    public enum Tabs { ARTICLES, USER_STORIES, LINKS, CONTACT_US }

    /**
     * Replaced on each onCreate; being weak, it does not keep a destroyed activity from being
     * collected.
     */
    public static WeakReference<MainActivity> weakRef;
    /**
     * Static and shared by every instance; onBuyArticlesTapped reads it at call time, so another
     * Billing put here beforehand handles the next purchase.
     */
    public static Billing billing = new Billing();
    /**
     * Queried from billing once per onCreate.
     */
    public static Inventory purchaseInventory;

    private TextView txtTitle;
    private TextView txtBtnBack;
    private TextView txtBtnRefresh;
    private TextView txtBtnShare;
    private EditText etSearch;
    private TextView[] tabViews;
    /**
     * Written only by setTITLE, and read when the back stack empties to rebuild the header.
     */
    private Tabs currentTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        weakRef = new WeakReference<>(this);
        // Runs before setContentView and before openTab adds the first fragment at the end of
        // onCreate.
        Singleton.INSTANCE.init(this);
        purchaseInventory = billing.queryInventory();
        setContentView(R.layout.activity_main);

        txtTitle = (TextView) findViewById(R.id.txt_title);
        txtBtnBack = (TextView) findViewById(R.id.txt_btn_back);
        txtBtnRefresh = (TextView) findViewById(R.id.txt_btn_refresh);
        txtBtnShare = (TextView) findViewById(R.id.txt_btn_share);
        etSearch = (EditText) findViewById(R.id.et_search);
        // Entries follow Tabs ordinals: ARTICLES, USER_STORIES, LINKS, CONTACT_US.
        tabViews = new TextView[]{(TextView) findViewById(R.id.tab_articles),
                (TextView) findViewById(R.id.tab_user_stories), (TextView) findViewById(R.id.tab_links),
                (TextView) findViewById(R.id.tab_contact_us)};

        // Each listener captures its own final tab, so a click on view i opens Tabs.values()[i].
        for (final Tabs tab : Tabs.values()) {
            tabViews[tab.ordinal()].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openTab(tab);
                }
            });
        }

        txtBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops only the top detail; the back-stack listener below then restores the tab's
                // header.
                getSupportFragmentManager().popBackStack();
            }
        });

        txtBtnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing first fires onTextChanged with an empty query on the shown list before
                // it reloads.
                etSearch.setText("");
                Fragment shown = shownFragment();
                // Only list fragments refresh; any other fragment, or null, is ignored.
                if (shown instanceof ArticlesFragment) {
                    ((ArticlesFragment) shown).refreshList();
                } else if (shown instanceof UserStoriesFragment) {
                    ((UserStoriesFragment) shown).refreshList();
                } else if (shown instanceof LinksFragment) {
                    ((LinksFragment) shown).refreshList();
                }
            }
        });

        txtBtnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment shown = shownFragment();
                // Only detail fragments have a share action; a list or form in the container does
                // nothing here.
                if (shown instanceof ArticleDetailFragment) {
                    ((ArticleDetailFragment) shown).shareArticle();
                } else if (shown instanceof UserStoryDetailFragment) {
                    ((UserStoryDetailFragment) shown).shareUserStory();
                }
            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke and every setText filters the shown list at once, with no delay
                // or minimum length.
                String text = s.toString();
                Fragment shown = shownFragment();
                if (shown instanceof ArticlesFragment) {
                    ((ArticlesFragment) shown).displayQueryData(text);
                } else if (shown instanceof UserStoriesFragment) {
                    ((UserStoriesFragment) shown).displayQueryData(text);
                } else if (shown instanceof LinksFragment) {
                    ((LinksFragment) shown).displayQueryData(text);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Back from a detail screen shows the list again as it was, so its header comes back too.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Zero entries means the last detail was popped or openTab cleared the stack;
                // either way the header of currentTab is shown again.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    setTITLE(titleOf(currentTab), currentTab);
                }
            }
        });

        // Starts on Articles; until this runs the container is empty.
        openTab(Tabs.ARTICLES);
    }

    private Fragment shownFragment() {
        // Returns null when the container is empty; callers only test its type, and null matches
        // no branch.
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Any tab not listed, ARTICLES included, gets the Articles title.
     */
    private String titleOf(Tabs tab) {
        switch (tab) {
            case USER_STORIES:
                return getString(R.string.user_stories);
            case LINKS:
                return getString(R.string.links);
            case CONTACT_US:
                return getString(R.string.contact_us);
            default:
                return getString(R.string.articles);
        }
    }

    private void openTab(Tabs tab) {
        FragmentManager fm = getSupportFragmentManager();
        // Pops every detail at once, before the replace below, so no hidden list or detail is left
        // under the new tab.
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // Runs while the old fragment is still shown, so the empty query reaches it and not the
        // new fragment.
        etSearch.setText("");
        Fragment fragment;
        switch (tab) {
            case USER_STORIES:
                fragment = new UserStoriesFragment();
                break;
            case LINKS:
                fragment = new LinksFragment();
                break;
            case CONTACT_US:
                fragment = new ContactUsFragment();
                break;
            // ARTICLES lands here.
            default:
                fragment = new ArticlesFragment();
        }
        // The Links and Contact Us fragments set no title of their own.
        setTITLE(titleOf(tab), tab);
        // commit only schedules the transaction, so the header changes before the new fragment
        // appears.
        fm.beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    public void setTITLE(String title, Tabs iTab) {
        // Every screen that sets the title records its tab here, and the back-stack listener
        // reuses it.
        currentTab = iTab;
        txtTitle.setText(title);
        // Exactly one tab view gets the selected colours; each other one is reset to the plain
        // colours.
        for (Tabs tab : Tabs.values()) {
            boolean selected = tab == iTab;
            tabViews[tab.ordinal()].setBackgroundResource(selected ? R.color.tab_selected : R.color.tab);
            tabViews[tab.ordinal()].setTextColor(getResources().getColor(selected ? R.color.tab_text_selected : R.color.tab_text));
        }
        // Contact Us has no list, so search and Refresh are hidden there; Back and Share are
        // hidden on every tab header.
        int listControls = iTab == Tabs.CONTACT_US ? View.GONE : View.VISIBLE;
        etSearch.setVisibility(listControls);
        txtBtnRefresh.setVisibility(listControls);
        txtBtnBack.setVisibility(View.GONE);
        txtBtnShare.setVisibility(View.GONE);
    }

    @Override
    public void displayBack() {
        // Leaves the title and tab colours as the detail set them, and only swaps the list
        // controls for Back and Share.
        etSearch.setVisibility(View.GONE);
        txtBtnRefresh.setVisibility(View.GONE);
        txtBtnBack.setVisibility(View.VISIBLE);
        txtBtnShare.setVisibility(View.VISIBLE);
    }

    @Override
    public void openArticleDetailScreen(Article article, Tabs inTab) {
        // inTab goes to the detail, so it can keep its tab selected when it sets the header.
        openDetail(ArticleDetailFragment.newInstance(article, inTab));
    }

    @Override
    public void openUserStoryDetailScreen(UserStory userStory, Tabs inTab) {
        openDetail(UserStoryDetailFragment.newInstance(userStory, inTab));
    }

    /** The list stays, hidden under the detail, so Back shows it as it was. */
    private void openDetail(Fragment detail) {
        // hide instead of replace keeps the list fragment with its views, loaded pages and query;
        // addToBackStack lets one popBackStack undo both the hide and the add.
        getSupportFragmentManager().beginTransaction()
                .hide(shownFragment())
                .add(R.id.container, detail)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onBuyArticlesTapped(String iapId) {
        // The shown fragment is looked up when the result arrives, not when the purchase starts.
        billing.purchase(iapId, new Billing.PurchaseListener() {
            @Override
            public void onPurchaseFinished(String sku, boolean paid) {
                Fragment shown = shownFragment();
                // A failed purchase and a paid result that arrives with no article detail shown
                // both end in the not-bought toast.
                if (paid && shown instanceof ArticleDetailFragment) {
                    ((ArticleDetailFragment) shown).articlePurchased();
                } else {
                    Toast.makeText(MainActivity.this, R.string.article_not_bought, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
