/*
 * Handles Firebase Cloud Messaging callbacks. A new registration token is saved locally through
 * Utils.setPWToken and then sent to the backend with ClientWS, and the outcome of that upload is
 * only logged. A received message that has a notification payload becomes a local notification
 * that opens MainActivity. Data-only messages are dropped.
 */
package com.mirorix.miboleto;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.mirorix.miboleto.model.CustomVolleyError;
import com.mirorix.miboleto.utils.Utils;
import com.mirorix.miboleto.webservice.ClientWS;

import java.util.Date;

public class MyFirebaseService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String s) {
        Utils.setPWToken(getApplicationContext(), s);
        // The token is stored before the upload, so it stays saved even when the device is offline
        // or the request fails.
        updateTokenPushwoosh(s);
    }

    private void updateTokenPushwoosh(String token){
        ClientWS clientWS = new ClientWS(this);
        clientWS.setOnModifyDataListener(new ClientWS.OnModifyDataListener() {
            @Override
            public void onSuccess(boolean hasMandatoryData) {
                Log.d("PWToken", "Token updated");
            }

            @Override
            public void onError(CustomVolleyError err) {
                Log.d("PWToken", err.getMessage());
            }
        });
        // When the online check fails the token is not uploaded here; the locally stored copy is
        // all that remains.
        if(Utils.isOnline(this,true)){
            clientWS.setPWToken(token);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Data-only messages carry no notification payload
        if(remoteMessage.getNotification() == null){ return; }
        String title =  remoteMessage.getNotification().getTitle();
        String body = remoteMessage.getNotification().getBody();
        sendNotification(title,body, remoteMessage.getNotification().getTag());
    }

    private void sendNotification(String messageTitle, String messageBody, String tag){
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager == null){ return; }
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK is needed to start an activity from a service context. SINGLE_TOP reuses
        // MainActivity if it is already on top. MAIN plus LAUNCHER make the intent match a
        // launcher start.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        // On Android 8 and later a notification is only displayed if a channel with this id
        // exists.
        String channelID = getString(R.string.s_firebase_channelid);
        // Request code 0 and an identical intent make every notification share one PendingIntent,
        // which FLAG_UPDATE_CURRENT refreshes rather than duplicates.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 , intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // A null or empty title falls back to the app name; a null body just leaves the text
        // empty.
        String title = "";
        if(messageTitle == null || messageTitle.isEmpty()){
            title = getString(R.string.app_name);
        }
        else{
            title = messageTitle;
        }
        // DEFAULT_ALL turns on every default (sound, vibration, lights).
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelID)
                .setSmallIcon(R.drawable.pw_notification)
                .setColor(ContextCompat.getColor(this, R.color.colorAccent))
                .setContentTitle(title)
                .setSound(defaultSoundUri)
                .setContentText(messageBody)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setContentIntent(pendingIntent);
        // The notification is keyed by the pair (tag, id). A tagged message uses id 0, so a later
        // message with the same tag replaces the earlier one. An untagged message takes the
        // current milliseconds cast to int, keeping only the low 32 bits, possibly negative, so
        // each one gets its own entry.
        int idNotification = 0;
        if(tag == null || tag.isEmpty()){
            idNotification = (int) new Date().getTime();
        }
        notificationManager.notify(tag,idNotification, notificationBuilder.build());
    }
}
