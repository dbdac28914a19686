/*
 * Shows and edits the user's notification settings, one switch per channel: push and mail for
 * shop, validation, prize and transfer events, plus push only for bote. On open it asks ClientWS
 * for the stored settings, and the listener built in instantiateClientWS copies the reply onto the
 * switches. Toggling any switch marks the screen as changed. Leaving by Back or the Up button
 * either finishes at once or, when something changed, packs the switches into a Notification,
 * sends it and finishes only once the server confirms. The change flag is shared by all these
 * paths and is kept across recreation in the saved state bundle.
 */
package com.mirorix.miboleto.account;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.mirorix.miboleto.CustomFontApplication;
import com.mirorix.miboleto.R;
import com.mirorix.miboleto.model.CustomVolleyError;
import com.mirorix.miboleto.model.Notification;
import com.mirorix.miboleto.utils.Utils;
import com.mirorix.miboleto.webservice.ClientWS;

public class NotificationsActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    // CONNECTIONS
    private ClientWS clientWS;

    // UI
    private ProgressDialog loadingPD;
    /**
     * Each event type has two switches, push and mail, that are sent as one int code; bote has
     * only a push switch.
     */
    private SwitchCompat shopPushNotification, shopMailNotification,
            validationPushNotification, validationMailNotification,
            prizePushNotification, prizeMailNotification,
            transferPushNotification, transferMailNotification,
            botePushNotification;

    /**
     * Set by any switch toggle and cleared once server values are applied. It decides whether
     * leaving saves first and whether the screen loads from the server on creation.
     */
    private boolean change = false;

    private int shopNotification, validationNotification, prizeNotification, transferNotification, boteNotification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        if (savedInstanceState != null) {
            // The key must match the one written in onSaveInstanceState.
            change = savedInstanceState.getBoolean("change");
        }

        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((CustomFontApplication) getApplication()).getAnalytics().setCurrentScreen(this,
                "Configuración Notificaciones", this.getClass().getSimpleName());
    }

    public void initUI() {

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The listener is attached in instantiateClientWS right after creation, so clientWS is not
        // used here without its callbacks.
        if (clientWS == null) {
            instantiateClientWS();
        }
        // onSuccess uses the switch fields assigned below, so the reply must not be handled before
        // this method returns. Edits kept over a rotation are not overwritten by a new load.
        if (!change && Utils.isOnline(this, true)) {
            clientWS.getUserNotifications();
        }

        shopPushNotification = findViewById(R.id.paymentPushNotif);
        shopPushNotification.setOnCheckedChangeListener(this);

        shopMailNotification = findViewById(R.id.paymentMailNotif);
        shopMailNotification.setOnCheckedChangeListener(this);

        validationPushNotification = findViewById(R.id.validationPushNotif);
        validationPushNotification.setOnCheckedChangeListener(this);

        validationMailNotification = findViewById(R.id.validationMailNotif);
        validationMailNotification.setOnCheckedChangeListener(this);

        prizePushNotification = findViewById(R.id.prizePushNotif);
        prizePushNotification.setOnCheckedChangeListener(this);

        prizeMailNotification = findViewById(R.id.prizeMailNotif);
        prizeMailNotification.setOnCheckedChangeListener(this);

        transferPushNotification = findViewById(R.id.transferPushNotif);
        transferPushNotification.setOnCheckedChangeListener(this);

        transferMailNotification = findViewById(R.id.transferMailNotif);
        transferMailNotification.setOnCheckedChangeListener(this);

        botePushNotification = findViewById(R.id.botePushNotif);
        botePushNotification.setOnCheckedChangeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            // With unsaved edits the activity stays open until onUpdateSuccess calls finish; if
            // the device is offline nothing is sent and the screen remains.
            if (change) {
                updateNotificationsState();
            } else {
                finish();
            }

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Keeps the flag so a recreated activity still saves on leaving and skips reloading from
        // the server.
        savedInstanceState.putBoolean("change", change);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        if (change) {
            updateNotificationsState();
        } else {
            finish();
        }
    }


    public void updateNotificationsState() {
        // Each event type is packed into one code: 0 for neither, 1 for push only, 2 for mail only
        // and 3 for both, so push on and mail off gives 1. onSuccess decodes the same table, so
        // the two must change together.
        Notification notifications = new Notification();
        // Bote is push only and is sent as 1 when checked, otherwise 0.
        notifications.setBoteNotification(botePushNotification.isChecked() ? 1 : 0);

        int i = 0;
        if (shopPushNotification.isChecked() && shopMailNotification.isChecked()) {
            i = 3;
        } else if (shopPushNotification.isChecked()) {
            i = 1;
        } else if (shopMailNotification.isChecked()) {
            i = 2;
        }

        notifications.setShopNotification(i);

        // i is reset before each group because the if chain assigns nothing when both switches are
        // off.
        i = 0;
        if (validationPushNotification.isChecked() && validationMailNotification.isChecked()) {
            i = 3;
        } else if (validationPushNotification.isChecked()) {
            i = 1;
        } else if (validationMailNotification.isChecked()) {
            i = 2;
        }

        notifications.setValidationNotification(i);

        i = 0;
        if (prizePushNotification.isChecked() && prizeMailNotification.isChecked()) {
            i = 3;
        } else if (prizePushNotification.isChecked()) {
            i = 1;
        } else if (prizeMailNotification.isChecked()) {
            i = 2;
        }

        notifications.setPrizeNotification(i);

        i = 0;
        if (transferPushNotification.isChecked() && transferMailNotification.isChecked()) {
            i = 3;
        } else if (transferPushNotification.isChecked()) {
            i = 1;
        } else if (transferMailNotification.isChecked()) {
            i = 2;
        }

        notifications.setTransferNotification(i);

        if (Utils.isOnline(this, true)) {
            if (clientWS == null) {
                instantiateClientWS();
            }

            // A spinner still showing from an earlier Back press is reused instead of stacking
            // another one.
            if (loadingPD == null || !loadingPD.isShowing()) {
                loadingPD = Utils.showLoadingDialog(this);
            }
            // The result comes back through onUpdateSuccess or onError in the listener set in
            // instantiateClientWS.
            clientWS.setUserNotifications(notifications);
        }
    }

    public void instantiateClientWS() {

        clientWS = new ClientWS(this);
        clientWS.setOnNotificationListener(new ClientWS.OnNotificationListener() {
            @Override
            public void onSuccess(Notification notification) {

                // Decodes the table used in updateNotificationsState: 3 turns on both switches, 1
                // only push, 2 only mail, and any other value leaves both off.
                shopPushNotification.setChecked(notification.getShopNotification() == 1 || notification.getShopNotification() == 3);
                shopMailNotification.setChecked(notification.getShopNotification() == 2 || notification.getShopNotification() == 3);
                validationPushNotification.setChecked(notification.getValidationNotification() == 1 || notification.getValidationNotification() == 3);
                validationMailNotification.setChecked(notification.getValidationNotification() == 2 || notification.getValidationNotification() == 3);
                prizePushNotification.setChecked(notification.getPrizeNotification() == 1 || notification.getPrizeNotification() == 3);
                prizeMailNotification.setChecked(notification.getPrizeNotification() == 2 || notification.getPrizeNotification() == 3);
                transferPushNotification.setChecked(notification.getTransferNotification() == 1 || notification.getTransferNotification() == 3);
                transferMailNotification.setChecked(notification.getTransferNotification() == 2 || notification.getTransferNotification() == 3);
                // Any positive bote value counts as on.
                botePushNotification.setChecked(notification.getBoteNotification() > 0);

                // Each setChecked above that flips a switch fires onCheckedChanged and sets change
                // to true, so it is reset here to mark the freshly loaded values as unedited.
                change = false;
            }

            @Override
            public void onUpdateSuccess() {
                if (loadingPD != null && loadingPD.isShowing()) {
                    loadingPD.dismiss();
                }

                // Only a confirmed save closes the screen.
                finish();
            }

            @Override
            public void onError(CustomVolleyError err) {
                if (loadingPD != null && loadingPD.isShowing()) {
                    loadingPD.dismiss();
                }

                // Error codes are compared as strings. 401 and 500 get their own alerts and any
                // other code a short toast; in every case the activity stays open so the user can
                // try again.
                switch (err.getCode()) {
                    case "401":
                        Utils.authenticationAlert(NotificationsActivity.this);
                        break;
                    case "500":
                        Utils.serverErrorAlert(NotificationsActivity.this, false);
                        break;
                    default:
                        Toast.makeText(NotificationsActivity.this, "Se ha producido un error al procesar la solicitud", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Fires for user taps and for programmatic setChecked alike, which is why onSuccess clears
        // the flag afterwards.
        change = true;
    }
}
