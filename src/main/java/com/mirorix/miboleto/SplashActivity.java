/*
 * Runs the launch sequence of the app. After a 1.5 second delay it checks the screen width, the
 * minimum Android version and connectivity, registers for push messages, makes sure a valid
 * certificate file exists, and then routes on a stored session token. With a token, a session
 * check runs; on success it either offers an update or loads the price list, and on failure it
 * routes by error code. Accepting an update enqueues a DownloadManager download. A receiver
 * registered in onResume catches its completion, checks the APK's package name and signatures, and
 * only then opens the installer. The fields loadingPD, cancelUpdate, mMandatoryData and
 * downloadReference carry state between these asynchronous callbacks.
 */
package com.mirorix.miboleto;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.mirorix.miboleto.model.CustomVolleyError;
import com.mirorix.miboleto.utils.Constants;
import com.mirorix.miboleto.utils.Utils;
import com.mirorix.miboleto.webservice.ClientWS;
import com.mirorix.miboleto.webservice.ConfigWS;
import com.mirorix.miboleto.webservice.SessionWS;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class SplashActivity extends AppCompatActivity {

    /***************************************
     ******** Objetos a registrar  *********
     ***************************************/
    private ProgressDialog loadingPD;
    /**
     * Created lazily by instantiateSessionWS the first time getToken needs it, so its listener is
     * attached once and reused on later calls.
     */
    private SessionWS checkSession;
    /**
     * Created lazily on the first successful session check that reports no new version;
     * loadPriceList results arrive at the listener set in instantiateConfigWS.
     */
    private ConfigWS configWS;
    /**
     * Set by the download receiver on every broadcast it gets. onResume then finishes the
     * activity, so coming back from the installer or an error closes the splash.
     */
    private boolean cancelUpdate = false;
    /**
     * Copied from the session check's success callback and used later by the price-list callback,
     * bridging two separate asynchronous requests.
     */
    private boolean mMandatoryData = false;

    /* Objetos necesarios para descargar la actualización */
    private DownloadManager manager;
    private DownloadManager.Request request;
    /**
     * Id returned by enqueue in downloadUpdate. The receiver compares it with the broadcast's
     * download id, so completions of other downloads skip the install step.
     */
    private long downloadReference;
    /**
     * Filled by checkStatus and shown in the toast at the end of onReceive. Status branches that
     * set no reason leave reasonText holding whatever an earlier call stored.
     */
    private String statusText;
    private String reasonText;
    /**
     * Built in onCreate, before the first onResume registers the receiver with it.
     */
    private IntentFilter downloadFilter;
    /**
     * Handles the DownloadManager completion broadcast. It looks up the matching download,
     * installs the APK only when it succeeded and is signed like this app, and always ends with a
     * status toast.
     */
    private BroadcastReceiver downloadReceiver =  new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Set before the action is even checked, so any broadcast delivered here makes the
            // next onResume finish the activity.
            cancelUpdate = true;
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                if(loadingPD != null) loadingPD.dismiss();
                DownloadManager.Query query = new DownloadManager.Query();
                // Falls back to 0 when the broadcast carries no download id.
                long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                if (downloadReference == referenceId) {
                    query.setFilterById(referenceId);
                    Cursor cursor = manager.query(query);

                    // If the cursor is empty, neither the installer nor the error toast runs; only
                    // the status toast below appears.
                    if (cursor.moveToFirst()) {
                        int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        int status = cursor.getInt(statusIndex);
                        int reasonIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                        int reason = cursor.getInt(reasonIndex);
                        // Converts the numeric status and reason codes into the Spanish texts that
                        // the closing toast shows.
                        checkStatus(status, reason);
                        // Rebuilds the path from the same directory and file name that
                        // downloadUpdate gave as the destination, instead of reading it from the
                        // cursor.
                        File path = getExternalFilesDir("Downloads");
                        final File file = new File(path, "miBoleto.apk");
                        // Both conditions must hold. A failed download, or an archive whose
                        // package name or signatures differ from the installed app, gets an error
                        // toast and closes the activity instead.
                        if (status == DownloadManager.STATUS_SUCCESSFUL && hasSameSignature(file)) {
                            Log.i("name =", file.getName());

                            Intent updateIntent;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Uri fileuri = FileProvider.getUriForFile(SplashActivity.this, "com.mirorix.miboleto.fileprovider", file);
                                updateIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                                updateIntent.setData(fileuri);
                                updateIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                            else {
                                // Older releases accept a plain file URI, as long as the APK MIME
                                // type is set so the package installer handles it.
                                Uri fileuri = Uri.fromFile(file);
                                updateIntent = new Intent(Intent.ACTION_VIEW);
                                updateIntent.setDataAndType(fileuri, "application/vnd.android.package-archive");
                                updateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            }
                            startActivity(updateIntent);
                        }
                        else {
                            Toast.makeText(SplashActivity.this, "ERROR en la actualización", Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }
                    // Closed on both the install path and the error path once the row has been
                    // read.
                    cursor.close();
                }
            }
            // Appends the reason only when there is one. For example, a failure with
            // ERROR_INSUFFICIENT_SPACE shows "DESCARGA ERRÓNEA" and "Memoria insuficiente" on two
            // lines.
            if (reasonText != null && !reasonText.equals("")) {
                Toast.makeText(SplashActivity.this, statusText + "\n" + reasonText, Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(SplashActivity.this, statusText, Toast.LENGTH_LONG).show();
            }
            Log.i("DOWNLOAD", "Descarga finalizada");
        }
    };


    @Override
    protected void onCreate(final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        ((CustomFontApplication)getApplication()).getAnalytics().setCurrentScreen(this, "Splash", this.getClass().getSimpleName());
        // Notification channels exist only from API 26 (O), and the NotificationChannel
        // constructor is unavailable below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannels();
        }
        /* Edge to edge mode */
        Utils.setTransparentStatusBar(this);

        setContentView(R.layout.activity_splash);
        AppEventsLogger.activateApp(getApplication());
        // The hash it returns is ignored here; the call only logs the signing hashes.
        printKeyHash(this);

        /* Descarga actualización aplicación */
        downloadFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The work runs 1500 ms later on the main thread, which keeps the splash layout visible
        // meanwhile. It runs even if the activity has started finishing, so each dialog below
        // checks isFinishing first.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                /* Detección tamaño de pantalla */
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                Log.i("WIDTH", Integer.toString(displayMetrics.widthPixels));
                // Screens narrower than 500 pixels lower the shared Constants.match_length to 20.
                // Wider screens keep whatever value it already had.
                if(displayMetrics.widthPixels < 500) {
                    /* Ajustamos el tamaño del texto de la búsqueda */
                    Constants.match_length = 20;
                }

                /* Comprobación versión móvil mínima (Android 4.1) */
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    // Shown below API 16 (Jelly Bean); none of the network or session steps run in
                    // that case.
                    final AlertDialog.Builder alertDialogBuilderAPI = new AlertDialog.Builder(SplashActivity.this);
                    final AlertDialog dialogAPI = alertDialogBuilderAPI.create();
                    LayoutInflater inflaterAPI = dialogAPI.getLayoutInflater();
                    LinearLayout alertDialogViewAPI = (LinearLayout) inflaterAPI.inflate(R.layout.alert_dialog, null, false);
                    TextView alertTitleTV = alertDialogViewAPI.findViewById(R.id.alert_dialog_titleTV);
                    alertTitleTV.setText(getString(R.string.title_errorAD));
                    TextView alertMessageTV = (TextView) alertDialogViewAPI.findViewById(R.id.alert_dialog_messageTV);
                    alertMessageTV.setText(getString(R.string.message_errorminversion));
                    TextView cancelTV = (TextView) alertDialogViewAPI.findViewById(R.id.alert_dialog_cancelTV);
                    // Cancel is hidden, and INVISIBLE keeps its space in the layout.
                    // setCancelable(false) blocks back and outside taps, so OK, which finishes the
                    // activity, is the only way out.
                    cancelTV.setVisibility(View.INVISIBLE);
                    TextView positiveTV = (TextView) alertDialogViewAPI.findViewById(R.id.alert_dialog_okTV);
                    positiveTV.setText(getString(android.R.string.ok));
                    positiveTV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialogAPI.dismiss();
                            finish();
                        }
                    });
                    dialogAPI.setView(alertDialogViewAPI);
                    dialogAPI.setCancelable(false);
                    // The delayed task can run after the activity has begun finishing, when
                    // showing a window is no longer valid.
                    if(!isFinishing()) dialogAPI.show();
                }
                else {
                    /* Comprobación de acceso a la conexión de datos */
                    if (!Utils.isOnline(getApplicationContext(), false)) {
                        /* Utilizar el AlertDialog con el layout personalizado */
                        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SplashActivity.this);
                        final AlertDialog dialog = alertDialogBuilder.create();
                        LayoutInflater inflater = dialog.getLayoutInflater();
                        LinearLayout alertDialogView = (LinearLayout) inflater.inflate(R.layout.alert_dialog, null, false);
                        TextView alertTitleTV = alertDialogView.findViewById(R.id.alert_dialog_titleTV);
                        alertTitleTV.setText(getString(R.string.title_errorAD));
                        TextView alertMessageTV = (TextView) alertDialogView.findViewById(R.id.alert_dialog_messageTV);
                        alertMessageTV.setText(getString(R.string.message_errorDataConnectionAD));
                        TextView cancelTV = (TextView) alertDialogView.findViewById(R.id.alert_dialog_cancelTV);
                        cancelTV.setVisibility(View.INVISIBLE);
                        TextView positiveTV = (TextView) alertDialogView.findViewById(R.id.alert_dialog_okTV);
                        positiveTV.setText(getString(android.R.string.ok));
                        positiveTV.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                        dialog.setView(alertDialogView);
                        dialog.setCancelable(false);
                        // Same blocking pattern as the version dialog: with no data connection,
                        // the only exit is OK, which closes the app.
                        if (!isFinishing()) dialog.show();
                    } else {
                        /* Comprobación certificado y token de vendedor */
                        /* push-woosh: obtenemos token de registro */
                        FirebaseInstanceId.getInstance().getInstanceId()
                                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                                    @Override
                                    public void onSuccess(InstanceIdResult instanceIdResult) {
                                        // The token is stored locally, then sent to the backend,
                                        // and the device is subscribed to the app's messaging
                                        // topic.
                                        String pushwooshToken = instanceIdResult.getToken();
                                        Utils.setPWToken(SplashActivity.this, pushwooshToken);
                                        updateTokenPushwoosh(pushwooshToken);
                                        FirebaseMessaging.getInstance().subscribeToTopic("miBoleto");
                                    }
                                });
                        /* Check certificado */
                        File certFile = new File(getFilesDir().getAbsolutePath() + "/certificado.crt");
                        // A missing certificate and one that Utils.isValidCertificate rejects both
                        // trigger a fresh download. A loading dialog is created only when none is
                        // showing, to avoid stacking a second one.
                        if (!certFile.exists()) {
                            if (loadingPD == null || (loadingPD != null && !loadingPD.isShowing()))
                                loadingPD = Utils.showLoadingDialog(SplashActivity.this);
                            downloadCertificate();
                        } else {
                            /* Comprobación de validez */
                            if (!Utils.isValidCertificate(certFile.getAbsolutePath())) {
                                if (loadingPD == null || (loadingPD != null && !loadingPD.isShowing()))
                                    loadingPD = Utils.showLoadingDialog(SplashActivity.this);
                                downloadCertificate();
                            }
                        }
                        // Runs right away, without waiting for the certificate download started
                        // above.
                        getToken();
                    }
                }
            }
        }, 1500);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Registered on every resume and paired with the unregister in onStop, so the receiver
        // stays registered while the installer or another screen covers this one only partly.
        registerReceiver(downloadReceiver, downloadFilter);
        // After the download receiver has fired, returning to this activity closes it instead of
        // replaying the launch steps.
        if(cancelUpdate) finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissed so the dialog does not outlive the visible activity. Later steps create a new
        // one through their isShowing checks.
        if(loadingPD != null && loadingPD.isShowing()) loadingPD.dismiss();
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered; catching it lets onStop finish normally in that case.
            unregisterReceiver(downloadReceiver);
        }
        catch(IllegalArgumentException ignored) {
        }
    }

    /**
     * Sends the push token to the backend through ClientWS. Success and error are only logged, so
     * a failure never changes the launch flow.
     */
    private void updateTokenPushwoosh(String token) {
        final ClientWS clientWS = new ClientWS(SplashActivity.this);
        clientWS.setOnModifyDataListener(new ClientWS.OnModifyDataListener() {
            @Override
            public void onSuccess(boolean mandatoryData) {
                Log.d("PWToken", "Token updated");
            }

            @Override
            public void onError(CustomVolleyError error) {
                Log.d("PWToken", error.getMessage());
            }
        });
        // Nothing is sent while offline; the token still sits in local storage from the caller's
        // setPWToken call.
        if(Utils.isOnline(SplashActivity.this, true)) clientWS.setPWToken(token);
    }

    /**
     * Builds the channel whose id and name come from string resources, with default importance,
     * vibration, lights and the default notification sound tagged as notification audio.
     */
    private void createNotificationChannels() {
        // Crear canales de notificación
        String id = getString(R.string.s_firebase_channelid);
        String name = getString(R.string.s_firebase_channelname);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel mChannel = new NotificationChannel(id, name, importance);

        //Setup Channel
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();

        mChannel.enableVibration(true);
        mChannel.enableLights(true);
        mChannel.setSound(soundUri,audioAttributes);

        //Create Channel
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // Without a NotificationManager the channel is silently not created, and the launch
        // continues.
        if(notificationManager == null) return;

        notificationManager.createNotificationChannel(mChannel);
    }

    /* Facebook Key Hash */
    public static String printKeyHash(Context context) {
        PackageInfo packageInfo;
        String key = null;
        try {
            //getting application package name, as defined in manifest
            String packageName = context.getApplicationContext().getPackageName();

            //Retriving package info
            packageInfo = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);

            Log.e("Package Name=", context.getApplicationContext().getPackageName());

            // key is overwritten on each pass, so with several signatures only the last one is
            // returned.
            for (Signature signature : packageInfo.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Base64.DEFAULT output ends with a newline.
                key = new String(Base64.encode(md.digest(), Base64.DEFAULT));

                Log.e("Key Hash=", key);
            }
        } catch (PackageManager.NameNotFoundException e1) {
            Log.e("Name not found", e1.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.e("No such an algorithm", e.toString());
        } catch (Exception e) {
            Log.e("Exception", e.toString());
        }

        return key;
    }


    /**
     * Fetches the certificate text with a Volley GET and overwrites certificado.crt in internal
     * storage. No error listener is passed, so a failed request leaves the old file, or no file,
     * in place.
     */
    public void downloadCertificate() {
        VolleySingleton.getInstance(this).addToRequestQueue(new StringRequest("https://backend.ticketsapp.example/api/0.1/certificado", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Written with the platform default charset from getBytes, replacing any
                    // previous contents.
                    FileOutputStream out = new FileOutputStream(new File(getFilesDir(), "certificado.crt"));
                    out.write(response.getBytes());
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, null));
    }

    /**
     * Returns true only if the archive parses, its package name equals this app's, it has at least
     * one signature, and its signature array equals the installed one element by element in order.
     * A missing installed package gives false.
     */
    private boolean hasSameSignature(File apk) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || !getPackageName().equals(archive.packageName)) return false;
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return archive.signatures != null && archive.signatures.length > 0
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void getToken(){
        // An absent token reads as "" and sends the user to MainActivity.
        SharedPreferences spSession = getApplicationContext().getSharedPreferences("session", MODE_PRIVATE);
        // Stored under the "session" preferences with key "token".
        String token = spSession.getString("token", "");
        Log.i("token", token);
        if (token.isEmpty()) {
            Intent intent_login = new Intent(this, MainActivity.class);
            intent_login.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent_login);
            finish();
        }
        else {
            // The dialog stays up until a session callback dismisses it or onPause does.
            if(loadingPD == null || (loadingPD != null && !loadingPD.isShowing())) loadingPD = Utils.showLoadingDialog(SplashActivity.this);
            // Lazy creation keeps a single SessionWS, and so a single listener, across repeated
            // calls.
            if(checkSession == null) instantiateSessionWS();
            checkSession.checkSession();
        }
    }

    /**
     * Deletes any earlier APK first, so the fixed path that the receiver rebuilds points to the
     * new download.
     */
    public void downloadUpdate() {
        File path = getExternalFilesDir("Downloads");
        File file = new File(path, "miBoleto.apk");
        if(file.exists()) {
            file.delete();
        }

        request = new DownloadManager.Request(Uri.parse("http://backend.example/upload/update.apk"));
        // Only logs the shared storage root; the request below writes to the app-specific
        // directory instead.
        Log.i("PATH:", Environment.getExternalStorageDirectory().getAbsolutePath());
        request.setDescription("Actualización miBoleto");
        request.setTitle("miBoleto.apk");
        // App-specific external directory "Downloads" with the same file name the receiver
        // expects.
        request.setDestinationInExternalFilesDir(this, "Downloads", "miBoleto.apk");
        manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue starts the download asynchronously; completion arrives later through
        // downloadReceiver.
        downloadReference = manager.enqueue(request);
    }

    /**
     * Translates DownloadManager status and reason codes into the two toast texts. For example,
     * STATUS_PAUSED with PAUSED_QUEUED_FOR_WIFI gives "DESCARGA EN PAUSA" and "Esperando conexión
     * WIFI...". Codes not listed leave the fields unchanged.
     */
    public void checkStatus(int status, int reason) {
        switch (status) {
            case DownloadManager.STATUS_PAUSED:
                statusText = "DESCARGA EN PAUSA";
                switch (reason) {
                    case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                        reasonText = "Esperando conexión WIFI...";
                        break;
                    case DownloadManager.PAUSED_UNKNOWN:
                        reasonText = "";
                        break;
                    case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                        reasonText = "Esperando conexión...";
                        break;
                    case DownloadManager.PAUSED_WAITING_TO_RETRY:
                        reasonText = "Esperando conexión...";
                        break;
                }
                break;
            case DownloadManager.STATUS_PENDING:
                statusText = "Descarga pendiente";
                break;
            case DownloadManager.STATUS_RUNNING:
                statusText = "Descarga en curso";
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                statusText = "Descarga correcta";
                // Clears any reason left by an earlier call, so a successful download shows only
                // its status.
                reasonText = "";
                break;
            case DownloadManager.STATUS_FAILED:
                statusText = "DESCARGA ERRÓNEA";
                switch (reason) {
                    case DownloadManager.ERROR_CANNOT_RESUME:
                        reasonText = "La descarga no puede continuar";
                        break;
                    case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                        reasonText = "Dispositivo no encontrado";
                        break;
                    case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                        reasonText = "El archivo ya existe";
                        break;
                    case DownloadManager.ERROR_FILE_ERROR:
                        reasonText = "Error en el archivo";
                        break;
                    case DownloadManager.ERROR_HTTP_DATA_ERROR:
                        reasonText = "Error en la conexión HTTP";
                        break;
                    case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                        reasonText = "Memoria insuficiente";
                        break;
                    case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                        reasonText = "Demasiadas redirecciones";
                        break;
                    case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                        reasonText = "Error HTTP";
                        break;
                    case DownloadManager.ERROR_UNKNOWN:
                        reasonText = "";
                        break;
                }
                break;
        }
    }

    /**
     * Wires the session check's callbacks. Success either offers the update or loads the price
     * list. A 401 error goes to MainActivity, a 500 shows the server error alert, and any other
     * error shows its message and closes.
     */
    public void instantiateSessionWS() {
        checkSession = new SessionWS(this);
        try {
            checkSession.setOnLoginListener(new SessionWS.OnLoginListener() {
                @Override
                public void onSuccess(boolean mandatoryData, boolean newVersion) {
                    // Saved before branching, because the price-list callback that uses it runs
                    // later.
                    mMandatoryData = mandatoryData;
                    if(newVersion) {
                        final AlertDialog.Builder alertDialogBuilderUpdate = new AlertDialog.Builder(SplashActivity.this);
                        final AlertDialog dialogUpdate = alertDialogBuilderUpdate.create();
                        LayoutInflater inflaterUpdateAD = dialogUpdate.getLayoutInflater();
                        LinearLayout alertDialogViewUpdate = (LinearLayout) inflaterUpdateAD.inflate(R.layout.alert_dialog, null, false);
                        TextView titleTV = alertDialogViewUpdate.findViewById(R.id.alert_dialog_titleTV);
                        titleTV.setText(getString(R.string.title_updateAD));
                        TextView messageTV = (TextView) alertDialogViewUpdate.findViewById(R.id.alert_dialog_messageTV);
                        messageTV.setText(getString(R.string.newVersion));
                        TextView cancelTV = (TextView) alertDialogViewUpdate.findViewById(R.id.alert_dialog_cancelTV);
                        // Declining the update closes the app instead of continuing with the old
                        // version.
                        cancelTV.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialogUpdate.dismiss();
                                finish();
                            }
                        });
                        TextView okTV = (TextView) alertDialogViewUpdate.findViewById(R.id.alert_dialog_okTV);
                        okTV.setText(getString(android.R.string.ok));
                        okTV.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialogUpdate.dismiss();
                                // Keeps a loading dialog up during the download; the receiver
                                // dismisses it on completion, or onPause does.
                                if(loadingPD == null || (loadingPD != null && !loadingPD.isShowing())) loadingPD = Utils.showLoadingDialog(SplashActivity.this);
                                downloadUpdate();
                            }
                        });
                        // The update dialog is cancelable, so back or an outside tap lands here
                        // and closes the app just like Cancel.
                        dialogUpdate.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                dialogUpdate.dismiss();
                                finish();
                            }
                        });
                        dialogUpdate.setView(alertDialogViewUpdate);
                        if(!isFinishing()) dialogUpdate.show();
                    }
                    else {
                        // The price list loads only while online; configWS is created on the first
                        // pass.
                        if(Utils.isOnline(SplashActivity.this, true)) {
                            if (configWS == null) instantiateConfigWS();
                            configWS.loadPriceList();
                        }
                    }
                }

                @Override
                public void onError(CustomVolleyError error) {
                    // Dismissed first, because every branch below either leaves this screen or
                    // shows another dialog.
                    if(loadingPD != null) loadingPD.dismiss();
                    switch (error.getCode()) {
                        // An unauthorized session is sent to MainActivity, which is also where
                        // getToken sends users with no stored token.
                        case "401":
                            Intent intent_login = new Intent(SplashActivity.this, MainActivity.class);
                            intent_login.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent_login);
                            finish();
                            break;
                        case "500":
                            // This is the only branch that does not finish the activity itself.
                            Utils.serverErrorAlert(SplashActivity.this, true);
                            break;
                        default:
                            Toast.makeText(SplashActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                            finish();
                            break;
                    }
                }
            });
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wires the price-list callbacks. Success hands the mandatory-data flag saved by the session
     * step to Utils.checkMandatoryData, and errors follow the same code routing as the session
     * check.
     */
    public void instantiateConfigWS() {
        configWS = new ConfigWS(this);
        try {
            configWS.setOnPriceListReadyListener(new ConfigWS.OnPriceListReadyListener() {
                @Override
                public void onSuccess() {
                    // mMandatoryData was set in the session callback, which always runs before
                    // loadPriceList is called.
                    Utils.checkMandatoryData(SplashActivity.this, mMandatoryData);
                }

                @Override
                public void onError(CustomVolleyError error) {
                    // Same routing as the session errors: 401 goes to MainActivity, 500 shows the
                    // server alert, anything else shows a toast and closes.
                    if (loadingPD != null) loadingPD.dismiss();
                    switch (error.getCode()) {
                        case "401":
                            Intent intent_login = new Intent(SplashActivity.this, MainActivity.class);
                            intent_login.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent_login);
                            finish();
                            break;
                        case "500":
                            Utils.serverErrorAlert(SplashActivity.this, true);
                            break;
                        default:
                            Toast.makeText(SplashActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                            finish();
                            break;
                    }
                }
            });
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

}
