/*
 * Shows the draw result for one raffle. onCreate reads the raffle ID and the preselected tab from
 * the launching intent. When a connection is available it shows a cancelable loading dialog and
 * asks ResultWS for the result; offline it shows a blocking alert that closes the screen. The
 * listener set up in instatiateResultWS stores the returned Scrutiny in mScrutiny and only then
 * calls initUI, so every drawing method relies on that field being set first. initUI builds the
 * header, tabs, betting figures and prize list, then draws the numbers with showQuinielaResults or
 * showResults, which chains the add* helpers onto shared rows.
 */
package com.mirorix.miboleto.result;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.mirorix.miboleto.CustomFontApplication;
import com.mirorix.miboleto.R;
import com.mirorix.miboleto.VolleySingleton;
import com.mirorix.miboleto.adapter.MillionRainAdapter;
import com.mirorix.miboleto.adapter.PrizeListItemRVAdapter;
import com.mirorix.miboleto.model.CustomVolleyError;
import com.mirorix.miboleto.model.LotteryResult;
import com.mirorix.miboleto.model.Scrutiny;
import com.mirorix.miboleto.ui.MultiChoiceHorizontalLayout;
import com.mirorix.miboleto.utils.Constants;
import com.mirorix.miboleto.utils.Utils;
import com.mirorix.miboleto.webservice.ResultWS;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Result Activity to show game results
 */
public class ResultActivity extends AppCompatActivity {
    /**
     * Raffle whose result is requested and whose request URL the cancel filter matches; stays 0
     * when the intent carries no "raffleID" extra.
     */
    private int raffleID;
    private Date date;

    /**
     * Null until ResultWS reports success; initUI and every drawing method read it, so none of
     * them may run before onSuccess.
     */
    private Scrutiny mScrutiny;
    /**
     * Loading dialog shown while the request is pending; dismissed on success, on error and in
     * onDestroy, and cancelling it aborts the request and closes the screen.
     */
    private ProgressDialog loadingPD;
    private MultiChoiceHorizontalLayout resultHL;
    /**
     * Index of the tab shown first, passed to both resultHL and showLayout; defaults to the first
     * tab when the intent has no "preselected" extra.
     */
    private int preselected = 0;
    /**
     * Holds one child per tab of resultHL; showLayout keeps only the selected child visible, so
     * its child order must follow the ResultsOptions array.
     */
    private LinearLayout optionsLayout;
    /**
     * Container that showResults and showQuinielaResults fill with rows built in code rather than
     * from layout XML.
     */
    private LinearLayout resultsLayout;

    /**
     * Created lazily in onCreate so the listener is attached before the first request is sent.
     */
    private ResultWS resultWS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);

        if (getIntent().hasExtra("raffleID")) {
            raffleID = getIntent().getExtras().getInt("raffleID");
        }

        if (getIntent().hasExtra("date")) {
            date = (Date) getIntent().getExtras().get("date");
        }

        if (getIntent().hasExtra("preselected")) {
            preselected = getIntent().getExtras().getInt("preselected");
        }

        // Only request data when online; the else branch never calls ResultWS, so initUI never
        // runs in that case.
        if (Utils.isOnline(this, false)) {

            if (resultWS == null) {
                instatiateResultWS();
            }

            // Avoids stacking a second loading dialog on top of one that is already showing.
            if (loadingPD == null || (loadingPD != null && loadingPD.isShowing() == false)) {
                // Showing a dialog on a finishing activity would attach a window to a closing
                // context, so the dialog is skipped then.
                if (!ResultActivity.this.isFinishing()) {
                    // show() is called with cancelable false, but setCancelable(true) below
                    // overrides that, so the back key can still cancel the dialog and trigger the
                    // listener.
                    loadingPD = ProgressDialog.show(this, null, null, true, false);
                    loadingPD.setContentView(R.layout.progress_dialog);
                    // The transparent window background lets the custom progress_dialog layout
                    // show without the default dialog frame.
                    loadingPD.getWindow().setBackgroundDrawableResource(R.color.transparent);
                    loadingPD.setCancelable(true);

                    loadingPD.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            RequestQueue.RequestFilter filter;

                            // This filter matches only the result request sent here, not the other
                            // requests in the shared Volley queue.
                            filter = new RequestQueue.RequestFilter() {
                                @Override
                                public boolean apply(Request<?> request) {
                                    // The match requires the whole suffix, so the ID must be
                                    // exact; for raffle 42, a URL ending "IDSorteo=142" is not
                                    // cancelled because the character before "42" is "1", not "=".
                                    return request.getUrl().endsWith("/resultado?IDSorteo=" + raffleID);
                                }
                            };

                            VolleySingleton
                                    .getInstance(ResultActivity.this)
                                    .getRequestQueue()
                                    .cancelAll(filter);
                            // Closing the screen after cancelling means no later callback can draw
                            // into it.
                            ResultActivity.this.finish();
                        }
                    });
                }
            }

            // Sent after the dialog exists so that onSuccess and onError find it and can dismiss
            // it.
            resultWS.getResultByID(raffleID);
        } else {
            // Offline branch: builds a custom alert from the alert_dialog layout and ends the
            // activity once it is acknowledged.
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final AlertDialog dialogAD = builder.create();
            final LinearLayout dialogLL = (LinearLayout)dialogAD.getLayoutInflater()
                    .inflate(R.layout.alert_dialog, null, false);
            TextView titleTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_titleTV);
            titleTV.setText(getString(R.string.title_errorAD));
            TextView messageTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_messageTV);
            messageTV.setText(getString(R.string.message_errorDataConnectionAD));

            TextView cancelTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_cancelTV);
            // INVISIBLE rather than GONE keeps the cancel slot's space, so the OK button stays
            // where the layout puts it.
            cancelTV.setVisibility(View.INVISIBLE);

            TextView okTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_okTV);
            okTV.setText(getString(android.R.string.ok));
            okTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialogAD.dismiss();
                    // There is nothing to show without data, so acknowledging the alert closes the
                    // screen.
                    ResultActivity.this.finish();
                }
            });

            dialogAD.setView(dialogLL);
            // Not cancelable, so back or an outside tap cannot dismiss it; the OK button is the
            // only way out.
            dialogAD.setCancelable(false);

            if (!this.isFinishing()) {
                dialogAD.show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing here prevents a dialog from outliving the activity window when the screen is
        // destroyed while loading.
        if (loadingPD != null && loadingPD.isShowing()) loadingPD.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Reports this screen to the application's analytics on every resume, including returns
        // from other screens.
        super.onResume();
        ((CustomFontApplication) getApplication()).getAnalytics().setCurrentScreen(this,
                "Detalle resultado sorteo", this.getClass().getSimpleName());
    }

    /**
     * Initialize UI with scrutiny's info
     */
    public void initUI() {
        // Called from onSuccess, after setContentView in onCreate, so all findViewById lookups
        // below resolve against activity_result.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        ((ImageView) findViewById(R.id.ic_game)).setImageResource(this.mScrutiny.getResult().getmGameIc());
        ((TextView) findViewById(R.id.dateTV)).setText(Utils.getDateLabel(this.mScrutiny.getResult().getmDate()));

        optionsLayout = (LinearLayout) findViewById(R.id.optionsLayout);
        resultsLayout = (LinearLayout) findViewById(R.id.resultsLayout);

        resultHL = (MultiChoiceHorizontalLayout) findViewById(R.id.resultHL);
        // Creates one checkable item per ResultsOptions entry; the count must match the children
        // of optionsLayout, because showLayout indexes them by the same position.
        resultHL.drawValues(getResources().getStringArray(R.array.ResultsOptions),
                R.layout.item_checkedtv, 5);
        resultHL.defaultSelected(preselected);
        // Applies the preselected tab directly, because defaultSelected runs before the change
        // listener is attached and so cannot trigger it.
        showLayout(preselected);

        resultHL.setOnChangeSelectedItemlistener(new MultiChoiceHorizontalLayout.OnChangeSelectedItem() {
            @Override
            public void onChangeSelectedItem(int id, int position, boolean isFirstSelection) {
                showLayout(position);
            }
        });

        // Game ID 6 uses per-match rows; every other ID draws numbered balls, with per-game extras
        // chosen inside showResults.
        if (this.mScrutiny.getResult().getmGameID() == 6) {
            showQuinielaResults();
        } else {
            showResults();
        }

        TextView betsQtTV = (TextView) findViewById(R.id.betsQtTV);
        // A value of 0 is shown as "-" so that missing figures do not read as a real zero; the
        // same rule applies to earnings, bote and prize below.
        betsQtTV.setText(String.format(getResources().getString(R.string.scrutiny_betsQt),
                (this.mScrutiny.getBetsQt() == 0) ? "-" : Utils.decimalFormat(this.mScrutiny.getBetsQt())));
        TextView earningTV = (TextView) findViewById(R.id.earningTV);
        earningTV.setText(String.format(getResources().getString(R.string.scrutiny_earning),
                (this.mScrutiny.getEarnings() == 0) ? "-" : Utils.decimalFormat(this.mScrutiny.getEarnings())));
        TextView boteTV = (TextView) findViewById(R.id.boteTV);
        boteTV.setText(String.format(getResources().getString(R.string.scrutiny_bote),
                (this.mScrutiny.getBote() == 0) ? "-" : Utils.decimalFormat(this.mScrutiny.getBote())));
        TextView prizeTV = (TextView) findViewById(R.id.prizeTV);
        prizeTV.setText(String.format(getResources().getString(R.string.scrutiny_prize),
                this.mScrutiny.getPrize() != 0 ? Utils.decimalFormat(this.mScrutiny.getPrize()) : "-"));

        LinearLayout titleLL = (LinearLayout) findViewById(R.id.prizeTitleLL);
        TextView noPrizeData = (TextView) findViewById(R.id.noPrizeData);

        RecyclerView prizeLV = (RecyclerView) findViewById(R.id.prizeLV);
        // Both the main and joker prize lists go to one adapter, while the empty check further
        // down looks only at the main list.
        PrizeListItemRVAdapter adapter = new PrizeListItemRVAdapter(this.mScrutiny.getPrizeList(), this.mScrutiny.getJockerPrizeList());

        // The adapter is attached only when the layout contains prizeLV.
        if (prizeLV != null) {
            prizeLV.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            prizeLV.setAdapter(adapter);
        }

        // With no main prizes the column headers are hidden and a no-data message is shown instead
        // of an empty list.
        if (this.mScrutiny.getPrizeList().isEmpty()) {
            titleLL.setVisibility(View.GONE);
            noPrizeData.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Show results of normal games
     */
    public void showResults() {
        // Full-width row parameters, reused for every row this method adds to resultsLayout.
        LinearLayout.LayoutParams mp_wc = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mp_wc.setMargins(0, 10, 0, 0);

        // Fixed 38dp square for each ball, used for both main numbers and stars.
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                Utils.convertDpToPixel(38, this), Utils.convertDpToPixel(38, this));
        lp2.setMargins(5, 0, 5, 0);

        LinearLayout.LayoutParams text_parameters = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int margin = Utils.convertDpToPixel(10, this);
        // Integer arithmetic on the pixel margin; for example, if 10dp converts to 30px, the
        // margins are left 10, top 30, right 45 and bottom 30.
        text_parameters.setMargins(margin / 3, margin, 3 * margin / 2, margin);

        ArrayList<Integer> combination = this.mScrutiny.getResult().getCombination();

        TextView number;

        LinearLayout combinationLayout = new LinearLayout(this);
        combinationLayout.setGravity(Gravity.CENTER);
        // The row is attached before it is filled; views added to it later still appear.
        resultsLayout.addView(combinationLayout, mp_wc);

        // One white-on-primary ball per drawn number, in the order the result lists them.
        for (int j = 0; j < combination.size(); j++) {
            number = new TextView(this);
            number.setText(String.format("%d", combination.get(j)));
            number.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            number.setBackgroundResource(R.color.colorPrimary);
            number.setTextColor(Color.WHITE);
            number.setGravity(Gravity.CENTER);
            combinationLayout.addView(number, lp2);
        }

        LinearLayout extraLayoutEuroMillon;
        TextView extraTV;

        LinearLayout extraLayout = new LinearLayout(this);
        extraLayout.setGravity(Gravity.CENTER);
        extraTV = new TextView(this);
        extraTV.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        extraTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        extraTV.setGravity(Gravity.CENTER);
        // 25dp icon size used by the single-row extras (complementario, reintegro, joker).
        LinearLayout.LayoutParams iv_parameters = new LinearLayout.LayoutParams(
                Utils.convertDpToPixel(25, this),
                Utils.convertDpToPixel(25, this));
        // Taller 50dp, wrap-width parameters for the vertical EuroMillon block, passed as the icon
        // parameters of addMillion and addMillionRain.
        LinearLayout.LayoutParams iv_linear_layout_params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                Utils.convertDpToPixel(50, this));
        iv_linear_layout_params.setMargins(0,
                Utils.convertDpToPixel(15, this),
                0,
                Utils.convertDpToPixel(10, this));

        // Picks the extras row by game ID; the helper call order fixes the left-to-right order,
        // and IDs without a branch show only the main combination.
        if (this.mScrutiny.getResult().getmGameID() == 2) {
            extraLayout = this.addComplementario(extraLayout, iv_parameters, text_parameters);
            extraLayout = this.addReintegro(extraLayout, iv_parameters, text_parameters);
            extraLayout = this.addJoker(extraLayout, iv_parameters, text_parameters);
            resultsLayout.addView(extraLayout, mp_wc);
        } else if (this.mScrutiny.getResult().getmGameID() == 4) {
            extraLayout = this.addComplementario(extraLayout, iv_parameters, text_parameters);
            extraLayout = this.addReintegro(extraLayout, iv_parameters, text_parameters);
            resultsLayout.addView(extraLayout, mp_wc);
        } else if (this.mScrutiny.getResult().getmGameID() == 5) {
            // For game 5 addReintegro shows the clave value instead of the reintegro.
            extraLayout = this.addReintegro(extraLayout, iv_parameters, text_parameters);
            resultsLayout.addView(extraLayout, mp_wc);
        } else if (this.mScrutiny.getResult().getmGameID() == 3) {
            extraLayoutEuroMillon = new LinearLayout(this);
            extraLayoutEuroMillon.setGravity(Gravity.CENTER);
            extraLayoutEuroMillon.setOrientation(LinearLayout.VERTICAL);

            ArrayList<Integer> stars = this.mScrutiny.getResult().getCombinationStars();

            combinationLayout = new LinearLayout(this);
            combinationLayout.setGravity(Gravity.CENTER);
            // The star row is a second combination row added directly under the main numbers.
            resultsLayout.addView(combinationLayout, mp_wc);

            for (int j = 0; j < stars.size(); j++) {
                number = new TextView(this);
                number.setText(String.format("%d", stars.get(j)));
                number.setBackgroundResource(R.drawable.star);
                number.setTextColor(Color.WHITE);
                number.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                number.setGravity(Gravity.CENTER);
                combinationLayout.addView(number, lp2);
            }

            // Each extra is added only when its data is present, so an empty million code or rain
            // list draws no icon.
            if (!this.mScrutiny.getResult().getMillionCode().isEmpty()) {
                extraLayoutEuroMillon = this.addMillion(extraLayoutEuroMillon, iv_linear_layout_params, text_parameters);
            }

            if (!this.mScrutiny.getResult().getMillionRainCodes().isEmpty()) {
                extraLayoutEuroMillon = this.addMillionRain(extraLayoutEuroMillon, iv_linear_layout_params, text_parameters);
            }

            // The block is attached only if at least one extra went into it, which avoids an empty
            // full-width row.
            if (!this.mScrutiny.getResult().getMillionCode().isEmpty() ||
                    !this.mScrutiny.getResult().getMillionRainCodes().isEmpty()) {
                resultsLayout.addView(extraLayoutEuroMillon, mp_wc);
            }
        }
    }

    /**
     * Show results for quiniela game
     */
    public void showQuinielaResults() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(Utils.convertDpToPixel(25, this), Utils.convertDpToPixel(3, this), Utils.convertDpToPixel(25, this), 0);
        View row;
        TextView matchTV;
        MultiChoiceHorizontalLayout quinielaHL;

        ArrayList<Integer> combination = this.mScrutiny.getResult().getCombination();
        ArrayList<String> matches = this.mScrutiny.getResult().getMatches();
        // pleno15 holds the two values for rows 14 and 15; each list must be long enough for the
        // rows in matches, or the get calls throw.
        ArrayList<Integer> pleno15 = this.mScrutiny.getResult().getPleno15();

        int com;
        for (int i = 0; i < matches.size(); i++) {
            // -1 marks a row with no value yet; it can also come from the data itself, and either
            // way that match is drawn as pending.
            com = -1;

            // Rows 0 to 13 take their value from combination in order; rows 14 and 15 take pleno15
            // entries 0 and 1, and any later row stays pending.
            if (i < 14) {
                com = combination.get(i);
            } else {
                if (i == 14) {
                    com = pleno15.get(0);
                } else if (i == 15) {
                    com = pleno15.get(1);
                }
            }

            if (com == -1) {
                row = View.inflate(this, R.layout.row_quiniela_pending, null);
                matchTV = (TextView) row.findViewById(R.id.matchTV);
                matchTV.setText(matches.get(i));
            } else {
                row = View.inflate(this, R.layout.row_quiniela, null);

                matchTV = (TextView) row.findViewById(R.id.matchTV);
                quinielaHL = (MultiChoiceHorizontalLayout) row.findViewById(R.id.quiniela_selection_layout);
                matchTV.setText(matches.get(i));
                if (i < 14) {
                    // Ordinary rows get the first three simple options, one of which is selected.
                    quinielaHL.drawValues(Arrays.copyOfRange(Constants.quiniela_simple_options, 0, 3),
                            R.layout.item_quiniela_checkedtv, 1);

                    // The first two options are shown swapped relative to the result value
                    if (com == 0) {
                        // Swaps the first two indexes before selecting; for example, a value of 0
                        // selects option 1 and a value of 1 selects option 0, while 2 is used as
                        // is.
                        com = 1;
                    } else if (com == 1) {
                        com = 0;
                    }
                    quinielaHL.defaultSelected(com);
                } else {
                    // Rows 14 and 15 get four pleno15 options and select the value without any
                    // swap.
                    quinielaHL.drawValues(Arrays.copyOfRange(Constants.pleno15_options, 0, 4),
                            R.layout.item_quiniela_checkedtv, 1);
                    quinielaHL.defaultSelected(com);
                }
                // Rows are read-only; the control only displays the result and must not accept
                // taps.
                quinielaHL.setChildrenClickable(false);
            }

            resultsLayout.addView(row, lp);
        }
    }

    /**
     * Show only the layout of the selected option
     *
     * @param position selected position
     */
    public void showLayout(int position) {
        // Hides every child first so that exactly one stays visible; position must be a valid
        // child index, or getChildAt returns null.
        for (int i = 0; i < optionsLayout.getChildCount(); i++) {
            optionsLayout.getChildAt(i).setVisibility(View.GONE);
        }

        optionsLayout.getChildAt(position).setVisibility(View.VISIBLE);
    }

    /**
     * Add complementario number to the UI
     *
     * @param parent          linear layout's parent
     * @param iv_parameters   params for image view
     * @param text_parameters params for text view
     * @return parent
     */
    public LinearLayout addComplementario(LinearLayout parent, LinearLayout.LayoutParams iv_parameters, LinearLayout.LayoutParams text_parameters) {
        // Appends the complementario icon and value to parent and returns the same parent, so
        // calls can be chained and their order sets the display order.
        ImageView complementarioIV = new ImageView(ResultActivity.this);
        complementarioIV.setImageResource(R.drawable.ic_complementario);
        parent.addView(complementarioIV, iv_parameters);

        TextView complementarioTV = new TextView(ResultActivity.this);
        complementarioTV.setTextColor(ContextCompat.getColor(ResultActivity.this, R.color.colorPrimary));
        complementarioTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        complementarioTV.setText(String.format(" %d", this.mScrutiny.getResult().getComplementario()));
        parent.addView(complementarioTV, text_parameters);

        return parent;
    }

    /**
     * Add reintegro number to the UI
     *
     * @param parent          linear layout's parent
     * @param iv_parameters   params for image view
     * @param text_parameters params for text view
     * @return parent
     */
    public LinearLayout addReintegro(LinearLayout parent, LinearLayout.LayoutParams iv_parameters, LinearLayout.LayoutParams text_parameters) {
        ImageView reintegroIV = new ImageView(ResultActivity.this);
        reintegroIV.setImageResource(R.drawable.ic_reintegro);
        parent.addView(reintegroIV, iv_parameters);

        TextView reintegroTV = new TextView(ResultActivity.this);
        reintegroTV.setTextColor(ContextCompat.getColor(ResultActivity.this, R.color.colorPrimary));
        reintegroTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        int reintegro;

        // Game 5 stores its extra number in clave, so that value is shown in the reintegro slot.
        if (this.mScrutiny.getResult().getmGameID() == 5) {
            reintegro = this.mScrutiny.getResult().getClave();
        } else {
            reintegro = this.mScrutiny.getResult().getReintegro();
        }

        // The leading space separates the value from the icon before it.
        reintegroTV.setText(String.format(" %d", reintegro));
        parent.addView(reintegroTV, text_parameters);

        return parent;
    }

    /**
     * Add joker number to the UI
     *
     * @param parent          linear layout's parent
     * @param iv_parameters   params for image view
     * @param text_parameters params for text view
     * @return parent
     */
    public LinearLayout addJoker(LinearLayout parent, LinearLayout.LayoutParams iv_parameters, LinearLayout.LayoutParams text_parameters) {
        ImageView jokerIV = new ImageView(ResultActivity.this);
        jokerIV.setImageResource(R.drawable.ic_joker);
        parent.addView(jokerIV, iv_parameters);

        TextView jokerTV = new TextView(ResultActivity.this);
        jokerTV.setTextColor(ContextCompat.getColor(ResultActivity.this, R.color.colorPrimary));
        jokerTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // Unlike the other helpers the joker value is set as returned, without formatting.
        jokerTV.setText(this.mScrutiny.getResult().getJokerNumber());
        parent.addView(jokerTV, text_parameters);

        return parent;
    }

    /**
     * Add million number to the UI
     *
     * @param parent          linear layout's parent
     * @param iv_parameters   params for image view
     * @param text_parameters params for text view
     * @return parent
     */
    public LinearLayout addMillion(LinearLayout parent, LinearLayout.LayoutParams iv_parameters, LinearLayout.LayoutParams text_parameters) {
        // Adds the million icon and code to the vertical EuroMillon block and returns the same
        // block for chaining.
        ImageView millionIV = new ImageView(ResultActivity.this);
        millionIV.setImageResource(R.drawable.ic_millon_svg);
        parent.addView(millionIV, iv_parameters);

        TextView millionTV = new TextView(ResultActivity.this);
        millionTV.setTextColor(ContextCompat.getColor(ResultActivity.this, R.color.colorPrimary));
        millionTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        millionTV.setText(this.mScrutiny.getResult().getMillionCode());
        parent.addView(millionTV, text_parameters);

        return parent;
    }

    /**
     * Add million rain numbers to the UI
     *
     * @param parent          linear layout's parent
     * @param iv_parameters   params for image view
     * @param text_parameters params for text view
     * @return parent
     */
    public LinearLayout addMillionRain(LinearLayout parent, LinearLayout.LayoutParams iv_parameters, LinearLayout.LayoutParams text_parameters) {
        // Adds the rain icon, then a grid of all rain codes, to the vertical block and returns it.
        ImageView millionRainIV = new ImageView(ResultActivity.this);
        millionRainIV.setImageResource(R.drawable.ic_lluviademillones);
        parent.addView(millionRainIV, iv_parameters);

        RecyclerView recyclerView = new RecyclerView(ResultActivity.this);
        recyclerView.setBackgroundResource(android.R.color.transparent);
        MillionRainAdapter adapter = new MillionRainAdapter(this, this.mScrutiny.getResult().getMillionRainCodes());
        recyclerView.setAdapter(adapter);
        // Column count is the smaller of 3 and the number of codes; for example, 2 codes give 2
        // columns and 5 codes give 3 columns in two rows. The caller only invokes this with a
        // non-empty list, so the count is at least 1.
        int colums = 3;
        if (this.mScrutiny.getResult().getMillionRainCodes().size() < colums) {
            colums = this.mScrutiny.getResult().getMillionRainCodes().size();
        }

        GridLayoutManager layoutManager = new GridLayoutManager(this, colums);
        recyclerView.setLayoutManager(layoutManager);

        LinearLayout.LayoutParams grid_parameters = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        grid_parameters.setMargins(
                Utils.convertDpToPixel(5, this),
                0,
                Utils.convertDpToPixel(5, this),
                Utils.convertDpToPixel(5, this));
        parent.addView(recyclerView, grid_parameters);

        return parent;
    }

    /**
     * Instatiate result webservice with listener
     */
    public void instatiateResultWS() {
        // The listener holds the activity, and its callbacks drive the rest of the screen's setup.
        resultWS = new ResultWS(this);
        resultWS.setOnResultReadyListener(new ResultWS.OnResultReadyListener() {
            @Override
            public void onSuccess(Scrutiny scrutiny) {
                if (loadingPD != null && loadingPD.isShowing()) {
                    loadingPD.dismiss();
                }

                // The field must be set before initUI, since every drawing method reads it.
                mScrutiny = scrutiny;
                initUI();

                Log.i("OK", "result");
            }

            @Override
            public void onLotterySuccess(LotteryResult lotteryResult) {

            }

            @Override
            public void onError(CustomVolleyError err) {
                if (loadingPD != null && loadingPD.isShowing()) {
                    loadingPD.dismiss();
                }

                // Logs the error's message before choosing how to react.
                Log.i("onError", err.getMessage());

                // Codes are compared as strings: "500" shows the server error alert, "401" the
                // authentication alert, and any other code shows a toast and closes the screen.
                switch (err.getCode()) {
                    case "500":
                        Utils.serverErrorAlert(ResultActivity.this, true);
                        break;
                    case "401":
                        Utils.authenticationAlert(ResultActivity.this);
                        break;
                    default:
                        Toast.makeText(ResultActivity.this, "Se ha producido un error al intentar cargar el resultado", Toast.LENGTH_SHORT).show();
                        ResultActivity.this.finish();
                        break;
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow, enabled in initUI, simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
