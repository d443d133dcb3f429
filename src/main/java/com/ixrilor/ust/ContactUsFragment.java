/*
 * Sends a contact form to the server. The submit handler checks that the name, email, subject and
 * message fields are non-empty, then builds a GET URL that carries them and the app's version
 * name, and runs ApiCall with that URL. ApiCall shows the spinner, reads the JSON reply and maps
 * its res_type to null, false or true. onPostExecute toasts the resulting message through the
 * activity held by MainActivity.weakRef, and clears the fields only on true. The apiCallInProgress
 * flag is set before the request and cleared after it, so only one submission runs at a time.
 */
package com.ixrilor.ust;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrilor.ust.utils.LogEvent;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactUsFragment extends Fragment {


    /**
     * Tag passed to LogEvent.Log for the request URL, the raw reply and the server messages.
     */
    private final String TAG = "ContactUsFragment";
    private EditText etName;
    private EditText etEmail;
    private EditText etSubject;
    private EditText etContent;
    private ProgressBar pb;

    /**
     * Request URL built by the submit handler and handed to ApiCall as its only parameter.
     */
    private String url;
    /**
     * Text toasted after each call. onPreExecute resets it to the low-connection string, and
     * doInBackground replaces it with the server's msg for some reply types.
     */
    private String message;
    /**
     * True from onPreExecute until onPostExecute; while it is set, taps on submit do nothing.
     */
    private boolean apiCallInProgress = false;
    /**
     * App version name read in onCreateView; it stays null if the package lookup fails.
     */
    private String version;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact_us, container, false);
        pb = (ProgressBar)view.findViewById(R.id.pb);

        etName = (EditText)view.findViewById(R.id.et_name);
        etEmail = (EditText)view.findViewById(R.id.et_email);
        etSubject = (EditText)view.findViewById(R.id.et_subject);
        etContent = (EditText)view.findViewById(R.id.et_content);
        TextView txtBtnSubmit = (TextView)view.findViewById(R.id.txt_btn_submit);


        txtBtnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // execute() runs onPreExecute synchronously on the UI thread, so the flag is
                // already true before a second tap can be handled.
                if(!apiCallInProgress)
                {
                    String name = etName.getText().toString();
                    String email = etEmail.getText().toString();
                    String subject = etSubject.getText().toString();
                    String content = etContent.getText().toString();

                    // Fields are checked in this order and only the first empty one is reported;
                    // each toast leaves the form unchanged.
                    if(name.isEmpty())
                    {
                        Toast.makeText(getActivity(), "Please enter your name", Toast.LENGTH_LONG).show();
                    }
                    else if(email.isEmpty())
                    {
                        Toast.makeText(getActivity(), "Please enter your email", Toast.LENGTH_LONG).show();
                    }
                    else if(subject.isEmpty())
                    {
                        Toast.makeText(getActivity(), "Please enter your subject", Toast.LENGTH_LONG).show();
                    }
                    else if(content.isEmpty())
                    {
                        Toast.makeText(getActivity(), "Please enter your message", Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        try {
                            // Each user value is trimmed and URL-encoded as UTF-8 so spaces,
                            // ampersands and equals signs cannot split the query, e.g. "Q & A"
                            // becomes "Q+%26+A". The version text is encoded the same way.
                            url = Singleton.BASE_URL + Singleton.ENDPOINT_CONTACT_US + Singleton.PARAM_NAME + URLEncoder.encode(name.trim(), "UTF-8")
                                    + Singleton.PARAM_SEPARATOR + Singleton.PARAM_EMAIL + URLEncoder.encode(email.trim(), "UTF-8") + Singleton.PARAM_SEPARATOR
                                    + Singleton.PARAM_SUBJECT + URLEncoder.encode(subject.trim(), "UTF-8") + Singleton.PARAM_SEPARATOR
                                    + Singleton.PARAM_CONTENT + URLEncoder.encode(content.trim(), "UTF-8") + Singleton.PARAM_SEPARATOR
                                    + Singleton.PARAM_VERSION + URLEncoder.encode("Android (" + version + ")", "UTF-8");

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        new ApiCall().execute(url);
                    }
                }
            }
        });

        //Version Name Code
        try {
            // Looks up this app's own package so the version name can be appended to each request;
            // the lookup finishes before the view is returned, and so before any tap.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Inner, non-static task, so it reaches the fragment's spinner, fields and message. Null comes
     * from MsgHidden, Warning, an empty res_type or any exception. False comes from Error or
     * MsgShow. True comes from MsgStickyNote or any other res_type.
     */
    public class ApiCall extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            apiCallInProgress = true;
            message = getString(R.string.low_connection_msg);
            pb.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {

                LogEvent.Log(TAG, params[0]);

                // Both timeouts are in milliseconds, 30 s each; a timeout surfaces as an
                // IOException and ends in null.
                URLConnection urlConnection = new URL(params[0]).openConnection();
                urlConnection.setConnectTimeout(30000);
                urlConnection.setReadTimeout(30000);
                urlConnection.setDoInput(true);
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                StringBuilder sb = new StringBuilder();
                String line;
                // Lines are joined without separators, which JSON parsing tolerates;
                // try-with-resources closes the reader and, through it, the connection stream.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(in), 8)) {
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                }
                String json = sb.toString();

                LogEvent.Log(TAG, json);

                //Parsing Main JSON Response
                JSONObject obj = new JSONObject(json);
                // getString throws JSONException when res_type is absent, which is caught below
                // and gives null.
                String response = obj.getString("res_type");
                if(response!=null &&!response.isEmpty())
                {
                    // res_type is matched ignoring case. MsgHidden and Warning only log, so the
                    // toast shows the default low-connection text.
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
                        // Error returns false without replacing message, so the low-connection
                        // text is toasted and the form is kept.
                        LogEvent.Log(TAG, "Error:" +obj.getString("msg"));
                        return false;
                    }
                    else if(response.equalsIgnoreCase("MsgShow"))
                    {
                        // MsgShow toasts the server's text but keeps the form filled in.
                        message = obj.getString("msg");
                        LogEvent.Log(TAG, "MsgShow:" +message);
                        return false;
                    }
                    else if(response.equalsIgnoreCase("MsgStickyNote"))
                    {
                        message = obj.getString("msg");
                        LogEvent.Log(TAG, "MsgStickyNote:" +message);
                        return true;
                    }
                    else {
                        // Any res_type not named above counts as success: its msg is toasted and
                        // the form is cleared.
                        message = obj.getString("msg");

                        return true;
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
        protected void onPostExecute(Boolean result) {
            // Spinner and flag are reset first, so every outcome re-enables submission.
            pb.setVisibility(View.GONE);
            apiCallInProgress = false;
            if (result == null) {
                // The toast uses the activity from MainActivity.weakRef and is skipped when that
                // is null or finishing; each branch repeats this check.
                if(!(MainActivity.weakRef.get()==null)&&!MainActivity.weakRef.get().isFinishing()) {
                    Toast.makeText(MainActivity.weakRef.get(), message, Toast.LENGTH_SHORT).show();
                }
            }
            else {
                if(!result)
                {
                    if(!(MainActivity.weakRef.get()==null)&&!MainActivity.weakRef.get().isFinishing()) {
                        Toast.makeText(MainActivity.weakRef.get(), message, Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    if(!(MainActivity.weakRef.get()==null)&&!MainActivity.weakRef.get().isFinishing()) {
                        Toast.makeText(MainActivity.weakRef.get(), message, Toast.LENGTH_SHORT).show();
                    }
                    // Only a true result empties the form, for example after MsgStickyNote.
                    etName.setText("");
                    etEmail.setText("");
                    etSubject.setText("");
                    etContent.setText("");
                }
            }
        }
    }
}
