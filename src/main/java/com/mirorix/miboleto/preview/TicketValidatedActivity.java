/*
 * Shows a Ticket and a CheckedCombination passed as intent extras. The header fields come first;
 * showCombinations then appends a heading and rows of balls for every bet, followed by the
 * game-specific extras. Each ball is a TextView coloured by its background resource, which
 * switches to colorAccent when the checked data marks that position as a hit. newRow and addBall
 * share the layout params built in onCreate, so those must exist before showCombinations runs.
 */
package com.mirorix.miboleto.preview;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.mirorix.miboleto.R;
import com.mirorix.miboleto.model.CheckedCombination;
import com.mirorix.miboleto.model.Ticket;
import com.mirorix.miboleto.utils.Constants;
import com.mirorix.miboleto.utils.Utils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A checked ticket: its game and draw, each bet with the numbers that hit marked, and its prize.
 */
public class TicketValidatedActivity extends AppCompatActivity {

    private Ticket ticket;
    /**
     * The hit flags follow the ticket's layout, indexed by bet and then by position, with 1
     * marking a hit.
     */
    private CheckedCombination checked;
    private LinearLayout combinationsLayout;
    /**
     * Shared by every heading and row: full width with a 10 px top margin.
     */
    private LinearLayout.LayoutParams rowParams;
    /**
     * Shared by every ball: 38 dp high with 5 px on each side.
     */
    private LinearLayout.LayoutParams ballParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_validated);

        ticket = (Ticket) getIntent().getSerializableExtra("ticket");
        checked = (CheckedCombination) getIntent().getSerializableExtra("checkedCombination");

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(Utils.getGameType(ticket.getmGameID()));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ((ImageView) findViewById(R.id.ic_game)).setImageResource(ticket.getmGameIc());
        ((TextView) findViewById(R.id.dateTV)).setText(Utils.getDateLabel(ticket.getmDate()));
        ((TextView) findViewById(R.id.numBetsTV)).setText(String.format("%d", ticket.getNumBets()));
        ((TextView) findViewById(R.id.amountTV)).setText(Utils.decimalFormat(ticket.getmAmount()) + "  €");
        ((TextView) findViewById(R.id.stateTV)).setText(ticket.getState());
        ((TextView) findViewById(R.id.idTV)).setText(Integer.toString(ticket.getmTicketID()));
        if (ticket.hasPrize()) {
            TextView prizeTV = findViewById(R.id.prizeTV);
            prizeTV.setText(String.format(Locale.ITALIAN, "Premio: %.2f €", ticket.getmPrize()));
            prizeTV.setVisibility(View.VISIBLE);
        }

        combinationsLayout = findViewById(R.id.combinationsLayout);
        rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowParams.setMargins(0, 10, 0, 0);
        ballParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Utils.convertDpToPixel(38, this));
        ballParams.setMargins(5, 0, 5, 0);
        showCombinations();
    }

    private void showCombinations() {
        int gameID = ticket.getmGameID();
        ArrayList<ArrayList<Integer>> combinations = ticket.getCombinations();
        ArrayList<String> partidos = ticket.getPartidos();

        for (int i = 0; i < combinations.size(); i++) {
            TextView betTV = new TextView(this);
            // A single bet gets the plain label. With several bets, each gets its one-based
            // number, so the third bet is formatted with 3.
            if (combinations.size() == 1) {
                betTV.setText(R.string.betLabel);
            } else {
                betTV.setText(String.format(getString(R.string.betLabel_withNumber), i + 1));
            }
            betTV.setGravity(Gravity.CENTER_HORIZONTAL);
            betTV.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            combinationsLayout.addView(betTV, rowParams);

            ArrayList<Integer> combination = combinations.get(i);
            LinearLayout row = null;
            for (int j = 0; j < combination.size(); j++) {
                // Game 6 draws one row per entry, labelled with its one-based index and the match
                // name when partidos has one, or just the index otherwise.
                if (gameID == 6) {
                    row = newRow(String.format("%d. %s", j + 1, j < partidos.size() ? partidos.get(j) : ""));
                    addBall(row, Utils.getQuinielaDigit(combination.get(j), 1), R.color.colorPrimary,
                            isHit(checked.getCheckedCombinationNumbers(), i, j));
                } else {
                    // Other games wrap every six numbers, so eight numbers make a row of six and a
                    // row of two. Since j starts at 0, the first number always opens a row.
                    if (j % 6 == 0) {
                        row = newRow(null);
                    }
                    addBall(row, String.format("%d", combination.get(j)), R.color.colorPrimary,
                            isHit(checked.getCheckedCombinationNumbers(), i, j));
                }
            }
            // Game 3 adds one more row per bet for the stars of the same bet index, checked
            // against the star hit flags.
            if (gameID == 3) {
                ArrayList<Integer> stars = ticket.getCombinationsStars().get(i);
                row = newRow(null);
                for (int j = 0; j < stars.size(); j++) {
                    addBall(row, String.format("%d", stars.get(j)), R.drawable.star,
                            isHit(checked.getCheckedCombinationStars(), i, j));
                }
            }
        }

        // After all bets comes one block of extras that depends on the game id. Ids other than 6,
        // 5, 2, 4 and 3 add nothing.
        if (gameID == 6) {
            // Index 14 is the fifteenth match name. With fewer names, only the label text shows.
            LinearLayout row = newRow("Pleno al 15: " + (partidos.size() > 14 ? partidos.get(14) : ""));
            for (int k = 0; k < ticket.getPleno15().size(); k++) {
                // Each pleno value is an index into Constants.pleno15_options, so a value of 4
                // shows "0-1". A hit needs a flag of 1 at the same position.
                addBall(row, Constants.pleno15_options[ticket.getPleno15().get(k)], R.color.colorPrimary,
                        k < checked.getPleno15().size() && checked.getPleno15().get(k) == 1);
            }
        } else if (gameID == 5) {
            // Game 5 marks the clave as hit from the reintegro flag of the checked data.
            addBall(newRow("Clave: "), String.format("%d", ticket.getClave()), R.color.yellow, checked.getReintegro() == 1);
        } else if (gameID == 2 || gameID == 4) {
            addBall(newRow("Reintegro: "), String.format("%d", ticket.getReintegro()), R.color.colorPrimary, checked.getReintegro() == 1);
            if (ticket.isJoker()) {
                // The joker counts as hit for any positive joker value, not only for 1.
                addBall(newRow("Joker: "), ticket.getJokerNumber(), R.color.colorPrimary, checked.getJoker() > 0);
            }
        } else if (gameID == 3) {
            // These codes are always drawn unmarked, whatever the checked data holds.
            addBall(newRow("El Millón: "), ticket.getMillionCode(), R.color.colorPrimary, false);
            if (ticket.isMillionRain()) {
                addBall(newRow("Lluvia de Millones: "), ticket.getMillionRainCode(), R.color.colorPrimary, false);
            }
        }
    }

    /**
     * Returns false instead of throwing when the hit data is shorter than the ticket. With hits
     * [[1,0]], bet 0 position 0 is a hit, position 1 is not, and bet 1 counts as not hit at all.
     */
    private boolean isHit(ArrayList<ArrayList<Integer>> hits, int bet, int position) {
        return bet < hits.size() && position < hits.get(bet).size() && hits.get(bet).get(position) == 1;
    }

    /**
     * Appends the row to combinationsLayout at once, so rows show in the order they are created. A
     * label gets width 0 and weight 1, so it takes the free width and pushes the balls to the
     * right.
     */
    private LinearLayout newRow(String label) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER);
        if (label != null) {
            TextView labelTV = new TextView(this);
            labelTV.setText(label);
            labelTV.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            row.addView(labelTV, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        combinationsLayout.addView(row, rowParams);
        return row;
    }

    private void addBall(LinearLayout row, String text, int background, boolean hit) {
        TextView ball = new TextView(this);
        ball.setText(text);
        ball.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // A hit replaces the background, so a hit star loses its star drawable and shows the
        // accent colour.
        ball.setBackgroundResource(hit ? R.color.colorAccent : background);
        ball.setTextColor(Color.WHITE);
        ball.setGravity(Gravity.CENTER);
        // The minimum width of 38 dp matches the height, so short numbers look square while longer
        // codes grow wider.
        ball.setMinWidth(Utils.convertDpToPixel(38, this));
        ball.setPadding(8, 0, 8, 0);
        row.addView(ball, ballParams);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
