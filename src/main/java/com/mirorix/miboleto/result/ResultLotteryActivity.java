/*
 * Loads one lottery draw result by raffle id and fills the result screen with it. onCreate reads
 * the id from the launching intent, checks connectivity, shows a cancellable loading dialog and
 * asks ResultWS for the result. The listener installed by instatiateResultWS receives the answer:
 * on success it stores it in mLotteryResult and calls initUI, which fills or hides each section.
 * On error it reacts to the error code. Offline, an alert is shown whose only button closes the
 * screen.
 */
package com.mirorix.miboleto.result;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.mirorix.miboleto.CustomFontApplication;
import com.mirorix.miboleto.R;
import com.mirorix.miboleto.VolleySingleton;
import com.mirorix.miboleto.model.CustomVolleyError;
import com.mirorix.miboleto.model.LotteryResult;
import com.mirorix.miboleto.model.Scrutiny;
import com.mirorix.miboleto.utils.Utils;
import com.mirorix.miboleto.webservice.ResultWS;

public class ResultLotteryActivity extends AppCompatActivity {

    private TextView mRaffleNameTV;
    private LinearLayout mSpecialPrizeLL;
    private LinearLayout mThirdPrizeLL;
    private LinearLayout mReintegroLL;
    private LinearLayout mPrizeListUrl;
    private View reintegroSeparator;

    /**
     * Stays 0 when the intent has no "raffleID" extra, and that 0 is then sent to the web service
     * and used in the cancel filter.
     */
    private int raffleID;

    private ResultWS resultWS;

    /**
     * Null until onLotterySuccess assigns it, and initUI reads it throughout, so initUI must only
     * run after a successful response.
     */
    private LotteryResult mLotteryResult;

    /** Objeto ProgressDialog. */
    private ProgressDialog loadingPD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_lottery);

        if (getIntent().hasExtra("raffleID"))
            raffleID = getIntent().getExtras().getInt("raffleID");

        if (Utils.isOnline(this, false)) {
            // The service and its listener are built lazily here, so the listener exists before
            // the request below can answer.
            if (resultWS == null)
                instatiateResultWS();

            // Skips creating a second dialog when one is already showing, and shows none while the
            // activity is finishing.
            if ((loadingPD == null || !loadingPD.isShowing()) && !isFinishing()) {
                loadingPD = ProgressDialog.show(this, null, null, true, false);
                // Replaces the default dialog content with the app's own progress layout, and the
                // transparent window background leaves only that layout visible.
                loadingPD.setContentView(R.layout.progress_dialog);
                loadingPD.getWindow().setBackgroundDrawableResource(R.color.transparent);
                // ProgressDialog.show above created the dialog non-cancelable, so cancelling is
                // switched back on here to let the back key reach the cancel listener.
                loadingPD.setCancelable(true);

                loadingPD.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only this screen's result request is cancelled on the shared Volley queue.
                        VolleySingleton.getInstance(ResultLotteryActivity.this).getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
                            @Override
                            public boolean apply(Request<?> request) {
                                // Matches by URL suffix: for raffleID 42 only a request whose URL
                                // ends in "/resultado?IDSorteo=42" is cancelled.
                                return request.getUrl().endsWith("/resultado?IDSorteo=" + raffleID);
                            }
                        });

                        // Without a result there is nothing to show, so cancelling the load also
                        // closes the screen.
                        finish();
                    }
                });
            }

            // The call returns at once, and the outcome arrives later through the listener set in
            // instatiateResultWS.
            resultWS.getResultByID(raffleID);
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The dialog is created first so its inflater can build the custom layout, which is
            // attached later with setView.
            final AlertDialog dialogAD = builder.create();
            LinearLayout dialogLL = (LinearLayout) dialogAD.getLayoutInflater().inflate(R.layout.alert_dialog, null, false);

            TextView titleTV = dialogLL.findViewById(R.id.alert_dialog_titleTV);
            titleTV.setText(getString(R.string.title_errorAD));

            TextView messageTV = dialogLL.findViewById(R.id.alert_dialog_messageTV);
            messageTV.setText(getString(R.string.message_errorDataConnectionAD));

            TextView cancelTV = dialogLL.findViewById(R.id.alert_dialog_cancelTV);
            // INVISIBLE rather than GONE keeps the cancel button's space, so the layout around the
            // OK button stays the same.
            cancelTV.setVisibility(View.INVISIBLE);

            TextView okTV = dialogLL.findViewById(R.id.alert_dialog_okTV);
            okTV.setText(getString(android.R.string.ok));
            okTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogAD.dismiss();

                    finish();
                }
            });

            dialogAD.setView(dialogLL);
            // Back presses cannot dismiss it, so the OK button, which also finishes the activity,
            // is the only way out.
            dialogAD.setCancelable(false);

            if (!isFinishing())
                dialogAD.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((CustomFontApplication) getApplication()).getAnalytics().setCurrentScreen(this, "Detalle resultado boleto loteria",  this.getClass().getSimpleName());
    }

    /**
     * Called from onLotterySuccess once mLotteryResult is set. It binds every section, showing
     * optional ones only when the result has data for them.
     */
    public void initUI() {
        final Toolbar toolbar = findViewById(R.id.toolbar);
        // With home shown as up, a tap on the toolbar arrow arrives in onOptionsItemSelected as
        // android.R.id.home.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        TextView dateTV = findViewById(R.id.dateTV);
        dateTV.setText(Utils.getDateLabel(mLotteryResult.getDate()));

        mRaffleNameTV = findViewById(R.id.nameTV);
        // The draw name is shown only for names containing "especial" or "extraordinario" in any
        // case, for example "Sorteo Extraordinario", and is hidden otherwise.
        if (mLotteryResult.getName().toLowerCase().contains("especial") ||
                mLotteryResult.getName().toLowerCase().contains("extraordinario")) {
            mRaffleNameTV.setVisibility(View.VISIBLE);
            mRaffleNameTV.setText(mLotteryResult.getName());
        } else
            mRaffleNameTV.setVisibility(View.GONE);

        mSpecialPrizeLL = findViewById(R.id.specialPrizeLL);

        TextView firstPrizeTitleTV = findViewById(R.id.firstPrizeTitleTV);
        firstPrizeTitleTV.setText(mLotteryResult.getFirstPrizeTitle());

        TextView firstPrizeTV = findViewById(R.id.firstPrizeTV);
        // The amount is parsed to a Double, formatted by Utils.decimalFormat and followed by "€ a
        // la serie".
        firstPrizeTV.setText(String.format("%s € a la serie", Utils.decimalFormat(Double.valueOf(mLotteryResult.getFirstPrize()))));

        TextView firstPrizeNumberTV = findViewById(R.id.firstPrizeNumberTV);
        firstPrizeNumberTV.setText(mLotteryResult.getFirstPrizeNumber());

        // Serie, fraction and the per-tenth amount only make sense for a special prize, so the
        // whole block is hidden when there is none.
        if (mLotteryResult.hasSpecialPrize()) {
            mSpecialPrizeLL.setVisibility(View.VISIBLE);

            TextView serieTV = findViewById(R.id.serieTV);
            serieTV.setText(mLotteryResult.getSerie());

            TextView fractionTV = findViewById(R.id.fractionTV);
            fractionTV.setText(mLotteryResult.getFraction());

            TextView specialPrizeTV = findViewById(R.id.specialPrizeTV);
            specialPrizeTV.setText(String.format("Premio especial al décimo: %s €", Utils.decimalFormat(Double.valueOf(mLotteryResult.getSpecialPrizeQt()))));
        } else
            mSpecialPrizeLL.setVisibility(View.GONE);

        TextView secondPrizeTitleTV = findViewById(R.id.secondPrizeTitleTV);
        // Unlike the first prize, whose title comes from the result, the second prize title is a
        // fixed string resource.
        secondPrizeTitleTV.setText(R.string.secondPrizeTitle);

        TextView secondPrizeTV = findViewById(R.id.secondPrizeTV);
        secondPrizeTV.setText(String.format("%s € a la serie", Utils.decimalFormat(Double.valueOf(mLotteryResult.getSecondPrize()))));

        TextView secondPrizeNumberTV = findViewById(R.id.secondPrizeNumberTV);
        secondPrizeNumberTV.setText(mLotteryResult.getSecondPrizeNumber());

        mThirdPrizeLL = findViewById(R.id.thirdPrizeLL);
        // An empty third-prize number means the draw has no third prize, so its whole block is
        // hidden.
        if (mLotteryResult.getThirdPrizeNumber().isEmpty())
            mThirdPrizeLL.setVisibility(View.GONE);
        else {
            mThirdPrizeLL.setVisibility(View.VISIBLE);
            TextView thirdPrizeTV = findViewById(R.id.thirdPrizeTV);
            thirdPrizeTV.setText(String.format("%s € a la serie", Utils.decimalFormat(Double.valueOf(mLotteryResult.getThirdPrize()))));

            TextView thirdPrizeNumberTV = findViewById(R.id.thirdPrizeNumberTV);
            thirdPrizeNumberTV.setText(mLotteryResult.getThirdPrizeNumber());
        }

        mReintegroLL = findViewById(R.id.reintegroLL);
        reintegroSeparator = findViewById(R.id.reintegroSeparator);
        // The separator is shown or hidden together with the refund block so no stray divider
        // remains.
        if (mLotteryResult.getReintegros().isEmpty()) {
                    mReintegroLL.setVisibility(View.GONE);
                    reintegroSeparator.setVisibility(View.GONE);
                } else {
                    mReintegroLL.setVisibility(View.VISIBLE);
                    reintegroSeparator.setVisibility(View.VISIBLE);

                    String reintegros = "";
                    // Values are joined with two spaces and repeats are skipped: ["3","7","3"]
                    // gives "3  7  ". The check is a substring test on the joined text, so a value
                    // already contained in an earlier one is also skipped.
                    for (String reintegro : mLotteryResult.getReintegros())
                    if (!reintegros.contains(reintegro))
                    reintegros += reintegro + "  ";

                    TextView reintegroTV = findViewById(R.id.reintegroTV);
                    reintegroTV.setText(reintegros);
                }

                mPrizeListUrl = findViewById(R.id.url);
                if (mLotteryResult.getUrl().isEmpty())
                    mPrizeListUrl.setVisibility(View.GONE);
                else {
                    mPrizeListUrl.setVisibility(View.VISIBLE);

                    TextView urlTV = findViewById(R.id.urlTV);
                    // The prizeList string is formatted with the URL and parsed as HTML, and
                    // LinkMovementMethod makes its link respond to taps.
                    urlTV.setText(Html.fromHtml(String.format(getString(R.string.prizeList), mLotteryResult.getUrl())));
                    urlTV.setMovementMethod(LinkMovementMethod.getInstance());

                    ImageView shareIV = findViewById(R.id.urlIV);
                    // Tapping the image opens the same URL in an app that handles browsable
                    // ACTION_VIEW intents.
                    shareIV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setData(Uri.parse(mLotteryResult.getUrl()));
                            startActivity(intent);
                        }
                    });
        }
    }

    public void instatiateResultWS() {
        resultWS = new ResultWS(this);
        // One listener serves every response to this screen's request, and each callback first
        // closes the loading dialog.
        resultWS.setOnResultReadyListener(new ResultWS.OnResultReadyListener() {
            @Override
            public void onSuccess(Scrutiny scrutiny) {}

            @Override
            public void onLotterySuccess(LotteryResult lotteryResult) {
                if (loadingPD != null && loadingPD.isShowing())
                    loadingPD.dismiss();

                // The field is set before initUI because initUI reads every value from it.
                mLotteryResult = lotteryResult;
                initUI();

                Log.i("OK", "result");
            }

            @Override
            public void onError(CustomVolleyError err) {
                if (loadingPD != null && loadingPD.isShowing())
                    loadingPD.dismiss();

                Log.i("onError", err.getMessage());

                // Codes are compared as strings. "401" and "500" show their shared alerts and
                // leave the activity open here, while any other code shows a toast and closes the
                // screen.
                switch (err.getCode()) {
                    case "401":
                        Utils.authenticationAlert(ResultLotteryActivity.this);
                        break;
                    case "500":
                        Utils.serverErrorAlert(ResultLotteryActivity.this, true);
                        break;
                    default:
                        Toast.makeText(ResultLotteryActivity.this, "Se ha producido un error al intentar cargar el resultado", Toast.LENGTH_SHORT).show();

                        finish();
                        break;
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow just closes this screen, returning to whatever opened it.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
