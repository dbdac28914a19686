package com.mirorix.miboleto;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mirorix.miboleto.utils.Utils;

/**
 * The application: sets the app's font as the default one and starts the Firebase and Facebook
 * SDKs. Every screen reports to its FirebaseAnalytics.
 */
public class CustomFontApplication extends Application {

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.setDefaultFont(this, "DEFAULT", "SohoGothicPro-Regular.otf");
        // Options from the google_* strings of res/values/google_services.xml
        FirebaseApp.initializeApp(this);
        // Application id from the manifest's com.facebook.sdk.ApplicationId
        FacebookSdk.sdkInitialize(this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    public FirebaseAnalytics getAnalytics() {
        return mFirebaseAnalytics;
    }
}
