package com.ixrilor.ust;

import android.content.Context;
import android.content.SharedPreferences;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * App-wide state: the preferences, the image loader and the parts of the API's addresses.
 */
public enum Singleton {
    INSTANCE;

    /** The API server; the stand-in in stubs/ listens here by default. */
    public static String BASE_URL = "http://localhost:8080/";
    public static final String ENDPOINT_GET_ARTICLES = "articles?";
    public static final String ENDPOINT_GET_USER_STORIES = "user_stories?";
    public static final String ENDPOINT_GET_LINKS = "links?";
    public static final String ENDPOINT_CONTACT_US = "contact_us?";
    public static final String PARAM_PAGE = "page=";
    public static final String PARAM_LIMIT = "limit=";
    public static final String PARAM_SEPARATOR = "&";
    public static final String PARAM_NAME = "name=";
    public static final String PARAM_EMAIL = "email=";
    public static final String PARAM_SUBJECT = "subject=";
    public static final String PARAM_CONTENT = "content=";
    public static final String PARAM_VERSION = "version=";

    public static ImageLoader imageLoader = ImageLoader.getInstance();

    private SharedPreferences appPrefs;

    /** Called once at start, before any screen reads the preferences or loads an image. */
    public void init(Context context) {
        appPrefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
    }

    public SharedPreferences getAppPrefs() {
        return appPrefs;
    }
}
