/*
 * Runs the manual bet-entry screen for one lottery game, chosen by the "gameID" extra (2 to 6),
 * with each bet column shown as a fragment page in a ViewPager. Column fragments call back into
 * this activity whenever a column becomes complete or incomplete. The activity keeps a running bet
 * count plus key and pleno flags, and getState re-checks the rules and the price after every
 * change. For game 6 the match list is fetched from a web service first, and the pages are built
 * only when exactly 16 matches arrive. The play button shows a confirmation dialog. It then either
 * builds a Ticket and opens a preview screen, or builds a Subscription and opens the subscription
 * screen.
 */
package com.mirorix.miboleto.games;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.mirorix.miboleto.CustomFontApplication;
import com.mirorix.miboleto.R;
import com.mirorix.miboleto.SubscriptionActivity;
import com.mirorix.miboleto.adapter.SectionsPagerAdapter;
import com.mirorix.miboleto.columnfragment.ClaveColumnFragment;
import com.mirorix.miboleto.columnfragment.QuinielaColumnFragment;
import com.mirorix.miboleto.columnfragment.QuinielaMultipleColumnFragment;
import com.mirorix.miboleto.columnfragment.SimpleColumnFragment;
import com.mirorix.miboleto.columnfragment.StarsColumnFragment;
import com.mirorix.miboleto.model.BonoLoto;
import com.mirorix.miboleto.model.CustomDate;
import com.mirorix.miboleto.model.CustomVolleyError;
import com.mirorix.miboleto.model.EuroMillon;
import com.mirorix.miboleto.model.Game;
import com.mirorix.miboleto.model.Gordo;
import com.mirorix.miboleto.model.Primitiva;
import com.mirorix.miboleto.model.Quiniela;
import com.mirorix.miboleto.model.Subscription;
import com.mirorix.miboleto.model.Ticket;
import com.mirorix.miboleto.preview.QuinielaTicketPreviewActivity;
import com.mirorix.miboleto.preview.TicketPreviewActivity;
import com.mirorix.miboleto.utils.Constants;
import com.mirorix.miboleto.utils.Utils;
import com.mirorix.miboleto.webservice.QuinielaWS;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Serves as the listener for every column fragment type and for the three buttons. The bets
 * counter only changes through these callbacks and the clean buttons, so it is only as accurate as
 * the fragments' reports.
 */
public class TicketActivity extends AppCompatActivity implements
        SimpleColumnFragment.OnSelectedCombinationListener,
        SimpleColumnFragment.OnArrowClick,
        StarsColumnFragment.OnSelectedCombinationListener,
        StarsColumnFragment.OnArrowClick,
        ClaveColumnFragment.OnSelectedCombinationListener,
        ClaveColumnFragment.OnArrowClick,
        QuinielaColumnFragment.OnSelectedCombinationListener,
        QuinielaColumnFragment.OnArrowClick,
        QuinielaColumnFragment.OnPlenoChangeListener,
        QuinielaMultipleColumnFragment.OnSelectedCombinationListener,
        QuinielaMultipleColumnFragment.OnItemChangeListener,
        View.OnClickListener{

    private ViewPager mViewPager;
    /**
     * Holds the column fragments in page order. Cleaning, ticket generation and subscription
     * generation all walk it with getItem(i) instead of going through the ViewPager.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private TextView mPlayButton, mCleanButton, mCleanAllButton, mBetAmounTV;
    private CirclePageIndicator mCpi;

    /**
     * Reused across repeated play presses; generateTicket empties its combination lists before
     * refilling them, so columns are not added twice.
     */
    private Ticket ticket = new Ticket();
    /**
     * The model received through the intent; it supplies column count, minimum bets, price and
     * quantities, and getState and the Quiniela callbacks write back into it.
     */
    private Game game;
    private int gameID;
    /**
     * Draw dates picked on the previous screen; their count multiplies the price, and the first
     * one dates the Quiniela match list request.
     */
    private ArrayList<CustomDate> selectedDates = new ArrayList<>();
    /**
     * Number of columns currently reported complete; raised and lowered by the fragment callbacks
     * and set to 0 by clean-all.
     */
    private int bets = 0;
    /**
     * Only checked for game 5: true once the column with the key number reports itself complete.
     */
    private boolean clave = false;
    /**
     * Only checked for game 6: true once the pleno-al-15 selection is complete.
     */
    private boolean pleno = false;
    /**
     * When true, the OK button builds a subscription instead of a ticket, and the price counts one
     * draw instead of one per selected date.
     */
    private boolean subscription = false;
    //Custom dialogs
    private String message = "";
    /**
     * Recomputed by getState on every change; stays 0 whenever the current selection does not meet
     * the rules.
     */
    private double betAmount = 0.0d;
    /**
     * Filled from the web service for Quiniela; it is passed to each Quiniela fragment, so it must
     * be loaded before buildFragments runs.
     */
    private ArrayList<String> matchesOrder = new ArrayList<>();
    /**
     * Kept as a field so the success and error callbacks can dismiss the same dialog that
     * getMatchesList opened.
     */
    private ProgressDialog loadingPD;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket);

        if (getIntent().getExtras() != null) {
            gameID = getIntent().getExtras().getInt("gameID");
            // Each id from 2 to 6 maps to one model class. The "game" extra must hold an object of
            // that class, or the cast throws ClassCastException.
            switch (gameID) {
                case 2:
                    game = new Primitiva();
                    game = (Primitiva) getIntent().getParcelableExtra("game");
                    break;
                case 3:
                    game = (EuroMillon) getIntent().getExtras().get("game");
                    break;
                case 4:
                    game = (BonoLoto) getIntent().getExtras().get("game");
                    break;
                case 5:
                    game = (Gordo) getIntent().getExtras().get("game");
                    break;
                case 6:
                    game = (Quiniela) getIntent().getExtras().get("game");
                    break;
                default:
                    Log.e("ERROR", "No hay juego seleccionado");
                    return;
            }
        } else {
            finish();
        }

        // Both extras are optional. Without "selectedDates" the list stays empty, so getState
        // prices a non-subscription ticket at 0 × price = 0.
        if(getIntent().hasExtra("selectedDates"))
            selectedDates = (ArrayList<CustomDate>) getIntent().getSerializableExtra("selectedDates");
        if(getIntent().hasExtra("subscription"))
            subscription = getIntent().getBooleanExtra("subscription", false);

        // initUI must come first because buildFragments uses the pager, the indicator and the
        // adapter that initUI creates.
        initUI();

        // Quiniela columns need the ordered match list, so for game 6 page building is deferred to
        // the web-service success callback.
        if(gameID != 6) {
            buildFragments();
        }
        else
            getMatchesList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((CustomFontApplication) getApplication()).getAnalytics()
                .setCurrentScreen(this, "Seleccion manual resto sorteos", getClass().getSimpleName());
    }

    private void initUI() {
        //Toolbar configuration
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The title comes from the game id, so it is set before the toolbar becomes the action
        // bar.
        toolbar.setTitle(Utils.getGameType(gameID));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // Find the CirclePageIndicator from the layout
        mCpi = (CirclePageIndicator) findViewById(R.id.circleIndicator);
        mViewPager = (ViewPager) findViewById(R.id.pager);
        // Create the adapter that will return a fragment for each of the columns
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mPlayButton = (TextView) findViewById(R.id.play_button);
        mPlayButton.setOnClickListener(this);
        mCleanButton = (TextView) findViewById(R.id.clean_button);
        mCleanButton.setOnClickListener(this);
        mCleanAllButton = (TextView) findViewById(R.id.clean_all_button);
        mCleanAllButton.setOnClickListener(this);
        mBetAmounTV = (TextView) findViewById(R.id.bet_amount);
        // Shows the initial 0.0 amount until the first getState call.
        mBetAmounTV.setText(Utils.decimalFormat(betAmount));

        TextView balanceTV = (TextView) findViewById(R.id.balance);
        String balance = Utils.getBalance(this);
        // A balance longer than five characters is cut at its first comma. For example, "1234,56"
        // has length 7, indexOf gives 4, and "1234" is shown, while "5,00" is kept whole.
        if (balance.length() > 5)
            balance = balance.substring(0, balance.indexOf(","));
        balanceTV.setText(balance);
    }

    /**
     * Creates one fragment per column, choosing the fragment class by game id. It then attaches
     * the adapter to the pager and the pager to the indicator.
     */
    private void buildFragments() {
        int totalColumns = game.getNumColumns();
        // With a single column the page dots are hidden but still take up their space (INVISIBLE,
        // not GONE).
        if (totalColumns == 1)
            mCpi.setVisibility(View.INVISIBLE);
        // A limit equal to the column count keeps every column page alive while the user swipes
        // between them.
        mViewPager.setOffscreenPageLimit(totalColumns);

        int numNums=game.getNumbersQt(),numStars;

        switch (gameID) {
            // Primitiva (2) and BonoLoto (4) share the same plain number grid from
            // Constants.numbers49.
            case 2:
            case 4:
                for (int i = 1; i <= totalColumns; i++) {
                    mSectionsPagerAdapter.addFrag(SimpleColumnFragment.newInstance(Constants.numbers49, numNums, i, totalColumns), "Columna" + Integer.toString(i));
                }
                mViewPager.setAdapter(mSectionsPagerAdapter);
                mCpi.setViewPager(mViewPager);
                break;
            case 3:
                // Only EuroMillon has a star count, so numStars is assigned only in this branch.
                numStars=((EuroMillon)game).getStarsQt();
                for (int i = 1; i <= totalColumns; i++) {
                    mSectionsPagerAdapter.addFrag(StarsColumnFragment.newInstance(gameID, numNums, numStars, i, totalColumns), "Columna" + Integer.toString(i));
                }
                mViewPager.setAdapter(mSectionsPagerAdapter);
                mCpi.setViewPager(mViewPager);
                break;
            case 5:
                // El Gordo's first page is the key-number column; pages 2 and up are plain columns
                // on the numbers54 grid.
                mSectionsPagerAdapter.addFrag(ClaveColumnFragment.newInstance(gameID,numNums,1,1, totalColumns), "Columna1");
                for (int i = 2; i <= totalColumns; i++) {
                    mSectionsPagerAdapter.addFrag(SimpleColumnFragment.newInstance(Constants.numbers54,numNums, i, totalColumns), "Columna" + Integer.toString(i));
                }
                mViewPager.setAdapter(mSectionsPagerAdapter);
                mCpi.setViewPager(mViewPager);
                break;
            case 6:
                // A simple Quiniela gets one page per column, all built from the same match order.
                // A multiple Quiniela gets one page and no indicator.
                if(game.isSimple()) {
                    for (int i = 1; i <= totalColumns; i++) {
                        mSectionsPagerAdapter.addFrag(QuinielaColumnFragment.newInstance(matchesOrder,14,i, totalColumns), "Columna" + Integer.toString(i));
                    }
                    mViewPager.setOffscreenPageLimit(totalColumns);
                    mViewPager.setAdapter(mSectionsPagerAdapter);
                    mCpi.setViewPager(mViewPager);
                }
                else {
                    mCpi.setVisibility(View.GONE);
                    mSectionsPagerAdapter.addFrag(QuinielaMultipleColumnFragment.newInstance(matchesOrder,game.getNumbers(),((Quiniela)game).getTriple()),"Columna1");
                    mViewPager.setAdapter(mSectionsPagerAdapter);
                    mCpi.setViewPager(mViewPager);
                }
                break;
            default:
                Log.e("ERROR", "No hay juego seleccionado");
                break;
        }
    }

    /**
     * A true flag adds one counted bet and a false flag removes one. getState then refreshes the
     * message, the price and the amount label.
     */
    @Override
    public void selectedCombination(boolean selectedCombination) {
        if (selectedCombination)
            bets++;
        else
            bets--;
        getState();
        Log.i("Bets completed", Integer.toString(bets));
    }

    @Override
    public void completedCombination(boolean completedCombination) {
        if (completedCombination) {
            if (gameID==5) clave = true;
            else if(gameID==6) pleno = true;
            bets++;
        }
        else {
            if (gameID==5) clave = false;
            else if(gameID==6) pleno = false;
            bets--;
        }
        getState();
        Log.i("Bets completed", Integer.toString(bets));
    }

    /**
     * Checks the rules in priority order, and the first failing rule sets the message. On failure,
     * enabled stays false and the amount stays 0. Only the passing branch writes the bet count
     * into the model and prices the bet.
     */
    public boolean getState() {
        boolean enabled = false;
        betAmount = 0.0d;
        // El juego El Gordo necesita la clave
        if (gameID == 5 && !clave) {
            message = "Debes completar la apuesta";
            Log.i("BETS", "Debes completar la apuesta");
        }
        // El juego Quiniela necesita que la casilla del pleno al 15 esta completa
        else if(gameID ==6 && !pleno){
            message = "Debes rellenar la columna del pleno al 15";
        }
        // Comprueba si se ha completado el minimo de apuestas
        else if (bets < game.getMinBets() && !(!game.isSimple() && bets>0)) {
            message = "No has rellenado el número mínimo de apuestas";
            Log.i("BETS", "No has rellenado el número mínimo de apuestas");
        }
        else {
            // Both outcomes enable play; they differ only in the confirmation text, which warns
            // when some columns are left empty.
            if (bets == game.getNumColumns()) {
                Log.i("BETS", "Todas las columnas han sido rellenadas");
                message = "Todas las apuestas han sido completadas. ¿Deseas continuar?";
            } else {
                Log.i("BETS", "ALERTA, pero puedes jugar, numero minimo de apuestas rellenado");
                message = "No has rellenado todas las apuestas solicitadas. ¿Deseas jugar de todas formas?";
            }
            enabled = true;
            // Actualiza el numero de apuestas
            game.setNumBets(bets);
            // Comprueba si va a jugar todos los sorteos que indique o solo uno, y calcula precio en funcion de ello
            if(selectedDates!=null && !subscription)
                betAmount = selectedDates.size() * game.getPrice();
            else
                betAmount = game.getPrice();
        }
        // Runs on every path, so a failing state visibly resets the amount to 0.
        mBetAmounTV.setText(Utils.decimalFormat(betAmount));

        return enabled;
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.play_button) {
            // getState is called again so that both the enable decision and the dialog text
            // reflect the latest selection.
            if (getState()) {
                // Display a dialog, Alert Dialog custom layout
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The dialog is created first so its own inflater can inflate the custom layout.
                // The layout is then attached with setView before showing.
                final AlertDialog dialogAD = builder.create();
                // Get the layout inflater
                LayoutInflater inflater = dialogAD.getLayoutInflater();
                // Inflate and set the layout for the dialog
                // Pass null as the parent view because its going in the dialog layout
                LinearLayout dialogLL = (LinearLayout) inflater.inflate(R.layout.alert_dialog, null, false);
                TextView titleTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_titleTV);
                titleTV.setText(getString(R.string.title_informAD));
                TextView messageTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_messageTV);
                messageTV.setText(message);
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
                        // Subscriptions go straight to the subscription screen. Tickets are first
                        // built from the fragments and then passed, with the dates, to a preview
                        // screen.
                        if(subscription)
                            generateSubscription();
                        else {
                            //Ir a pantall previa al ticket generado
                            generateTicket();
                            Intent intent;
                            // Quiniela uses its own preview screen and is told which screen opened
                            // it.
                            if (gameID==6){
                                intent = new Intent(TicketActivity.this, QuinielaTicketPreviewActivity.class);
                                intent.putExtra("callingActivity", "TicketActivity");
                            }
                            else
                                intent = new Intent(TicketActivity.this, TicketPreviewActivity.class);
                            intent.putExtra("ticket", ticket);
                            intent.putExtra("selectedDates",selectedDates);
                            startActivity(intent);
                        }
                    }
                });

                dialogAD.setView(dialogLL);
                // Skips showing the dialog if the activity is already finishing, because a window
                // cannot be shown on a closing activity.
                if(!isFinishing())
                    dialogAD.show();
            } else
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
        else if(v.getId()==R.id.clean_button){
            // Clean affects only the page currently visible. The getClass checks are exact-class
            // comparisons, so each fragment type is matched to its own branch.
            Fragment mCurrentFragment = mSectionsPagerAdapter.getItem(mViewPager.getCurrentItem());
            if (mCurrentFragment != null) {
                if (mCurrentFragment.getClass()==SimpleColumnFragment.class) {
                    SimpleColumnFragment cf = (SimpleColumnFragment) mCurrentFragment;
                    cf.clean();
                    // The count drops only if this column had been counted, and the flag is then
                    // reset so the column cannot be subtracted twice.
                    if(cf.isCompletedCombination()) {
                        cf.setCompletedCombination(false);
                        bets--;
                    }
                }
                else if(mCurrentFragment.getClass().equals(ClaveColumnFragment.class)){
                    ClaveColumnFragment cf = (ClaveColumnFragment) mCurrentFragment;
                    cf.clean();
                    // Clearing the key column always removes the key requirement's satisfaction,
                    // whether or not the column was complete.
                    clave = false;
                    if(cf.isCompletedCombination()){
                        cf.setCompletedCombination(false);
                        bets--;
                    }
                }
                else if(mCurrentFragment.getClass().equals(StarsColumnFragment.class)) {
                    StarsColumnFragment cf = (StarsColumnFragment) mCurrentFragment;
                    cf.clean();
                    clave = false;
                    if(cf.isCompletedCombination()) {
                        cf.setCompletedCombination(false);
                        bets--;
                    }
                }
                else if(mCurrentFragment.getClass().equals(QuinielaColumnFragment.class)) {
                    QuinielaColumnFragment cf = (QuinielaColumnFragment) mCurrentFragment;
                    cf.clean();
                    if(cf.isCompletedCombination()) {
                        cf.setCompletedCombination(false);
                        bets--;
                    }
                    // Only the first Quiniela column holds the pleno-al-15, so only cleaning that
                    // column clears the pleno flag.
                    if(cf.getmBetNumber() == 1)
                        pleno = false;
                }
                else {
                    QuinielaMultipleColumnFragment cf = (QuinielaMultipleColumnFragment) mCurrentFragment;
                    cf.clean();
                    if(cf.isCompletedCombination()) {
                        cf.setCompletedCombination(false);
                        bets--;
                        pleno = false;
                    }
                }
            }
        }
        else if(v.getId()==R.id.clean_all_button){
            // Clean-all sets the counters directly instead of decrementing them per column. It
            // then resets every page's completed flag so the fragments agree with the zero count.
            bets = 0;
            clave = false;
            pleno = false;
            for(int i=0; i<mSectionsPagerAdapter.getCount(); i++) {
                Fragment mCurrentFragment = mSectionsPagerAdapter.getItem(i);
                if (mCurrentFragment != null) {
                    if (mCurrentFragment.getClass()==SimpleColumnFragment.class) {
                        ((SimpleColumnFragment) mCurrentFragment).clean();
                        ((SimpleColumnFragment) mCurrentFragment).setCompletedCombination(false);
                    }
                    else if(mCurrentFragment.getClass().equals(ClaveColumnFragment.class)) {
                        ((ClaveColumnFragment) mCurrentFragment).clean();
                        ((ClaveColumnFragment) mCurrentFragment).setCompletedCombination(false);
                    }
                    else if(mCurrentFragment.getClass().equals(StarsColumnFragment.class)) {
                        ((StarsColumnFragment) mCurrentFragment).clean();
                        ((StarsColumnFragment) mCurrentFragment).setCompletedCombination(false);
                    }
                    else if(mCurrentFragment.getClass().equals(QuinielaColumnFragment.class))  {
                        ((QuinielaColumnFragment) mCurrentFragment).clean();
                        ((QuinielaColumnFragment) mCurrentFragment).setCompletedCombination(false);
                    }
                    else {
                        ((QuinielaMultipleColumnFragment) mCurrentFragment).clean();
                        ((QuinielaMultipleColumnFragment) mCurrentFragment).setCompletedCombination(false);
                    }
                }
            }
        }
        // Reached after any button, so the amount label and message always follow the last action.
        getState();
    }

    /**
     * Copies the game settings into the reused ticket, then collects the combinations of completed
     * columns in page order. Numeric combinations are sorted ascending, so [23, 5, 12] becomes [5,
     * 12, 23].
     */
    private void generateTicket(){
        // Set game simple or multiple
        ticket.setSimple(game.isSimple());
        // Game ID, to hold the action over order
        ticket.setmGameID(gameID);
        ticket.setGameType();
        ticket.setNumBets(game.getNumBets());
        // set Amount
        ticket.setmAmount(game.getPrice());

        int numNums=game.getNumbersQt(), numStars;
        if(gameID==3){
            numStars=((EuroMillon)game).getStarsQt();
            // Star combinations are cleared only for EuroMillon, the only game that adds to that
            // list below.
            if(ticket.getCombinationsStars()!=null) {
                ticket.getCombinationsStars().clear();
            }
            ticket.setNumNums(numNums);
            ticket.setNumStars(numStars);
        }
        // En caso de que se una quiniela multiple se necesita informar el numero de partidos por apuesta
        // y el numero de multiples si lo hubiera
        else if(gameID==6){
            // For Quiniela, both quantities are looked up in the model's arrays, using the indexes
            // stored by doubleTripleChange.
            ticket.setNumNums(game.getNumbers()[game.getIndexMultiple()]);
            ticket.setNumStars(((Quiniela)game).getTriple()[((Quiniela)game).getIndexTripleBets()]);
        }
        // En caso de que se informe el campo Joker solo es valido para Primitiva
        if(gameID==2)
            ticket.setJoker(((Primitiva)game).isJokerState());
        // Clears the previous press's combinations so that pressing play again does not duplicate
        // them.
        if(!ticket.getCombinations().isEmpty()){
            ticket.getCombinations().clear();
        }
        for(int i =0;i <mSectionsPagerAdapter.getCount();i++){
            // Sistemas simples
            if (mSectionsPagerAdapter.getItem(i).getClass()==SimpleColumnFragment.class) {
                SimpleColumnFragment cf = (SimpleColumnFragment) mSectionsPagerAdapter.getItem(i);
                if (cf.isCompletedCombination()) {
                    ArrayList<Integer> comb = cf.getCombination();
                    Collections.sort(comb);
                    ticket.getCombinations().add(comb);
                }
            }
            // Sistemas con clave: El Gordo
            else if(mSectionsPagerAdapter.getItem(i).getClass().equals(ClaveColumnFragment.class)){
                ClaveColumnFragment cf = (ClaveColumnFragment) mSectionsPagerAdapter.getItem(i);
                if(cf.isCompletedCombination()){
                    ArrayList<Integer> comb = cf.getCombinationNumbers();
                    Collections.sort(comb);
                    ticket.getCombinations().add(comb);
                    // The key number is taken as the first entry of the key column's star
                    // selection.
                    ticket.setClave(cf.getCombinationStars().get(0));
                }
            }
            // Sistemas con estrellas: EuroMillon
            else if(mSectionsPagerAdapter.getItem(i).getClass().equals(StarsColumnFragment.class)) {
                StarsColumnFragment cf = (StarsColumnFragment) mSectionsPagerAdapter.getItem(i);
                if (cf.isCompletedCombination()) {
                    ArrayList<Integer> comb = cf.getCombinationNumbers();
                    Collections.sort(comb);
                    ticket.getCombinations().add(comb);
                    ArrayList<Integer> combStars = cf.getCombinationStars();
                    Collections.sort(combStars);
                    ticket.getCombinationsStars().add(combStars);
                }
            }
            // Quiniela
            else if(mSectionsPagerAdapter.getItem(i).getClass().equals(QuinielaColumnFragment.class)) {
                QuinielaColumnFragment cf = (QuinielaColumnFragment) mSectionsPagerAdapter.getItem(i);
                if(cf.isCompletedCombination()) {
                    // Quiniela predictions are not sorted, because their position matches the
                    // order of the matches.
                    ticket.getCombinations().add(cf.getCombination());
                    // The pleno-al-15 is read only from the first column, the same column whose
                    // cleaning clears the pleno flag.
                    if(i==0){
                        ticket.setPleno15(cf.getPleno15());
                    }
                }
            }
            // QuinielaMultiple
            else{
                QuinielaMultipleColumnFragment cf = (QuinielaMultipleColumnFragment) mSectionsPagerAdapter.getItem(i);
                // Solo se rellena de una vez, luego no hay necesidad de comprobar si se ha rellenado correctamente
                ticket.getCombinations().add(cf.getCombination());
                ticket.setPleno15(cf.getPleno15());

            }
        }
    }

    /**
     * Builds a new Subscription from the plain, key and star columns only; Quiniela fragments
     * match no branch and add nothing. The local variable shadows the subscription flag field.
     */
    private void generateSubscription(){
        Subscription subscription = new Subscription();
        subscription.setmGameID(gameID);
        subscription.setGameType();
        subscription.setSubscribed(true);
        subscription.setmAmount(game.getPrice());

        for(int i =0;i <mSectionsPagerAdapter.getCount();i++){
            // Sistemas simples
            if (mSectionsPagerAdapter.getItem(i).getClass()==SimpleColumnFragment.class) {
                SimpleColumnFragment cf = (SimpleColumnFragment) mSectionsPagerAdapter.getItem(i);
                if (cf.isCompletedCombination()) {
                    ArrayList<Integer> comb = cf.getCombination();
                    Collections.sort(comb);
                    subscription.getCombinations().add(comb);
                }
            }
            // Sistemas con clave: El Gordo
            else if(mSectionsPagerAdapter.getItem(i).getClass().equals(ClaveColumnFragment.class)){
                ClaveColumnFragment cf = (ClaveColumnFragment) mSectionsPagerAdapter.getItem(i);
                if(cf.isCompletedCombination()){
                    ArrayList<Integer> comb = cf.getCombinationNumbers();
                    Collections.sort(comb);
                    subscription.getCombinations().add(comb);
                    subscription.setClave(cf.getCombinationStars().get(0));
                }
            }
            // Sistemas con estrellas: EuroMillon
            else if(mSectionsPagerAdapter.getItem(i).getClass().equals(StarsColumnFragment.class)) {
                StarsColumnFragment cf = (StarsColumnFragment) mSectionsPagerAdapter.getItem(i);
                if (cf.isCompletedCombination()) {
                    ArrayList<Integer> comb = cf.getCombinationNumbers();
                    Collections.sort(comb);
                    subscription.getCombinations().add(comb);
                    ArrayList<Integer> combStars = cf.getCombinationStars();
                    Collections.sort(combStars);
                    subscription.getCombinationsStars().add(combStars);
                }
            }
        }
        // En caso de que se informe el campo Joker solo es valido para Primitiva
        if(gameID==2)
            subscription.setJoker(((Primitiva)game).isJokerState());

        Intent intent = new Intent(this, SubscriptionActivity.class);
        intent.putExtra("subscription",subscription);
        // For multiple bets, EuroMillon sends its number and star quantities. Other games send the
        // bet count that getState last stored in the model.
        if (!game.isSimple()) {
            if (gameID == 3) {
                intent.putExtra("numNum",game.getNumbersQt());
                intent.putExtra("numStar",((EuroMillon)game).getStarsQt());
            } else {
                intent.putExtra("multiple",game.getNumBets());
            }
        }
        startActivity(intent);
    }

    @Override
    public void onArrowClick(String arrow) {
        if (arrow.equals("right")) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
        } else if (arrow.equals("left")) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
        }
    }

    private void getMatchesList(){
        // Empties any earlier list, so the stored match order only ever comes from a fresh
        // response.
        if(!matchesOrder.isEmpty()) matchesOrder.clear();

        QuinielaWS quinielaWS = new QuinielaWS(this);
        // When offline, no request is made and no pages are built. The loading dialog is opened
        // only if one is not already showing.
        if(Utils.isOnline(this,true)){
            if (loadingPD == null || !loadingPD.isShowing())
                loadingPD = Utils.showLoadingDialog(this);
            // The match list is requested for the first selected draw date.
            quinielaWS.loadMatchesList(selectedDates.get(0).getmDate());
        }
        quinielaWS.setOnMatchesListReadyListener(new QuinielaWS.OnMatchesListReadyListener() {
            @Override
            public void onSuccess(ArrayList<String> matchesList) {
                if (loadingPD != null && loadingPD.isShowing())
                    loadingPD.dismiss();

                Log.i("SUCCESS","OK");
                Log.i("MATCHES",matchesList.toString());
                matchesOrder = matchesList;
                // Exactly 16 match entries are required before the Quiniela columns are built; any
                // other count shows an error toast and closes the screen.
                if(matchesOrder.size()==16)
                    buildFragments();
                else {
                    Toast.makeText(TicketActivity.this, "Se ha producido un error al cargar el listado", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }

            @Override
            public void onError(final CustomVolleyError e) {
                Log.i("onError", e.getMessage());
                if (loadingPD != null && loadingPD.isShowing())
                    loadingPD.dismiss();

                // The error code is compared as a string. A 401 shows the authentication alert and
                // a 500 shows the server error alert, and both keep the screen open. Any other
                // code shows a toast and closes the screen.
                switch (e.getCode()) {
                    case "401":
                        Utils.authenticationAlert(TicketActivity.this);
                        break;
                    case "500":
                        Utils.serverErrorAlert(TicketActivity.this, true);
                        break;
                    default:
                        Toast.makeText(TicketActivity.this, "Se ha producido un error al cargar el listado", Toast.LENGTH_SHORT).show();
                        finish();
                        break;
                }
            }
        });
    }

    @Override
    public void plenoChange(int pleno1, int pleno2) {
        ((Quiniela)game).setPleno1Selected(pleno1);
        ((Quiniela)game).setPleno2Selected(pleno2);
        getState();
    }

    @Override
    public void doubleTripleChange(int nPartidosIndex, int nTriplesSelected) {
        game.setIndexMultiple(nPartidosIndex);
        ((Quiniela)game).setIndexTripleBets(nTriplesSelected);
        getState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's Up button just closes this screen and returns to the previous one.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
