/*
 * Lets the user page through the lottery tickets of one raffle, filter them by a spinner mode and
 * a typed number, choose quantities, and go on to a preview screen. onResume and every search or
 * clean action reset currentPage to 0 and call loadLotteryList. loadLotteryList lazily creates the
 * web service and adapter, shows a loading dialog and requests that page. The listener set in
 * instantiateLotteryWS replaces or appends the results, re-applies selections, advances
 * currentPage and clears loading. Scrolling near the end fetches the next page, and the bet amount
 * is the adapter's running count times the price the server returns.
 */
package com.mirorix.miboleto.games;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.mirorix.miboleto.CustomFontApplication;
import com.mirorix.miboleto.R;
import com.mirorix.miboleto.VolleySingleton;
import com.mirorix.miboleto.adapter.LotteryRecyclerViewAdapter;
import com.mirorix.miboleto.model.CustomVolleyError;
import com.mirorix.miboleto.model.ReducedLottery;
import com.mirorix.miboleto.preview.LoteriaTicketPreviewActivity;
import com.mirorix.miboleto.utils.Utils;
import com.mirorix.miboleto.webservice.LotteryWS;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LotteryManualActivity extends AppCompatActivity {

    private Spinner filter;
    private EditText filterET;
    private TextView noResultsTV, serverErrorTV;
    private TextView mPlayButton, mCleanButton, mBetAmounTV, mCleanFilterButton;
    /**
     * Handed to the adapter in showList; onSuccess and onError change it and then notify the
     * adapter.
     */
    private List<ReducedLottery> mLotteryList = new ArrayList<>();
    private RecyclerView lotteryRV;
    private LinearLayoutManager mLayoutManager;
    private LotteryRecyclerViewAdapter adapter;
    private Date gameDate;
    /**
     * Running number of selected units, adjusted by the adapter's signed diffs; multiplied by
     * price it gives the shown bet amount.
     */
    private int lotteryAmount = 0;
    /**
     * Index of the next page to request; set to 0 for a new search and incremented only after a
     * non-empty page arrives.
     */
    private int currentPage = 0;
    /**
     * Taken from the last non-empty response; it starts at 0, so scrolling fetches nothing until a
     * first page has loaded.
     */
    private int totalPages;
    /**
     * True from a request until its callback; it blocks scroll fetches and makes a new search
     * cancel the pending page request.
     */
    private boolean loading = false;
    private LotteryWS lotteryWS;
    private ImageView searchButton;
    /**
     * Starts from the "ticketPrice" extra (0 if absent) and is replaced by the price in each
     * successful response.
     */
    private double price;
    private int raffleID;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lottery_manual);

        // Left null when no date was passed, and then forwarded to the preview as null.
        if(getIntent().hasExtra("selectedDate"))
            gameDate = (Date) getIntent().getExtras().get("selectedDate");

        price = getIntent().getDoubleExtra("ticketPrice", 0);
        raffleID = getIntent().getIntExtra("raffleID", 0);
        initUI();
    }

    @Override
    public void onResume() {
        super.onResume();
        CustomFontApplication app = (CustomFontApplication) getApplication();
        app.getAnalytics().setCurrentScreen(LotteryManualActivity.this, "Seleccion manual boletos loteria", LotteryManualActivity.this.getClass().getSimpleName());
        // The list reloads from page 0 each time the screen comes back to the front, including
        // right after onCreate.
        currentPage = 0;
        loadLotteryList();
    }

    public void initUI(){

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle("Seleccionar décimos");
        setSupportActionBar(mToolbar);
        if(getSupportActionBar()!=null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        View infoButton = findViewById(R.id.bInfoFilter);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(LotteryManualActivity.this);
                final AlertDialog dialogAD = builder.create();
                LinearLayout dialogLL = (LinearLayout) dialogAD.getLayoutInflater().inflate(R.layout.alert_dialog, null, false);
                TextView dialogTitleTV = (TextView)dialogLL.findViewById(R.id.alert_dialog_titleTV);
                dialogTitleTV.setText(R.string.title_infoAD);
                TextView dialogMessageTV = (TextView)dialogLL.findViewById(R.id.alert_dialog_messageTV);
                dialogMessageTV.setText(R.string.lotteryFilterInfo);

                TextView cancelTV = (TextView)dialogLL.findViewById(R.id.alert_dialog_cancelTV);
                cancelTV.setVisibility(View.GONE);

                TextView okTV = (TextView)dialogLL.findViewById(R.id.alert_dialog_okTV);
                okTV.setText(getString(android.R.string.ok));
                okTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogAD.dismiss();
                    }
                });

                dialogAD.setView(dialogLL);
                dialogAD.setCancelable(false);
                if(!LotteryManualActivity.this.isFinishing()){
                    dialogAD.show();
                }
            }
        });

        filter = findViewById(R.id.filterSpinner);
        ArrayAdapter<CharSequence> filterAdapter = ArrayAdapter.createFromResource(this, R.array.Lottery, R.layout.item_spinner);
        filter.setAdapter(filterAdapter);
        filterET = findViewById(R.id.filterNumberET);
        filterET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's search action triggers a reload; other actions return false,
                // so default handling continues.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    currentPage = 0;
                    Log.i("En Buscar Teclado", Integer.toString(currentPage));
                    loadLotteryList();
                    filterET.clearFocus();
                    handled = true;
                }
                return handled;
            }
        });

        filterET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.i("ET FOCUS",Boolean.toString(hasFocus));
                // Losing focus hides the keyboard, which is why the search paths and list touches
                // call clearFocus.
                if(!hasFocus){
                    InputMethodManager imm =
                            (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(),0);
                }
            }
        });


        lotteryRV = findViewById(R.id.lotteryRecicler);
        mLayoutManager = new LinearLayoutManager(this);
        lotteryRV.setLayoutManager(mLayoutManager);

        // Returning false lets the RecyclerView still scroll and handle taps after the filter
        // field loses focus.
        lotteryRV.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                LotteryManualActivity.this.filterET.clearFocus();
                return false;
            }
        });

        // Cubrir el evento onScroll usando addOnScrollListener
        lotteryRV.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // With 20 items loaded, the next page is requested once the last fully visible
                // position reaches 17, provided pages remain, no request is running and the device
                // is online.
                if (currentPage < totalPages && !loading
                        && adapter.getItemCount() - 3 <= mLayoutManager.findLastCompletelyVisibleItemPosition()
                        && Utils.isOnline(LotteryManualActivity.this, true)) {
                    Log.i("En Scroll", Integer.toString(currentPage));
                    loadLotteryList();
                }
            }
        });

        noResultsTV = (TextView) findViewById(R.id.noResultsTV);
        serverErrorTV = (TextView) findViewById(R.id.serverErrorTV);

        searchButton = (ImageView) findViewById(R.id.search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("Position text", String.format("%d", filter.getSelectedItemPosition()));
                currentPage = 0;
                Log.i("En Buscar boton", Integer.toString(currentPage));
                loadLotteryList();
                filterET.clearFocus();
            }
        });


        mPlayButton = findViewById(R.id.play_button);
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<ReducedLottery> selectedLottery = adapter.getSelectedItems();
                // An empty selection only shows a toast and stays on this screen.
                if (selectedLottery.size() == 0) {
                    Log.i("LOTTERY", "No hay decimos seleccionados");
                    Toast.makeText(LotteryManualActivity.this, "No has seleccionado ningún décimo", Toast.LENGTH_SHORT).show();

                } else {
                    // Sums each selected number's quantity, e.g. quantities 2 and 3 give 5 tickets
                    // sent as "totalTickets".
                    int total = 0;
                    for (ReducedLottery item : selectedLottery) {
                        total += item.getmQt();
                    }

                    Intent intent = new Intent(LotteryManualActivity.this, LoteriaTicketPreviewActivity.class);
                    intent.putExtra("raffleID", raffleID);
                    intent.putExtra("selectedLottery", selectedLottery);
                    intent.putExtra("selectedDate", gameDate);
                    intent.putExtra("totalTickets", total);
                    intent.putExtra("ticketPrice", price);
                    startActivity(intent);
                }
            }
        });

        mCleanButton = (TextView) findViewById(R.id.clean_button);
        mCleanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the count and shown amount to 0, drops the adapter's selection and
                // reloads page 0; the filter text is kept.
                lotteryAmount = 0;
                currentPage = 0;
                mBetAmounTV.setText(Utils.decimalFormat(lotteryAmount * price));
                adapter.clearSelectedLottery();
                Log.i("En Limpiar", Integer.toString(currentPage));
                loadLotteryList();
            }
        });

        mCleanFilterButton = (TextView) findViewById(R.id.clean_filter);
        mCleanFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the typed number is cleared; the spinner mode stays selected for the
                // reload.
                filterET.setText("");
                currentPage = 0;
                Log.i("En Limpiar Filtro", Integer.toString(currentPage));
                loadLotteryList();
            }
        });

        mBetAmounTV = (TextView) findViewById(R.id.bet_amount);
        mBetAmounTV.setText(Utils.decimalFormat(lotteryAmount * price));

        TextView balanceTV = (TextView)findViewById(R.id.balance);
        String balance = Utils.getBalance(LotteryManualActivity.this);
        // Longer balance strings lose everything from the first comma on, e.g. "1234,56" becomes
        // "1234".
        if (balance.length() > 5) {
            balance = balance.substring(0, balance.indexOf(","));
        }
        balanceTV.setText(balance);

    }

    public void showList() {
        adapter = new LotteryRecyclerViewAdapter(mLotteryList);
        adapter.setOnLotteryChangeListener(new LotteryRecyclerViewAdapter.OnLotteryChangeListener() {
            @Override
            public void onLotteryChange(int diff) {
                // diff is a signed change, e.g. count 3 with diff -1 gives 2, and at price 1.5 the
                // label shows the formatted 3.0.
                lotteryAmount = lotteryAmount + diff;
                mBetAmounTV.setText(Utils.decimalFormat(lotteryAmount * price));
                // Once a quantity changes, item animations are switched off for the rest of the
                // list's life.
                lotteryRV.setItemAnimator(null);
            }
        });
        lotteryRV.setAdapter(adapter);
    }

    public void loadLotteryList() {
		// Created lazily so that the result listener is in place before the first request is sent.
		if(lotteryWS==null){
            instantiateLotteryWS();
        }
        try {
            // The adapter is built once, on the first load, and afterwards only notified of
            // changes to mLotteryList.
            if (adapter == null) {
                showList();
            }
            // When offline nothing is requested, and the list and loading flag stay as they were.
            if (Utils.isOnline(LotteryManualActivity.this, true)) {
                // Any dialog still open from an earlier request is closed first, so dialogs never
                // stack.
                if(progressDialog != null && progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                progressDialog = Utils.showLoadingDialog(LotteryManualActivity.this, true);
                // A page still on its way belongs to the previous search: it is dropped.
                if (loading) VolleySingleton.getInstance(LotteryManualActivity.this).getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
                    @Override
                    public boolean apply(Request<?> request) {
                        return request.getUrl().contains("/decimo?IDSorteo=" + raffleID + "&p=");
                    }
                });
                // The spinner position is sent as the filter mode, together with the typed number
                // and the page as text.
                lotteryWS.loadLotteryList(Integer.toString(raffleID), filter.getSelectedItemPosition(), filterET.getText().toString(), Integer.toString(currentPage));
                // Set only after the request is queued; the callbacks reset it.
                loading = true;
            }
        }catch (Exception e){
            // Failures are only logged, leaving the dialog and the loading flag in whatever state
            // they reached.
            e.printStackTrace();
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow simply finishes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void instantiateLotteryWS() {
        lotteryWS = new LotteryWS(LotteryManualActivity.this);
        lotteryWS.setOnLotteryListReadyListener(new LotteryWS.OnLotteryListReadyListener() {
            @Override
            public void onSuccess(ArrayList<ReducedLottery> lotteryList, double price, int pages) {
                // Both callbacks first clear loading and close the dialog, so a failed or empty
                // page never blocks later fetches.
                LotteryManualActivity.this.loading = false;
                if(LotteryManualActivity.this.progressDialog!=null && LotteryManualActivity.this.progressDialog.isShowing()){
                    LotteryManualActivity.this.progressDialog.dismiss();
                }
                LotteryManualActivity.this.price = price;

                // An empty response empties the list and shows the no-results text; currentPage
                // and totalPages stay unchanged.
                if(lotteryList.size()==0) {
                    mLotteryList.clear();
                    mLotteryList.addAll(lotteryList);
                    adapter.notifyDataSetChanged();
                    noResultsTV.setVisibility(View.VISIBLE);
                }
                else {
                    noResultsTV.setVisibility(View.GONE);
                    serverErrorTV.setVisibility(View.GONE);
                    totalPages = pages;
                    // Page 0 replaces the list, and later pages are appended to it.
                    if(currentPage==0)
                        mLotteryList.clear();
                    // For each selected item, the first entry in the new page with the same number
                    // is replaced by the selected object, so chosen quantities stay visible after
                    // a reload.
                    if(!adapter.getSelectedItems().isEmpty()){
                        for(ReducedLottery selectedlotteryLO : adapter.getSelectedItems()){
                            for(int i=0 ; i<lotteryList.size() ; i++){
                                ReducedLottery lotteryLO = lotteryList.get(i);
                                if(selectedlotteryLO.getmNumber().equals(lotteryLO.getmNumber())){
                                    lotteryList.set(i,selectedlotteryLO);
                                    break;
                                }
                            }
                        }
                    }
                    mLotteryList.addAll(lotteryList);
                    adapter.notifyDataSetChanged();
                    // Advancing only here means a failed or empty page is requested again by the
                    // next fetch.
                    currentPage++;
                }
            }

            @Override
            public void onError(CustomVolleyError err) {
                LotteryManualActivity.this.loading = false;
                if(LotteryManualActivity.this.progressDialog!=null && LotteryManualActivity.this.progressDialog.isShowing()){
                    LotteryManualActivity.this.progressDialog.dismiss();
                }
                // Errors empty the list; a 401 shows the authentication alert, a 500 shows the
                // server error alert, and any other code shows the inline server error text.
                mLotteryList.clear();
                adapter.notifyDataSetChanged();
                noResultsTV.setVisibility(View.GONE);
                switch (err.getCode()) {
                    case "401" :
                        Utils.authenticationAlert(LotteryManualActivity.this);
                        break;
                    case "500" :
                        Utils.serverErrorAlert(LotteryManualActivity.this, true);
                        break;
                    default:
                        serverErrorTV.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });
    }
}
