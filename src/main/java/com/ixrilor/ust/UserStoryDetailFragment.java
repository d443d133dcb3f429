/*
 * Shows one user story passed in through arguments: its title, age, location, HTML content and an
 * optional image, plus ways to open a full-screen image view, a story submission screen and a
 * share chooser. newInstance packs the story and the tab's name into the arguments, onCreate
 * unpacks them, and onCreateView fills the views from them, so the fragment is meant to be created
 * through newInstance. The host, cast to MainActivity in onAttach, sets the title and shows the
 * back control.
 */
package com.ixrilor.ust;

import android.app.Activity;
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
import com.ixrilor.ust.models.UserStory;
import com.ixrilor.ust.utils.LogEvent;

public class UserStoryDetailFragment extends Fragment {
    private UserStory userStory;
    public CallBacks mCallback;
    private TextView txtUserStoryContent;
    private MainActivity.Tabs inTab;

    /**
     * The tab is stored as its enum name and restored with valueOf; the story must be Serializable
     * to fit in the Bundle.
     */
    public static UserStoryDetailFragment newInstance(UserStory userStory, MainActivity.Tabs inTab) {
        UserStoryDetailFragment fragment = new UserStoryDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("inTab", inTab.toString());
        args.putSerializable("userStory", userStory);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fragment arguments are kept when the framework re-creates the fragment, so the story and
        // tab come back after a configuration change.
        if (getArguments() != null) {
            inTab = MainActivity.Tabs.valueOf(getArguments().getString("inTab"));
            userStory = (UserStory) getArguments().getSerializable("userStory");
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must be MainActivity; any other activity gets a ClassCastException with a
            // readable message.
            mCallback = (MainActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement CallBacks");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_story_details, container, false);
        mCallback.setTITLE(userStory.title, inTab);
        mCallback.displayBack();

        TextView txtUserStoryTitle = (TextView) view.findViewById(R.id.txt_us_title);
        TextView txtUserAge = (TextView) view.findViewById(R.id.txt_us_age);
        TextView txtUserLocation = (TextView) view.findViewById(R.id.txt_us_location);
        final ImageView imgUserStory = (ImageView) view.findViewById(R.id.img_us);
        final ProgressBar pb = (ProgressBar) view.findViewById(R.id.pb);
        txtUserStoryContent = (TextView) view.findViewById(R.id.txt_us_content);

        txtUserStoryTitle.setText(userStory.title);
        txtUserAge.setText("Date: " + userStory.age);
        txtUserLocation.setText("Location: " + userStory.location);

        // Content is rendered as HTML, so tags become styling, and shareUserStory later reads the
        // rendered plain text.
        txtUserStoryContent.setText(Html.fromHtml(userStory.content));

        // The image is shown only for a non-empty URL that is not the literal text null; otherwise
        // both the image and its progress bar are hidden.
        if (userStory.image != null && !userStory.image.equals("null") && !userStory.image.isEmpty()) {
            // Each end state hides the progress bar, and only a completed load makes the image
            // clickable.
            Singleton.imageLoader.displayImage(userStory.image, imgUserStory, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    pb.setVisibility(View.GONE);
                }
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                    pb.setVisibility(View.GONE);
                    // Attached after loading, so a tap opens the full-screen viewer only when an
                    // image is shown; the viewer gets the URL, not the bitmap.
                    imgUserStory.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Open ImageScreenActivity
                            Intent intent = new Intent(getActivity(), ImageScreenActivity.class);
                            intent.putExtra("imageUrl", userStory.image);
                            startActivity(intent);
                        }
                    });
                }
                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    pb.setVisibility(View.GONE);
                }
            });
        } else {
            imgUserStory.setVisibility(View.GONE);
            pb.setVisibility(View.GONE);
        }

        TextView txtBtnSubmitYourStory = (TextView) view.findViewById(R.id.txt_btn_submit_your_story);
        txtBtnSubmitYourStory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the submission screen as a separate activity.
                Intent intent = new Intent(getActivity(), SubmitUserStoryActivity.class);
                startActivity(intent);
            }
        });

        return view;
    }

    public void shareUserStory() {
        // Reads the text view rather than userStory.content, so the shared text has no HTML tags;
        // it needs onCreateView to have run first.
        String content = getString(R.string.share_content_free) + "\n\n" + txtUserStoryContent.getText().toString();
        LogEvent.Log("UserStoryDetailFragment", "content: " + content);
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, userStory.title);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, content);
        // The chooser lets the user pick the receiving app each time.
        startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }

    public interface CallBacks {
        void setTITLE(String title, MainActivity.Tabs inTab);
        void displayBack();
    }
}
