/*
 * Lets the user set up a Quiniela bet and then either fill it in by hand or get a random ticket.
 * The user picks a draw date from a horizontal list, chooses simple or multiple and manual or
 * random, and adjusts counters for bets, doubles, triples and two pleno values. Each counter is an
 * int field copied into a TextView after every change. enableButton recomputes the fill-in button
 * whenever a choice, date or count changes. fillInGame copies the choices into the Quiniela
 * object, then opens TicketActivity for manual play or builds a random Ticket and opens its
 * preview.
 */
package com.mirorix.miboleto.selection;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.leanback.widget.HorizontalGridView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.mirorix.miboleto.CustomFontApplication;
import com.mirorix.miboleto.R;
import com.mirorix.miboleto.adapter.DateRecyclerViewAdapter;
import com.mirorix.miboleto.games.TicketActivity;
import com.mirorix.miboleto.model.CustomDate;
import com.mirorix.miboleto.model.Quiniela;
import com.mirorix.miboleto.model.Ticket;
import com.mirorix.miboleto.preview.QuinielaTicketPreviewActivity;
import com.mirorix.miboleto.ui.MultiChoiceHorizontalLayout;
import com.mirorix.miboleto.utils.Constants;
import com.mirorix.miboleto.utils.Utils;

import java.util.ArrayList;
import java.util.Random;

/**
 * Acts as the click listener for every counter button and as the selection listener for both
 * choice rows, so each handler must branch on the view or row id.
 */
public class SelectQuinielaActivity extends AppCompatActivity implements View.OnClickListener, MultiChoiceHorizontalLayout.OnChangeSelectedItem {

    /**
     * Supplies the limits used by the counters (minimum bets, maximum columns, triples allowed per
     * doubles count) and receives the final choices in fillInGame.
     */
    private Quiniela game = new Quiniela();
    private MultiChoiceHorizontalLayout mSimpleMultipleHL;
    private ViewGroup mSimpleBetLayout;
    private TextView mNumBets;
    private MultiChoiceHorizontalLayout mManualRandomHL;
    private TextView mFillinButton;
    private TextView mNumDoubles;
    private TextView mNumTriples;
    private TextView mNumPleno1;
    private TextView mNumPleno2;
    private TextView infoPleno;
    private ImageView mIcGame;
    private ViewGroup mQuinielaMultipleBetLayout;
    private ViewGroup mPleno15MultipleBetLayout;
    private ViewGroup mOptionsLayout;
    /**
     * Starts at 0 so initUI can tell that it has not been set yet and replace it with the game's
     * minimum.
     */
    private int numBets = 0;
    private int numDoubles = 0;
    private int numTriples = 0;
    /**
     * Both pleno counters start at 1; onClick keeps them within 1 to 4, which matches the cases in
     * generateQuinielaTicket's switch statements.
     */
    private int numPleno1 = 1;
    private int numPleno2 = 1;
    private HorizontalGridView hgv;
    /**
     * Replaced by the list from the intent in onCreate; the date adapter and the click handler
     * work on this same list.
     */
    private ArrayList<CustomDate> availableDates = new ArrayList<>();
    /**
     * Holds at most one date: onCreate adds the first available date and the date click handler
     * clears the list before adding the new one.
     */
    private ArrayList<CustomDate> selectedDates = new ArrayList<>();
    private boolean multipleSelected = false;
    /**
     * True while the collapsing title is blank, so the offset listener changes the title and icon
     * only when the bar crosses the threshold, not on every scroll frame.
     */
    private boolean changeTitle = false;

    private AppBarLayout appBar;
    private CollapsingToolbarLayout collapsingToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_quiniela);

        // finish() only schedules the close and does not return, so without extras initUI still
        // runs, using the empty default list.
        if (getIntent().getExtras() != null) {
            availableDates = (ArrayList<CustomDate>) getIntent().getSerializableExtra("gameDatesList");
            // Preselects the first date so the fill-in button can be enabled without a date tap;
            // with an empty list, selectedDates stays empty and enableButton keeps the button
            // disabled.
            if (!availableDates.isEmpty()) selectedDates.add(availableDates.get(0));
        } else {
            finish();
        }

        // Must run before the listener below, because initUI assigns appBar and collapsingToolbar.
        initUI();

        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Shows the title once the visible height drops below about twice the minimum
                // height. Example: minimum 56 px, height 300, offset -200 gives 100 < 111.44, so
                // the white title and arrow appear; at offset 0 the title is blank and the arrow
                // is green.
                if (collapsingToolbar.getHeight() + verticalOffset < 1.99 * ViewCompat.getMinimumHeight(collapsingToolbar)) {
                    if (changeTitle) {
                        changeTitle = false;
                        collapsingToolbar.setTitle("Jugar a la Quiniela");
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
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((CustomFontApplication) getApplication()).getAnalytics().setCurrentScreen(this, "Selector quiniela", this.getClass().getSimpleName());
    }

    public void initUI() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        // The toolbar must be installed as the action bar before getSupportActionBar returns it
        // for the home-arrow setup below.
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_left_green);
        }
        appBar = findViewById(R.id.appBar);
        collapsingToolbar = findViewById(R.id.collapsingToolbarLayout);
        collapsingToolbar.setTitle("");

        mIcGame = findViewById(R.id.ic_game);
        mIcGame.setImageResource(R.drawable.logo_quiniela);

        mSimpleMultipleHL = findViewById(R.id.simple_multiple_layout);
        // Each choice row is filled from a constants array before its listener is set. For
        // simple_multiple, position 0 means simple; for manual_random, position 1 means random.
        mSimpleMultipleHL.drawValues(Constants.simple_multiple, R.layout.item_checkedtv);
        mSimpleMultipleHL.setOnChangeSelectedItemlistener(this);

        mSimpleBetLayout = findViewById(R.id.simpleBetLayout);
        mNumBets = findViewById(R.id.numBets);

        mManualRandomHL = findViewById(R.id.manual_random_layout);
        mManualRandomHL.drawValues(Constants.manual_random, R.layout.item_checkedtv);
        mManualRandomHL.setOnChangeSelectedItemlistener(this);

        mFillinButton = findViewById(R.id.fillin_button);
        mFillinButton.setOnClickListener(this);

        mQuinielaMultipleBetLayout = findViewById(R.id.multipleBetQuinielaLayout);
        mPleno15MultipleBetLayout = findViewById(R.id.multiplePleno15Layout);
        mOptionsLayout = findViewById(R.id.optionsLayout);
        mNumDoubles = findViewById(R.id.numDoubles);
        mNumTriples = findViewById(R.id.numTriples);
        mNumPleno1 = findViewById(R.id.numPleno1);
        mNumPleno2 = findViewById(R.id.numPleno2);
        infoPleno = findViewById(R.id.infoPlenoTV);

        findViewById(R.id.infoPlenoLL).setOnClickListener(this);
        findViewById(R.id.addBet_button).setOnClickListener(this);
        findViewById(R.id.subtractBet_button).setOnClickListener(this);
        findViewById(R.id.addDouble_button).setOnClickListener(this);
        findViewById(R.id.subtractDouble_button).setOnClickListener(this);
        findViewById(R.id.addTriple_button).setOnClickListener(this);
        findViewById(R.id.subtractTriple_button).setOnClickListener(this);
        findViewById(R.id.addPleno1_button).setOnClickListener(this);
        findViewById(R.id.subtractPleno1_button).setOnClickListener(this);
        findViewById(R.id.addPleno2_button).setOnClickListener(this);
        findViewById(R.id.subtractPleno2_button).setOnClickListener(this);

        // showDates reads availableDates, so onCreate must load it before initUI runs.
        showDates();

        // Runs only on the first pass, while numBets still holds 0. It writes every counter to its
        // TextView, which onClick then reads back with parseInt.
        if (numBets == 0) {
            numBets = game.getMinBets();
            mNumBets.setText(String.format("%d", numBets));
            mNumDoubles.setText(String.format("%d", numDoubles));
            mNumTriples.setText(String.format("%d", numTriples));
            mNumPleno1.setText(String.format("%d", numPleno1));
            mNumPleno2.setText(String.format("%d", numPleno2));
        }
    }

    /**
     * Binds the date list to a horizontal RecyclerView and centres the items when they are
     * narrower than the screen.
     */
    public void showDates() {

        hgv = findViewById(R.id.dateHorizontalGridView);
        final DateRecyclerViewAdapter hgvAdapter = new DateRecyclerViewAdapter(availableDates);
        hgvAdapter.setOnItemClickListener(new DateRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(DateRecyclerViewAdapter.DateViewHolder item, int position, boolean state) {
                // The date picked before this click is always at index 0, because the list never
                // holds more than one date.
                CustomDate previousDate = selectedDates.get(0);
                int index = availableDates.indexOf(previousDate);

                // On a new date, the clicked item takes the new state and the old one the opposite
                // state. Only the old row is redrawn here, then the selection is replaced and the
                // button rechecked.
                if (index != position) {
                    // undo last button state
                    availableDates.get(position).setSelected(state);
                    availableDates.get(index).setSelected(!state);
                    hgvAdapter.notifyItemChanged(index);

                    selectedDates.clear();
                    selectedDates.add(availableDates.get(position));
                    enableButton();
                } else {
                    // Clicking the date that is already selected re-checks it, so the user can
                    // never end up with no date selected.
                    item.cll.setChecked(true);
                }

            }
        });
        hgv.setAdapter(hgvAdapter);
        hgv.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        hgv.setLayoutManager(layoutManager);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        final int totalWidth = displaymetrics.widthPixels;

        // Aqui va el evento para saber cuando se aplican los cambios de Layout, en este caso cuando tenemos conocimiento del ancho de los elementos
        hgv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Estimates the content width as 70 dp per child on screen. Example: 1080 px
                // screen, density 3, 3 children gives 630 px, so the left padding is (1080-630)/2
                // = 225. The listener stays registered and runs again on every layout pass.
                int childsWidth = hgv.getChildCount() * Utils.convertDpToPixel(70, SelectQuinielaActivity.this);
                if (childsWidth < totalWidth) {
                    int dif = totalWidth - childsWidth;
                    hgv.setPadding(dif/2, 0, 0, 0);
                }
            }
        });

    }

    @Override
    public void onChangeSelectedItem(int id, int position, boolean isFirstSelection) {
        // Choosing simple shows the bet counter; choosing multiple hides it. The doubles/triples
        // panel appears only for multiple plus random, and the pleno panel only in random mode.
        // The first choice in this row also reveals the options section.
        if (id == R.id.simple_multiple_layout) {
            if (isFirstSelection) {
                mOptionsLayout.setVisibility(View.VISIBLE);
            }
            if (position == 0) {
                mSimpleBetLayout.setVisibility(View.VISIBLE);
                mQuinielaMultipleBetLayout.setVisibility(View.GONE);
                mPleno15MultipleBetLayout.setVisibility(View.GONE);
                // Overrides the GONE set just above, so the pleno panel follows the current
                // manual/random choice.
                if (mManualRandomHL.getLastSelectedPosition() == 1) {
                    mPleno15MultipleBetLayout.setVisibility(View.VISIBLE);
                } else {
                    mPleno15MultipleBetLayout.setVisibility(View.GONE);
                }
            } else {
                mSimpleBetLayout.setVisibility(View.GONE);
                if (mManualRandomHL.getLastSelectedPosition() == 1) {
                    mQuinielaMultipleBetLayout.setVisibility(View.VISIBLE);
                    mPleno15MultipleBetLayout.setVisibility(View.VISIBLE);
                } else {
                    mQuinielaMultipleBetLayout.setVisibility(View.GONE);
                    mPleno15MultipleBetLayout.setVisibility(View.GONE);
                }
            }
        }

        if (id == R.id.manual_random_layout) {
            // Random mode shows the pleno panel, and also shows the doubles/triples panel if
            // multiple is already chosen. Manual mode hides both panels.
            if (position == 1) {
                mPleno15MultipleBetLayout.setVisibility(View.VISIBLE);
                if (mSimpleMultipleHL.getLastSelectedPosition() == 1) {
                    mQuinielaMultipleBetLayout.setVisibility(View.VISIBLE);
                }
            } else {
                mQuinielaMultipleBetLayout.setVisibility(View.GONE);
                mPleno15MultipleBetLayout.setVisibility(View.GONE);
            }

        }

        enableButton();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.addBet_button) {
            // The displayed text and numBets are kept in sync, so checking the text bounds numBets
            // between game.getMinBets() and game.getMaxColumns().
            if (Integer.parseInt(mNumBets.getText().toString()) < game.getMaxColumns()) {
                numBets++;
                mNumBets.setText(String.format("%d", numBets));
            }
        } else if (view.getId() == R.id.subtractBet_button) {
            if (Integer.parseInt(mNumBets.getText().toString()) > game.getMinBets()) {
                numBets--;
                mNumBets.setText(String.format("%d", numBets));
            }
        } else if (view.getId() == R.id.addDouble_button) {
            // Doubles are capped at 14. The count is raised first, then the triples allowance for
            // that new count is looked up. If the current triples exceed it, the increase is
            // undone. Example: 3 triples, allowance 2 for the new count, so the count goes back
            // down.
            if (numDoubles < 14) {
                numDoubles++;
                int i = Utils.getArrayIndex(game.getNumbers(), numDoubles);

                if (numTriples <= game.getTriple()[i]) {
                    mNumDoubles.setText(String.format("%d", numDoubles));
                } else {
                    numDoubles--;
                }
                enableButton();
            }
        } else if (view.getId() == R.id.subtractDouble_button) {
            if (Integer.parseInt(mNumDoubles.getText().toString()) > 0) {
                numDoubles--;
                mNumDoubles.setText(String.format("%d", numDoubles));
            }
            enableButton();
        } else if (view.getId() == R.id.addTriple_button) {
            // The triples limit comes from the allowance for the current doubles count, so adding
            // doubles can lower how many triples may be added.
            int i = Utils.getArrayIndex(game.getNumbers(), numDoubles);

            if (numTriples < game.getTriple()[i]) {
                numTriples++;
                mNumTriples.setText(String.format("%d", numTriples));
            }
            enableButton();
        } else if (view.getId() == R.id.subtractTriple_button) {
            if (Integer.parseInt(mNumTriples.getText().toString()) > 0) {
                numTriples--;
                mNumTriples.setText(String.format("%d", numTriples));
            }
            enableButton();
        } else if (view.getId() == R.id.addPleno1_button) {
            // Both pleno counters are limited to 1 to 4; other code maps each value to a range of
            // pleno results.
            if (Integer.parseInt(mNumPleno1.getText().toString()) < 4) {
                numPleno1++;
                mNumPleno1.setText(String.format("%d", numPleno1));
            }
        } else if (view.getId() == R.id.subtractPleno1_button) {
            if (Integer.parseInt(mNumPleno1.getText().toString()) > 1) {
                numPleno1--;
                mNumPleno1.setText(String.format("%d", numPleno1));
            }
        } else if (view.getId() == R.id.addPleno2_button) {
            if (Integer.parseInt(mNumPleno2.getText().toString()) < 4) {
                numPleno2++;
                mNumPleno2.setText(String.format("%d", numPleno2));
            }
        } else if (view.getId() == R.id.subtractPleno2_button) {
            if (Integer.parseInt(mNumPleno2.getText().toString()) > 1) {
                numPleno2--;
                mNumPleno2.setText(String.format("%d", numPleno2));
            }
        } else if (view.getId() == R.id.infoPlenoLL) {
            // Shows or hides the pleno help text on each tap of its row.
            if (infoPleno.getVisibility() == View.VISIBLE) {
                infoPleno.setVisibility(View.GONE);
            } else {
                infoPleno.setVisibility(View.VISIBLE);
            }
        } else if (view.getId() == R.id.fillin_button) {
            fillInGame();
        }
    }

    public void enableButton() {
        // The button stays disabled until both choice rows have a selection and a date is
        // selected.
        if (!mSimpleMultipleHL.isInitialized() || !mManualRandomHL.isInitialized() || selectedDates.size() == 0) {
            mFillinButton.setEnabled(false);
        } else {
            // True when there is at least one double or triple, or when manual mode (position 0)
            // is chosen.
            multipleSelected = numDoubles > 0 || numTriples > 0 || mManualRandomHL.getLastSelectedPosition() == 0;

            // Disabled only for multiple mode with random mode and no doubles or triples. Example:
            // multiple, random, 0 doubles and 0 triples disables it; any simple choice enables it.
            if (!(mSimpleMultipleHL.getLastSelectedPosition() != 0 && !multipleSelected)) {
                Log.i("ENABLED", "Boton habilitado");
                mFillinButton.setEnabled(true);
            } else {
                mFillinButton.setEnabled(false);
            }
        }
    }

    public void fillInGame() {
        game.setSimple(mSimpleMultipleHL.getLastSelectedPosition() == 0);

        game.setPleno1Selected(numPleno1);
        game.setPleno2Selected(numPleno2);

        // A multiple bet is one column; the counts of doubles and triples are stored as their
        // indices in the game's numbers and triple arrays. A simple bet uses numBets columns.
        if (!game.isSimple()) {
            game.setNumColumns(1);
            game.setIndexMultiple(Utils.getArrayIndex(game.getNumbers(), numDoubles));
            game.setIndexTripleBets(Utils.getArrayIndex(game.getTriple(), numTriples));
        } else {
            game.setNumColumns(numBets);
        }

        // Random mode builds the ticket here. Manual mode passes the configured game, game id 6
        // and the chosen date to TicketActivity.
        if (mManualRandomHL.getLastSelectedPosition() == 1) {
            game.setNumBets(numBets);
            generateQuinielaTicket();
        } else {
            Intent intent = new Intent(this, TicketActivity.class);
            intent.putExtra("gameID", 6);
            intent.putExtra("game", game);
            intent.putExtra("selectedDates", selectedDates);
            startActivity(intent);
        }
    }

    /**
     * Builds a random ticket from the configured game and the counter fields, then opens the
     * Quiniela preview.
     */
    public void generateQuinielaTicket() {
        Ticket ticket = new Ticket();
        Random rnd = new Random();

        ticket.setmGameID(6);
        ticket.setGameType();
        ticket.setSimple(game.isSimple());

        // This is numBets in simple mode and 1 in multiple mode, as set by fillInGame.
        int bets = game.getNumColumns();
        if (ticket.getCombinations() != null) ticket.getCombinations().clear();
        if (ticket.getPleno15() != null) ticket.getPleno15().clear();

        int num = game.getNumbersQt();

        // Simple mode: each of the bet columns gets game.getNumbersQt() random values from 0 to 2.
        if (ticket.isSimple()) {
            game.setNumBets(bets);
            for (int k = 0; k < bets; k++) {
                ArrayList<Integer> combination = new ArrayList<>();
                for (int i = 0; i < num; i++) {

                    combination.add(rnd.nextInt(3)); // Bound (3) means from 0 to 2
                }
                ticket.getCombinations().add(combination);
            }
        } else {
            // In multiple mode the ticket's numNums and numStars fields carry the doubles and
            // triples counts.
            ticket.setNumNums(numDoubles);
            ticket.setNumStars(numTriples);

            ArrayList<Integer> double_pos = new ArrayList<>();
            // Picks distinct positions 0 to 13. A repeated draw is removed, i steps back and the
            // draw is re-added, so the list does not grow and the round is retried. Example: [5]
            // and another 5 leaves [5] and retries.
            for (int i = 0; i < numDoubles; i++) {
                int pos = rnd.nextInt(14);
                for (int j = 0; j < double_pos.size(); j++) {
                    if (double_pos.get(j) == pos) {
                        double_pos.remove(j);
                        i--;
                        break;
                    }
                }
                double_pos.add(pos);
            }

            ArrayList<Integer> triple_pos = new ArrayList<>();
            // Same retry rule, and a position already used for a double is also rejected and
            // retried. The retries can only end when doubles plus triples is at most 14.
            for (int i = 0; i < numTriples; i++) {
                int pos = rnd.nextInt(14);
                for (int j = 0; j < triple_pos.size(); j++) {
                    if (triple_pos.get(j) == pos) {
                        triple_pos.remove(j);
                        i--;
                        break;
                    }
                }
                triple_pos.add(pos);

                for (int k = 0; k < double_pos.size(); k++) {
                    if (double_pos.get(k) == pos) {
                        triple_pos.remove(triple_pos.indexOf(pos));
                        i--;
                        break;
                    }
                }
            }

            ArrayList<Integer> combination = new ArrayList<>();
            // Builds the single 14-entry column: double positions get 3 to 5, triple positions get
            // 6, all others get 0 to 2.
            for (int i = 0; i < 14; i++) {
                int j;
                if (double_pos.contains(i)) {
                    j = rnd.nextInt(3) + 3;
                } else if (triple_pos.contains(i)) {
                    j = 6;
                } else {
                    j = rnd.nextInt(3);
                }
                combination.add(j);
            }
            ticket.getCombinations().add(combination);
        }

        int pleno = 0;
        // Maps the pleno count to a value range: 1 gives 0 to 3, 2 gives 4 to 9, 3 gives 10 to 13,
        // and 4 gives exactly 14. The result for pleno 1 is added first, then the one for pleno 2.
        switch (numPleno1) {
            case 1:
                pleno = rnd.nextInt(4);
                break;
            case 2:
                pleno = rnd.nextInt(6) + 4;
                break;
            case 3:
                pleno = rnd.nextInt(4) + 10;
                break;
            case 4:
                pleno = 14;
                break;
        }
        ticket.getPleno15().add(pleno);

        pleno = 0;
        switch (numPleno2) {
            case 1:
                pleno = rnd.nextInt(4);
                break;
            case 2:
                pleno = rnd.nextInt(6) + 4;
                break;
            case 3:
                pleno = rnd.nextInt(4) + 10;
                break;
            case 4:
                pleno = 14;
                break;
        }
        ticket.getPleno15().add(pleno);

        // The ticket date comes from the one selected draw date.
        ticket.setmDate(Utils.dateToString(selectedDates.get(0).getmDate()), 3);
        ticket.setmAmount(game.getPrice());
        // In simple mode this was set to the column count above; in multiple mode fillInGame set
        // it to numBets before calling here.
        ticket.setNumBets(game.getNumBets());

        Intent intent = new Intent(this, QuinielaTicketPreviewActivity.class);
        intent.putExtra("ticket", ticket);
        intent.putExtra("selectedDates", selectedDates);
        intent.putExtra("callingActivity", "selectManualRandomActivity");
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home arrow closes this screen.
        if (item.getItemId() == android.R.id.home){
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
