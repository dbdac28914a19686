/*
 * Runs the login screen, where the login button sends either a login request or, after the
 * forgotten-password link is tapped, a password-reset request for the entered email through
 * SessionWS. Both requests answer to the single listener built in instantiateSessionWS, which
 * reads the shared resetPassword flag to tell them apart. A successful login that reports a new
 * version offers to download an APK with DownloadManager. downloadReceiver matches the completion
 * broadcast against downloadReference, turns the result into messages through checkStatus and
 * launches the package installer. The receiver only sees that broadcast while it is registered,
 * from onResume until onStop.
 */
package com.mirorix.miboleto;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.mirorix.miboleto.model.CustomVolleyError;
import com.mirorix.miboleto.utils.Utils;
import com.mirorix.miboleto.webservice.SessionWS;

import java.io.File;
import java.util.List;

public class LoginActivity extends AppCompatActivity {

    private SessionWS sessionWS;

    private Button mLoginButton, mCancelButton;
    private EditText mUserET, mPasswordET;
    private TextView mForgottenPwdTV, mSessionLabelTV;
    /**
     * True while the screen is in reset mode with the password field hidden; it picks the request
     * the login button sends and how the shared listener's success and error callbacks read the
     * answer.
     */
    private boolean resetPassword = false;
    /**
     * Set by downloadReceiver on any broadcast it gets; onResume then closes the activity, so
     * coming back from the installer does not show the login form again.
     */
    private boolean cancelUpdate = false;
    /**
     * Filled from the optional "email" intent extra and copied into the user field by initUI; when
     * it stays empty the field is left untouched.
     */
    private String preselectedMail = "";

    private ProgressDialog loadingPD;

    private DownloadManager manager;
    private DownloadManager.Request request;
    /**
     * Id returned by enqueue; the receiver ignores completion broadcasts carrying any other id.
     */
    private long downloadReference;
    /**
     * Written by checkStatus and read by the receiver's toast; they keep their last values between
     * broadcasts.
     */
    private String statusText, reasonText;
    private IntentFilter downloadFilter;
    /**
     * Copied from the login result and passed to Utils.checkMandatoryData when no new version is
     * reported.
     */
    private boolean mMandatoryData = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Read before initUI because initUI uses preselectedMail to prefill the user field.
        if (getIntent().hasExtra("email")) preselectedMail = getIntent().getStringExtra("email");
        initUI();
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button serves both modes, and resetPassword chooses the request.
                if (resetPassword) {
                    resetPassword();
                } else {
                    login();
                }
            }
        });
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In reset mode cancel only returns to the login form, restoring the password
                // field and link that the forgotten-password link hid; otherwise it closes the
                // screen.
                if (resetPassword) {
                    resetPassword = false;
                    mPasswordET.setVisibility(View.VISIBLE);
                    mForgottenPwdTV.setVisibility(View.VISIBLE);
                    mSessionLabelTV.setText(getString(R.string.LoginLabel));
                } else {
                    finish();
                }
            }
        });
        mForgottenPwdTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPassword = true;
                mPasswordET.setVisibility(View.GONE);
                mForgottenPwdTV.setVisibility(View.GONE);
                mSessionLabelTV.setText(R.string.resetPasswordLabel);
            }
        });
        // Built once here and reused by every registration in onResume.
        downloadFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((CustomFontApplication)getApplication()).getAnalytics().setCurrentScreen(this, "Login", this.getClass().getSimpleName());
        // Registered on each resume and removed on stop, so completion broadcasts that arrive
        // while the screen is stopped are not seen.
        this.registerReceiver(downloadReceiver, downloadFilter);
        if (cancelUpdate) finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.unregisterReceiver(downloadReceiver);
    }

    public void initUI() {
        // Created first so the listener exists before any button can send a request.
        instantiateSessionWS();
        ViewGroup mParent = (ViewGroup) findViewById(R.id.parentLayout);
        // Touching the background hides the keyboard; returning false lets the touch go on to
        // normal handling.
        mParent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (getCurrentFocus() != null) imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                return false;
            }
        });
        mSessionLabelTV = (TextView) findViewById(R.id.sessionTV);
        mLoginButton = (Button) findViewById(R.id.login_button);
        mCancelButton = (Button) findViewById(R.id.cancel_button);
        mUserET = (EditText) findViewById(R.id.user);
        if (!preselectedMail.isEmpty()) mUserET.setText(preselectedMail);
        mPasswordET = (EditText) findViewById(R.id.password);
        mForgottenPwdTV = (TextView) findViewById(R.id.forgottenPwd_TV);
        // ORs the underline bit into the existing flags so the other paint flags stay set.
        mForgottenPwdTV.setPaintFlags(mForgottenPwdTV.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    /**
     * Sends both fields only when Utils.isOnline reports a connection; the answer arrives later in
     * the listener from instantiateSessionWS, which dismisses loadingPD. Any exception is printed
     * and swallowed, leaving the screen unchanged.
     */
    public void login() {
        try {
            String user = mUserET.getText().toString();
            String password = mPasswordET.getText().toString();
            if (Utils.isOnline(this, true)) {
                // Recreates the service if it is missing, so login never calls a null sessionWS.
                if (sessionWS == null) instantiateSessionWS();
                sessionWS.login(user, password);
                // Shows a loading dialog only when none is visible, so repeated taps do not stack
                // dialogs.
                if (loadingPD == null || !loadingPD.isShowing()){
                    loadingPD = Utils.showLoadingDialog(this, true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends only the user field; unlike login it does not recreate sessionWS and depends on initUI
     * having created it.
     */
    public void resetPassword() {
        String user = mUserET.getText().toString();
        if (Utils.isOnline(this, true)) {
            sessionWS.resetPassword(user);
            if (loadingPD == null || !loadingPD.isShowing()){
                loadingPD = Utils.showLoadingDialog(this);
            }
        }
    }

    public void forceCrash(View view) {
        throw new RuntimeException("This is a crash");
    }

    /**
     * Deletes any earlier miBoleto.apk in the app's external Downloads directory, so the receiver,
     * which installs from that fixed path, picks up the new file and not an old one. It then
     * enqueues the request and keeps the returned id for the receiver.
     */
    public void downloadUpdate() {
        File parent = this.getExternalFilesDir("Downloads");
        File file = new File(parent, "miBoleto.apk");
        if (file.exists()) file.delete();
        request = new DownloadManager.Request(Uri.parse("https://updates.example/upload/miBoleto.apk"));
        request.setDescription("Actualización miBoleto");
        request.setTitle("miBoleto.apk");
        // Same directory and name that the receiver uses to build the install URI; the two must
        // stay in step.
        request.setDestinationInExternalFilesDir(this, "Downloads", "miBoleto.apk");
        manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        downloadReference = manager.enqueue(request);
    }

    /**
     * Turns a DownloadManager status and reason into Spanish texts stored in statusText and
     * reasonText, and reads the reason only for failed and paused downloads. For example,
     * STATUS_FAILED with ERROR_INSUFFICIENT_SPACE gives "DESCARGA ERRÓNEA" and "Memoria
     * insuficiente", which the receiver shows on two lines. Codes that match no case leave both
     * fields as they were.
     */
    public void checkStatus(int status, int reason) {
        switch (status) {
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
                        // An empty reason makes the receiver show the status alone.
                        reasonText = "";
                        break;
                }
                break;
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
                // Cleared so a reason from an earlier failure is not shown with the success text.
                reasonText = "";
                break;
        }
    }

    /**
     * Handles download-complete broadcasts: it closes the loading dialog, checks the finished
     * download's status and either hands the APK to the installer or ends the screen. It then
     * shows a toast with the status text.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Set for every broadcast whatever its id, so the next onResume closes the screen.
            cancelUpdate = true;
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                if (loadingPD != null) loadingPD.dismiss();
                // 0 is used when the extra is missing.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                if (downloadReference == downloadId) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    Cursor c = manager.query(query);
                    // An empty cursor means the download is no longer known; nothing is installed
                    // and the cursor is still closed below.
                    if (c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        int status = c.getInt(columnIndex);
                        int columnReason = c.getColumnIndex(DownloadManager.COLUMN_REASON);
                        int reason = c.getInt(columnReason);
                        checkStatus(status, reason);
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            File parent = getExternalFilesDir("Downloads");
                            File file = new File(parent, "miBoleto.apk");
                            // The authority string must match the FileProvider declared for this
                            // app, or getUriForFile throws.
                            Uri contentUri = FileProvider.getUriForFile(LoginActivity.this, "com.mirorix.miboleto.fileprovider", file);
                            Log.i("name =", file.getName());
                            Intent install = new Intent(Intent.ACTION_VIEW);
                            install.setDataAndType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? contentUri : Uri.fromFile(file), "application/vnd.android.package-archive");
                            // Starts the installer in its own task.
                            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // Let every app able to handle the install intent read the downloaded APK
                            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(install, PackageManager.MATCH_DEFAULT_ONLY);
                            for (int i = 0; i < resInfoList.size(); i++) {
                                ResolveInfo resolveInfo = resInfoList.get(i);
                                String packageName = resolveInfo.activityInfo.packageName;
                                grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                            startActivity(install);
                        } else {
                            // Any status other than success ends the screen after an error toast;
                            // the status toast below still follows.
                            Toast.makeText(LoginActivity.this, "ERROR en la actualización", Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }
                    c.close();
                }
            }
            // Runs for every broadcast and puts the reason on a second line when there is one.
            if (reasonText != null && !reasonText.equals("")) {
                Toast.makeText(LoginActivity.this, statusText + "\n" + reasonText, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(LoginActivity.this, statusText, Toast.LENGTH_LONG).show();
            }
            Log.i("DOWNLOAD", "Descarga finalizada");
        }
    };

    /**
     * Creates the service and attaches the one listener used for both login and password reset.
     * The callbacks read resetPassword at the moment the answer arrives to tell the two apart.
     */
    public void instantiateSessionWS() {
        sessionWS = new SessionWS(this);
        sessionWS.setOnLoginListener(new SessionWS.OnLoginListener() {
            @Override
            public void onSuccess(boolean mandatoryData, boolean newVersion) {
                mMandatoryData = mandatoryData;
                if (loadingPD != null) loadingPD.dismiss();
                // Order of checks: a reset answer wins, then a new version, and only otherwise the
                // mandatory-data check.
                if (resetPassword) {
                    Utils.showCustomAlertDialog(LoginActivity.this, getString(R.string.resetPasswordAlertTitle),
                            getString(R.string.okResetPassword), getString(android.R.string.ok), true);
                } else if (newVersion) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                    // The dialog is created before its custom view so the click handlers can
                    // capture it and dismiss it.
                    final AlertDialog dialogAD = builder.create();
                    LinearLayout dialogLL = (LinearLayout) dialogAD.getLayoutInflater().inflate(R.layout.alert_dialog, null, false);
                    TextView titleTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_titleTV);
                    titleTV.setText(getString(R.string.title_alertAD));
                    TextView messageTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_messageTV);
                    messageTV.setText(getString(R.string.newVersion));
                    TextView cancelTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_cancelTV);
                    cancelTV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogAD.dismiss();
                            // Refusing the update closes the screen instead of going on to the
                            // mandatory-data check.
                            finish();
                        }
                    });
                    TextView okTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_okTV);
                    okTV.setText(getString(android.R.string.ok));
                    okTV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogAD.dismiss();
                            // The loading dialog stays up until the receiver dismisses it on
                            // completion.
                            if (loadingPD == null || !loadingPD.isShowing()){
                                loadingPD = Utils.showLoadingDialog(LoginActivity.this);
                            }
                            downloadUpdate();
                        }
                    });
                    // Backing out of the dialog also closes the screen, the same as cancel.
                    dialogAD.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            dialogAD.dismiss();
                            finish();
                        }
                    });
                    dialogAD.setView(dialogLL);
                    // Not shown while the activity is finishing, since attaching a dialog to a
                    // finishing activity can fail.
                    if (!LoginActivity.this.isFinishing()) {
                        dialogAD.show();
                    }
                } else {
                    Utils.checkMandatoryData(LoginActivity.this, mMandatoryData);
                }
            }

            @Override
            public void onError(CustomVolleyError err) {
                // Every error path clears the password field when OK is pressed; the message
                // depends first on code 500, then on reset mode.
                if (loadingPD != null) {
                    loadingPD.dismiss();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                final AlertDialog dialogAD = builder.create();
                LinearLayout dialogLL = (LinearLayout) dialogAD.getLayoutInflater().inflate(R.layout.alert_dialog, null, false);
                TextView titleTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_titleTV);
                TextView messageTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_messageTV);
                TextView cancelTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_cancelTV);
                // Errors offer only OK, so the cancel view is hidden while keeping its space in
                // the layout.
                cancelTV.setVisibility(View.INVISIBLE);
                TextView okTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_okTV);
                okTV.setText(getString(android.R.string.ok));
                // A server error takes priority over the reset or login split: a reset attempt
                // answered with "500" shows the connection message, not the reset error.
                if (err.getCode().equals("500")) {
                    titleTV.setText(getString(R.string.title_alertAD));
                    messageTV.setText(getString(R.string.serverConexionError));
                    okTV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogAD.dismiss();
                            mPasswordET.setText("");
                        }
                    });
                } else if (resetPassword) {
                    titleTV.setText(getString(R.string.title_errorAD));
                    messageTV.setText(getString(R.string.errorResetPassword));
                    okTV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogAD.dismiss();
                            mPasswordET.setText("");
                        }
                    });
                } else {
                    titleTV.setText(getString(R.string.title_errorAD));
                    messageTV.setText(getString(R.string.errorLogin));
                    okTV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogAD.dismiss();
                            mPasswordET.setText("");
                        }
                    });
                }
                dialogAD.setView(dialogLL);
                // Not cancelable, so the user has to press OK, and the password clearing always
                // runs.
                dialogAD.setCancelable(false);
                if (!LoginActivity.this.isFinishing()) {
                    dialogAD.show();
                }
            }
        });
    }
}
