/*
 * Robolectric tests that drive the app from the splash through sign-in, registration, password
 * reset, Facebook login, push tokens and update offers, against the backend process that
 * StandInBackend starts. Each test inherits AppDriver's helpers to launch the splash, take the
 * next started activity and idle the main looper until a condition holds. The private helpers at
 * the end build on those helpers to reach the main, log-in and register screens, type into fields
 * and wait for a dialog showing a given text. The session lives in the "session" shared
 * preferences, so several tests clear them to get back onto the signed-out path.
 */
package com.mirorix.miboleto;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.google.firebase.messaging.RemoteMessage;
import com.mirorix.miboleto.account.UserDataActivity;
import com.mirorix.miboleto.model.CustomParser;
import com.mirorix.miboleto.utils.Constants;
import com.mirorix.miboleto.utils.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import static com.mirorix.miboleto.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 3: signing in, from the app's start, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppDriver {

    @Test
    public void storedSessionOpensTabsWithTheStandInsPricesAndAnUnknownTokenGoesToMain() {
        // Zeroing both prices first makes the asserts below prove that signing in loads them,
        // rather than passing on whatever values were already there.
        Constants.PrimitivaBetPrice = 0;
        Constants.QuinielaBetPrice = 0;
        signedIn();
        assertEquals(1.0, Constants.PrimitivaBetPrice, 0);
        assertEquals(0.75, Constants.QuinielaBetPrice, 0);

        // A token the backend does not know makes the splash's session check fail, so the app must
        // route to MainActivity instead of the tabs.
        app().getSharedPreferences("session", 0).edit().putString("token", "caducado").commit();
        launch();
        // Idling 1600 ms after a launch gives the splash time to finish before next() looks for
        // the following activity.
        idleFor(1600);
        assertTrue(next(10000) instanceof MainActivity);
    }

    @Test
    public void theSplashStoresTheBackendsCertificateAndChecksTheSessionOnce() throws Exception {
        signedIn();
        final File cert = new File(app().getFilesDir(), "certificado.crt");
        // The certificate file appears after the splash has run, so the test idles until it exists
        // (up to 10000 ms) before comparing contents.
        assertTrue(idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cert.exists();
            }
        }, 10000));
        InputStream raw = app().getResources().openRawResource(R.raw.certificado);
        // The \A delimiter makes the Scanner return the whole raw resource as one token, and both
        // sides are trimmed so a trailing newline alone cannot fail the comparison.
        assertEquals(new Scanner(raw).useDelimiter("\\A").next().trim(),
                new String(Files.readAllBytes(cert.toPath()), StandardCharsets.UTF_8).trim());
        assertTrue(Utils.isValidCertificate(cert.getPath()));

        launch();
        idleFor(1600);
        assertTrue(next(10000) instanceof TabsActivity);
        // A second started activity within 3000 ms would mean the session was checked and acted on
        // more than once.
        assertNull(next(3000));
    }

    @Test
    public void registerLeadsToLogInWithTheEmailAndARegisteredEmailIsRefused() {
        // The nanoTime suffix keeps the email new to the backend's data, so this first
        // registration is never refused as a duplicate.
        String email = "nuevo" + System.nanoTime() + "@correo.example";
        Activity register = register(email, "secreto1", "secreto1", true);
        // A successful registration first offers the promotional code dialog, and cancelling it
        // skips the code and leads on to the register confirmation alert.
        assertTrue(dialogTexts().contains(getString(R.string.dialog_promotional_code_title)));
        dialog().findViewById(R.id.alert_dialog_cancelTV).performClick();
        assertTrue(waitDialog(getString(R.string.registerAlertTitle)));
        dialog().findViewById(R.id.alert_dialog_okTV).performClick();
        Activity login = next(2000);
        assertTrue(login instanceof LoginActivity);
        // The log-in screen comes up with the registered email already filled in, and the register
        // screen is finishing behind it.
        assertEquals(email, text(login, R.id.user));
        assertTrue(register.isFinishing());

        // Registering the same email again passes through the code dialog once more, but ends in
        // the duplicate-account toast instead of the confirmation alert.
        register(email, "secreto2", "secreto2", true);
        dialog().findViewById(R.id.alert_dialog_cancelTV).performClick();
        assertTrue(idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Ya existe una cuenta con este email".equals(ShadowToast.getTextOfLatestToast());
            }
        }, 10000));
    }

    @Test
    public void registerWithAFriendsCodeCreditsItAndAnUnknownCodeIsMarked() {
        TabsActivity tabs = signedIn();
        // The promos screen shows the signed-in user's own code, and its first space-separated
        // word is used below as a friend's code for a fresh account.
        shadowOf(tabs).clickMenuItem(R.id.action_promos);
        final Activity promos = next(5000);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextView) promos.findViewById(R.id.codProm)).length() > 0;
            }
        }, 10000);
        String friend = text(promos, R.id.codProm).split(" ")[0];
        // Clearing the session signs the first user out, so register() starts again from the main
        // screen.
        app().getSharedPreferences("session", 0).edit().clear().commit();

        String email = "nuevo" + System.nanoTime() + "@correo.example";
        register(email, "secreto1", "secreto1", true);
        Dialog codeDialog = dialog();
        final EditText codeET = (EditText) codeDialog.findViewById(R.id.codeET);
        // A code the backend does not know is flagged on the field itself, and the dialog stays
        // open so the user can try again.
        codeET.setText("AMIGO999999");
        codeDialog.findViewById(R.id.alert_dialog_okTV).performClick();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return codeET.getError() != null;
            }
        }, 10000);
        assertEquals("Código no válido", String.valueOf(codeET.getError()));
        assertTrue(codeDialog.isShowing());

        // Retrying in the same dialog with the friend's real code lets the registration complete.
        codeET.setText(friend);
        codeDialog.findViewById(R.id.alert_dialog_okTV).performClick();
        assertTrue(waitDialog(getString(R.string.registerAlertTitle)));
        dialog().findViewById(R.id.alert_dialog_okTV).performClick();
        Activity login = next(2000);
        type(login, R.id.password, "secreto1");
        login.findViewById(R.id.login_button).performClick();
        assertTrue(waitDialog(getString(R.string.errorMandatoryData)));
        // The balance is 21,00, one more than the 20,00 the log-in test expects for an account
        // from newAccount(), and that extra amount is the friend's code being credited.
        assertEquals("21,00", Utils.getBalance(app()));
    }

    @Test
    public void registerChecksTermsEmptyFieldsMatchingPasswordsAndLength() {
        String email = "nuevo" + System.nanoTime() + "@correo.example";
        Activity register = register(email, "secreto1", "secreto1", false);
        // Each row holds the password, the repeated password, a terms marker (empty leaves the box
        // unchecked) and the alert text expected. The rows run in order on the same screen.
        String[][] cases = {{"secreto1", "secreto1", "", getString(R.string.cb_termsycond_error)},
                {"", "secreto1", "t", getString(R.string.userPasswordRequired)},
                {"secreto1", "secreto2", "t", getString(R.string.samePassword)},
                {"corta", "corta", "t", getString(R.string.passwordMinCharacters)}};
        for (String[] c : cases) {
            type(register, R.id.password, c[0]);
            type(register, R.id.repeatPassword, c[1]);
            ((CheckBox) register.findViewById(R.id.cbTermyCond)).setChecked(!c[2].isEmpty());
            register.findViewById(R.id.register_button).performClick();
            assertTrue(dialogTexts().contains(c[3]));
            // The repeated field keeps its text only in the unchecked-terms case, while each
            // password error empties it.
            assertEquals(c[2].isEmpty() ? c[1] : "", text(register, R.id.repeatPassword));
            dialog().findViewById(R.id.alert_dialog_okTV).performClick();
        }
        // The email field survives all four refused attempts.
        assertEquals(email, text(register, R.id.user));
    }

    @Test
    public void logInStoresTheSessionAndAWrongPasswordShowsErrorLogin() {
        String email = newAccount();
        app().getSharedPreferences("session", 0).edit().clear().commit();
        Activity login = logInScreen();
        if (login.getCurrentFocus() != null) login.getCurrentFocus().clearFocus();
        // Focus is cleared and a touch-down at (1, 1) is sent to the parent layout, so the
        // screen's touch handling on an unfocused form runs before the fields are filled.
        login.findViewById(R.id.parentLayout).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        type(login, R.id.user, email);
        type(login, R.id.password, "secreto2");
        login.findViewById(R.id.login_button).performClick();
        assertTrue(waitDialog(getString(R.string.errorLogin)));
        dialog().findViewById(R.id.alert_dialog_okTV).performClick();
        // Dismissing the wrong-password alert leaves the password field empty, ready for a new
        // attempt.
        assertEquals("", text(login, R.id.password));

        type(login, R.id.password, "secreto1");
        login.findViewById(R.id.login_button).performClick();
        assertTrue(next(10000) instanceof TabsActivity);
        // A stored token and the 20,00 balance, which Utils.getBalance returns with a decimal
        // comma, show that the log-in answer was saved locally.
        assertFalse(app().getSharedPreferences("session", 0).getString("token", "").isEmpty());
        assertEquals("20,00", Utils.getBalance(app()));
    }

    @Test
    public void resetPasswordAcceptsARegisteredEmailOnly() {
        String email = newAccount();
        app().getSharedPreferences("session", 0).edit().clear().commit();
        Activity login = logInScreen();
        // The forgotten-password link puts the same screen into reset mode, where the log-in
        // button asks for a reset of the typed email instead of signing in.
        login.findViewById(R.id.forgottenPwd_TV).performClick();
        type(login, R.id.user, "nadie@correo.example");
        login.findViewById(R.id.login_button).performClick();
        assertTrue(waitDialog(getString(R.string.errorResetPassword)));
        dialog().findViewById(R.id.alert_dialog_okTV).performClick();

        type(login, R.id.user, email);
        login.findViewById(R.id.login_button).performClick();
        assertTrue(waitDialog(getString(R.string.okResetPassword)));
        dialog().findViewById(R.id.alert_dialog_okTV).performClick();
        // A reset accepted by the backend closes the log-in screen.
        assertTrue(login.isFinishing());
    }

    @Test
    public void facebookLogInStoresTheSessionAndAsksForTheProfile() throws Exception {
        Activity main = mainScreen();
        main.findViewById(R.id.facebook_button).performClick();
        // The Facebook SDK starts its login activity for a result, and that intent carries the
        // request the result has to answer.
        Intent facebook = shadowOf(main).getNextStartedActivityForResult().intent;
        Parcelable request = facebook.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // The access token is built locally with the SDK's configured app id, and the nanoTime in
        // the token string makes it differ on each run.
        AccessToken token = new AccessToken("fb" + System.nanoTime(), FacebookSdk.getApplicationId(), "1",
                Arrays.asList("public_profile", "email"), null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                null, null, null);
        // LoginClient.Result.createTokenResult is not public, so reflection is used to build the
        // result the SDK expects to get back.
        Method result = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        result.setAccessible(true);
        // Delivering that result as if the Facebook activity had returned OK hands the token to
        // the app, which then signs in with the backend.
        shadowOf(main).receiveResult(facebook, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result.invoke(null, request, token)));
        assertTrue(waitDialog(getString(R.string.errorMandatoryData)));
        assertFalse(app().getSharedPreferences("session", 0).getString("token", "").isEmpty());
        dialog().findViewById(R.id.alert_dialog_okTV).performClick();
        // After the mandatory-data alert is dismissed, the app opens UserDataActivity for the
        // profile.
        assertTrue(next(2000) instanceof UserDataActivity);
    }

    @Test
    public void aNewPushTokenIsSentAndAMessageIsNotifiedOnTheSplashsChannel() {
        signedIn();
        // setupService creates the service on its own, so its callbacks can be called directly.
        MyFirebaseService service = Robolectric.setupService(MyFirebaseService.class);
        service.onNewToken("push" + System.nanoTime());
        assertTrue(idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ShadowLog.getLogsForTag("PWToken").isEmpty();
            }
        }, 10000));
        // The first PWToken log line reports the backend's acceptance of the new token, and
        // Utils.getPWToken returns the stored value.
        assertEquals("Token updated", ShadowLog.getLogsForTag("PWToken").get(0).msg);
        assertTrue(Utils.getPWToken(app()).startsWith("push"));

        Bundle bundle = new Bundle();
        // These keys make the RemoteMessage carry a notification with the given title and body.
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "Premio");
        bundle.putString("gcm.n.body", "Tu boleto tiene premio");
        service.onMessageReceived(new RemoteMessage(bundle));
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The notification must name a channel that already exists, namely the one in
        // s_firebase_channelid, and tapping it must open MainActivity.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        assertEquals(getString(R.string.s_firebase_channelid), notification.getChannelId());
        assertEquals("Tu boleto tiene premio", shadowOf(notification).getContentText());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aNewerVersionOffersTheUpdateAndAFileOfAnotherSignatureIsNotInstalled() throws Exception {
        File data = StandInBackend.dataFile();
        newAccount();
        // The seed is read after newAccount(), so restoring it in the finally block keeps that
        // account for later tests.
        String seed = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
        // Raising the version in the data file makes the backend advertise a newer app.
        Files.write(data.toPath(), seed.replaceFirst("\"version\"\\s*:\\s*26", "\"version\": 27").getBytes(StandardCharsets.UTF_8));
        try {
            Activity splash = launch();
            idleFor(1600);
            assertTrue(waitDialog(getString(R.string.newVersion)));
            dialog().findViewById(R.id.alert_dialog_okTV).performClick();
            DownloadManager manager = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
            // Accepting the offer enqueues one download, and its id ties together the request, the
            // completion broadcast and the file checked afterwards.
            Cursor download = manager.query(new DownloadManager.Query());
            assertTrue(download.moveToFirst());
            long id = download.getLong(download.getColumnIndex(DownloadManager.COLUMN_ID));
            DownloadManager.Request request = shadowOf(manager).getRequest(id);
            assertEquals("http://backend.example/upload/update.apk", shadowOf(request).getUri().toString());
            // The download is marked done and the file in the app's Downloads folder is filled
            // with bytes that are not an APK, so installing it must fail.
            shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            Files.write(new File(splash.getExternalFilesDir("Downloads"), "miBoleto.apk").toPath(), "no es un APK".getBytes());
            app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            idleFor(100);
            // The failed update is reported in a toast and the splash closes.
            assertTrue(ShadowToast.showedToast("ERROR en la actualización"));
            assertTrue(splash.isFinishing());

            splash = launch();
            idleFor(1600);
            assertTrue(waitDialog(getString(R.string.newVersion)));
            // Declining the update closes the splash as well.
            dialog().findViewById(R.id.alert_dialog_cancelTV).performClick();
            assertTrue(splash.isFinishing());
        } finally {
            Files.write(data.toPath(), seed.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void anUpdateOfferedAtLogInIsHandedToTheInstallerThroughTheFileProvider() throws Exception {
        String email = newAccount();
        app().getSharedPreferences("session", 0).edit().clear().commit();
        Activity login = start(new Intent(app(), LoginActivity.class));
        File data = StandInBackend.dataFile();
        String seed = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
        // The version is raised only once the log-in screen is already open, so the offer can only
        // come from the log-in call. It is restored as soon as the dialog shows.
        Files.write(data.toPath(), seed.replaceFirst("\"version\"\\s*:\\s*26", "\"version\": 27").getBytes(StandardCharsets.UTF_8));
        try {
            type(login, R.id.user, email);
            type(login, R.id.password, "secreto1");
            login.findViewById(R.id.login_button).performClick();
            assertTrue(waitDialog(getString(R.string.newVersion)));
        } finally {
            Files.write(data.toPath(), seed.getBytes(StandardCharsets.UTF_8));
        }
        dialog().findViewById(R.id.alert_dialog_okTV).performClick();
        DownloadManager manager = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor download = manager.query(new DownloadManager.Query());
        assertTrue(download.moveToFirst());
        long id = download.getLong(download.getColumnIndex(DownloadManager.COLUMN_ID));
        // No file is written here; the test checks only that completion hands an ACTION_VIEW
        // intent with a content: URI to the installer.
        shadowOf(shadowOf(manager).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Intent install = nextIntent(2000);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content", install.getData().getScheme());
    }

    @Test
    public void aConnectionLostAfterTheSessionCheckShowsTheConnectionAlert() {
        newAccount();
        launch();
        // Runs the splash's tasks one by one up to its checks: the session check is sent, its answer not yet read.
        for (int i = 0; i < 500 && dialog() == null; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        // Dropping the network between sending the session check and reading its answer must bring
        // up the data-connection alert.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(waitDialog(getString(R.string.message_errorDataConnectionAD)));
    }

    @Test
    public void theSignatureTheAppSendsIsAcceptedAndAWrongOneIsRefused() {
        newAccount();
        // The TreeMap keeps the signed fields in key order for CustomParser, and the JSON body is
        // built from those same three fields.
        TreeMap<String, Object> signed = new TreeMap<>();
        signed.put("TokenPW", "push1");
        signed.put("NotifPremio", 1);
        signed.put("NotifBote", 2);
        JSONObject body = new JSONObject(signed);
        assertEquals("200", put(signed, body));
        // Changing NotifBote after the body is built makes the signed fields differ from the body
        // sent, and the backend must answer 401.
        signed.put("NotifBote", 3);
        assertEquals("401", put(signed, body));
    }

    private static String put(TreeMap<String, Object> signed, JSONObject body) {
        // A one-element array lets the anonymous listeners hand a result back, where null means no
        // answer yet.
        final String[] code = new String[1];
        Utils.VolleyRequest(app(), Request.Method.PUT, "https://backend.ticketsapp.example/api/0.1/cliente",
                new CustomParser(signed, body), new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Any successful answer is reported as 200.
                        code[0] = "200";
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Utils.parseError turns the Volley error into the backend's code as a
                        // string, for example 401.
                        code[0] = Utils.parseError(error).getCode();
                    }
                }, true, 0);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return code[0] != null;
            }
        }, 10000);
        // Returns null if neither listener ran within the 10000 ms wait.
        return code[0];
    }

    private static Activity mainScreen() {
        // Starting the backend before the launch lets a test reach the main screen without signing
        // in first.
        StandInBackend.start();
        launch();
        idleFor(1600);
        return next(10000);
    }

    private static Activity logInScreen() {
        mainScreen().findViewById(R.id.login_button).performClick();
        return next(2000);
    }

    /**
     * Fills the register form and submits it. The terms box is clicked only when terms is true, so
     * false leaves it as the screen first shows it.
     */
    private static Activity register(String email, String password, String repeat, boolean terms) {
        mainScreen().findViewById(R.id.register_button).performClick();
        Activity register = next(2000);
        type(register, R.id.user, email);
        type(register, R.id.password, password);
        type(register, R.id.repeatPassword, repeat);
        if (terms) register.findViewById(R.id.cbTermyCond).performClick();
        register.findViewById(R.id.register_button).performClick();
        return register;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String getString(int id) {
        return app().getString(id);
    }

    private static List<String> dialogTexts() {
        // With no dialog showing this gives an empty list, so callers can poll before a dialog
        // appears.
        return dialog() == null ? Collections.<String>emptyList() : texts(dialog().getWindow().getDecorView());
    }

    /**
     * Returns false if no dialog shows the text within 10000 ms, and callers assert on that
     * result.
     */
    private static boolean waitDialog(final String text) {
        return idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialogTexts().contains(text);
            }
        }, 10000);
    }
}
