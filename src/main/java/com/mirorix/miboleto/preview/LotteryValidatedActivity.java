/*
 * Fills a read-only detail screen from the Lottery passed as the serializable extra "lottery",
 * then picks one state text for it. The toolbar's Up arrow closes the screen.
 */
package com.mirorix.miboleto.preview;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mirorix.miboleto.R;
import com.mirorix.miboleto.model.Lottery;
import com.mirorix.miboleto.utils.Utils;

import java.util.Locale;

/**
 * A checked décimo: its draw, number, serie and fracción, and its prize.
 */
public class LotteryValidatedActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lottery_validated);

        Lottery lottery = (Lottery) getIntent().getSerializableExtra("lottery");

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(Utils.getGameType(1));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ((TextView) findViewById(R.id.raffleTV)).setText(lottery.getRaffleLabel());
        ((TextView) findViewById(R.id.dateTV)).setText(Utils.getDateLabel(lottery.getDate()));
        ((TextView) findViewById(R.id.numberTV)).setText(lottery.getNumber());
        ((TextView) findViewById(R.id.serieTV)).setText(String.format("%d", lottery.getSerie()));
        ((TextView) findViewById(R.id.fractionTV)).setText(String.format("%d", lottery.getFraction()));
        ((TextView) findViewById(R.id.amountTV)).setText(Utils.decimalFormat(lottery.getPrice()) + "  €");
        ((TextView) findViewById(R.id.idTV)).setText(Integer.toString(lottery.getLotteryID()));

        // The checks run in this order, so a cancelled décimo reads as cancelled even if it has a
        // prize, and the prize line appears only in the prize branch. "Sin premio" needs isChecked
        // without a prize, and "Validado" covers every remaining case.
        TextView stateTV = findViewById(R.id.stateTV);
        if (lottery.isCanceled()) {
            stateTV.setText("El décimo ha sido cancelado");
        } else if (lottery.hasPrize()) {
            stateTV.setText("Premiado");
            TextView prizeTV = findViewById(R.id.prizeTV);
            // Locale.ITALIAN gives a decimal comma and two decimals, so a prize of 20.5 shows as
            // "Premio: 20,50 €".
            prizeTV.setText(String.format(Locale.ITALIAN, "Premio: %.2f €", lottery.getPrize()));
            prizeTV.setVisibility(View.VISIBLE);
        } else if (lottery.isChecked()) {
            stateTV.setText("Sin premio");
        } else {
            stateTV.setText("Validado");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the Up arrow enabled in onCreate, and finishing returns to the
        // screen below.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
