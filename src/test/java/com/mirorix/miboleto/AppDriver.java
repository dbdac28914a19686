package com.mirorix.miboleto;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.mirorix.miboleto.model.CustomVolleyError;
import com.mirorix.miboleto.model.UserData;
import com.mirorix.miboleto.webservice.ClientWS;
import com.mirorix.miboleto.webservice.LotteryWS;
import com.mirorix.miboleto.webservice.SessionWS;
import com.mirorix.miboleto.webservice.SubscriptionWS;
import com.mirorix.miboleto.webservice.TicketWS;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as a user would: starts activities the way the app asks for them, lets the main
 * looper run (Volley answers land there) and reads what the screens show. Test classes extend it
 * for dropPendingRequests.
 */
public class AppDriver {

    /**
     * The app's request queue outlives a test; an answer still on its way would otherwise land on
     * the last test's screens while Robolectric sets up the next one.
     */
    @After
    public void dropPendingRequests() {
        VolleySingleton.getInstance(app()).getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The launcher activity, as Android starts it. */
    public static Activity launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return start(intent);
    }

    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A new account of the stand-in with a complete profile, made and logged in through the app's
     * own web-service classes, so its session is stored as the app stores it. Gives its email;
     * the password is "secreto1".
     */
    public static String newAccount() {
        StandInBackend.start();
        String email = "cliente" + System.nanoTime() + "@correo.example";
        ClientWS client = new ClientWS(app());
        Done done = new Done();
        client.setOnNewUserListener(done);
        client.newClient(email, "secreto1", "");
        done.await();
        logIn(email, "secreto1");
        done = new Done();
        client.setOnModifyDataListener(done);
        UserData user = new UserData();
        user.setEmail(email);
        user.setTelephone("600123456");
        user.setName("Lucía");
        user.setSurname("García Pérez");
        user.setDni("12345678Z");
        user.setBirthday("15/03/1985");
        user.setAddress("Calle Mayor 1");
        user.setCity("Madrid");
        user.setProvince("Madrid");
        user.setPostalCode("28013");
        user.setCountry("España");
        client.setUserData(user);
        done.await();
        return email;
    }

    /** Starts the app with a new account's session stored: it opens on TabsActivity. */
    public static TabsActivity signedIn() {
        newAccount();
        return openTabs();
    }

    /** Starts the app with the stored session of an account the stand-in already has. */
    public static TabsActivity signedIn(String email, String password) {
        StandInBackend.start();
        logIn(email, password);
        return openTabs();
    }

    private static TabsActivity openTabs() {
        launch();
        idleFor(1600);
        Activity tabs = next(10000);
        if (!(tabs instanceof TabsActivity)) throw new IllegalStateException("Not on TabsActivity: " + tabs);
        return (TabsActivity) tabs;
    }

    private static void logIn(String email, String password) {
        SessionWS session = new SessionWS(app());
        Done done = new Done();
        session.setOnLoginListener(done);
        session.login(email, password);
        done.await();
    }

    /** Listens to the app's web-service classes; await() runs the main looper until they answer. */
    public static class Done implements ClientWS.OnNewUserListener, ClientWS.OnModifyDataListener,
            SessionWS.OnLoginListener, TicketWS.OnTicketSentListener, LotteryWS.OnLotteryPaidListener,
            SubscriptionWS.OnSubscriptionCreatedListener, SubscriptionWS.OnSubscriptionDeletedListener, Callable<Boolean> {
        boolean done;

        @Override
        public void onSuccess() {
            done = true;
        }

        @Override
        public void onSuccess(boolean flag) {
            done = true;
        }

        @Override
        public void onSuccess(boolean obligatory, boolean notifications) {
            done = true;
        }

        @Override
        public void onError(CustomVolleyError error) {
            throw new IllegalStateException(error.getMessage());
        }

        @Override
        public Boolean call() {
            return done;
        }

        public void await() {
            if (!idleUntil(this, 10000)) throw new IllegalStateException("No answer from the stand-in");
        }
    }

    /** Runs the main looper until the condition holds, for at most timeoutMs. */
    public static boolean idleUntil(Callable<Boolean> condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) return true;
                if (System.currentTimeMillis() > end) return false;
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets delayed posts up to ms run, as time passes on the device. */
    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /** The next activity the app started, started for real; null if none within timeoutMs. */
    public static Activity next(long timeoutMs) {
        Intent intent = nextIntent(timeoutMs);
        return intent == null ? null : start(intent);
    }

    /** The intent of the next activity the app started, without starting it; null if none within timeoutMs. */
    public static Intent nextIntent(long timeoutMs) {
        final Intent[] intent = new Intent[1];
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                intent[0] = shadowOf(app()).getNextStartedActivity();
                return intent[0] != null;
            }
        }, timeoutMs);
        return intent[0];
    }

    /** The last dialog shown, if it is still showing. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The texts of the shown TextViews under a view, in order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Waits up to 10 s for a shown TextView under root whose text contains text. */
    public static boolean shows(final View root, final String text) {
        return idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (String shown : texts(root)) {
                    if (shown.contains(text)) return true;
                }
                return false;
            }
        }, 10000);
    }

    /** Waits up to 10 s for a shown dialog with a text that contains text. */
    public static boolean dialogShows(final String text) {
        return idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialog() != null && texts(dialog().getWindow().getDecorView()).toString().contains(text);
            }
        }, 10000);
    }

    /** Waits up to 10 s for the last toast to say text. */
    public static boolean toastShows(final String text) {
        return idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        }, 10000);
    }

    /**
     * A pull to refresh, waiting up to 10 s for it to end. Robolectric draws no frames, so the
     * pull animation whose end calls the listener never ends: this does what that end does.
     */
    public static boolean swipeToRefresh(final SwipeRefreshLayout layout) {
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            layout.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !layout.isRefreshing();
            }
        }, 10000);
    }
    /** A finger's tap on a view: down and up at its centre. */
    public static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the first row of a list that shows text; false if no row does. */
    public static boolean clickRow(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            for (String shown : texts(row)) {
                if (shown.contains(text)) return list.performItemClick(row, i, list.getItemIdAtPosition(i));
            }
        }
        return false;
    }
}
