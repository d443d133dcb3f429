package com.ixrilor.ust;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * "Submit your story": the contact form, under its own title, sends the story to the server.
 */
public class SubmitUserStoryActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit_user_story);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new ContactUsFragment()).commit();
        }
    }
}
