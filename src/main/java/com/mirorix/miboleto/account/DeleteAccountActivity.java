/*
 * Confirmation screen for deleting the account. Cancel just closes it, while delete calls
 * ClientWS.deleteAccount behind a loading dialog. On success the stored session preferences are
 * wiped and MainActivity starts as a new task; on failure an alert is shown and the screen stays.
 */
package com.mirorix.miboleto.account;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.mirorix.miboleto.MainActivity;
import com.mirorix.miboleto.R;
import com.mirorix.miboleto.model.CustomVolleyError;
import com.mirorix.miboleto.utils.Utils;
import com.mirorix.miboleto.webservice.ClientWS;

public class DeleteAccountActivity extends AppCompatActivity implements View.OnClickListener {

    private ProgressDialog loadingPD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_account);
        findViewById(R.id.delete_button).setOnClickListener(this);
        findViewById(R.id.cancel_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancel_button) {
            finish();
        } else if (Utils.isOnline(this, true)) {
            ClientWS clientWS = new ClientWS(this);
            clientWS.setOnDeleteListener(new ClientWS.OnDeleteListener() {
                @Override
                public void onSuccess() {
                    loadingPD.dismiss();
                    // commit writes synchronously, so the cleared session is stored before the
                    // next screen starts.
                    getSharedPreferences("session", MODE_PRIVATE).edit().clear().commit();
                    Intent intent = new Intent(DeleteAccountActivity.this, MainActivity.class);
                    // CLEAR_TASK together with NEW_TASK drops every activity of the task, so Back
                    // cannot return to the screens of the deleted account.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }

                @Override
                public void onError(CustomVolleyError err) {
                    loadingPD.dismiss();
                    // A "401" code gets the authentication alert, and every other code gets the
                    // server error alert.
                    if (err.getCode().equals("401")) {
                        Utils.authenticationAlert(DeleteAccountActivity.this);
                    } else {
                        Utils.serverErrorAlert(DeleteAccountActivity.this, false);
                    }
                }
            });
            // The dialog must be assigned before the request starts, because both callbacks
            // dismiss loadingPD.
            loadingPD = Utils.showLoadingDialog(this);
            clientWS.deleteAccount();
        }
    }
}
