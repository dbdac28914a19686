/*
 * Shows one game subscription passed in the launching Intent and lets the user create it, or edit,
 * deactivate or delete it when it already exists. onCreate reads the subscription and extras,
 * attaches the web-service callbacks in instantiateSubscriptionWS, then initUI fills the views and
 * picks create mode (subscription ID 0) or edit mode. The day choice lives in availableDaysHL
 * plus, for game 4 only, the allSelected toggle. saveSubscription turns that choice into the
 * subscription's selected days and calls create or edit on SubscriptionWS. Every callback
 * dismisses the shared loadingPD; success either opens LightActivity or finishes.
 */
package com.mirorix.miboleto;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.mirorix.miboleto.confirmation.LightActivity;
import com.mirorix.miboleto.model.CustomVolleyError;
import com.mirorix.miboleto.model.Subscription;
import com.mirorix.miboleto.ui.MultiChoiceHorizontalLayout;
import com.mirorix.miboleto.utils.Utils;
import com.mirorix.miboleto.webservice.SubscriptionWS;

import java.util.ArrayList;
import java.util.Arrays;

public class SubscriptionActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Required extra; onCreate finishes without it. A subscription ID of 0 means it has not been
     * created on the server yet, which switches initUI and saveSubscription to create mode.
     */
    private Subscription subscription;

    /**
     * Optional extras defaulting to 0; they are only forwarded to createSubscription and never
     * read otherwise.
     */
    private int multiple = 0;
    private int numNums = 0;
    private int numStars = 0;

    /**
     * Copied from the subscription and used to pick widgets: 4 gets the all-days toggle, 2 and 4
     * show the reintegro label, 2 with joker shows the joker label, 3 shows the million code and
     * star combinations, and 5 passes a clave.
     */
    private int gameID;

    private TextView nameTV;
    private ImageView editIV;
    private FrameLayout nameFL;
    private EditText nameET;
    private LinearLayout combinationsLayout;
    private SwitchCompat state;

    private LinearLayout stateLL;

    private MultiChoiceHorizontalLayout availableDaysHL;
    private CheckedTextView allSelected;

    private Button subscriptionButton;
    private Button cancelButton;
    private Button deleteButton;

    private SubscriptionWS subscriptionWS;
    private ProgressDialog loadingPD;

    private AppBarLayout appBar;
    private CollapsingToolbarLayout collapsingToolbar;
    /**
     * Records which title and arrow style is applied, so the offset listener only touches the
     * toolbar when the collapsed state actually flips.
     */
    private boolean changeTitle = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);

        // When the extra is absent the activity finishes and returns before any view lookup,
        // because initUI and the listeners dereference subscription.
        if (getIntent().hasExtra("subscription")) {
            subscription = (Subscription) getIntent().getExtras().get("subscription");
            gameID = subscription.getmGameID();
        } else {
            finish();
            return;
        }

        // The keys here are "numNum" and "numStar", not the field names.
        multiple = getIntent().getIntExtra("multiple", 0);
        numNums = getIntent().getIntExtra("numNum", 0);
        numStars = getIntent().getIntExtra("numStar", 0);

        instantiateSubscriptionWS();

        initUI();


        // The visible height is height plus the non-positive offset; below 1.99 times the minimum
        // height the bar counts as collapsed. Example: height 300 and minimum 56 collapse once 300
        // + offset < 111.44, i.e. offset below -188.56. Collapsed shows "Abono" with the white
        // arrow, expanded clears the title and uses the green arrow.
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (collapsingToolbar.getHeight() + verticalOffset < 1.99 * ViewCompat.getMinimumHeight(collapsingToolbar)) {
                    if (changeTitle) {
                        changeTitle = false;
                        collapsingToolbar.setTitle("Abono");
                        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp);
                    }
                } else {
                    if (!changeTitle) {
                        changeTitle = true;
                        collapsingToolbar.setTitle("");
                        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_left_green);
                    }
                }
            }
        });

        editIV.setOnClickListener(this);
        subscriptionButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        allSelected.setOnClickListener(this);

        // A first selection unchecks the all-days toggle. For game 4, picking every available day
        // one by one is folded back into the toggle: the individual checks are cleared and the
        // toggle is checked, so both never show all days at once.
        availableDaysHL.setOnChangeSelectedItemlistener(new MultiChoiceHorizontalLayout.OnChangeSelectedItem() {
            @Override
            public void onChangeSelectedItem(int id, int position, boolean isFirstSelection) {
                if (isFirstSelection) {
                    allSelected.setChecked(false);
                }

                if (availableDaysHL.getSelectedCount() == subscription.getAvailableDays().length && gameID == 4) {
                    availableDaysHL.allSelected(false);
                    allSelected.setChecked(true);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        ((CustomFontApplication) getApplication()).getAnalytics().setCurrentScreen(this, "Detalle subscripción", this.getClass().getSimpleName());
    }

    public void initUI() {
        // Zero selects create mode in the branch at the end of this method.
        int id = subscription.getSubscriptionID();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_left_black_24dp);
        }

        appBar = (AppBarLayout) findViewById(R.id.appBar);
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsingToolbarLayout);

        collapsingToolbar.setTitle("");

        ImageView ic_game = (ImageView) findViewById(R.id.ic_game);
        ic_game.setImageResource(subscription.getmGameLogo());

        combinationsLayout = (LinearLayout) findViewById(R.id.combinationsLayout);

        ViewGroup mParent = (ViewGroup) findViewById(R.id.parentLayout);

        // Any touch on the parent hides the keyboard for nameET and for the focused view.
        // Returning false lets the touch continue to its normal handling.
        mParent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getSystemService(SubscriptionActivity.this.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nameET.getWindowToken(), 0);
                View focused = SubscriptionActivity.this.getCurrentFocus();
                if (focused != null) {
                    imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                }

                return false;
            }
        });

        nameET = (EditText) findViewById(R.id.nameET);
        nameFL = (FrameLayout) findViewById(R.id.nameFL);
        nameTV = (TextView) findViewById(R.id.nameTV);
        editIV = (ImageView) findViewById(R.id.editIV);

        // getName() must be non-null here; an empty name hides the read-only name row.
        if (subscription.getName().equals("")) {
            nameFL.setVisibility(View.GONE);
        }

        stateLL = (LinearLayout) findViewById(R.id.on_offSwitch);

        state = (SwitchCompat) findViewById(R.id.subscriptionState);
        state.setChecked(subscription.isSubscribed());

        availableDaysHL = (MultiChoiceHorizontalLayout) findViewById(R.id.availableDaysHL);
        // Up to every available day may be selected and as few as zero, so the user can clear
        // everything; saveSubscription rejects an empty choice.
        availableDaysHL.drawValues(subscription.getAvailableDays(), R.layout.item_checkedtv, 5);
        availableDaysHL.setMaxSelectableItems(subscription.getAvailableDays().length);
        availableDaysHL.setMinSelectableItems(0);

        allSelected = (CheckedTextView) findViewById(R.id.allSelectedButton);

        TextView mBetsNumber = (TextView) findViewById(R.id.numBetsTV);
        // The bet count depends on whether the joker is included and is shown with a leading
        // space.
        mBetsNumber.setText(String.format(" %d", subscription.getNumBets(subscription.hasJoker())));

        TextView mAmount = (TextView) findViewById(R.id.amountTV);
        mAmount.setText(subscription.getAmountLabel());

        // clave is set only for game 5 and stars only for game 3; other games pass 0 and null to
        // showCombinations.
        int clave = 0;
        ArrayList<ArrayList<Integer>> stars = null;
        if (gameID == 5) {
            clave = subscription.getClave();
        } else if (gameID == 3) {
            stars = subscription.getCombinationsStars();
        }

        Utils.showCombinations(this, subscription.getmGameID(), combinationsLayout, subscription.getCombinations(), stars, clave);

        TextView reintegroTV = (TextView) findViewById(R.id.reintegroLabel);
        TextView jokerTV = (TextView) findViewById(R.id.jokerLabel);

        if (gameID == 4 || gameID == 2) {
            reintegroTV.setText(Html.fromHtml(getResources().getString(R.string.reintegro_assignment)));
            reintegroTV.setVisibility(View.VISIBLE);

            if (gameID == 2) {
                if (subscription.hasJoker()) {
                    jokerTV.setText(Html.fromHtml(getResources().getString(R.string.joker_assignment)));
                    jokerTV.setVisibility(View.VISIBLE);
                }
            }
        }

        if (gameID == 3) {
            jokerTV.setText(Html.fromHtml(getResources().getString(R.string.million_code_assignment)));
            jokerTV.setVisibility(View.VISIBLE);
        }

        subscriptionButton = (Button) findViewById(R.id.subscription_action);
        cancelButton = (Button) findViewById(R.id.cancel_action);
        deleteButton = (Button) findViewById(R.id.delete_action);

        // Create mode has no state switch and no delete button, and the name is editable. Days
        // default to all: for game 4 the toggle is checked with no individual checks, otherwise
        // every item is checked.
        if (id == 0) {
            stateLL.setVisibility(View.GONE);

            subscriptionButton.setText("Abonarme");

            deleteButton.setVisibility(View.GONE);

            nameET.setVisibility(View.VISIBLE);
            nameFL.setVisibility(View.GONE);

            if (gameID != 4) {
                allSelected.setVisibility(View.GONE);
                availableDaysHL.allSelected(true);
            } else {
                allSelected.setVisibility(View.VISIBLE);
                allSelected.setChecked(true);
                availableDaysHL.allSelected(false);
            }

        } else {
            stateLL.setVisibility(View.VISIBLE);

            subscriptionButton.setText("Guardar");

            deleteButton.setVisibility(View.VISIBLE);

            nameET.setVisibility(View.GONE);
            nameFL.setVisibility(View.VISIBLE);

            nameET.setText(subscription.getName());
            nameTV.setText(subscription.getName());

            if (gameID != 4) {
                allSelected.setVisibility(View.GONE);
                selectPositions(availableDaysHL, subscription.getSelectedDaysString());
            } else {
                allSelected.setVisibility(View.VISIBLE);

                // For game 4, a selected-days string of exactly six characters is shown as the
                // checked toggle; any other length is restored item by item.
                if (subscription.getSelectedDaysString().length() == 6) {
                    allSelected.setChecked(true);
                    availableDaysHL.allSelected(false);
                } else {
                    allSelected.setChecked(false);
                    selectPositions(availableDaysHL, subscription.getSelectedDaysString());
                }

            }
        }
    }

    /**
     * Clears the selection first, then restores it from the stored string. For game 4 each
     * character is a 1-based child index: "135" checks children 0, 2 and 4. A non-digit character
     * makes parseInt throw. Other games map characters to two groups: any of 2, 4 or 7 means group
     * 0, and 5 or 6 means group 1.
     */
    public void selectPositions(MultiChoiceHorizontalLayout availableDaysHL, String selectedDaysString) {
        availableDaysHL.allSelected(false);

        if (gameID == 4) {
            for (int i = 0; i < selectedDaysString.length(); i++) {
                ((CheckedTextView) availableDaysHL.getChildAt(Integer.parseInt(selectedDaysString.substring(i, i + 1)) - 1)).setChecked(true);
            }
        } else {
            // "25" matches both groups and selects all, "4" selects group 0 only, "6" selects
            // group 1 only, and a string matching neither leaves nothing selected.
            if ((selectedDaysString.contains("2") || selectedDaysString.contains("4") || selectedDaysString.contains("7"))
                    && (selectedDaysString.contains("6") || selectedDaysString.contains("5"))) {

                availableDaysHL.allSelected(true);

            } else if (selectedDaysString.contains("2") || selectedDaysString.contains("4") || selectedDaysString.contains("7")) {
                availableDaysHL.defaultSelected(0);
            } else if (selectedDaysString.contains("6") || selectedDaysString.contains("5")) {
                availableDaysHL.defaultSelected(1);
            }
        }
    }

    /**
     * Opens the confirmation screen with the given message resource, then finishes so Back does
     * not return to this screen.
     */
    public void okSubscription(int message) {
        int icSrc = R.drawable.alegre;

        Intent intent = new Intent(this, LightActivity.class);
        intent.putExtra("icSrc", icSrc);
        intent.putExtra("message", message);
        intent.putExtra("callingActivity", "SubscriptionActivity");
        startActivity(intent);

        finish();
    }

    @Override
    public void onClick(View view) {
        // Checking the toggle clears the individual day checks. Unchecking it leaves no day
        // selected, so a save at that point is rejected.
        if (view.getId() == R.id.allSelectedButton) {
            if (!allSelected.isChecked()) {
                availableDaysHL.allSelected(false);
                allSelected.setChecked(true);
            } else {
                allSelected.setChecked(false);
            }
        } else if (view.getId() == R.id.editIV) {
            // Swaps the read-only name for the editable field and focuses it.
            nameFL.setVisibility(View.GONE);
            nameET.setVisibility(View.VISIBLE);
            nameET.requestFocus();
        } else if (view.getId() == R.id.subscription_action) {
            saveSubscription();
        } else if (view.getId() == R.id.cancel_action) {
            finish();
        } else if (view.getId() == R.id.delete_action) {
            // A custom layout fills a dialog that the user can only leave through one of its two
            // actions. The cancel slot deletes and the ok slot deactivates.
            AlertDialog.Builder builder = new AlertDialog.Builder(SubscriptionActivity.this);

            builder.setCancelable(false);

            final AlertDialog dialogAD = builder.create();

            LayoutInflater inflater = dialogAD.getLayoutInflater();
            LinearLayout dialogLL = (LinearLayout) inflater.inflate(R.layout.alert_dialog, null, false);
            TextView titleTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_titleTV);
            titleTV.setText(getString(R.string.deleteSubscription));

            TextView messageTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_messageTV);
            messageTV.setText("Si eliminas el abono se perderán definitivamente todos los datos asociados. Puedes desactivarlo en lugar de borrarlo para no continuar adquiriendo los boletos temporalmente. ¿Qué deseas hacer? ");

            TextView cancelTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_cancelTV);
            cancelTV.setText("Eliminar abono");
            cancelTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialogAD.dismiss();

                    // Deletion is requested only when online. An already visible loading dialog is
                    // reused rather than stacked.
                    if (Utils.isOnline(SubscriptionActivity.this, true)) {
                        if (loadingPD == null || !loadingPD.isShowing()) {
                            loadingPD = Utils.showLoadingDialog(SubscriptionActivity.this);
                        }
                        subscriptionWS.deleteSubscription(Integer.toString(subscription.getSubscriptionID()));
                    }
                }
            });

            TextView okTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_okTV);
            okTV.setText("Desactivar");
            okTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogAD.dismiss();

                    // Deactivating unchecks the switch and saves. The delete button is shown only
                    // in edit mode, so this goes through editSubscription with the new state.
                    state.setChecked(false);
                    saveSubscription();
                }
            });

            dialogAD.setView(dialogLL);

            // The dialog is not shown while the activity is finishing.
            if (!isFinishing()) {
                dialogAD.show();
            }
        }
    }

    private void saveSubscription() {
        // Rejects a save with no individual day checked unless the visible toggle is checked.
        if (availableDaysHL.getSelectedCount() == 0 && !(allSelected.getVisibility() == View.VISIBLE && allSelected.isChecked())) {

            Utils.showCustomAlertDialog(SubscriptionActivity.this, getString(R.string.title_errorAD),
                    getString(R.string.message_noDatesSubscription),
                    getString(android.R.string.ok),
                    false);

            return;
        }

        // The existing list is cleared and refilled, not replaced.
        if (subscription.getmSelectedDays() != null) {
            subscription.getmSelectedDays().clear();
        }

        // An empty field keeps the previous name; it is only logged.
        if (nameET.getText().toString().isEmpty()) {
            Log.i("VACIO", "Introducir nombre");
        } else {
            subscription.setName(nameET.getText().toString());
        }

        // A checked toggle adds every available day; otherwise positions index into the available
        // days, so positions [0, 2] add availableDays[0] and availableDays[2].
        if (allSelected.isChecked()) {
            subscription.getmSelectedDays().addAll(Arrays.asList(subscription.getAvailableDays()));
        } else {
            ArrayList<Integer> positions = availableDaysHL.getAllSelectedPositions();
            for (int position : positions) {
                subscription.getmSelectedDays().add(subscription.getAvailableDays()[position]);
            }
        }

        // Rebuilds the stored string from the list just filled, before either request sends it.
        subscription.setSelectedDaysString();

        // When offline nothing is sent and no loading dialog appears.
        if (Utils.isOnline(this, true)) {
            if (subscription.getSubscriptionID() == 0) {
                subscriptionWS.createSubscription(subscription, multiple, numNums, numStars);
            } else {
                // Only edits send the switch state; creation leaves the subscribed flag as
                // received.
                subscription.setSubscribed(state.isChecked());
                subscriptionWS.editSubscription(subscription);
            }

            // The loading dialog is shown after the request call, and every success and error
            // callback dismisses it.
            if (loadingPD == null || !loadingPD.isShowing()) {
                loadingPD = Utils.showLoadingDialog(this);
            }
        }
    }

    /**
     * It instantiates the Subscription Web service.
     */
    public void instantiateSubscriptionWS() {
        subscriptionWS = new SubscriptionWS(this);

        // All three listeners share one error mapping on the string code: "401" shows the
        // authentication alert, "500" the server error alert, anything else a generic toast.
        subscriptionWS.setOnSubscriptionCreatedListener(new SubscriptionWS.OnSubscriptionCreatedListener() {

            @Override
            public void onSuccess() {
                if (loadingPD != null) {
                    loadingPD.dismiss();
                }

                okSubscription(R.string.ok_subscription);
            }

            @Override
            public void onError(CustomVolleyError err) {
                if (loadingPD != null) {
                    loadingPD.dismiss();
                }

                switch (err.getCode()) {
                    case "401":
                        Utils.authenticationAlert(SubscriptionActivity.this);
                        break;
                    case "500":
                        Utils.serverErrorAlert(SubscriptionActivity.this, false);
                        break;
                    default:
                        Toast.makeText(SubscriptionActivity.this, "Se ha producido un error al procesar la solicitud", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        });

        subscriptionWS.setOnSubscriptionChangedListener(new SubscriptionWS.OnSubscriptionChangedListener() {

            @Override
            public void onSuccess(boolean finalState) {
                if (loadingPD != null) {
                    loadingPD.dismiss();
                }

                okSubscription(R.string.ok_change_subscription);
            }

            @Override
            public void onError(CustomVolleyError err) {
                if (loadingPD != null) {
                    loadingPD.dismiss();
                }

                switch (err.getCode()) {
                    case "401":
                        Utils.authenticationAlert(SubscriptionActivity.this);
                        break;
                    case "500":
                        Utils.serverErrorAlert(SubscriptionActivity.this, false);
                        break;
                    default:
                        Toast.makeText(SubscriptionActivity.this, "Se ha producido un error al procesar la solicitud", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        });

        subscriptionWS.setOnSubscriptionDeletedListener(new SubscriptionWS.OnSubscriptionDeletedListener() {
            @Override
            public void onSuccess() {
                if (loadingPD != null) {
                    loadingPD.dismiss();
                }

                // The toast is still created after finish(), using this activity as its context.
                finish();

                Toast.makeText(SubscriptionActivity.this, "Abono eliminado definitivamente", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(CustomVolleyError err) {
                if (loadingPD != null) {
                    loadingPD.dismiss();
                }

                switch (err.getCode()) {
                    case "401":
                        Utils.authenticationAlert(SubscriptionActivity.this);
                        break;
                    case "500":
                        Utils.serverErrorAlert(SubscriptionActivity.this, false);
                        break;
                    default:
                        Toast.makeText(SubscriptionActivity.this, "Se ha producido un error al procesar la solicitud", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        });
    }

    /**
     * Closes the screen when the navigation back item is pressed.
     *
     * @param item Menu item pressed
     * @return true if the event was handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen; other items go to the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
