/*
 * Shows a read-only summary of a lottery selection passed in through Intent extras. In unpaid mode
 * it offers cancel and pay buttons; in paid mode it shows a validation status instead. onCreate
 * reads the extras, initUI fills the header views and picks the mode, and showLottery adds one row
 * per selected number. Pay opens a confirmation dialog whose OK calls buyTicket, which sends the
 * request through a lazily created LotteryWS. That listener routes success to okTicket and errors
 * to errorTicket, where a 402 can lead to a recharge whose result onActivityResult turns into a
 * retry.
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
import android.widget.Button;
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
import com.mirorix.miboleto.model.CustomVolleyError;
import com.mirorix.miboleto.model.ReducedLottery;
import com.mirorix.miboleto.utils.Utils;
import com.mirorix.miboleto.webservice.LotteryWS;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class LoteriaTicketPreviewActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code passed to startActivityForResult for the recharge screen; onActivityResult
     * matches it to decide whether to retry the purchase.
     */
    private static final int RECHARGE_REQUEST = 1;
    /**
     * Shared between buyTicket, which opens it, and the LotteryWS listener callbacks, which
     * dismiss it when the request ends.
     */
    private ProgressDialog loadingPD = null;
    private static int SAVE = 0;
    private static int PAY = 1;
    /**
     * Stays 0 unless the Intent carries lotteryID; it is displayed only in paid mode, because
     * initUI hides the id views otherwise.
     */
    private int lotteryID = 0;

    private int raffleID;
    private ArrayList<ReducedLottery> selectedLottery = new ArrayList<>();
    private TextView mDateTV;
    private Date date;
    private ViewGroup buttonRow;
    private Button mCancelAction;
    private Button mPayAction;

    private int total; // total number of tickets
    private double price; //price for each ticket
    private LotteryWS lotteryWS;
    /**
     * Filled by errorTicket from the error payload's Total field, or set to 0 when that field
     * cannot be read; the 402 recharge calculation subtracts it from the ticket cost.
     */
    private int eurosAccount;
    private ViewGroup lotteryTicketsLayout;
    private FirebaseAnalytics analytics;

    private boolean goToRecharge = false;
    private String callingActivity = "";
    /**
     * True while the expanded look (empty title, green arrow) is applied, so the offset listener
     * changes the toolbar only on a transition, not on every scroll frame.
     */
    private boolean changeTitle = false;
    private AppBarLayout appBar;
    private CollapsingToolbarLayout collapsingToolbar;
    /**
     * Chooses the read-only mode in initUI and the analytics screen name in onCreate.
     */
    private boolean paid = false;
    private boolean canceled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched before the extras are read because the paid or unpaid branch below calls
        // setCurrentScreen on it.
        analytics = ((CustomFontApplication) getApplication()).getAnalytics();

        setContentView(R.layout.activity_loteria_ticket_preview);


        if (getIntent().getExtras() != null) {
            raffleID = getIntent().getIntExtra("raffleID", 0);
            selectedLottery = (ArrayList<ReducedLottery>) getIntent().getSerializableExtra("selectedLottery");
            date = (Date) getIntent().getExtras().get("selectedDate");
            total = getIntent().getIntExtra("totalTickets", 0);
            price = getIntent().getDoubleExtra(("ticketPrice"), 0d);

            // With exactly one selected entry, its quantity is replaced by totalTickets so its row
            // shows the whole count; with several entries, each keeps its own quantity.
            if (!selectedLottery.isEmpty() && selectedLottery.size() == 1) {
                selectedLottery.get(0).setmQt(total);
            }

            if (getIntent().hasExtra("lotteryID")) {
                lotteryID = getIntent().getExtras().getInt("lotteryID");
            }

            if (getIntent().hasExtra("paid")) {
                paid = getIntent().getExtras().getBoolean("paid");
            }
            if (getIntent().hasExtra("canceled")) {
                canceled = getIntent().getExtras().getBoolean("canceled");
            }

            // The reported screen name depends only on paid; canceled does not change it.
            if (paid) {
                analytics.setCurrentScreen(this, "Detalle boleto loteria no validada", getClass().getSimpleName());
            } else {
                analytics.setCurrentScreen(this, "Resumen boleto loteria pre-pago", getClass().getSimpleName());
            }

        } else {
            finish();
        }

        // initUI must run first: it assigns lotteryTicketsLayout, which showLottery fills, and
        // appBar and collapsingToolbar, which the listener below uses.
        initUI();
        showLottery();


        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Visible height is height plus the offset, which is zero or negative. With a
                // height of 600 and a minimum of 100, the nearly collapsed branch applies once 600
                // + offset < 199, meaning offset < -401. It then shows the title and the white
                // arrow; otherwise the title is blank and the arrow is green.
                if (collapsingToolbar.getHeight() + verticalOffset < 1.99 * ViewCompat.getMinimumHeight(collapsingToolbar)) {
                    //If we are in this state and the title changed previously, we change the title and back arrow
                    if (changeTitle) {
                        changeTitle = false;
                        collapsingToolbar.setTitle("Jugar a la Lotería ");
                        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp);
                    }
                } else {
                    if (changeTitle == false) {
                        changeTitle = true;
                        //If we are in this state and the title hasn't changed, we change the title and back arrow
                        collapsingToolbar.setTitle("");
                        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_left_green);
                    }
                }
            }
        });
    }

    /**
     * Binds the header views from the intent data read in onCreate, so it depends on date, total,
     * price, lotteryID, paid and canceled already being set.
     */
    public void initUI() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_left_green);
        }


        appBar = (AppBarLayout) findViewById(R.id.appBar);
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsingToolbarLayout);

        collapsingToolbar.setTitle("");

        TextView mBalanceTV = (TextView) findViewById(R.id.balanceTV);
        // The balance comes from Utils and is not refreshed while this screen stays open.
        mBalanceTV.setText(String.format("%s €", Utils.getBalance(this)));


        mDateTV = (TextView) findViewById(R.id.dateTV);
        mDateTV.setText(Utils.getDateLabel(date));

        lotteryTicketsLayout = (ViewGroup) findViewById(R.id.lotteryTicketsLayout);

        TextView mNumPricesTV = (TextView) findViewById(R.id.numLotteryTicketsTV);
        mNumPricesTV.setText(String.format(" %d", total));


        TextView mAmount = (TextView) findViewById(R.id.amountTV);
        // The amount is total times price, e.g. 3 tickets at 20.0 give 60.0, formatted by Utils
        // and followed by two spaces and the euro sign.
        String amount = Utils.decimalFormat(total * price) + "  €";
        mAmount.setText(amount);


        View buttonRow = findViewById(R.id.button_row);
        TextView serieFractionTV = (TextView) findViewById(R.id.serieFractionLabel);
        TextView infoTV = (TextView) findViewById(R.id.infoLabel);
        TextView idLabelTV = (TextView) findViewById(R.id.idLabelTV);
        TextView idTV = (TextView) findViewById(R.id.idTV);

        idTV.setText(Integer.toString(lotteryID));

        // Paid mode hides the action buttons and shows the status text and the series and fraction
        // note; canceled only changes the status wording. Unpaid mode hides the status, the note
        // and the id pair.
        if (paid) {
            buttonRow.setVisibility(View.GONE);
            if (canceled) {
                infoTV.setText("El décimo ha sido cancelado");
            } else {
                infoTV.setText("Pendiente de validación");
            }
            infoTV.setVisibility(View.VISIBLE);
            serieFractionTV.setText(Html.fromHtml(getResources().getString(R.string.serieFraction_assignment)));
            serieFractionTV.setVisibility(View.VISIBLE);
        } else {
            buttonRow.setVisibility(View.VISIBLE);
            infoTV.setVisibility(View.GONE);
            serieFractionTV.setVisibility(View.GONE);
            idLabelTV.setVisibility(View.GONE);
            idTV.setVisibility(View.GONE);
        }
        // Listeners are attached in both modes, but in paid mode the buttons sit inside the hidden
        // row and cannot be tapped.
        mCancelAction = (Button) findViewById(R.id.cancel_action);
        mCancelAction.setOnClickListener(this);

        mPayAction = (Button) findViewById(R.id.pay_action);
        mPayAction.setOnClickListener(this);
    }

    /**
     * Adds one horizontal row per selectedLottery entry, with a quantity label followed by the
     * number on a coloured background; an empty list adds nothing.
     */
    private void showLottery() {
        // Rows span the full width. The text params wrap their content with a 7dp margin on every
        // side, and one params object is reused for every label in every row.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams textParameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        int margin = Utils.convertDpToPixel(7, this);
        textParameters.setMargins(margin, margin, margin, margin);
        for (int i = 0; i < selectedLottery.size(); i++) {
            ReducedLottery result = selectedLottery.get(i);
            TextView tvDecimo = new TextView(this);
            TextView tvNumero = new TextView(this);

            tvDecimo.setMinWidth(Utils.convertDpToPixel(100, this));
            tvNumero.setMinWidth(Utils.convertDpToPixel(100, this));

            // The label is singular for a quantity of exactly 1 and plural otherwise, e.g. a
            // quantity of 3 gives "3 décimos:".
            if(result.getmQt() == 1){
                tvDecimo.setText("1 décimo:");
            }else {
                tvDecimo.setText(String.format("%d décimos:", result.getmQt()));
            }
            tvDecimo.setGravity(Gravity.CENTER_HORIZONTAL);
            tvDecimo.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));

            tvNumero.setText(result.getmNumber());
            tvNumero.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
            tvNumero.setBackgroundResource(R.color.colorPrimary);
            tvNumero.setTextColor(Color.WHITE);
            tvNumero.setGravity(Gravity.CENTER);


            // A new LinearLayout is horizontal by default, so the quantity label sits to the left
            // of the number.
            LinearLayout playerTicketLayout = new LinearLayout(this);
            playerTicketLayout.addView(tvDecimo, textParameters);
            playerTicketLayout.addView(tvNumero, textParameters);
            playerTicketLayout.setGravity(Gravity.CENTER_HORIZONTAL);

            // Add it to the layout
            lotteryTicketsLayout.addView(playerTicketLayout, lp);
        }
    }

    @Override
    public void onClick(View v) {
        // Cancel simply closes the screen without sending any request.
        if (v.getId() == R.id.cancel_action) {
            finish();
        } else if (v.getId() == R.id.pay_action) {
            // The phrase is singular unless total exceeds 1, e.g. total 4 gives "4 décimos"; a
            // total of 0 also reads as singular.
            String lotteryQt = "un décimo";
            if (total > 1) {
                lotteryQt = String.format("%d", total) + " décimos";
            }

            //we show the alert dialog with the amount
            AlertDialog.Builder builder = new AlertDialog.Builder(LoteriaTicketPreviewActivity.this);
            // The dialog is created from the builder and then given the custom layout through
            // setView before show, so the builder itself carries no content.
            final AlertDialog dialogAD = builder.create();

            LayoutInflater inflater = dialogAD.getLayoutInflater();

            LinearLayout dialogLL = (LinearLayout) inflater.inflate(R.layout.alert_dialog, null, false);

            TextView titleTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_titleTV);
            titleTV.setText(getString(R.string.shop_titleAD));

            TextView messageTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_messageTV);
            // Locale.ITALIAN makes any decimal conversion in the resource's format string use a
            // comma separator; the arguments are the quantity phrase and total times price.
            messageTV.setText(Html.fromHtml(String.format(Locale.ITALIAN, getResources().getString(R.string.payment_confirmation), lotteryQt, total * price)));

            TextView cancelTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_cancelTV);
            cancelTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogAD.dismiss();
                }
            });

            TextView okTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_okTV);
            okTV.setText(getString(android.R.string.ok));
            okTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogAD.dismiss();
                    // The confirmation closes before the request starts, so the loading dialog
                    // from buyTicket is the only one showing.
                    buyTicket();
                }
            });

            dialogAD.setView(dialogLL);
            // Not cancelable, so only the cancel or OK views close it; isFinishing guards against
            // showing a window on a closing activity.
            dialogAD.setCancelable(false);
            if (!isFinishing()) {
                dialogAD.show();
            }
        }
    }

    /**
     * Does nothing when Utils.isOnline reports no connection; otherwise it shows a loading dialog
     * and sends the payment for raffleID and the selected numbers.
     */
    private void buyTicket() {
        boolean connected = Utils.isOnline(this, true);
        if (connected) {
            //Close any loading dialog still showing before opening a new one
            if (loadingPD != null && loadingPD.isShowing()) {
                loadingPD.dismiss();
            }
            // The reference is kept in the field so the listener callbacks can dismiss this same
            // dialog.
            loadingPD = Utils.showLoadingDialog(this);

            // Created once and reused, so a retry after a recharge does not register a second
            // listener.
            if (lotteryWS == null) {
                instantiateLotteryWS();
            }
            // The outcome arrives asynchronously through the listener set in instantiateLotteryWS,
            // not through a return value.
            lotteryWS.payLottery(raffleID, selectedLottery);
        }
    }

    public void okTicket() {

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        // The item name embeds the draw date as dd-MM-yyyy in the device locale, e.g. "Loteria
        // (dd-MM-yyyy)".
        String cadName = "Loteria (" + dateFormat.format(date) + ")";

        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(1));
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, cadName);
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Sorteo");
        analytics.logEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, params);

        // The confirmation screen receives an icon, a message resource id and a caller tag; finish
        // removes this preview, so back does not return to an already paid purchase.
        Intent i = new Intent(this, LightActivity.class);
        i.putExtra("icSrc", R.drawable.alegre);
        i.putExtra("message", R.string.ok_paid_ticket);
        i.putExtra("callingActivity", "TicketPreviewActivity");
        startActivity(i);
        finish();
    }

    /**
     * code is "500", "402" or, for other failures, the server's message text, as chosen by the
     * listener's onError; data may carry the account total.
     */
    public void errorTicket(String code, JSONObject data) {

        try {
            // A missing key or an unreadable payload lands in the catch and leaves eurosAccount at
            // 0, so the recharge suggestion covers the full ticket cost.
            eurosAccount = data.getInt("Total");
        } catch (Exception e) {
            e.printStackTrace();
            eurosAccount = 0;
        }

        switch (code) {
            case "500":
                Utils.serverErrorAlert(this, false);
                break;
            // Insufficient balance: OK opens the recharge screen with a suggested amount instead
            // of dismissing.
            case "402":
                AlertDialog.Builder builder = new AlertDialog.Builder(LoteriaTicketPreviewActivity.this);
                final AlertDialog dialogAD = builder.create();

                LayoutInflater inflater = dialogAD.getLayoutInflater();

                LinearLayout dialogLL = (LinearLayout) inflater.inflate(R.layout.alert_dialog, null, false);

                TextView titleTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_titleTV);
                titleTV.setText(getString(R.string.title_errorAD));

                TextView messageTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_messageTV);
                messageTV.setText(getString(R.string.noBalanceLotteryError));

                TextView cancelTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_cancelTV);
                cancelTV.setVisibility(View.INVISIBLE);

                TextView okTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_okTV);
                okTV.setText(getString(R.string.loginButton));
                okTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogAD.dismiss();
                        // Cost is price times 100, truncated to int, times total. The shortfall is
                        // rounded up to a multiple of 500: price 20.0, total 3 and a total of 1200
                        // give 6000 - 1200 = 4800, remainder 300, base 4500, 9 + 1 = 10 blocks, so
                        // Amount 5000. A shortfall of exactly 0 gives 0, while -300 gives a
                        // remainder of -300 in Java and so 500.
                        int ticketAmmount = ((int) (price * 100)) * total;
                        int necesaryAmmount = ticketAmmount - eurosAccount;
                        int modAccount = necesaryAmmount % 500;
                        necesaryAmmount = necesaryAmmount - modAccount;
                        int ammount;
                        if (modAccount == 0) {
                            ammount = necesaryAmmount / 500;
                        } else {
                            ammount = (necesaryAmmount / 500) + 1;
                        }
                        Intent i = new Intent(LoteriaTicketPreviewActivity.this, RechargeActivity.class);
                        i.putExtra("Amount", ammount * 500);
                        // The recharge outcome returns to onActivityResult under RECHARGE_REQUEST.
                        startActivityForResult(i, RECHARGE_REQUEST);
                    }
                });

                dialogAD.setView(dialogLL);
                dialogAD.setCancelable(false);
                if (!isFinishing()) {
                    dialogAD.show();
                }

                break;
            // Any other code shows the received text as the message; OK leaves the purchase flow
            // for the main tabs screen.
            default:

                AlertDialog.Builder defaultBuilder = new AlertDialog.Builder(LoteriaTicketPreviewActivity.this);
                final AlertDialog defaultDialogAD = defaultBuilder.create();

                LayoutInflater defaultInflater = defaultDialogAD.getLayoutInflater();

                LinearLayout dialogLayout = (LinearLayout) defaultInflater.inflate(R.layout.alert_dialog, null, false);

                TextView defaultTitleTV = (TextView) dialogLayout.findViewById(R.id.alert_dialog_titleTV);
                defaultTitleTV.setText(getString(R.string.title_errorAD));

                TextView defaultMessageTV = (TextView) dialogLayout.findViewById(R.id.alert_dialog_messageTV);
                defaultMessageTV.setText(code);

                TextView defaultCancelTV = (TextView) dialogLayout.findViewById(R.id.alert_dialog_cancelTV);
                defaultCancelTV.setVisibility(View.INVISIBLE);

                TextView defaultokTV = (TextView) dialogLayout.findViewById(R.id.alert_dialog_okTV);
                defaultokTV.setText(getString(R.string.loginButton));
                defaultokTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        defaultDialogAD.dismiss();
                        Intent i = new Intent(LoteriaTicketPreviewActivity.this, TabsActivity.class);
                        // NEW_TASK together with CLEAR_TASK starts TabsActivity as the root of a
                        // fresh task, dropping this screen and everything below it, with tab index
                        // 2 selected.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.putExtra("selectedTab", 2);
                        startActivity(i);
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
        // The toolbar back arrow behaves like the cancel button and just closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void instantiateLotteryWS() {
        lotteryWS = new LotteryWS(LoteriaTicketPreviewActivity.this);
        // Both callbacks dismiss the loading dialog first, so it never stays open after the
        // request ends.
        lotteryWS.setOnLotteryPaidListener(new LotteryWS.OnLotteryPaidListener() {
            @Override
            public void onSuccess() {
                if (loadingPD != null && loadingPD.isShowing()) {
                    loadingPD.dismiss();
                }
                okTicket();
            }

            @Override
            public void onError(CustomVolleyError error) {
                if (loadingPD != null && loadingPD.isShowing()) {
                    loadingPD.dismiss();
                }
                // 401 goes straight to the authentication alert and skips errorTicket, leaving
                // eurosAccount unchanged.
                switch (error.getCode()) {
                    case "401":
                        Utils.authenticationAlert(LoteriaTicketPreviewActivity.this);
                        break;
                    default:
                        Log.i("OnERROR", error.getMessage());
                        String errorMessage;
                        // For 500 and 402 the code itself is passed so errorTicket's switch
                        // matches those cases. Any other code passes the message text, which falls
                        // into errorTicket's default branch and is shown as the dialog message.
                        if (error.getCode().equalsIgnoreCase("500") || error.getCode().equalsIgnoreCase("402")) {
                            errorMessage = error.getCode();
                        } else {
                            errorMessage = error.getMessage();
                        }
                        errorTicket(errorMessage, error.getDataObject());
                        break;
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            // RESULT_OK retries the purchase with the same raffle and selection, reusing the
            // existing LotteryWS and its listener.
            case RECHARGE_REQUEST:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        buyTicket();
                        break;
                    // A canceled or unknown result shows the charge error dialog, and OK only
                    // dismisses it, leaving the unpaid preview open so the user can try again.
                    case Activity.RESULT_CANCELED:
                    default:
                        final AlertDialog.Builder builder = new AlertDialog.Builder(LoteriaTicketPreviewActivity.this);
                        final AlertDialog dialogAD = builder.create();

                        LayoutInflater inflater = dialogAD.getLayoutInflater();

                        LinearLayout dialogLL = (LinearLayout) inflater.inflate(R.layout.alert_dialog, null, false);

                        TextView titleTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_titleTV);
                        titleTV.setText(R.string.title_errorAD);

                        TextView messageTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_messageTV);
                        messageTV.setText(R.string.error_charge);


                        TextView cancelTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_cancelTV);
                        cancelTV.setVisibility(View.INVISIBLE);

                        TextView okTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_okTV);
                        okTV.setText(getString(R.string.loginButton));
                        okTV.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialogAD.dismiss();
                            }
                        });

                        dialogAD.setView(dialogLL);
                        dialogAD.setCancelable(false);
                        if (!isFinishing()) {
                            dialogAD.show();
                        }
                        break;
                }
                break;
            default:
                // Results for any other request code are passed to the superclass unchanged.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
}
