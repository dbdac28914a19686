/*
 * Confirmation screen for logging out. Cancel closes it, while logout asks SessionWS to delete the
 * session and then returns to MainActivity whatever the answer. No loading dialog is shown while
 * the request runs.
 */
package com.mirorix.miboleto.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.mirorix.miboleto.MainActivity;
import com.mirorix.miboleto.R;
import com.mirorix.miboleto.model.CustomVolleyError;
import com.mirorix.miboleto.utils.Utils;
import com.mirorix.miboleto.webservice.SessionWS;

public class LogOutActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_out);
        findViewById(R.id.logout_button).setOnClickListener(this);
        findViewById(R.id.cancel_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancel_button) {
            finish();
        } else if (Utils.isOnline(this, true)) {
            SessionWS sessionWS = new SessionWS(this);
            // deleteSession has already removed the stored session, so both answers lead out.
            sessionWS.setOnDeleteListener(new SessionWS.OnDeleteListener() {
                @Override
                public void onSuccess() {
                    showMain();
                }

                @Override
                public void onError(CustomVolleyError err) {
                    showMain();
                }
            });
            // Nothing follows this call, so the screen only leaves when one of the listener
            // methods runs.
            sessionWS.deleteSession();
        }
    }

    /**
     * Starts MainActivity in a cleared task so no logged-in screen stays on the back stack, then
     * finishes this one.
     */
    private void showMain() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
