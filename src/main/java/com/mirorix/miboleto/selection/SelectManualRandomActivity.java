/*
 * Lets the user set up a bet for one of four lottery games, then builds a random ticket or
 * subscription, or hands off to manual number entry. onCreate reads the game id and draw dates
 * from the Intent, then calls initUI, createGame and multipleBet in that order, because each step
 * needs the views or the Game object set up by the one before it. Choices made in the
 * MultiChoiceHorizontalLayout rows, the bet counter, the date grid and the subscription switch
 * update shared fields and views, and every change re-runs enableButton to gate the fill-in
 * button. fillInGame copies those fields into the Game, then either generates combinations here or
 * starts TicketActivity.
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
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.leanback.widget.HorizontalGridView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.mirorix.miboleto.CustomFontApplication;
import com.mirorix.miboleto.R;
import com.mirorix.miboleto.SubscriptionActivity;
import com.mirorix.miboleto.adapter.DateRecyclerViewAdapter;
import com.mirorix.miboleto.games.TicketActivity;
import com.mirorix.miboleto.model.BonoLoto;
import com.mirorix.miboleto.model.CustomDate;
import com.mirorix.miboleto.model.EuroMillon;
import com.mirorix.miboleto.model.Game;
import com.mirorix.miboleto.model.Gordo;
import com.mirorix.miboleto.model.Primitiva;
import com.mirorix.miboleto.model.Subscription;
import com.mirorix.miboleto.model.Ticket;
import com.mirorix.miboleto.preview.TicketPreviewActivity;
import com.mirorix.miboleto.ui.MultiChoiceHorizontalLayout;
import com.mirorix.miboleto.utils.Constants;
import com.mirorix.miboleto.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class SelectManualRandomActivity extends AppCompatActivity implements View.OnClickListener, MultiChoiceHorizontalLayout.OnChangeSelectedItem {

    /**
     * Picks the Game subclass and logo in createGame, and decides which layouts and extra options
     * apply (2 shows the joker switch, 3 uses separate number and star rows, 5 gets a random
     * clave).
     */
    private int gameID;
    private Game game;
    /**
     * Starts at 0 so createGame can seed it from the game's minimum; onClick then keeps it between
     * that minimum and getMaxColumns.
     */
    private int numBets = 0;
    private boolean subscription = false;
    private ArrayList<CustomDate> availableDates = new ArrayList<>();
    /**
     * Dates the bet is for; onCreate preselects the first available one, and enableButton needs at
     * least one unless subscription is on.
     */
    private ArrayList<CustomDate> selectedDates = new ArrayList<>();
    private boolean multipleSelected = false;

    private HorizontalGridView hgv;

    /**
     * True while the collapsing toolbar's title is blank and the green arrow is shown, so the
     * offset listener changes the title only when the state flips.
     */
    private boolean changeTitle = false;

    //UI references
    private ImageView mIcGame;

    private LinearLayout mDatesLayout;
    private SwitchCompat mJokerSwitch, mSubscriptionSwitch;
    private TextView mNumBets;
    private MultiChoiceHorizontalLayout mSimpleMultipleHL, mMultipleBetHL, mManualRandomHL,
            mMultipleNumbersHL, mMultipleStarsHL;

    private ViewGroup mOptionsLayout;
    private ViewGroup mSimpleBetLayout, mMultipleBetLayout, mEuromillonMultipleBetLayout;
    private TextView mFillinButton;

    private AppBarLayout appBar;
    private CollapsingToolbarLayout collapsingToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_manual_random);

        if (getIntent().getExtras() != null) {
            gameID = getIntent().getExtras().getInt("gameID");
            // The "gameDatesList" extra is expected to be a serialized ArrayList of CustomDate;
            // the first entry becomes the default selection.
            availableDates = (ArrayList<CustomDate>) getIntent().getSerializableExtra("gameDatesList");
            if (!availableDates.isEmpty()) {
                selectedDates.clear();
                selectedDates.add(availableDates.get(0));
            }

        } else {
            finish();
        }

        initUI();

        createGame();

        multipleBet();

        final String title = "Jugar " + Utils.getGameType(gameID);
        // Compares the toolbar's visible height with 1.99 times its minimum height. For example,
        // with a 56 px minimum the threshold is 111.44; a 300 px toolbar scrolled by -200 leaves
        // 100 visible, so the title "Jugar ..." and the white arrow are shown.
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (collapsingToolbar.getHeight() + verticalOffset < (1.99 * ViewCompat.getMinimumHeight(collapsingToolbar))) {
                    if (changeTitle) {
                        changeTitle = false;
                        collapsingToolbar.setTitle(title);
                        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp);
                    }

                } else if (!changeTitle) {
                    changeTitle = true;
                    collapsingToolbar.setTitle("");
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_left_green);

                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((CustomFontApplication) getApplication()).getAnalytics().setCurrentScreen(this, "Selector para resto sorteos", this.getClass().getSimpleName());
    }

    /**
     * Binds the views and registers this activity as the listener for the two choice rows that
     * exist for every game. The multiple-bet rows are filled later in multipleBet, once the Game
     * exists.
     */
    public void initUI() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_left_green);
        }
        appBar = findViewById(R.id.appBar);
        collapsingToolbar = findViewById(R.id.collapsingToolbarLayout);
        collapsingToolbar.setTitle("");

        mIcGame = findViewById(R.id.ic_game);

        mMultipleBetHL = findViewById(R.id.multiple_horizontal_layout);

        //Manual Random Horizontal Layout
        mManualRandomHL = findViewById(R.id.manual_random_layout);
        mManualRandomHL.drawValues(Constants.manual_random, R.layout.item_checkedtv);
        mManualRandomHL.setOnChangeSelectedItemlistener(this);

        findViewById(R.id.addBet_button).setOnClickListener(this);
        findViewById(R.id.subtractBet_button).setOnClickListener(this);

        //Show or hide bets or multiple bet layout
        mSimpleBetLayout = findViewById(R.id.simpleBetLayout);
        mMultipleBetLayout = findViewById(R.id.multipleBetLayout);
        mEuromillonMultipleBetLayout = findViewById(R.id.euromillonMultipleBetLayout);
        mOptionsLayout = findViewById(R.id.optionsLayout);

        mMultipleBetHL = findViewById(R.id.multiple_horizontal_layout);
        mMultipleNumbersHL = findViewById(R.id.multiple_numbers_horizontal_layout);
        mMultipleStarsHL = findViewById(R.id.multiple_stars_horizontal_layout);

        mNumBets = findViewById(R.id.numBets);

        mDatesLayout = findViewById(R.id.datesLayout);

        mSubscriptionSwitch = findViewById(R.id.subscription_switch);
        // Subscription and dates are alternatives: turning it on hides the date grid, and
        // enableButton then accepts an empty selectedDates.
        mSubscriptionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    subscription = true;
                    mDatesLayout.setVisibility(View.GONE);
                } else {
                    subscription = false;
                    mDatesLayout.setVisibility(View.VISIBLE);
                }
                enableButton();
            }
        });
        final TextView infoSubscription = findViewById(R.id.infoSubscriptionTV);
        // Toggles the inline explanation text each time the info icon is tapped.
        findViewById(R.id.ic_infoSubscription).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (infoSubscription.getVisibility() == View.VISIBLE) {
                    infoSubscription.setVisibility(View.GONE);
                } else
                    infoSubscription.setVisibility(View.VISIBLE);
            }
        });

        mJokerSwitch = findViewById(R.id.joker_switch);
        if (gameID == 2) {
            mJokerSwitch.setVisibility(View.VISIBLE);
        }

        //Simple or multiple layout
        mSimpleMultipleHL = findViewById(R.id.simple_multiple_layout);
        mSimpleMultipleHL.drawValues(Constants.simple_multiple, R.layout.item_checkedtv);
        mSimpleMultipleHL.setOnChangeSelectedItemlistener(this);

        // Must run after the toolbar setup but needs only availableDates, which onCreate has
        // already filled.
        showDates();

        mFillinButton = findViewById(R.id.fillin_button);
        mFillinButton.setOnClickListener(this);
    }

    /**
     * Feeds availableDates to the grid adapter. Each tap flips the date's selected flag and adds
     * it to or removes it from selectedDates, so the list keeps the order in which dates were
     * tapped.
     */
    public void showDates() {
        hgv = findViewById(R.id.dateHorizontalGridView);
        // Turning off the item animator means selection changes redraw at once, without change
        // animations.
        hgv.setItemAnimator(null);
        //Set custom adapter
        DateRecyclerViewAdapter hgvAdapter = new DateRecyclerViewAdapter(availableDates);
        hgvAdapter.setOnItemClickListener(new DateRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(DateRecyclerViewAdapter.DateViewHolder item, int position, boolean isSelected) {
                availableDates.get(position).setSelected(isSelected);
                if (isSelected) {
                    selectedDates.add(availableDates.get(position));
                } else
                    selectedDates.remove(availableDates.get(position));
                enableButton();
            }
        });

        hgv.setAdapter(hgvAdapter);

        //Draw HorizontalGridView gravity center
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        final int totalWidth = displaymetrics.widthPixels;
        // Centers short date lists by adding left padding, assuming each cell is 70 dp wide. For
        // example, on a 1080 px screen at density 3, four cells take 840 px, so the padding is
        // (1080 - 840) / 2 = 120. Lists at least as wide as the screen keep their padding
        // unchanged.
        hgv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int childCount = hgv.getChildCount();
                int viewWidth = childCount * Utils.convertDpToPixel(70, SelectManualRandomActivity.this);

                if (viewWidth < totalWidth) {
                    int insetWidth = (totalWidth - viewWidth);
                    hgv.setPadding(insetWidth / 2, 0, 0, 0);
                }
            }
        });
    }

    /**
     * A gameID outside 2 to 5 leaves game null, and every later call on it depends on one of these
     * four cases.
     */
    public void createGame() {
        //Create game object and retrieve icon
        switch (gameID) {
            case 2:
                game = new Primitiva();
                mIcGame.setImageResource(R.drawable.logo_primitiva);
                break;
            case 3:
                game = new EuroMillon();
                mIcGame.setImageResource(R.drawable.logo_euromillones);
                break;
            case 4:
                game = new BonoLoto();
                mIcGame.setImageResource(R.drawable.logo_bonoloto);
                break;
            case 5:
                game = new Gordo();
                mIcGame.setImageResource(R.drawable.logo_gordo);
                break;
        }

        // Seeds the counter only on first setup, so the label and numBets start at the game's
        // minimum and stay in step.
        if (numBets == 0) {
            numBets = game.getMinBets();
            mNumBets.setText(String.format("%d", numBets));
        }
    }

    /**
     * For gameID 3, the number and star rows both allow zero selections, so a multiple bet may
     * extend only one of them. Every other game uses a single row of the game's multiple options.
     */
    public void multipleBet() {
        if (gameID == 3) {
            mMultipleNumbersHL.drawValues(Utils.toString(game.getNumbers()), R.layout.item_checkedtv, 3);
            mMultipleNumbersHL.setMinSelectableItems(0);
            mMultipleNumbersHL.setOnChangeSelectedItemlistener(this);
            mMultipleStarsHL.drawValues(Utils.toString(((EuroMillon) game).getStars()), R.layout.item_checkedtv, 3);
            mMultipleStarsHL.setMinSelectableItems(0);
            mMultipleStarsHL.setOnChangeSelectedItemlistener(this);
        } else {
            mMultipleBetHL.drawValues(Utils.toString(game.getMultiple()), R.layout.item_checkedtv, 5);
            mMultipleBetHL.setOnChangeSelectedItemlistener(this);
        }
    }

    @Override
    public void onChangeSelectedItem(int id, int position, boolean isFirstSelection) {
        //Simple or multiple
        if (id == R.id.simple_multiple_layout) {
            if (isFirstSelection) {
                mOptionsLayout.setVisibility(View.VISIBLE);
            }
            if (position == 0) {
                mSimpleBetLayout.setVisibility(View.VISIBLE);
                mMultipleBetLayout.setVisibility(View.GONE);
                mEuromillonMultipleBetLayout.setVisibility(View.GONE);

            } else {
                mSimpleBetLayout.setVisibility(View.GONE);
                if (gameID == 3) {
                    mEuromillonMultipleBetLayout.setVisibility(View.VISIBLE);
                } else
                    mMultipleBetLayout.setVisibility(View.VISIBLE);
            }
        }

        enableButton();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.addBet_button) {
            // The bound is checked against the displayed text, which createGame and these branches
            // keep equal to numBets. The pre-increment changes the field before formatting.
            if (Integer.parseInt(mNumBets.getText().toString()) < game.getMaxColumns()) {
                mNumBets.setText(String.format("%d", ++numBets));
            }
        } else if (view.getId() == R.id.subtractBet_button) {
            if (Integer.parseInt(mNumBets.getText().toString()) > game.getMinBets()) {
                mNumBets.setText(String.format("%d", --numBets));
            }
        } else if (view.getId() == R.id.subscription_switch) {
            if (mSubscriptionSwitch.isChecked()) {
                subscription = true;
                mDatesLayout.setVisibility(View.GONE);
            } else {
                subscription = false;
                mDatesLayout.setVisibility(View.VISIBLE);
            }
            enableButton();
        } else if (view.getId() == R.id.fillin_button) {
            fillInGame();
        }
    }

    /**
     * The button is enabled only when simple/multiple and manual/random have both been chosen and
     * there is a date or a subscription. After that, either a simple bet (position 0) or at least
     * one initialized multiple row is needed.
     */
    public void enableButton() {
        if (mSimpleMultipleHL.isInitialized() && mManualRandomHL.isInitialized() && (selectedDates.size() != 0 || subscription)) {

            if (mMultipleBetHL.isInitialized() || mMultipleNumbersHL.isInitialized() || mMultipleStarsHL.isInitialized()) {
                multipleSelected = true;
            } else {
                multipleSelected = false;
            }
            if (mSimpleMultipleHL.getLastSelectedPosition() == 0 || multipleSelected == true) {
                Log.i("ENABLED", "Boton habilitado");
                mFillinButton.setEnabled(true);
            } else {
                mFillinButton.setEnabled(false);
            }
        } else {
            mFillinButton.setEnabled(false);
        }
    }

    /**
     * Moves the screen state into game before branching: a simple bet uses numBets as its column
     * count, while a multiple bet uses one column plus the selected multiple index.
     */
    public void fillInGame() {
        game.setSimple(mSimpleMultipleHL.getLastSelectedPosition() == 0);
        if (gameID == 2) {
            ((Primitiva) game).setJokerState(mJokerSwitch.isChecked());
        }
        if (!game.isSimple()) {
            game.setNumColumns(1);
            if (gameID == 3) {
                if (mMultipleNumbersHL.isInitialized()) {
                    game.setIndexMultiple(mMultipleNumbersHL.getLastSelectedPosition());
                } else {
                    // -1 marks a EuroMillon row left unselected, which is allowed because
                    // multipleBet set its minimum to zero.
                    game.setIndexMultiple(-1);
                }
                if (mMultipleStarsHL.isInitialized()) {
                    ((EuroMillon) game).setIndexMultipleStars(mMultipleStarsHL.getLastSelectedPosition());
                } else {
                    ((EuroMillon) game).setIndexMultipleStars(-1);
                }
            } else {
                game.setIndexMultiple(mMultipleBetHL.getLastSelectedPosition());
            }
        } else {
            game.setNumColumns(numBets);
        }
        // Only position 1 of the manual/random row builds random combinations here. Any other
        // position passes the configured game to TicketActivity, with either the subscription flag
        // or the chosen dates.
        if (mManualRandomHL.getLastSelectedPosition() == 1) {
            game.setNumBets(numBets);
            if (subscription) {
                generateSubscription();
            } else generateTicket();
        } else {
            Intent intent = new Intent(this, TicketActivity.class);
            intent.putExtra("gameID", gameID);
            intent.putExtra("game", game);
            if (subscription == true) {
                intent.putExtra("subscription", subscription);
            } else {
                intent.putExtra("selectedDates", selectedDates);
            }
            startActivity(intent);
        }

    }

    /**
     * Builds a Ticket with one random column per game column, plus a star column for gameID 3. The
     * price comes from game.getPrice(), and the date from the first entry of selectedDates. The
     * ticket is then passed, with the dates, to TicketPreviewActivity.
     */
    public void generateTicket() {
        Ticket ticket = new Ticket();
        ticket.setmGameID(gameID);
        ticket.setGameType();
        ticket.setSimple(game.isSimple());
        int numColumns = game.getNumColumns();
        ticket.setNumBets(game.getNumBets());

        // Empties any existing combination lists before the new columns are appended, so the
        // column count matches numColumns.
        if (ticket.getCombinations() != null)
            ticket.getCombinations().clear();

        int nums = game.getNumbersQt();
        int stars = 0;
        if (gameID == 3) {
            stars = ((EuroMillon) game).getStarsQt();
            if (ticket.getCombinationsStars() != null)
                ticket.getCombinationsStars().clear();
        }

        ticket.setNumNums(nums);
        ticket.setNumStars(stars);

        for (int i = 0; i < numColumns; i++) {
            ArrayList<Integer> randomColumn = generateCombination(nums);
            ticket.getCombinations().add(randomColumn);
            if (gameID == 3) {
                ArrayList<Integer> randomColumnStars = generateCombinationStars(stars);
                ticket.getCombinationsStars().add(randomColumnStars);
            }
        }


        // The clave is drawn uniformly from 0 to 9. For gameID 2, the joker flag copied from the
        // switch is carried over instead.
        if (gameID == 5) {
            Random rndClave = new Random();
            ticket.setClave(rndClave.nextInt(10));
        } else if (gameID == 2) {
            ticket.setJoker(((Primitiva) game).isJokerState());
        }

        //Calculate ticket price
        ticket.setmAmount(game.getPrice());
        // selectedDates.get(0) is the first date tapped or preselected, and this path needs the
        // list to be non-empty.
        ticket.setmDate(Utils.dateToString(selectedDates.get(0).getmDate()), 3);

        Intent intent = new Intent(this, TicketPreviewActivity.class);
        intent.putExtra("ticket", ticket);
        intent.putExtra("selectedDates", selectedDates);
        intent.putExtra("callingActivity", "SelectManualRandomActivity");
        startActivity(intent);
    }

    /**
     * Builds the Subscription the same way as the ticket but with fresh lists, and with no date or
     * Random instance shared with it. The star list is left empty for games other than 3.
     */
    public void generateSubscription() {
        Subscription subscription = new Subscription();
        subscription.setmGameID(gameID);
        subscription.setGameType();
        subscription.setSubscribed(true);

        subscription.setmAmount(game.getPrice());

        ArrayList<ArrayList<Integer>> combinations = new ArrayList<>();
        ArrayList<ArrayList<Integer>> combinationsStars = new ArrayList<>();

        int numColumns = game.getNumColumns();
        for (int i = 0; i < numColumns; i++) {
            combinations.add(generateCombination(game.getNumbersQt()));
            if (gameID == 3) {
                combinationsStars.add(generateCombinationStars(((EuroMillon) game).getStarsQt()));
            }
        }
        subscription.setCombinations(combinations);
        subscription.setCombinationsStars(combinationsStars);

        if (gameID == 5) {
            Random rnd = new Random();
            subscription.setClave(rnd.nextInt(10));
        } else if (gameID == 2) {
            subscription.setJoker(((Primitiva) game).isJokerState());
        }

        Intent intent = new Intent(this, SubscriptionActivity.class);
        intent.putExtra("subscription", subscription);
        // Multiple bets also send their size: separate number and star counts for gameID 3, and
        // the bet count under "multiple" for the other games.
        if (!game.isSimple()) {
            if (gameID == 3) {
                intent.putExtra("numNum", game.getNumbersQt());
                intent.putExtra("numStar", ((EuroMillon) game).getStarsQt());
            } else
                intent.putExtra("multiple", game.getNumBets());
        }

        startActivity(intent);
    }

    /**
     * Draws nums distinct values from 1 to game.getNumMax() and returns them in ascending order.
     * When a draw repeats, the old copy is removed and re-added and i is decremented, so the slot
     * is drawn again. For example, with nums 3 and draws 4, 9, 4, 7, the result is [4, 7, 9]. If
     * nums is greater than getNumMax, the loop cannot end.
     */
    public ArrayList<Integer> generateCombination(int nums) {

        ArrayList<Integer> column = new ArrayList<>();
        Random rnd = new Random();

        for (int i = 0; i < nums; i++) {
            int rndnum = (rnd.nextInt(game.getNumMax()) + 1);
            for (int j = 0; j < column.size(); j++) {
                if (column.get(j) == rndnum) {
                    column.remove(j);
                    i--;
                    break;
                }
            }
            column.add(rndnum);
        }
        Collections.sort(column);
        return column;

    }

    /**
     * Uses the same distinct-draw loop as generateCombination, but with a fixed range of 1 to 12
     * instead of a game-supplied maximum.
     */
    public ArrayList<Integer> generateCombinationStars(int stars) {

        ArrayList<Integer> columnStars = new ArrayList<>();
        Random rnd = new Random();

        for (int i = 0; i < stars; i++) {
            int rndnum = (rnd.nextInt(12) + 1);
            for (int j = 0; j < columnStars.size(); j++) {
                if (columnStars.get(j) == rndnum) {
                    columnStars.remove(j);
                    i--;
                    break;
                }
            }
            columnStars.add(rndnum);
        }

        Collections.sort(columnStars);
        return columnStars;

    }

    /**
     * The toolbar's up arrow closes this screen instead of navigating to a parent activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
