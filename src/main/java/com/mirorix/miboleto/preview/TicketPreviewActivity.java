/*
 * Shows a preview of a lottery ticket passed in through the intent, together with its chosen draw
 * dates, and lets the user pay for it. onCreate reads the "ticket" and "selectedDates" extras.
 * initUI then fills the labels and sets visibility by ticket state, and showCombinations builds
 * the number rows at runtime. Tapping pay opens a confirmation dialog, and its OK button calls
 * buyTicket, which sends the ticket through TicketWS. The listener registered in
 * instantiateTicketWS sends success to okTicket and failures to errorTicket. A "402" error offers
 * a recharge through RechargeActivity, and onActivityResult retries buyTicket when that recharge
 * returns RESULT_OK.
 */
package com.mirorix.miboleto.preview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mirorix.miboleto.CustomFontApplication;
import com.mirorix.miboleto.R;
import com.mirorix.miboleto.RechargeActivity;
import com.mirorix.miboleto.TabsActivity;
import com.mirorix.miboleto.confirmation.LightActivity;
import com.mirorix.miboleto.model.CustomDate;
import com.mirorix.miboleto.model.CustomVolleyError;
import com.mirorix.miboleto.model.Ticket;
import com.mirorix.miboleto.utils.Utils;
import com.mirorix.miboleto.webservice.TicketWS;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Implements View.OnClickListener so the cancel and pay buttons share the single onClick handler,
 * which tells them apart by view ID.
 */
public class TicketPreviewActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Taken from the application object in onCreate; used to name the current screen in initUI and
     * to log the purchase in okTicket.
     */
    private FirebaseAnalytics analytics;

    /**
     * Replaced in onCreate by the "ticket" extra; its amount, combinations, state and flags drive
     * everything shown.
     */
    private Ticket ticket;
    /**
     * One entry per chosen draw; its size sets raffles, and it is sent with the ticket in
     * buyTicket.
     */
    private ArrayList<CustomDate> selectedDates;
    /**
     * Copied from the ticket; values 2, 3, 4 and 5 select the logo, the extra labels, the star and
     * clave rows, and the analytics item name.
     */
    private int gameID;

    //UI elements
    private AppBarLayout appBar;
    private CollapsingToolbarLayout collapsingToolbar;
    private ImageView mIcGame;
    private ViewGroup combinationsLayout;
    private TextView mDateTV;

    //Buttons Row
    private ViewGroup buttonRow;
    private TextView mCancelActionTV;
    private TextView mPayActionTV;

    //Number of selected raffles
    private int raffles;

    /**
     * True while the collapsing toolbar is expanded with its title cleared; lets the offset
     * listener swap title and arrow only when the state changes, not on every scroll event.
     */
    private boolean changeTitle = false;

    //Loading dialog
    private ProgressDialog mLoadingPD = null;
    /**
     * Created once by initUI through instantiateTicketWS, so the result listener is registered a
     * single time.
     */
    private TicketWS mTicketWS;

    /**
     * Set by errorTicket from the "Total" field of the error data, or 0 when it can't be read; the
     * recharge calculation subtracts it directly from an amount in cents.
     */
    private int mEurosAccount;
    /**
     * Request code for RechargeActivity, matched again in onActivityResult.
     */
    private static final int RECHARGE_REQUEST = 1;
    /**
     * Mode value passed as the third argument of TicketWS.sendTicket in buyTicket.
     */
    private static int PAY = 1;

    /**
     * True while the payment confirmation dialog is open, so repeated taps on pay don't stack
     * dialogs; each dialog button resets it.
     */
    private boolean payRequest = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assumes the application class is CustomFontApplication; any other class would fail this
        // cast.
        analytics = ((CustomFontApplication) getApplication()).getAnalytics();

        setContentView(R.layout.activity_ticket_preview);

        // Defaults that are replaced at once when the intent carries extras.
        ticket = new Ticket();
        selectedDates = new ArrayList<>();

        // Without extras there is nothing to preview, so the activity finishes and returns before
        // initUI, which reads ticket and selectedDates.
        if (getIntent().getExtras() != null) {
            ticket = (Ticket) getIntent().getSerializableExtra("ticket");
            gameID = ticket.getmGameID();
            // Unchecked cast: the extra must hold an ArrayList of CustomDate.
            selectedDates = (ArrayList<CustomDate>) getIntent().getSerializableExtra("selectedDates");
        } else {
            finish();
            return;
        }

        // initUI has to run first, because showCombinations adds views into combinationsLayout,
        // which initUI looks up.
        initUI();

        showCombinations();

        // Shown as the collapsed toolbar title; built once and captured by the listener below.
        final String title = "Jugar " + Utils.getGameType(gameID);

        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // The visible toolbar height is the height plus verticalOffset, which is 0 when
                // fully expanded and negative while collapsing. Example: height 600 px and minimum
                // height 168 px give a threshold of 334.32; at offset -300 the visible height is
                // 300, so the collapsed branch shows the title and the white arrow.
                if (collapsingToolbar.getHeight() + verticalOffset < 1.99 * ViewCompat.getMinimumHeight(collapsingToolbar)) {
                    if (changeTitle) {
                        changeTitle = false;
                        collapsingToolbar.setTitle(title);
                        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp);
                    }
                } else {
                    // Expanded branch: clears the title and switches to the green arrow, matching
                    // the initial setup in initUI.
                    if (!changeTitle) {
                        changeTitle = true;
                        collapsingToolbar.setTitle("");
                        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_left_green);
                    }
                }

            }
        });
    }

    /**
     * Sets up the toolbar and TicketWS, then fills balance, icon, bet count, per-draw amount, the
     * date or multi-draw totals and the game-specific labels; finally the switch on ticket state
     * decides which buttons and info text are visible and which screen name analytics records.
     */
    public void initUI() {
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        myToolbar.setTitle("");
        setSupportActionBar(myToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Green arrow for the expanded state; the offset listener in onCreate swaps it to
            // white once the toolbar collapses.
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_left_green);
        }
        appBar = (AppBarLayout) findViewById(R.id.appBar);

        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsingToolbarLayout);
        collapsingToolbar.setTitle("");


        // Guards against a second TicketWS, and so against a second result listener, if initUI is
        // called again.
        if (mTicketWS == null) {
            instantiateTicketWS();
        }

        TextView balanceTV = (TextView) findViewById(R.id.balanceTV);
        // Balance string comes from Utils.getBalance and gets a euro suffix.
        String balance = String.format("%s €", Utils.getBalance(this));
        balanceTV.setText(balance);

        mDateTV = (TextView) findViewById(R.id.dateTV);
        mIcGame = (ImageView) findViewById(R.id.ic_game);
        // The ticket's own icon is the fallback; selectIcGame overrides it for game IDs 2 to 5.
        mIcGame.setImageResource(ticket.getmGameIc());
        selectIcGame();

        combinationsLayout = (ViewGroup) findViewById(R.id.combinationsLayout);

        TextView mBetsNumber = (TextView) findViewById(R.id.numBetsTV);
        String numBets = " " + String.format("%d", ticket.getNumBets());
        mBetsNumber.setText(numBets);

        TextView mAmount = (TextView) findViewById(R.id.amountTV);

        TextView jokerTV = (TextView) findViewById(R.id.jokerLabel);
        TextView reintegroTV = (TextView) findViewById(R.id.reintegroLabel);

        String amount = Utils.decimalFormat(ticket.getmAmount()) + "  €";
        mAmount.setText(amount);

        // Number of draws; reused for the totals, the confirmation text and the analytics item
        // name.
        raffles = selectedDates.size();

        // With several draws the single date is replaced by the draw count and total; otherwise
        // the first entry's date is shown.
        if (raffles > 1) {
            showMultipleRaffles(raffles);
        } else {
            mDateTV.setText(Utils.getDateLabel(selectedDates.get(0).getmDate()));
            mDateTV.setVisibility(View.VISIBLE);
        }

        // Game 2 shows the joker label only when the ticket has joker set.
        if (gameID == 2) {
            if (ticket.isJoker()) {
                jokerTV.setText(Html.fromHtml(getResources().getString(R.string.joker_assignment)));
                jokerTV.setVisibility(View.VISIBLE);
            }
        }
        // Games 2 and 4 always show the reintegro label.
        if (gameID == 2 || gameID == 4) {
            reintegroTV.setText(Html.fromHtml(getResources().getString(R.string.reintegro_assignment)));
            reintegroTV.setVisibility(View.VISIBLE);
        }

        // Game 3 reuses jokerTV for the million code text.
        if (gameID == 3) {
            jokerTV.setText(Html.fromHtml(getResources().getString(R.string.million_code_assignment)));
            jokerTV.setVisibility(View.VISIBLE);

            // The rain code label appears when the ticket has it set or when the ticket has no
            // state yet.
            if (ticket.isMillionRain() || ticket.getState().length() == 0) {
                reintegroTV.setText(Html.fromHtml(getResources().getString(R.string.million_rain_code_assignment)));
                reintegroTV.setVisibility(View.VISIBLE);
            }
        }

        buttonRow = (ViewGroup) findViewById(R.id.button_row);

        mCancelActionTV = (TextView) findViewById(R.id.cancel_action);
        mCancelActionTV.setOnClickListener(this);

        mPayActionTV = (TextView) findViewById(R.id.pay_action);
        mPayActionTV.setOnClickListener(this);

        TextView infoLabel = (TextView) findViewById(R.id.infoLabel);
        TextView idLabel = (TextView) findViewById(R.id.idLabelTV);
        TextView idTV = (TextView) findViewById(R.id.idTV);
        idTV.setText(Integer.toString(ticket.getmTicketID()));

        // States not listed here keep the layout's default visibility.
        switch (ticket.getState()) {
            // A ticket with an empty state shows the pay and cancel row but hides the ID, its
            // label and the info text.
            case "":
                buttonRow.setVisibility(View.VISIBLE);
                infoLabel.setVisibility(View.GONE);
                idTV.setVisibility(View.GONE);
                analytics.setCurrentScreen(this, "Resumen resto sorteos pre-pago", this.getClass()
                        .getSimpleName());
                idLabel.setVisibility(View.GONE);
                break;

            // "Guardado" keeps the buttons and adds the payment-pending info; the ID stays
            // visible.
            case "Guardado":
                buttonRow.setVisibility(View.VISIBLE);
                infoLabel.setVisibility(View.VISIBLE);
                analytics.setCurrentScreen(this, "Resumen resto sorteos pre-pago", this.getClass()
                        .getSimpleName());
                infoLabel.setText(R.string.paymentPending);
                break;

            // "Caducado" hides the buttons and the extra labels and shows the expired text.
            case "Caducado":
                buttonRow.setVisibility(View.GONE);
                reintegroTV.setVisibility(View.GONE);
                jokerTV.setVisibility(View.GONE);
                analytics.setCurrentScreen(this, "Detalle resto sorteos no validados",
                        this.getClass()
                        .getSimpleName());
                infoLabel.setVisibility(View.VISIBLE);
                infoLabel.setText(R.string.expiredState);
                break;

            // "Pendiente" hides both actions one by one, so the row itself keeps whatever
            // visibility the layout gives it.
            case "Pendiente":
                mPayActionTV.setVisibility(View.GONE);
                mCancelActionTV.setVisibility(View.GONE);
                analytics.setCurrentScreen(this, "Detalle resto sorteos no validados",
                        this.getClass()
                        .getSimpleName());
                infoLabel.setVisibility(View.VISIBLE);
                infoLabel.setText(R.string.validationPending);
                break;

            // "Cancelado" is handled like "Caducado" but shows the cancelled text.
            case "Cancelado":
                buttonRow.setVisibility(View.GONE);
                reintegroTV.setVisibility(View.GONE);
                jokerTV.setVisibility(View.GONE);
                analytics.setCurrentScreen(this, "Detalle resto sorteos no validados",
                        this.getClass()
                        .getSimpleName());
                infoLabel.setVisibility(View.VISIBLE);
                infoLabel.setText(R.string.cancelledState);
                break;
        }
    }

    /**
     * Replaces the single date with the draw count and the total price. Example: 3 draws at 1.5
     * each pass 4.5 to Utils.decimalFormat.
     */
    private void showMultipleRaffles(int raffles) {
        mDateTV.setVisibility(View.GONE);

        TextView raffleLabel = (TextView) findViewById(R.id.raffleLabel);
        raffleLabel.setVisibility(View.VISIBLE);

        TextView totalLabel = (TextView) findViewById(R.id.totalLabel);
        totalLabel.setVisibility(View.VISIBLE);

        TextView mRaffles = (TextView) findViewById(R.id.rafflesTV);
        String raffleCad = String.format("%d", raffles);
        mRaffles.setText(raffleCad);
        mRaffles.setVisibility(View.VISIBLE);

        TextView mTotalAmount = (TextView) findViewById(R.id.totalAmountTV);
        String totalStr = Utils.decimalFormat(raffles * ticket.getmAmount()) + "  €";
        mTotalAmount.setText(totalStr);
        mTotalAmount.setVisibility(View.VISIBLE);
    }

    /**
     * Maps gameID to a logo; other IDs keep the icon set from the ticket in initUI.
     */
    private void selectIcGame() {
        switch (gameID) {
            case 2:
                mIcGame.setImageResource(R.drawable.logo_primitiva);
                break;

            case 3:
                mIcGame.setImageResource(R.drawable.logo_euromillones);
                break;

            case 4:
                mIcGame.setImageResource(R.drawable.logo_bonoloto);
                break;

            case 5:
                mIcGame.setImageResource(R.drawable.logo_gordo);
                break;
        }
    }

    /**
     * For each combination, adds a bet label and then rows of at most six 38 dp square number
     * cells into combinationsLayout. Game 3 adds the star numbers from the same index of
     * getCombinationsStars, and game 5 adds one clave row after all combinations.
     */
    private void showCombinations() {
        ArrayList<ArrayList<Integer>> combinations = ticket.getCombinations();
        ArrayList<Integer> combination;

        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout
                .LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // setMargins takes pixels, so these margins aren't scaled by density, unlike the cell size
        // below.
        layoutParam.setMargins(0, 10, 0, 0);

        LinearLayout.LayoutParams numberParamiters = new LinearLayout.LayoutParams(Utils
                .convertDpToPixel(38, this), Utils.convertDpToPixel(38, this));
        numberParamiters.setMargins(5, 0, 5, 0);

        LinearLayout.LayoutParams textParameters = new LinearLayout.LayoutParams(LinearLayout
                .LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textParameters.setMargins(10, 10, 10, 10);

        // i is 1-based so it can number the bet label; the list is read at i - 1.
        for (int i = 1; i <= combinations.size(); i++) {
            combination = combinations.get(i - 1);

            TextView betTV = new TextView(this);
            // Numbered labels are used only for simple tickets whose bet count is other than one.
            if (ticket.isSimple() && ticket.getNumBets() != 1) {
                betTV.setText(String.format(getResources().getString(R.string.betLabel_withNumber), i));
            } else {
                betTV.setText(R.string.betLabel);
            }
            betTV.setGravity(Gravity.CENTER_HORIZONTAL);
            betTV.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));

            combinationsLayout.addView(betTV, layoutParam);

            LinearLayout combinationLayout = new LinearLayout(this);
            combinationLayout.setGravity(Gravity.CENTER);
            // First row of numbers; the inner loop adds further rows when needed.
            combinationsLayout.addView(combinationLayout, layoutParam);

            // Numbers are laid out in rows of six
            for (int j = 0; j < combination.size(); j++) {
                // Starts a new row every six numbers, except at j = 0 where the row above already
                // exists. Example: 8 numbers give a row of 6 and a row of 2.
                if (j != 0 && j % 6 == 0) {
                    combinationLayout = new LinearLayout(this);
                    combinationLayout.setGravity(Gravity.CENTER);
                    combinationsLayout.addView(combinationLayout, layoutParam);
                }

                TextView number = new TextView(this);
                number.setText(String.format("%d", combination.get(j)));
                number.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                number.setBackgroundResource(R.color.colorPrimary);
                number.setTextColor(Color.WHITE);
                number.setGravity(Gravity.CENTER);

                combinationLayout.addView(number, numberParamiters);
            }

            if (gameID == 3) {
                // Requires a star list for every combination index; a shorter list would throw
                // here.
                ArrayList<Integer> stars = ticket.getCombinationsStars().get(i - 1);
                for (int j = 0; j < stars.size(); j++) {
                    // Also true at j = 0, so the stars always start on a new row below the
                    // numbers.
                    if (j % 6 == 0) {
                        combinationLayout = new LinearLayout(this);
                        combinationLayout.setGravity(Gravity.CENTER);
                        combinationsLayout.addView(combinationLayout, layoutParam);
                    }

                    TextView star = new TextView(this);
                    star.setText(String.format("%d", stars.get(j)));
                    star.setBackgroundResource(R.drawable.star);
                    star.setTextColor(Color.WHITE);
                    star.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    star.setGravity(Gravity.CENTER);

                    combinationLayout.addView(star, numberParamiters);
                }
            }
        }

        // The clave is added once per ticket, after every combination, as a label plus a yellow
        // value cell.
        if (gameID == 5) {
            LinearLayout claveLayout = new LinearLayout(this);
            claveLayout.setOrientation(LinearLayout.HORIZONTAL);
            claveLayout.setGravity(Gravity.CENTER);

            TextView claveLabel = new TextView(this);
            claveLabel.setText("Clave: ");
            claveLabel.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            claveLabel.setGravity(Gravity.CENTER);

            TextView claveTV = new TextView(this);
            claveTV.setText(String.format("%d", ticket.getClave()));
            claveTV.setBackgroundResource(R.color.yellow);
            claveTV.setTextColor(Color.WHITE);
            claveTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            claveTV.setGravity(Gravity.CENTER);

            claveLayout.addView(claveLabel, textParameters);
            claveLayout.addView(claveTV, numberParamiters);

            combinationsLayout.addView(claveLayout, layoutParam);
        }
    }

    /**
     * Cancel simply finishes; pay opens the confirmation dialog unless one is already open.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancel_action) {
            finish();
        } else if (v.getId() == R.id.pay_action) {
            if (!payRequest) {
                payRequest = true;
                // Singular text for one draw, or "N boletos" for several.
                String ticketsQt = "un boleto";

                if (raffles > 1) {
                    ticketsQt = String.format("%d", raffles) + " boletos";
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The dialog is created first so its inflater can build the custom layout, which
                // is attached later with setView.
                final AlertDialog dialogAD = builder.create();

                LayoutInflater inflater = dialogAD.getLayoutInflater();

                final LinearLayout dialogLL = (LinearLayout) inflater.inflate(R.layout.alert_dialog,
                        null, false);
                TextView titleTV = dialogLL.findViewById(R.id.alert_dialog_titleTV);
                titleTV.setText(getString(R.string.shop_titleAD));

                TextView messageTV = dialogLL.findViewById(R.id.alert_dialog_messageTV);
                // Locale.ITALIAN makes the total print with a comma as the decimal separator; the
                // string receives the ticket count text and raffles times the per-draw amount.
                messageTV.setText(Html.fromHtml(String.format(Locale.ITALIAN, getResources()
                                .getString(R.string.payment_confirmation),
                        ticketsQt, raffles * ticket.getmAmount())));

                TextView cancelTV = dialogLL.findViewById(R.id.alert_dialog_cancelTV);
                cancelTV.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialogAD.dismiss();
                        // Cancelling re-enables the pay button.
                        payRequest = false;
                    }
                });

                TextView okTV = dialogLL.findViewById(R.id.alert_dialog_okTV);
                okTV.setText(getString(android.R.string.ok));
                okTV.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialogAD.dismiss();
                        // Reset before buying so a later failure or retry can open the dialog
                        // again.
                        payRequest = false;
                        buyTicket();
                    }
                });

                dialogAD.setView(dialogLL);
                // Not cancelable, so only the two buttons close it; both reset payRequest, so it
                // can't be left stuck at true.
                dialogAD.setCancelable(false);

                // Avoids showing a window for an activity that is already finishing.
                if (!isFinishing()) {
                    dialogAD.show();
                }
            }
        }
    }

    /**
     * Runs only when Utils.isOnline passes. It closes any loading dialog still open before
     * replacing the reference, then sends the ticket; the result comes back through the listener
     * set in instantiateTicketWS. It is also the retry path after a successful recharge.
     */
    private void buyTicket() {
        if (Utils.isOnline(this, true)) {
            if (mLoadingPD != null && mLoadingPD.isShowing()) {
                mLoadingPD.dismiss();
            }
            mLoadingPD = Utils.showLoadingDialog(this);
            mTicketWS.sendTicket(ticket, selectedDates, PAY);
        }
    }

    /**
     * Connects TicketWS results to this screen: both callbacks first close the loading dialog,
     * then success goes to okTicket and errors are sorted by code.
     */
    private void instantiateTicketWS() {
        mTicketWS = new TicketWS(this);
        mTicketWS.setOnTicketSentListener(new TicketWS.OnTicketSentListener() {
            @Override
            public void onSuccess(boolean payStatus) {
                if (mLoadingPD != null && mLoadingPD.isShowing()) {
                    mLoadingPD.dismiss();
                }

                okTicket();
            }

            @Override
            public void onError(CustomVolleyError err) {
                if (mLoadingPD != null && mLoadingPD.isShowing()) {
                    mLoadingPD.dismiss();
                }

                switch (err.getCode()) {
                    case "401":
                        // A 401 goes to the shared authentication alert instead of errorTicket.
                        Utils.authenticationAlert(TicketPreviewActivity.this);
                        break;
                    default:
                        Log.i("OnERROR", err.getMessage());

                        String errorMessage;

                        // For 500 and 402 the code itself becomes the message, because errorTicket
                        // switches on those exact strings; any other error passes the server
                        // message, which the default dialog shows as is.
                        if (err.getCode().equalsIgnoreCase("500") || err.getCode()
                                .equalsIgnoreCase("402")) {
                            errorMessage = err.getCode();
                        } else {
                            errorMessage = err.getMessage();
                        }

                        // The data object carries the "Total" that errorTicket reads for the
                        // recharge amount.
                        errorTicket(errorMessage, err.getDataObject());
                        break;
                }
            }
        });
    }

    /**
     * Builds an analytics item name of the form "Bonoloto (dd-MM-yyyy,dd-MM-yyyy)" from the game
     * and every selected date, logs a purchase event, opens LightActivity with the success icon
     * and message, and finishes.
     */
    public void okTicket() {
        // Fallback prefix for game IDs outside 2 to 5.
        String cadGame = "Otro Sorteo (";

        switch (gameID) {
            case 2:
                cadGame = "Primitiva (";
                break;

            case 3:
                cadGame = "Euromillon (";
                break;

            case 4:
                cadGame = "Bonoloto (";
                break;

            case 5:
                cadGame = "Gordo (";
                break;
        }

        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        String cadName = cadGame;

        for (int i = 0; i < selectedDates.size(); i++) {
            // Commas go only between dates, never before the first.
            if (i != 0) {
                cadName += ",";
            }
            cadName += df.format(selectedDates.get(i).getmDate());
        }

        cadName += ")";

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(gameID));
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, cadName);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Sorteo");
        analytics.logEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, bundle);

        int message = R.string.ok_paid_ticket;
        int icSrc = R.drawable.alegre;

        Intent intent = new Intent(this, LightActivity.class);
        intent.putExtra("icSrc", icSrc);
        intent.putExtra("message", message);
        // Tells LightActivity which screen started it, as this class name.
        intent.putExtra("callingActivity", "TicketPreviewActivity");
        startActivity(intent);

        // Finishing removes the paid preview from the back stack.
        finish();
    }

    /**
     * Shows the dialog for a failed purchase. err is either the code "402" or "500" or a server
     * message, chosen in the listener's onError.
     */
    public void errorTicket(String err, JSONObject data) {
        try {
            // Any failure here, including a null data object, falls back to a balance of 0.
            mEurosAccount = data.getInt("Total");
        } catch (Exception e) {
            e.printStackTrace();
            mEurosAccount = 0;
        }

        switch (err) {
            case "402":
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                final AlertDialog dialogAD = builder.create();

                LayoutInflater inflater = dialogAD.getLayoutInflater();

                final LinearLayout dialogLL = (LinearLayout) inflater.inflate(R.layout.alert_dialog,
                        null, false);
                TextView titleTV = dialogLL.findViewById(R.id.alert_dialog_titleTV);
                titleTV.setText(getString(R.string.title_errorAD));

                TextView messageTV = dialogLL.findViewById(R.id.alert_dialog_messageTV);
                messageTV.setText(getString(R.string.noBalanceError));

                TextView cancelTV = dialogLL.findViewById(R.id.alert_dialog_cancelTV);
                cancelTV.setVisibility(View.INVISIBLE);

                TextView okTV = dialogLL.findViewById(R.id.alert_dialog_okTV);
                okTV.setText(getString(R.string.loginButton));
                okTV.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialogAD.dismiss();
                        // Missing amount in cents, rounded up to a multiple of 500
                        int ticketAmmount = (int) (ticket.getmAmount() * 100) * selectedDates.size();
                        int necesaryAmmount = ticketAmmount - mEurosAccount;
                        // With a negative need, such as -100, the Java remainder is also -100, the
                        // need becomes 0 and ammount still comes out as 1.
                        int modAccount = necesaryAmmount % 500;
                        necesaryAmmount -= modAccount;
                        int ammount;
                        if (modAccount == 0) {
                            ammount = necesaryAmmount / 500;
                        } else {
                            ammount = (necesaryAmmount / 500) + 1;
                        }
                        Intent intent = new Intent(TicketPreviewActivity.this, RechargeActivity.class);
                        intent.putExtra("Amount", ammount*500);
                        // The result comes back in onActivityResult, which retries the purchase on
                        // RESULT_OK.
                        startActivityForResult(intent, RECHARGE_REQUEST);
                    }
                });

                dialogAD.setView(dialogLL);
                dialogAD.setCancelable(false);

                if (!isFinishing()) {
                    dialogAD.show();
                }

                break;

            case "500":
                // A 500 code uses the shared server error alert.
                Utils.serverErrorAlert(this, false);
                break;

            default:
                final AlertDialog.Builder defaultBuilder = new AlertDialog.Builder(this);
                final AlertDialog defaultDialogAD = defaultBuilder.create();

                LayoutInflater defaultInflater = defaultDialogAD.getLayoutInflater();

                final LinearLayout dialogLayout = (LinearLayout) defaultInflater.inflate(R.layout
                                .alert_dialog, null,
                        false);
                TextView defaultTitleTV = dialogLayout.findViewById(R.id.alert_dialog_titleTV);
                defaultTitleTV.setText(getString(R.string.title_errorAD));

                TextView defaultMessageTV = dialogLayout.findViewById(R.id.alert_dialog_messageTV);
                // The server message is shown as is; the only button leaves for the main tabs.
                defaultMessageTV.setText(err);

                TextView defaultCancelTV = dialogLayout.findViewById(R.id.alert_dialog_cancelTV);
                defaultCancelTV.setVisibility(View.INVISIBLE);

                TextView defaultokTV = dialogLayout.findViewById(R.id.alert_dialog_okTV);
                defaultokTV.setText(getString(R.string.loginButton));
                defaultokTV.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        defaultDialogAD.dismiss();
                        Intent intent = new Intent(TicketPreviewActivity.this, TabsActivity.class);
                        // Clears the task so TabsActivity becomes the only screen, opened on tab
                        // index 2.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent
                                .FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("selectedTab", 2);
                        startActivity(intent);
                        finish();
                    }
                });

                defaultDialogAD.setView(dialogLayout);
                defaultDialogAD.setCancelable(false);

                if (!isFinishing()) {
                    defaultDialogAD.show();
                }

                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar arrow closes the preview, the same as the cancel button.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A successful recharge retries buyTicket with the same ticket and dates; any other result
     * shows the error_charge dialog, whose button only closes it and leaves the preview open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RECHARGE_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                buyTicket();
            } else {
                final AlertDialog.Builder defaultBuilder = new AlertDialog.Builder(this);
                final AlertDialog defaultDialogAD = defaultBuilder.create();

                LayoutInflater defaultInflater = defaultDialogAD.getLayoutInflater();

                final LinearLayout dialogLayout = (LinearLayout) defaultInflater.inflate(R.layout
                                .alert_dialog, null,
                        false);
                TextView defaultTitleTV = dialogLayout.findViewById(R.id.alert_dialog_titleTV);
                defaultTitleTV.setText(R.string.title_errorAD);

                TextView defaultMessageTV = dialogLayout.findViewById(R.id.alert_dialog_messageTV);
                defaultMessageTV.setText(R.string.error_charge);

                TextView defaultCancelTV = dialogLayout.findViewById(R.id.alert_dialog_cancelTV);
                defaultCancelTV.setVisibility(View.INVISIBLE);

                TextView defaultokTV = dialogLayout.findViewById(R.id.alert_dialog_okTV);
                defaultokTV.setText(getString(R.string.loginButton));
                defaultokTV.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        defaultDialogAD.dismiss();
                    }
                });

                defaultDialogAD.setView(dialogLayout);
                defaultDialogAD.setCancelable(false);

                if (!isFinishing()) {
                    defaultDialogAD.show();
                }
            }
        } else {
            // Other request codes go to the default handling.
            super.onActivityResult(requestCode, resultCode, data);
        }

    }
}
