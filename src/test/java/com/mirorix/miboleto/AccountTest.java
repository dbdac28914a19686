/*
 * Exercises the account screens reached from the tabs' option menu: personal data, account
 * deletion, log out, notification settings and promo codes. Each test gets a fresh signed-in
 * account from signedIn(), opens a screen with menu(), fills fields and clicks buttons, then runs
 * the main looper until the server's asynchronous answer shows. Results are read from dialogs,
 * toasts, the stored session token or a reopened screen. A passing test therefore shows that the
 * change reached the server, not only the view.
 */
package com.mirorix.miboleto;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import com.mirorix.miboleto.account.DeleteAccountActivity;
import com.mirorix.miboleto.account.LogOutActivity;
import com.mirorix.miboleto.account.NotificationsActivity;
import com.mirorix.miboleto.account.UserDataActivity;
import com.mirorix.miboleto.model.CustomVolleyError;
import com.mirorix.miboleto.model.UserData;
import com.mirorix.miboleto.utils.Utils;
import com.mirorix.miboleto.webservice.ClientWS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static com.mirorix.miboleto.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppDriver {

    /**
     * Clicks an option item on the tabs screen and starts the activity that click asked for,
     * waiting up to 5 s; returns null if nothing was started.
     */
    private static Activity menu(Activity tabs, int item) {
        shadowOf(tabs).clickMenuItem(item);
        return next(5000);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Waits up to 10 s for a dialog that has its message view, then joins every shown text in it
     * with List.toString, so a caller's contains() matches the message or any button.
     */
    private static String dialogText() {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialog() != null && dialog().findViewById(R.id.alert_dialog_messageTV) != null;
            }
        }, 10000);
        return texts(dialog().getWindow().getDecorView()).toString();
    }

    /**
     * Screens fill their fields from a server answer, so this waits up to 10 s for the view to get
     * any text before reading it; a field still empty after the timeout comes back as "".
     */
    private static String shown(final Activity a, final int id) {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextView) a.findViewById(id)).length() > 0;
            }
        }, 10000);
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Reads the stored session token; the "" default makes a missing token look the same as a
     * cleared one.
     */
    private static String token() {
        return app().getSharedPreferences("session", Context.MODE_PRIVATE).getString("token", "");
    }

    @Test
    public void personalDataAreLoadedCheckedAndSaved() {
        // The account made by signedIn() has birthday 15/03/1985, so reading it also proves the
        // profile finished loading.
        Activity data = menu(signedIn(), R.id.action_userData);
        assertEquals("15/03/1985", shown(data, R.id.birthdayET));
        // A letter in the phone number must stop the save with the non-numeric telephone error.
        type(data, R.id.telephoneET, "6001234x");
        data.findViewById(R.id.save_button).performClick();
        assertTrue(dialogText().contains(data.getString(R.string.error_notNumericTelephone)));
        dialog().dismiss();
        type(data, R.id.telephoneET, "611222333");
        type(data, R.id.newPasswordET, "nueva123");
        type(data, R.id.repeatNewPasswordET, "nueva123");
        // The birthday field opens a DatePickerDialog; updateDate takes a zero-based month, so
        // (1990, 0, 2) is 2 January and the field must then read 02/01/1990.
        data.findViewById(R.id.birthdayET).performClick();
        ((DatePickerDialog) dialog()).updateDate(1990, 0, 2);
        ((DatePickerDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the picker's posted callback write the date before it is read.
        idleFor(100);
        assertEquals("02/01/1990", shown(data, R.id.birthdayET));
        data.findViewById(R.id.save_button).performClick();
        assertTrue(dialogText().contains(data.getString(R.string.okMandatoryData)));
        dialog().findViewById(R.id.alert_dialog_okTV).performClick();
        assertTrue(next(5000) instanceof TabsActivity);
        // A new UserDataActivity loads the profile from the server again, so the date and phone it
        // shows prove they were saved rather than only kept in the old screen.
        Activity again = start(new Intent(app(), UserDataActivity.class));
        assertEquals("02/01/1990", shown(again, R.id.birthdayET));
        assertEquals("611222333", shown(again, R.id.telephoneET));
    }

    @Test
    public void userDataChecksStopTheSave() {
        Activity data = menu(signedIn(), R.id.action_userData);
        // Waits for the profile to load so it cannot overwrite the values typed below.
        shown(data, R.id.birthdayET);
        // Each row holds phone, birthday, new password, repeated password and the name of the
        // string resource the error dialog must show: empty phone, empty birthday, a 2020 birthday
        // (under 18), a five-character password, and two passwords that differ.
        String[][] cases = {
                {"", "15/03/1985", "", "", "errorMandatoryData"},
                {"600123456", "", "", "", "errorMandatoryData"},
                {"600123456", "01/01/2020", "", "", "message_under18"},
                {"600123456", "15/03/1985", "abc12", "abc12", "message_minCharsPassword"},
                {"600123456", "15/03/1985", "abc123", "abc124", "error_changePassword"}};
        for (String[] c : cases) {
            type(data, R.id.telephoneET, c[0]);
            type(data, R.id.birthdayET, c[1]);
            type(data, R.id.newPasswordET, c[2]);
            type(data, R.id.repeatNewPasswordET, c[3]);
            data.findViewById(R.id.save_button).performClick();
            // Looks the resource up by name; getIdentifier returns 0 for an unknown name, and
            // getString would then throw.
            int message = data.getResources().getIdentifier(c[4], "string", data.getPackageName());
            // The row's resource name is the assertion message, so a failure says which row broke.
            assertTrue(c[4], dialogText().contains(data.getString(message)));
            dialog().dismiss();
        }
        // After the last row, whose passwords differ, the new password field is expected to be
        // empty.
        assertEquals("", ((TextView) data.findViewById(R.id.newPasswordET)).getText().toString());
    }

    @Test
    public void deletedAccountCannotLogInAgain() {
        TabsActivity tabs = signedIn();
        Activity data = menu(tabs, R.id.action_userData);
        // The email is read before deleting because the login attempt afterwards needs it.
        String email = shown(data, R.id.mailET);
        data.findViewById(R.id.delete_button).performClick();
        Activity delete = next(5000);
        assertTrue(delete instanceof DeleteAccountActivity);
        delete.findViewById(R.id.delete_button).performClick();
        // Deletion waits on the server before MainActivity opens, hence the longer 10 s wait.
        Activity main = next(10000);
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        assertEquals("", token());
        main.findViewById(R.id.login_button).performClick();
        Activity login = next(5000);
        type(login, R.id.user, email);
        type(login, R.id.password, "secreto1");
        login.findViewById(R.id.login_button).performClick();
        // The same email with the password every new account gets must now be refused.
        assertTrue(dialogText().contains(login.getString(R.string.errorLogin)));
    }

    @Test
    public void logOutRefusesTheOldToken() {
        Activity data = menu(signedIn(), R.id.action_userData);
        // Keeps the live session's token so it can be put back after logging out.
        String old = token();
        data.findViewById(R.id.change_button).performClick();
        Activity logout = next(5000);
        assertTrue(logout instanceof LogOutActivity);
        logout.findViewById(R.id.logout_button).performClick();
        assertTrue(next(10000) instanceof MainActivity);
        assertEquals("", token());
        // Puts the old token back into the session preferences, with commit() writing it at once;
        // the 401 expected below then shows that the server itself no longer accepts it.
        app().getSharedPreferences("session", Context.MODE_PRIVATE).edit().putString("token", old).commit();
        // A one-element array lets the anonymous listener hand its result out; success is recorded
        // as "200" so the wait ends whichever way the call goes.
        final String[] code = new String[1];
        ClientWS client = new ClientWS(app());
        client.setOnUserDataListener(new ClientWS.OnUserDataListener() {
            @Override
            public void onSuccess(UserData user) {
                code[0] = "200";
            }

            @Override
            public void onError(CustomVolleyError error) {
                code[0] = error.getCode();
            }
        });
        client.getUserData();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return code[0] != null;
            }
        }, 10000);
        assertEquals("401", code[0]);
    }

    @Test
    public void notificationSettingsAreSavedWithTheEditsKeptOverARotation() {
        TabsActivity tabs = signedIn();
        shadowOf(tabs).clickMenuItem(R.id.action_notifications);
        // The menu click only records an intent; building the activity from it through an
        // ActivityController keeps a handle whose recreate() acts like a rotation.
        ActivityController<NotificationsActivity> screen = Robolectric.buildActivity(NotificationsActivity.class, nextIntent(5000)).setup();
        final Activity first = screen.get();
        // Prize mail is on when the settings arrive, so its being checked signals that the load
        // finished.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((Checkable) first.findViewById(R.id.prizeMailNotif)).isChecked();
            }
        }, 10000);
        // Toggles two switches; after saving, the end of the test expects both off.
        first.findViewById(R.id.prizeMailNotif).performClick();
        first.findViewById(R.id.botePushNotif).performClick();
        final Activity n = screen.recreate().get();
        // While the edit is kept, this wait runs its full 2 s; if a reload after the recreate
        // turned prize mail back on, the assertion below fails.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((Checkable) n.findViewById(R.id.prizeMailNotif)).isChecked();
            }
        }, 2000);
        assertFalse(((Checkable) n.findViewById(R.id.prizeMailNotif)).isChecked());
        // Leaves with back and waits up to 10 s for the screen to finish before reopening it from
        // the menu.
        n.onBackPressed();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return n.isFinishing();
            }
        }, 10000);
        final Activity again = menu(tabs, R.id.action_notifications);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Prize push being checked marks that the reopened screen has loaded its settings;
                // only then are the others compared.
                return ((Checkable) again.findViewById(R.id.prizePushNotif)).isChecked();
            }
        }, 10000);
        assertFalse(((Checkable) again.findViewById(R.id.prizeMailNotif)).isChecked());
        assertFalse(((Checkable) again.findViewById(R.id.botePushNotif)).isChecked());
        // Payment mail was never touched and must still be on.
        assertTrue(((Checkable) again.findViewById(R.id.paymentMailNotif)).isChecked());
    }

    @Test
    public void promoCodeOfAFriendIsRedeemed() {
        // The first account only provides a friend's code for the second account made below.
        Activity promos = menu(signedIn(), R.id.action_promos);
        String friend = shown(promos, R.id.codProm).split(" ")[0];
        TabsActivity tabs = signedIn();
        promos = menu(tabs, R.id.action_promos);
        String own = shown(promos, R.id.codProm);
        // The own code must be AMIGO followed by digits and worth 1.00€, with 10 uses and a
        // dd/MM/yyyy end date.
        assertTrue(own, own.matches("AMIGO\\d+ \\(1\\.00€\\)"));
        assertEquals("10", shown(promos, R.id.codPromUses));
        assertTrue(shown(promos, R.id.codPromEndDate).matches("\\d\\d/\\d\\d/\\d{4}"));
        // redeem() returns the error set on the code field; the own code and an unknown code must
        // be refused with these texts.
        assertEquals("No puedes canjear tu propio código", redeem(promos, own.split(" ")[0]));
        assertEquals("El código ya no es válido", redeem(promos, "AMIGO999999"));
        promos.findViewById(R.id.bShareCode).performClick();
        // Sharing starts a chooser whose wrapped EXTRA_INTENT carries the text, which must end
        // with the account's own code.
        Intent share = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("Mi código es " + own.split(" ")[0]));
        // A successful redeem sets no field error; success shows as a toast instead.
        redeem(promos, friend);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        }, 10000);
        assertEquals("Código canjeado correctamente", ShadowToast.getTextOfLatestToast());
        assertEquals("21,00", Utils.getBalance(app()));
        // A code this account has already redeemed is refused.
        assertEquals("El código ya no es válido", redeem(promos, friend));
    }

    /**
     * Opens the redeem dialog, enters the code and confirms, then waits up to 10 s for either an
     * error on the field or the dialog closing; String.valueOf turns "no error" into "null".
     */
    private static String redeem(Activity promos, String code) {
        promos.findViewById(R.id.bNewCode).performClick();
        final EditText codeET = (EditText) dialog().findViewById(R.id.codeET);
        codeET.setText(code);
        dialog().findViewById(R.id.alert_dialog_okTV).performClick();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return codeET.getError() != null || !codeET.isShown();
            }
        }, 10000);
        return String.valueOf(codeET.getError());
    }
}
