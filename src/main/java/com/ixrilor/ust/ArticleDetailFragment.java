/*
 * Shows one article passed in through the fragment arguments and gates paid content behind an
 * in-app purchase. onCreate restores the article and tab from the arguments. onCreateView fills in
 * the title, the image and two copies of the content, then shows either the readable copy, or the
 * blurred copy with a purchase dialog. The purchase flag is kept in the app preferences under the
 * article's iapId: ArticlesFragment writes it from the purchase inventory, and articlePurchased
 * sets it after a buy. The host activity must be a MainActivity, which receives the title,
 * back-button and purchase callbacks.
 */
package com.ixrilor.ust;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.ixrilor.ust.models.Article;
import com.ixrilor.ust.utils.LogEvent;

public class ArticleDetailFragment extends Fragment {

    private Article article;
    /**
     * Set in onAttach, so it is non-null from then on; onCreateView and the purchase dialog both
     * call through it.
     */
    public CallBacks mCallback;
    /**
     * Restored in onCreate from the name string stored by newInstance.
     */
    private MainActivity.Tabs inTab;
    private TextView txtArticleContent;
    private TextView txtArticleContentBlurry;
    private View viewBlurLayer;

    /**
     * Implemented by the host activity. onBuyArticlesTapped receives the article's iapId when the
     * user accepts the purchase dialog.
     */
    public interface CallBacks {
        void displayBack();

        void setTITLE(String title, MainActivity.Tabs iTab);

        void onBuyArticlesTapped(String iapId);
    }

    public ArticleDetailFragment() {
    }

    /**
     * The tab goes into the arguments as its enum name and the article as a Serializable, so both
     * survive the fragment being recreated from its arguments.
     */
    public static ArticleDetailFragment newInstance(Article article, MainActivity.Tabs inTab) {
        ArticleDetailFragment fragment = new ArticleDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("inTab", inTab.toString());
        args.putSerializable("article", article);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // Tabs constant, so this key must hold a name written by newInstance.
            inTab = MainActivity.Tabs.valueOf(getArguments().getString("inTab"));
            article = (Article) getArguments().getSerializable("article");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast is to MainActivity rather than to CallBacks, so any other host activity
            // fails here with the rethrown message.
            mCallback = (MainActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement CallBacks");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
            savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_article_details, container, false);

        viewBlurLayer = rootView.findViewById(R.id.view_blur_layer);

        // The title is always reported against the ARTICLES tab, whatever tab was passed to
        // newInstance.
        mCallback.setTITLE(article.title, MainActivity.Tabs.ARTICLES);
        mCallback.displayBack();

        TextView txtArticleTitle = (TextView) rootView.findViewById(R.id.txt_article_title);
        final ImageView imgArticle = (ImageView) rootView.findViewById(R.id.img_article);
        final ProgressBar pb = (ProgressBar) rootView.findViewById(R.id.pb);
        txtArticleContent = (TextView) rootView.findViewById(R.id.txt_article_content);
        txtArticleContentBlurry = (TextView) rootView.findViewById(R.id.txt_article_content_blurry);

        txtArticleTitle.setText(article.title);
        // Both views get the same rendered HTML; the branch below decides which one is visible.
        txtArticleContent.setText(Html.fromHtml(article.content));
        txtArticleContentBlurry.setText(Html.fromHtml(article.content));

        // Content is unlocked when isPaid parses to 0 or when the preference keyed by iapId is
        // true. For example, isPaid "1" with no stored flag shows the blurred copy and the dialog.
        // parseInt throws NumberFormatException for a non-numeric isPaid.
        if(Integer.parseInt(article.isPaid) == 0 || Singleton.INSTANCE.getAppPrefs().getBoolean(article.iapId,false) == true){
            txtArticleContentBlurry.setVisibility(View.GONE);
            viewBlurLayer.setVisibility(View.GONE);
        } else {
            txtArticleContent.setVisibility(View.GONE);
            displayIAPAlert(getString(R.string.purchase_articles));
        }

        // The literal string "null" is treated like a missing image, as is an empty string.
        if (article.image != null && !article.image.equals("null") && !article.image.isEmpty()) {
            LogEvent.Log("ArticleDetailFragment", "article.image: " + article.image);
            Singleton.imageLoader.displayImage(article.image, imgArticle, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    pb.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    pb.setVisibility(View.GONE);
                    // The full-screen viewer can only be reached after a successful load; on
                    // failure or cancel the image never gets a click handler.
                    imgArticle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getActivity(), ImageScreenActivity.class);
                            intent.putExtra("imageUrl", article.image);
                            startActivity(intent);
                        }
                    });
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                    pb.setVisibility(View.GONE);
                }
            });
        } else {
            LogEvent.Log("ArticleDetailFragment", "article.image: null");
            imgArticle.setVisibility(View.GONE);
            pb.setVisibility(View.GONE);
        }

        return rootView;
    }


    /**
     * Builds plain text for the system share chooser. Paid articles share only a teaser, and the
     * choice rests on isPaid alone, so a purchased paid article also shares the truncated form.
     */
    public void shareArticle() {
        String content;
        if (Integer.parseInt(article.isPaid) == 1) {
            String fullText = txtArticleContent.getText().toString();
            // Takes at most 60 characters of the displayed text. A 200-character article yields
            // its first 60 characters, and a 40-character one yields all 40.
            content = fullText.substring(0, Math.min(60, fullText.length()));
            content += "... " + getString(R.string.share_article_paid);
        } else {
            content = getString(R.string.share_content_free) + "\n\n" + txtArticleContent.getText().toString();
        }
        LogEvent.Log("ArticleDetailFragment","content: " + content);
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");

        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, article.title);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, content);
        startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }

    /**
     * Later only dismisses the dialog; OK passes the article's iapId to the host's
     * onBuyArticlesTapped.
     */
    private void displayIAPAlert(String alert) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setMessage(alert);
        dialog.setNegativeButton("Later", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {

            }
        });
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mCallback.onBuyArticlesTapped(article.iapId);
            }
        });

        // Create the alert dialog using the builder class
        AlertDialog dialogBox = dialog.create();
        // Display the dialog
        dialogBox.show();
    }

    public void articlePurchased(){
        // commit writes the flag synchronously, so a later onCreateView for this article reads it
        // as unlocked. The views used below exist only after onCreateView has run.
        Singleton.INSTANCE.getAppPrefs().edit().putBoolean(article.iapId,true).commit();
        txtArticleContent.setVisibility(View.VISIBLE);
        txtArticleContentBlurry.setVisibility(View.GONE);
        viewBlurLayer.setVisibility(View.GONE);
    }

}
