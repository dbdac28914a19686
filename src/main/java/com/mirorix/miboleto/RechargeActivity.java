/*
 * Opens a payment page in a WebView to recharge the integer amount passed in the "Amount" extra,
 * sending the session token and a signature as request headers. The caller learns the outcome
 * through the activity result. It gets RESULT_OK when the page navigates to any URL containing
 * "close" and RESULT_CANCELED when the user presses back.
 */
package com.mirorix.miboleto;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mirorix.miboleto.utils.Utils;

import java.util.HashMap;
import java.util.TreeMap;

public class RechargeActivity extends AppCompatActivity {
    WebView rechargeWV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);

        Bundle extras = getIntent().getExtras();
        // The caller must supply extras; a missing "Amount" key reads as 0.
        int amount = extras.getInt("Amount");
        // The amount is formatted as an integer query parameter, for example 10 gives
        // "/pay?Importe=10".
        String URL = String.format("%s/pay?Importe=%d", "https://backend.ticketapp.example", amount);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        rechargeWV = (WebView) findViewById(R.id.rechargeWV);
        WebSettings webSettings = rechargeWV.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setUseWideViewPort(false);
        webSettings.setSupportZoom(true);
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);

        rechargeWV.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i("URL load",url);
                // A plain substring match, so any URL containing "close" ends the activity.
                // Returning false still lets the WebView load that URL.
                if(url.contains("close")){
                    Log.i("CLOSE","cerrando...");
                    setResult(Activity.RESULT_OK, getIntent());
                    finish();
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("WEBVIEW", "onPageFinished:" + url);
                super.onPageFinished(view, url);
            }
        });

        HashMap<String, String> headers = new HashMap<>();
        // A TreeMap iterates its keys in sorted order, so the string built from it does not depend
        // on insertion order.
        TreeMap<String,Integer> bodyParams = new TreeMap<String, Integer>();
        bodyParams.put("Importe", amount);

        SharedPreferences sp = getSharedPreferences("session", MODE_PRIVATE);
        // An empty token is sent when no session token is stored.
        String token = sp.getString("token","");
        String params = Utils.getStringOfValues(bodyParams);

        headers.put("Content-Type", "multipart/form-data; charset=utf-8");
        headers.put("token",token);
        headers.put("signature", Utils.signature(params,token));

        // The custom headers go only with this first request; pages loaded later inside the
        // WebView do not carry them.
        rechargeWV.loadUrl(URL,headers);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((CustomFontApplication)getApplication()).getAnalytics().setCurrentScreen(this, "Pasarela de pago", this.getClass().getSimpleName());
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED, getIntent());
        finish();
    }
}
