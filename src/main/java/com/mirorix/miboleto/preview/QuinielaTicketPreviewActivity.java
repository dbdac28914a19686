/*
 * Shows a read-only summary of a quiniela ticket passed in the launching intent and lets the user
 * save it, pay for it or cancel. onCreate reads the ticket and its draw dates, then builds the
 * header, totals and button row in initUI and draws each bet and the Pleno al 15 pick in
 * showCombinations. Save and pay go through a lazily created TicketWS whose listeners close the
 * shared loading dialog and then go to okTicket or errorTicket. A 402 reply offers a recharge
 * screen, and a successful recharge result calls buyTicket again to retry the purchase.
 */
package com.mirorix.miboleto.preview;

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
import com.mirorix.miboleto.model.CustomDate;
import com.mirorix.miboleto.model.CustomVolleyError;
import com.mirorix.miboleto.model.Ticket;
import com.mirorix.miboleto.utils.Constants;
import com.mirorix.miboleto.utils.Utils;
import com.mirorix.miboleto.webservice.TicketWS;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Screen for one ticket: a new ticket still being bought (callingActivity set) or a stored ticket
 * opened by itself, whose state string decides which actions appear.
 */
public class QuinielaTicketPreviewActivity extends AppCompatActivity implements View.OnClickListener {


    /**
     * Mode flag for TicketWS.sendTicket: store the ticket without charging; okTicket later
     * receives paid as false.
     */
    private static int SAVE = 0;
    /**
     * Mode flag for TicketWS.sendTicket: store and charge the ticket in one request, used when the
     * ticket has no server ID yet.
     */
    private static int PAY = 1;
    /**
     * Request code matched in onActivityResult to tell the recharge screen's result apart from
     * others.
     */
    private static final int RECHARGE_REQUEST = 1;

    private FirebaseAnalytics analytics;

    private ViewGroup buttonRow;
    private Button mPayAction;
    private Button mCancelAction;
    private Button mSaveAction;
    /**
     * One loading dialog shared by the code that starts a request and the listeners that end it;
     * every path checks it is non-null and showing before dismissing.
     */
    private ProgressDialog loadingPD = null;

    private TicketWS ticketWS;
    private Ticket ticket = new Ticket();
    private ArrayList<CustomDate> selectedDates = new ArrayList<>();

    /**
     * When true, a successful send returns to the main tabs instead of opening the confirmation
     * screen.
     */
    private boolean goToRecharge= false;
    /**
     * Account balance taken from the "Total" field of an error reply; the recharge button
     * subtracts it from the ticket price in cents.
     */
    private int eurosAccount;
    private int gameID;
    /**
     * Empty means the ticket was opened by itself, so its state decides the buttons; any non-empty
     * value means a purchase in progress.
     */
    private String callingActivity = "";

    private ViewGroup combinationsLayout;
    private TextView mDateTV;
    private CollapsingToolbarLayout collapsingToolbar;
    /**
     * True while the toolbar title is hidden; it makes the offset listener change the title and
     * icon only when the threshold is crossed, not on every scroll step.
     */
    private boolean changeTitle = false;
    private AppBarLayout appBar;

    /**
     * Reads the ticket, builds the UI and registers the collapse listener; initUI needs the ticket
     * and dates loaded first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        analytics = ((CustomFontApplication)getApplication()).getAnalytics();

        setContentView(R.layout.activity_quiniela_ticket_preview);

        if(getIntent().getExtras() != null){
            // The ticket and dates arrive as Serializable extras; gameID picks the game name shown
            // in the collapsed title.
            ticket = (Ticket) getIntent().getSerializableExtra("ticket");
            gameID = ticket.getmGameID();
            selectedDates = (ArrayList<CustomDate>) getIntent().getSerializableExtra("selectedDates");
            if(getIntent().hasExtra("callingActivity"))
                callingActivity = getIntent().getExtras().getString("callingActivity");

        }else
            finish();

        initUI();

        showCombinations();

        // Computed once and captured by the listener, so scrolling does no string building.
        final String title = "Jugar " + Utils.getGameType(gameID);

        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

                // Shows the title once the visible bar is shorter than 1.99 times its minimum
                // height. Example: minimum 56 px gives a threshold of 111.44 px; a 300 px bar
                // scrolled by -200 leaves 100 px, so the title and white arrow appear, while at
                // offset -150 (150 px) the title is cleared and the green arrow used.
                if(collapsingToolbar.getHeight() + verticalOffset < 1.99*(ViewCompat.getMinimumHeight(collapsingToolbar))) {
                    if(changeTitle) {
                        changeTitle = false;
                        collapsingToolbar.setTitle(title);
                        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp);
                    }

                }else{
                    if(!changeTitle) {
                        changeTitle = true;
                        collapsingToolbar.setTitle("");
                        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_left_green);
                    }
                }
            }
        });
    }

    /**
     * Sets up the toolbar and fills the static fields from the ticket, then picks which buttons
     * and labels show. selectedDates must hold at least one date, since the date label reads
     * element 0.
     */
    public void initUI(){

        //ToolBar config
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_left_green);
        }

        appBar = (AppBarLayout)findViewById(R.id.appBar);
        collapsingToolbar =
                (CollapsingToolbarLayout) findViewById(R.id.collapsingToolbarLayout);
        collapsingToolbar.setTitle("");



        // Created here so that button clicks and the recharge retry always find a client with its
        // listeners attached.
        if(ticketWS==null)
            instantiateTicketWS();

        TextView balanceTV = (TextView)findViewById(R.id.balanceTV);
        // Balance comes from Utils.getBalance, not from the ticket.
        balanceTV.setText(String.format("%s €", Utils.getBalance(this)));

        mDateTV = (TextView)findViewById(R.id.dateTV);
        mDateTV.setText(Utils.getDateLabel(selectedDates.get(0).getmDate()));

        combinationsLayout = (ViewGroup) findViewById(R.id.combinationsLayout);


        TextView mBetsNumber = (TextView)findViewById(R.id.numBetsTV);
        mBetsNumber.setText(String.format(" %d", ticket.getNumBets()));
        TextView mAmount = (TextView)findViewById(R.id.amountTV);
        String amount = Utils.decimalFormat(ticket.getmAmount()) + "  €";
        mAmount.setText(amount);

        buttonRow = (ViewGroup)findViewById(R.id.button_row);
        mCancelAction = (Button)findViewById(R.id.cancel_action);
        mCancelAction.setOnClickListener(this);
        mSaveAction = (Button)findViewById(R.id.save_action);
        mSaveAction.setOnClickListener(this);
        mPayAction = (Button)findViewById(R.id.pay_action);
        mPayAction.setOnClickListener(this);

        TextView infoLabel = (TextView)findViewById(R.id.infoLabel);

        TextView idTVTitle = (TextView) findViewById(R.id.idLabelTV);
        TextView idTV = (TextView) findViewById(R.id.idTV);
        idTV.setText(Integer.toString(ticket.getmTicketID()));


        // A purchase in progress shows cancel, save and pay, and hides the ticket ID, which has no
        // server value yet.
        if(!callingActivity.isEmpty()){
            buttonRow.setVisibility(View.VISIBLE);
            infoLabel.setVisibility(View.GONE);
            analytics.setCurrentScreen(this, "Resumen quiniela pre-pago", getClass().getSimpleName());
            idTVTitle.setVisibility(View.GONE);
            idTV.setVisibility(View.GONE);

        }else {
            // A stored ticket: only "Guardado" keeps buttons, with save hidden since it is already
            // stored; the other listed states hide every action and explain why in infoLabel. Any
            // other state string matches no case and leaves the layout's own visibility.
            switch (ticket.getState()) {
                case "Guardado":
                    buttonRow.setVisibility(View.VISIBLE);
                    mSaveAction.setVisibility(View.GONE);
                    analytics.setCurrentScreen(this, "Resumen quiniela pre-pago", getClass().getSimpleName());
                    infoLabel.setVisibility(View.VISIBLE);
                    infoLabel.setText(R.string.paymentPending);
                    idTVTitle.setVisibility(View.GONE);
                    idTV.setVisibility(View.GONE);
                    break;
                case "Pendiente":
                    buttonRow.setVisibility(View.GONE);
                    analytics.setCurrentScreen(this, "Detalle quiniela no validada", getClass().getSimpleName());
                    infoLabel.setVisibility(View.VISIBLE);
                    infoLabel.setText(R.string.validationPending);
                    break;
                case "Caducado":
                    buttonRow.setVisibility(View.GONE);
                    analytics.setCurrentScreen(this, "Detalle quiniela no validada", getClass().getSimpleName());
                    infoLabel.setVisibility(View.VISIBLE);
                    infoLabel.setText(R.string.expiredState);
                    break;
                case "Cancelado":
                    buttonRow.setVisibility(View.GONE);
                    analytics.setCurrentScreen(this, "Detalle quiniela no validada", getClass().getSimpleName());
                    infoLabel.setVisibility(View.VISIBLE);
                    infoLabel.setText(R.string.cancelledState);
                    break;
            }
        }
    }

    /**
     * Adds a header and rows of number boxes for each bet, then one row with the two Pleno al 15
     * choices. ticket.getPleno15() must have at least two entries, and each must be a valid index
     * into Constants.pleno15_options.
     */
    private void showCombinations() {
        ArrayList<ArrayList<Integer>> combinations = ticket.getCombinations();


        // lp is reused for every added row and header: full width with a 10 px top gap.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 10, 0, 0);
        // quiniela fixes box height at 38 dp and leaves width to the text; setMinWidth later keeps
        // narrow values at least 38 dp wide.
        LinearLayout.LayoutParams quiniela = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                Utils.convertDpToPixel(38, this));
        quiniela.setMargins(5, 0, 5, 0);
        LinearLayout.LayoutParams pleno = new LinearLayout.LayoutParams(
                Utils.convertDpToPixel(38, this),
                Utils.convertDpToPixel(38, this));
        pleno.setMargins(5,0,5,0);
        LinearLayout.LayoutParams textParameters = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        textParameters.setMargins(10, 10, 10, 10);

        int padding = Utils.convertDpToPixel(4, this);

        //Combinations views
        int index;
        String number;
        TextView betTV;
        TextView number1TV;
        // i counts from 1 so it can go straight into the numbered bet label; the list itself is
        // read with i-1.
        for(int i = 1; i <= combinations.size(); i++){

            //bet TextView
            ArrayList<Integer> combination = combinations.get(i-1);
            betTV = new TextView(this);
            // A single bet gets the plain label, so no "1" is shown when there is nothing to tell
            // apart.
            if(combinations.size() == 1)
                betTV.setText(R.string.betLabel);
            else
                betTV.setText(String.format(getResources().getString(R.string.betLabel_withNumber), i));
            betTV.setGravity(Gravity.CENTER_HORIZONTAL);
            betTV.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            combinationsLayout.addView(betTV, lp);

            LinearLayout combinationLayout = new LinearLayout(this);
            combinationLayout.setGravity(Gravity.CENTER);
            combinationsLayout.addView(combinationLayout, lp);

            // Each entry of the combination becomes one box, formatted by Utils.getQuinielaDigit
            // with 2 as its second argument.
            for(int j = 0; j < combination.size(); j++){
                // six numbers per row
                if(j!=0 && j%6 == 0){
                    combinationLayout = new LinearLayout(this);
                    combinationLayout.setGravity(Gravity.CENTER);
                    combinationsLayout.addView(combinationLayout, lp);
                }

                number1TV = new TextView(this);
                index = combination.get(j);
                number = Utils.getQuinielaDigit(index, 2);
                number1TV.setText(number);
                number1TV.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
                number1TV.setBackgroundResource(R.color.colorPrimary);
                number1TV.setTextColor(Color.WHITE);
                number1TV.setGravity(Gravity.CENTER);
                number1TV.setMinWidth(Utils.convertDpToPixel(38, this));
                combinationLayout.addView(number1TV, quiniela);
            }


        }


        //Pleno al 15
        LinearLayout plenoLayout = new LinearLayout(this);
        plenoLayout.setOrientation(LinearLayout.HORIZONTAL);
        plenoLayout.setGravity(Gravity.CENTER);
        TextView plenoLabel = new TextView(this);
        plenoLabel.setText("Pleno al 15: ");
        plenoLabel.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        plenoLabel.setGravity(Gravity.CENTER);
        plenoLayout.addView(plenoLabel, textParameters);

        // Both pleno values are indices into the shared options table, so text shown matches the
        // options the picker used.
        String pleno1 = Constants.pleno15_options[ticket.getPleno15().get(0)];
        String pleno2 = Constants.pleno15_options[ticket.getPleno15().get(1)];

        TextView pleno1TV = new TextView(this);
        pleno1TV.setText(pleno1);
        pleno1TV.setBackgroundResource(R.color.colorPrimary);
        pleno1TV.setTextColor(Color.WHITE);
        pleno1TV.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
        // Horizontal padding only, so longer option texts get breathing room while the 38 dp
        // height stays fixed.
        pleno1TV.setPadding(padding, 0, padding, 0);
        pleno1TV.setGravity(Gravity.CENTER);
        pleno1TV.setMinWidth(Utils.convertDpToPixel(38, this));
        plenoLayout.addView(pleno1TV, quiniela);

        TextView pleno2TV = new TextView(this);
        pleno2TV.setText(pleno2);
        pleno2TV.setBackgroundResource(R.color.colorPrimary);
        pleno2TV.setTextColor(Color.WHITE);
        pleno2TV.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
        pleno2TV.setPadding(padding, 0, padding, 0);
        pleno2TV.setGravity(Gravity.CENTER);
        pleno2TV.setMinWidth(Utils.convertDpToPixel(38, this));
        plenoLayout.addView(pleno2TV, quiniela);

        combinationsLayout.addView(plenoLayout, lp);
    }

    /**
     * Routes the three buttons: cancel closes the screen, save stores the ticket without charging,
     * pay asks for confirmation before buyTicket.
     */
    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.cancel_action)
            finish();
        else if(view.getId() == R.id.save_action) {
            // Passing true to isOnline lets that helper handle the offline case; nothing is sent
            // when it returns false.
            if (Utils.isOnline(this, true)) {
                ticketWS.sendTicket(ticket, selectedDates, SAVE);
                // The request is sent first, then a loading dialog is shown unless one is already
                // up, so repeated taps do not stack dialogs.
                if(loadingPD == null || !loadingPD.isShowing())
                    loadingPD = Utils.showLoadingDialog(this);
            }

        } else if (view.getId() == R.id.pay_action ) {

            String ticketsQt;

            // The quantity phrase is fixed to one ticket because this screen handles a single
            // ticket.
            ticketsQt = "un boleto";


            final AlertDialog.Builder builder = new AlertDialog.Builder(this);

            final AlertDialog dialogAD = builder.create();

            LayoutInflater inflater = dialogAD.getLayoutInflater();
            LinearLayout dialogLL = (LinearLayout) inflater.inflate(R.layout.alert_dialog, null, false);


            TextView titleTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_titleTV);
            titleTV.setText(getString(R.string.shop_titleAD));
            TextView messageTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_messageTV);
            // ITALIAN locale formats the amount with a comma as decimal separator; the string
            // resource is HTML, so Html.fromHtml renders its markup.
            messageTV.setText(Html.fromHtml(String.format(Locale.ITALIAN, getResources()
                    .getString(R.string.payment_confirmation), ticketsQt, ticket.getmAmount())));

            TextView cancelTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_cancelTV);
            cancelTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialogAD.dismiss();

                }
            });

            TextView okTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_okTV);
            okTV.setText(getString(android.R.string.ok));
            okTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogAD.dismiss();
                    buyTicket();
                }
            });

            dialogAD.setView(dialogLL);


            // Showing a dialog on a finishing activity fails, so the check skips it when the
            // screen is closing.
            if (!isFinishing()) {
                dialogAD.show();
            }
        }
    }

    /**
     * Starts payment, also used as the retry after a successful recharge. A ticket already stored
     * on the server (non-zero ID) is paid by ID; a new one is sent with the PAY flag so store and
     * charge happen in one request.
     */
    private void buyTicket() {
        if (Utils.isOnline(QuinielaTicketPreviewActivity.this, true)) {

            if (ticketWS == null)
                instantiateTicketWS();

            // Any older loading dialog is closed before a new one replaces the reference, so none
            // is left on screen without a reference.
            if (loadingPD != null && loadingPD.isShowing())
                loadingPD.dismiss();

            loadingPD = Utils.showLoadingDialog(QuinielaTicketPreviewActivity.this);

            if (ticket.getmTicketID() != 0)
                ticketWS.payTicket(ticket.getmTicketID(), ticket.getmAmount());
            else
                ticketWS.sendTicket(ticket, selectedDates, PAY);
        }
    }

    /**
     * Builds the web service client and attaches one listener for sending tickets and one for
     * paying stored ones; both close the loading dialog first and share the same error routing.
     */
    public void instantiateTicketWS() {

        ticketWS = new TicketWS(this);
        ticketWS.setOnTicketSentListener(new TicketWS.OnTicketSentListener() {
            @Override
            public void onSuccess(boolean paid) {

                if (loadingPD != null && loadingPD.isShowing())
                    loadingPD.dismiss();

                if (goToRecharge) {
                    Intent intent = new Intent(QuinielaTicketPreviewActivity.this, TabsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("selectedTab", 0);
                    startActivity(intent);
                    finish();
                }
                else
                    okTicket(paid);
            }

            @Override
            public void onError(CustomVolleyError err) {
                if (loadingPD != null && loadingPD.isShowing())
                    loadingPD.dismiss();

                // 401 means the session is no longer valid and goes to the login alert instead of
                // the error dialogs.
                switch (err.getCode()) {
                    case "401":
                        Utils.authenticationAlert(QuinielaTicketPreviewActivity.this);
                        break;
                    default:
                        Log.i("OnERROR", err.getMessage());
                        String errorMessage;
                        // For 500 and 402 the code itself is passed, because errorTicket switches
                        // on those exact strings; any other code passes the server message, which
                        // is then shown as the dialog text.
                        if(err.getCode().equalsIgnoreCase("500") || err.getCode().equalsIgnoreCase("402"))
                            errorMessage = err.getCode();
                        else
                            errorMessage = err.getMessage();

                        errorTicket(errorMessage, err.getDataObject());
                        break;
                }
            }
        });

        ticketWS.setOnTicketPaidListener(new TicketWS.OnTicketPaidListener() {
            @Override
            public void onSuccess() {

                if (loadingPD != null && loadingPD.isShowing())
                    loadingPD.dismiss();

                // Paying a stored ticket has no save case, so it is always reported as paid.
                okTicket(true);
            }

            @Override
            public void onError(CustomVolleyError err) {
                if (loadingPD != null && loadingPD.isShowing())
                    loadingPD.dismiss();

                // Same routing as the send listener, so either request path gives the same dialogs
                // for the same code.
                switch (err.getCode()) {
                    case "401":
                        //token EXPIRED
                        Utils.authenticationAlert(QuinielaTicketPreviewActivity.this);
                        break;
                    default:
                        Log.i("OnERROR", err.getMessage());
                        String errorMessage;

                        if(err.getCode().equalsIgnoreCase("500") || err.getCode().equalsIgnoreCase("402"))
                            errorMessage = err.getCode();
                        else
                            errorMessage = err.getMessage();

                        errorTicket(errorMessage, err.getDataObject());
                        break;
                }
            }
        });
    }

    /**
     * Logs an ecommerce purchase event for both save and pay, then opens the confirmation screen
     * with a message and icon chosen by paid.
     */
    public void okTicket(boolean paid) {

        //Analytics
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        String cadName = "Quiniela (";
        // Joins every draw date with commas, giving for example "Quiniela (d1,d2)" with each date
        // as dd-MM-yyyy; an empty list gives "Quiniela ()".
        for (int i = 0; i < selectedDates.size(); i++) {

            if (i != 0)
                cadName += ",";

            cadName += df.format(selectedDates.get(i).getmDate());
        }
        cadName += ")";
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(ticket.getmGameID()));
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, cadName);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Sorteo");
        analytics.logEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, bundle);

        int message;
        int icSrc;

        if (paid) {
            message = R.string.ok_paid_ticket;
            icSrc = R.drawable.alegre;
        } else {
            message = R.string.ok_save_ticket;
            icSrc = R.drawable.boleto_ok;
        }

        Intent intent = new Intent(QuinielaTicketPreviewActivity.this, LightActivity.class);
        intent.putExtra("icSrc", icSrc);
        intent.putExtra("message", message);
        intent.putExtra("callingActivity", "TicketPreviewActivity");
        startActivity(intent);
        // Only a paid ticket closes this screen; after a save it stays below the confirmation so
        // the user can come back and pay.
        if(paid)
            finish();
    }

    /**
     * Shows the dialog for a failed send or pay. err is either the code "402" or "500" or a server
     * message; data may hold the balance used to size a recharge.
     */
    public void errorTicket(String err, JSONObject data) {

        // Any failure here (null data, missing or non-integer "Total") falls back to a balance of
        // 0, so the recharge covers the whole price.
        try {
            eurosAccount = data.getInt("Total");
        } catch (Exception e) {
            e.printStackTrace();
            eurosAccount = 0;
        }
        switch (err) {
            // Not enough balance: the single button opens the recharge screen with an amount in
            // cents.
            case "402":
                final AlertDialog.Builder builder = new AlertDialog.Builder
                        (QuinielaTicketPreviewActivity.this);

                final AlertDialog dialogAD = builder.create();
                LayoutInflater inflater = dialogAD.getLayoutInflater();
                LinearLayout dialogLL = (LinearLayout) inflater.inflate(R.layout.alert_dialog,
                        null, false);

                TextView titleTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_titleTV);
                titleTV.setText(getString(R.string.title_errorAD));

                TextView messageTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_messageTV);
                messageTV.setText(getString(R.string.noBalanceError));

                TextView cancelTV = (TextView)  dialogLL.findViewById(R.id.alert_dialog_cancelTV);
                cancelTV.setVisibility(View.INVISIBLE);

                TextView okTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_okTV);
                okTV.setText(getString(R.string.loginButton));
                okTV.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialogAD.dismiss();

                        // round the missing amount (in cents) up to a multiple of 500
                        int ticketAmmount = (int) (ticket.getmAmount()*100);
                        int necesaryAmmount = ticketAmmount - eurosAccount;
                        // Example: price 12.75 gives 1275 cents, balance 300 leaves 975; 975 % 500
                        // = 475, so 975 - 475 = 500, then 500 / 500 + 1 = 2 steps, giving 1000
                        // cents. A shortfall of exactly 1000 has remainder 0 and stays at 2 steps.
                        int modAccount = necesaryAmmount % 500;
                        necesaryAmmount = necesaryAmmount-modAccount;
                        int ammount;
                        if(modAccount==0) {
                            ammount = necesaryAmmount/500;
                        } else {
                            ammount = necesaryAmmount/500 + 1;
                        }

                        Intent intent = new Intent(QuinielaTicketPreviewActivity.this, RechargeActivity.class);
                        int initializeAmmount = ammount*500;
                        intent.putExtra("Amount",initializeAmmount);
                        // Started for a result so onActivityResult can retry the purchase once the
                        // recharge succeeds.
                        startActivityForResult(intent, RECHARGE_REQUEST);
                    }

                });

                dialogAD.setView(dialogLL);
                // Not cancelable, so the only way out is the button.
                dialogAD.setCancelable(false);

                if (!isFinishing()) {
                    dialogAD.show();
                }


                break;
            // Server failure uses the shared alert from Utils instead of a local dialog.
            case "500":
                Utils.serverErrorAlert(this, false);
                break;
            // Any other error shows the server text and, on confirm, returns to the first tab of
            // the main screen with the task cleared, leaving this ticket.
            default:
                final AlertDialog.Builder defaultBuilder = new AlertDialog.Builder
                        (QuinielaTicketPreviewActivity.this);

                final AlertDialog defaultDialogAD = defaultBuilder.create();
                LayoutInflater defaultInflater = defaultDialogAD.getLayoutInflater();
                LinearLayout dialogLayout = (LinearLayout) defaultInflater.inflate(R.layout.alert_dialog,
                        null, false);

                TextView defaultTitleTV = (TextView) dialogLayout.findViewById(R.id.alert_dialog_titleTV);
                defaultTitleTV.setText(getString(R.string.title_errorAD));

                TextView defaultMessageTV = (TextView) dialogLayout.findViewById(R.id.alert_dialog_messageTV);
                defaultMessageTV.setText(err);

                TextView defaultCancelTV = (TextView)  dialogLayout.findViewById(R.id.alert_dialog_cancelTV);
                defaultCancelTV.setVisibility(View.INVISIBLE);

                TextView defaultokTV = (TextView) dialogLayout.findViewById(R.id.alert_dialog_okTV);
                defaultokTV.setText(getString(R.string.loginButton));
                defaultokTV.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        defaultDialogAD.dismiss();
                        Intent intent = new Intent(QuinielaTicketPreviewActivity.this, TabsActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("selectedTab", 0);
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

    /**
     * The toolbar arrow closes the screen like the cancel button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);

        }

    }

    /**
     * After the recharge screen: RESULT_OK retries the purchase through buyTicket; any other
     * result, including back, shows a charge error and leaves the ticket unpaid on this screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == RECHARGE_REQUEST) {
            if(resultCode == RESULT_OK){
                buyTicket();
            } else {
                final AlertDialog.Builder defaultBuilder = new AlertDialog.Builder
                        (QuinielaTicketPreviewActivity.this);

                final AlertDialog defaultDialogAD = defaultBuilder.create();
                LayoutInflater defaultInflater = defaultDialogAD.getLayoutInflater();
                LinearLayout dialogLayout = (LinearLayout) defaultInflater.inflate(R.layout.alert_dialog,
                        null, false);

                TextView defaultTitleTV = (TextView) dialogLayout.findViewById(R.id.alert_dialog_titleTV);
                defaultTitleTV.setText(R.string.title_errorAD);

                TextView defaultMessageTV = (TextView) dialogLayout.findViewById(R.id.alert_dialog_messageTV);
                defaultMessageTV.setText(R.string.error_charge);

                TextView defaultCancelTV = (TextView)  dialogLayout.findViewById(R.id.alert_dialog_cancelTV);
                defaultCancelTV.setVisibility(View.INVISIBLE);

                TextView defaultokTV = (TextView) dialogLayout.findViewById(R.id.alert_dialog_okTV);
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
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
