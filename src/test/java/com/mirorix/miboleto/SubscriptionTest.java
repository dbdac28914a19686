/*
 * Robolectric tests of lottery subscriptions, covering both the screens and the model code beneath
 * them. Each UI test signs in, opens a game's tile on the draws tab and picks a bet with the
 * subscription switch on, which leads to SubscriptionActivity. Saving goes through the
 * LightActivity confirmation back to TabsActivity, whose fourth tab lists the subscriptions and
 * opens one on click. The last two tests call Subscription and Utils.parseSubscriptionToJson
 * directly to check day codes, labels and the request body.
 */
package com.mirorix.miboleto;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.mirorix.miboleto.confirmation.LightActivity;
import com.mirorix.miboleto.model.Subscription;
import com.mirorix.miboleto.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static com.mirorix.miboleto.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest extends AppDriver {

    /**
     * Clicks the child at the given index of a layout, the way a user picks one option in a row of
     * choices.
     */
    private static void choose(Activity a, int layout, int position) {
        ((ViewGroup) a.findViewById(layout)).getChildAt(position).performClick();
    }

    /** From the draws tab: a random simple bet of the game with the subscription switch on. */
    private static Activity newSubscription(int game) {
        final View tile = signedIn().findViewById(game);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The tile is clicked again on every poll until a click actually starts an
                // activity, for up to 10000 ms.
                tile.performClick();
                return shadowOf(app()).peekNextStartedActivity() != null;
            }
        }, 10000);
        Activity select = next(5000);
        choose(select, R.id.simple_multiple_layout, 0);
        choose(select, R.id.manual_random_layout, 1);
        select.findViewById(R.id.subscription_switch).performClick();
        select.findViewById(R.id.fillin_button).performClick();
        return next(5000);
    }

    /** Saves the open subscription screen: the confirmation shows the text and leads to the tabs. */
    private static TabsActivity save(Activity sub, String confirmation) {
        // The saved subscription's confirmation screen is handled by confirmed().
        sub.findViewById(R.id.subscription_action).performClick();
        return confirmed(confirmation);
    }

    /**
     * Also called on its own when the confirmation follows a dialog instead of the save button.
     */
    private static TabsActivity confirmed(String confirmation) {
        Activity light = next(10000);
        assertTrue(String.valueOf(light), light instanceof LightActivity);
        assertTrue(texts(light).toString().contains(confirmation));
        light.findViewById(R.id.ok_button).performClick();
        return (TabsActivity) next(5000);
    }

    /**
     * Selects tab index 3. The wait ends when the list has rows or the empty message is shown, so
     * callers get the list either way.
     */
    private static ListView subscriptions(TabsActivity tabs) {
        ((TabLayout) tabs.findViewById(R.id.tabs)).getTabAt(3).select();
        final ListView list = tabs.findViewById(R.id.subscriptionsListView);
        final View none = tabs.findViewById(R.id.noSubscriptionsTV);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getChildCount() > 0 || none.isShown();
            }
        }, 10000);
        return list;
    }

    private static Activity open(TabsActivity tabs) {
        // Opens the first subscription in the list.
        shadowOf(subscriptions(tabs)).performItemClick(0);
        return next(10000);
    }

    @Test
    public void subscriptionIsCreatedFromABetAndListed() {
        Activity sub = newSubscription(R.id.primitivaButton);
        assertTrue(String.valueOf(sub), sub instanceof SubscriptionActivity);
        // A new Primitiva subscription starts on Thursday and Saturday with one bet of 1,00 €.
        assertTrue(texts(sub).containsAll(Arrays.asList("Jueves", "Sábado", " 1", "1,00 €", "Abonarme")));
        ((EditText) sub.findViewById(R.id.nameET)).setText("Mis jueves");
        TabsActivity tabs = save(sub, "¡Abono creado!");
        assertEquals(Arrays.asList("Mis jueves", "Jueves y Sábado", "1,00 €"), texts(subscriptions(tabs)));
        // Saving a subscription leaves the 20,00 balance untouched.
        assertEquals("20,00", Utils.getBalance(app()));
    }

    @Test
    public void nameAndDaysAreChanged() {
        Activity sub = newSubscription(R.id.bonolotoButton);
        // After these two clicks exactly days 0 and 2 are checked. Unchecking day 2 later leaves
        // Monday alone, as the list shows.
        choose(sub, R.id.availableDaysHL, 0);
        choose(sub, R.id.availableDaysHL, 2);
        sub = open(save(sub, "¡Abono creado!"));
        // No name was typed, so the game name is shown.
        assertEquals("Bonoloto", ((TextView) sub.findViewById(R.id.nameTV)).getText().toString());
        ViewGroup days = sub.findViewById(R.id.availableDaysHL);
        for (int i = 0; i < 6; i++) {
            assertEquals(i == 0 || i == 2, ((Checkable) days.getChildAt(i)).isChecked());
        }
        // The edit icon makes the name field editable again.
        sub.findViewById(R.id.editIV).performClick();
        ((EditText) sub.findViewById(R.id.nameET)).setText("Solo lunes");
        choose(sub, R.id.availableDaysHL, 2);
        TabsActivity tabs = save(sub, "¡Abono modificado!");
        assertEquals(Arrays.asList("Solo lunes", "Lunes", "1,00 €"), texts(subscriptions(tabs)));
    }

    @Test
    public void subscriptionIsTurnedOffThenDeleted() {
        Activity sub = open(save(newSubscription(R.id.primitivaButton), "¡Abono creado!"));
        // The first delete, confirmed with OK, only switches the subscription off: it stays
        // listed, with its state unchecked.
        sub.findViewById(R.id.delete_action).performClick();
        dialog().findViewById(R.id.alert_dialog_okTV).performClick();
        TabsActivity tabs = confirmed("¡Abono modificado!");
        ListView list = subscriptions(tabs);
        assertFalse(((Checkable) list.getChildAt(0).findViewById(R.id.subscriptionState)).isChecked());
        sub = open(tabs);
        assertFalse(((Checkable) sub.findViewById(R.id.subscriptionState)).isChecked());
        sub.findViewById(R.id.delete_action).performClick();
        // On a subscription that is already off, answering the delete dialog with its cancel view
        // removes it for good; the toast confirms this and the screen closes.
        dialog().findViewById(R.id.alert_dialog_cancelTV).performClick();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        }, 10000);
        assertEquals("Abono eliminado definitivamente", ShadowToast.getTextOfLatestToast());
        assertTrue(sub.isFinishing());
        // After a fresh launch the list is empty and the no-subscriptions message is shown.
        launch();
        idleFor(1600);
        tabs = (TabsActivity) next(10000);
        assertEquals(0, subscriptions(tabs).getChildCount());
        assertEquals("[No tienes ningún abono almacenado.]", texts(tabs.findViewById(R.id.noSubscriptionsTV)).toString());
    }

    @Test
    public void noDayChosenSendsNothing() {
        Activity sub = newSubscription(R.id.primitivaButton);
        // Clicking the first two day views unchecks the default days, so none is left.
        choose(sub, R.id.availableDaysHL, 0);
        choose(sub, R.id.availableDaysHL, 1);
        sub.findViewById(R.id.subscription_action).performClick();
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(sub.getString(R.string.message_noDatesSubscription)));
        // Idling a further second shows that no activity is started later either.
        idleFor(1000);
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void daysStringBothWays() {
        Subscription s = new Subscription();
        // Each row holds the selected days, the digit string expected (1 for Monday through 7 for
        // Sunday, always ascending) and the label. For example, "S,L,X" gives "136" and the short
        // names joined by commas, while two days give full names joined by "y".
        s.setmGameID(4);
        s.setGameType();
        String[][] cases = {{"S,L,X", "136", "Lun, Mie, Sab"}, {"M,J", "24", "Martes y Jueves"},
                {"L,M,X,J,V,S", "123456", "Lun, Mar, Mie, Jue, Vie, Sab"},
                {"Jueves,Sábado", "46", "Jueves y Sábado"}, {"Martes,Viernes", "25", "Martes y Viernes"}, {"Domingo", "7", "Domingo"}};
        for (String[] c : cases) {
            s.getmSelectedDays().clear();
            s.getmSelectedDays().addAll(Arrays.asList(c[0].split(",")));
            s.setSelectedDaysString();
            assertEquals(c[1], s.getSelectedDaysString());
            assertEquals(c[2], s.getSelectedDaysLabel());
        }
    }

    @Test
    public void subscriptionBody() throws Exception {
        Subscription s = new Subscription();
        s.setmGameID(3);
        s.setGameType();
        // Importe is the amount in cents, as a string: 15.0 gives "1500" and 4.5 gives "450".
        // IDBoleto appears only when a ticket id is set.
        s.setmAmount(15.0);
        s.setSelectedDaysString("25");
        s.setmTicketID(77);
        s.getCombinations().add(new ArrayList<>(Arrays.asList(3, 14, 25, 36, 47, 50)));
        // Star numbers go under key "4" of the combination, and with the arguments (0, 6, 3) the
        // first combination also gets {"6":{"1":6}} and {"7":{"1":3}}.
        s.getCombinationsStars().add(new ArrayList<>(Arrays.asList(2, 7, 11)));
        assertEquals("{\"DiaAlerta\":\"25\",\"IDBoleto\":\"77\",\"IDJuego\":\"3\",\"Importe\":\"1500\",\"Jocker\":0,"
                        + "\"Nombre\":\"Euromillon\",\"Combinacion\":[{\"1\":{\"1\":3,\"2\":14,\"3\":25,\"4\":36,\"5\":47,\"6\":50},"
                        + "\"4\":{\"1\":2,\"2\":7,\"3\":11},\"6\":{\"1\":6},\"7\":{\"1\":3}}]}",
                Utils.parseSubscriptionToJson(s, 0, 6, 3).getBodyObject().toString());
        s = new Subscription();
        s.setmGameID(5);
        s.setGameType();
        // When no name is set, Nombre falls back to the game's name, as the first and third bodies
        // show.
        s.setName("Domingos");
        s.setmAmount(4.5);
        // The clave goes under key "5" of the first combination only, and with no days selected
        // DiaAlerta is the empty string.
        s.setClave(8);
        s.getCombinations().add(new ArrayList<>(Arrays.asList(1, 2, 3, 4, 5)));
        s.getCombinations().add(new ArrayList<>(Arrays.asList(6, 7, 8, 9, 10)));
        assertEquals("{\"DiaAlerta\":\"\",\"IDJuego\":\"5\",\"Importe\":\"450\",\"Jocker\":0,\"Nombre\":\"Domingos\",\"Combinacion\":["
                        + "{\"1\":{\"1\":1,\"2\":2,\"3\":3,\"4\":4,\"5\":5},\"5\":{\"1\":8}},{\"1\":{\"1\":6,\"2\":7,\"3\":8,\"4\":9,\"5\":10}}]}",
                Utils.parseSubscriptionToJson(s, 0, 0, 0).getBodyObject().toString());
        s = new Subscription();
        s.setmGameID(2);
        s.setGameType();
        s.setmAmount(8.0);
        // A joker sets Jocker to 1, and the argument 7 adds {"6":{"1":7}} to the combination.
        s.setJoker(true);
        s.setSelectedDaysString("46");
        s.getCombinations().add(new ArrayList<>(Arrays.asList(4, 8, 15, 16, 23, 42, 49)));
        assertEquals("{\"DiaAlerta\":\"46\",\"IDJuego\":\"2\",\"Importe\":\"800\",\"Jocker\":1,\"Nombre\":\"Primitiva\",\"Combinacion\":["
                        + "{\"1\":{\"1\":4,\"2\":8,\"3\":15,\"4\":16,\"5\":23,\"6\":42,\"7\":49},\"6\":{\"1\":7}}]}",
                Utils.parseSubscriptionToJson(s, 7, 0, 0).getBodyObject().toString());
    }
}
