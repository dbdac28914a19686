/*
 * Lets the user pick a lottery draw date, choose manual or random ticket selection and, for
 * random, a quantity. It then either opens a manual picking screen or asks a web service for
 * random tickets and opens a preview of them. Dates and raffle IDs arrive as two intent lists read
 * at the same index, selectedPosition, so the chosen date and its raffle ID always come from the
 * same slot. The random path reuses one lazily built LotteryWS client, shows a loading dialog
 * while it waits, and closes that dialog in both the success and the error callback.
 */
package com.mirorix.miboleto.selection;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.mirorix.miboleto.games.LotteryManualActivity;
import com.mirorix.miboleto.model.CustomDate;
import com.mirorix.miboleto.model.CustomVolleyError;
import com.mirorix.miboleto.model.ReducedLottery;
import com.mirorix.miboleto.preview.LoteriaTicketPreviewActivity;
import com.mirorix.miboleto.ui.MultiChoiceHorizontalLayout;
import com.mirorix.miboleto.utils.Constants;
import com.mirorix.miboleto.utils.Utils;
import com.mirorix.miboleto.webservice.LotteryWS;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Handles the clicks of the quantity buttons and the buy and cancel buttons itself through
 * onClick.
 */
public class SelectLoteriaActivity extends AppCompatActivity implements View.OnClickListener {

    private ViewGroup mParent;

    private CollapsingToolbarLayout collapsingToolbar;
    private AppBarLayout appBar;
    /**
     * True once the expanded look (empty title, green back arrow) has been applied, false once the
     * collapsed title is shown, so the title and icon are reset only when the state flips rather
     * than on every scroll step.
     */
    private boolean changeTitle = false;

    private HorizontalGridView hgv;

    private TextView tvLoteriaName;
    private View lyLoteriaName;
    private View ivLoteriaName;

    private TextView lotteryQtTV;
    /**
     * Kept between 1 and 10 by onClick, and mirrored in lotteryQtTV, whose text is what the random
     * request and the preview actually read.
     */
    private int lotteryQt = 1;

    /**
     * Default ticket price for the manual path; the random path overwrites it with the price
     * returned by the web service, so a later manual selection passes that last price instead.
     */
    private double price = 3.00;

    private CheckBox sameNumber;

    private Button mBuyButton;
    private Button mCancelButton;
    private LinearLayout buttonRow;

    /**
     * Holds the last accepted random ticket list, and is passed whole to the preview screen.
     */
    private ArrayList<ReducedLottery> mLotteryList = new ArrayList<>();

    // Loading dialog
    private ProgressDialog progressDialog;

    // List of available dates
    private ArrayList<CustomDate> availableDates = new ArrayList<>();
    /**
     * Index into both availableDates and raffleIDList; it starts at 0 to match selectedDate being
     * the first date.
     */
    private int selectedPosition = 0;
    private CustomDate selectedDate;

    /**
     * Read at selectedPosition in every purchase path, so it must be at least as long as
     * availableDates.
     */
    private ArrayList<Integer> raffleIDList;

    // Manual or random option
    private MultiChoiceHorizontalLayout manualRandomHL;
    private LinearLayout randomLL;

    /**
     * Created on the first random purchase and reused afterwards, so its result listener is
     * registered only once.
     */
    private LotteryWS lotteryWS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_loteria);

        if (getIntent().getExtras() != null) {
            availableDates = (ArrayList<CustomDate>) getIntent().getSerializableExtra("gameDatesList");

            // selectedDate stays null when the list is empty. buyLottery then does nothing, so an
            // empty list never reaches a purchase.
            if (!availableDates.isEmpty()) {
                selectedDate = availableDates.get(0);
            }

            // Raffle IDs are matched to dates by position only, not by any key inside CustomDate.
            raffleIDList = getIntent().getIntegerArrayListExtra("raffleIDList");

        } else {
            finish();
        }

        // Must run before the listeners below are attached, since appBar, collapsingToolbar,
        // manualRandomHL, buttonRow, randomLL and mBuyButton are only found here.
        initUI();

        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // verticalOffset is 0 when fully expanded and negative while collapsing, so this
                // is the visible toolbar height; e.g. height 600 and offset -400 give 200, below
                // the 298.5 threshold for a minimum height of 150, so the collapsed title is
                // shown.
                double collapsedvalue = collapsingToolbar.getHeight() + verticalOffset;

                double minimumHeightForVisibleOverlappingContent = ViewCompat.getMinimumHeight(collapsingToolbar);
                // The collapsed title appears once the visible height falls under just below twice
                // the toolbar's minimum height.
                if (collapsedvalue < 1.99 * minimumHeightForVisibleOverlappingContent) {
                    if (changeTitle) {
                        changeTitle = false;
                        collapsingToolbar.setTitle("Jugar a la Lotería");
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

        // Listener on the manual or random option's HorizontalLayout
        manualRandomHL.setOnChangeSelectedItemlistener(new MultiChoiceHorizontalLayout.OnChangeSelectedItem() {
            @Override
            public void onChangeSelectedItem(int id, int position, boolean isFirstSelection) {
                // The buy and cancel row stays hidden until the user first picks manual or random.
                if (isFirstSelection) {
                    buttonRow.setVisibility(View.VISIBLE);
                }

                // Position 1 is random and shows the quantity and same-number controls; position 0
                // is manual. buyLottery tests the same index to pick its path.
                if (position == 1) {
                    randomLL.setVisibility(View.VISIBLE);
                    mBuyButton.setText("Comprar");
                } else if (position == 0) {
                    randomLL.setVisibility(View.GONE);
                    mBuyButton.setText("Seleccionar");
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        ((CustomFontApplication) getApplication()).getAnalytics().setCurrentScreen(this, "Selector boleto loteria", this.getClass().getSimpleName());
    }

    /**
     * Finds the views, fills the draw-name header from the first date and builds the date strip;
     * it has no guard against being called twice.
     */
    public void initUI() {

        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_left_green);
        }

        appBar = findViewById(R.id.appBar);

        // Collapsing toolbar
        collapsingToolbar = findViewById(R.id.collapsingToolbarLayout);
        collapsingToolbar.setTitle("");

        tvLoteriaName = findViewById(R.id.tvLoteriaName);
        lyLoteriaName = findViewById(R.id.lyLoteriaName);
        ivLoteriaName = findViewById(R.id.ivLoteriaName);

        // If there are dates
        if (!availableDates.isEmpty()) {
            // The header starts on the first date because selectedDate and selectedPosition also
            // start there.
            String name = availableDates.get(0).getName();

            if (name == null || name.isEmpty()) {
                lyLoteriaName.setVisibility(View.GONE);
            } else {
                lyLoteriaName.setVisibility(View.VISIBLE);
                tvLoteriaName.setText(name);

                // The extra icon is shown only for dates flagged as special.
                if (availableDates.get(0).isSpecial()) {
                    ivLoteriaName.setVisibility(View.VISIBLE);
                } else {
                    ivLoteriaName.setVisibility(View.GONE);
                }
            }
        }

        mParent = findViewById(R.id.parentLayout);
        showDates();

        // Manual or random option
        manualRandomHL = findViewById(R.id.manualRandomHL);
        manualRandomHL.drawValues(Constants.manual_random, R.layout.item_checkedtv);

        // Random layout
        randomLL = findViewById(R.id.randomLayout);

        // Quantity selector
        lotteryQtTV = findViewById(R.id.lotteryQtTV);
        // Starts the counter text at the initial quantity, which is 1.
        lotteryQtTV.setText(String.format("%d", lotteryQt));

        findViewById(R.id.addLottery_button).setOnClickListener(this);
        findViewById(R.id.subtractLottery_button).setOnClickListener(this);

        sameNumber = findViewById(R.id.sameNumber_checkbox);

        // Action buttons
        buttonRow = findViewById(R.id.button_row);

        mBuyButton = findViewById(R.id.buy_action);
        mBuyButton.setOnClickListener(this);

        mCancelButton = findViewById(R.id.cancel_action);
        mCancelButton.setOnClickListener(this);
    }

    /**
     * Builds the horizontal date list, keeps selectedDate, selectedPosition and the header in step
     * with taps, and centers the items when they are narrower than the screen.
     */
    public void showDates() {

        hgv = findViewById(R.id.dateHorizontalGridView);
        final DateRecyclerViewAdapter hgvAdapter = new DateRecyclerViewAdapter(availableDates);

        hgvAdapter.setOnItemClickListener(new DateRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(DateRecyclerViewAdapter.DateViewHolder item, int position, boolean state) {

                // Tapping a different date moves the selection; tapping the current one re-checks
                // item.cll, so the current date cannot be unselected.
                if (selectedPosition != position) {
                    String name = availableDates.get(position).getName();

                    if (name == null || name.isEmpty()) {
                        lyLoteriaName.setVisibility(View.GONE);
                    } else {
                        lyLoteriaName.setVisibility(View.VISIBLE);
                        tvLoteriaName.setText(name);

                        if (availableDates.get(position).isSpecial()) {
                            ivLoteriaName.setVisibility(View.VISIBLE);
                        } else {
                            ivLoteriaName.setVisibility(View.GONE);
                        }
                    }

                    // Selected position
                    availableDates.get(position).setSelected(state);
                    // Previous selected position
                    availableDates.get(selectedPosition).setSelected(!state);

                    // Only the previous row is redrawn here; the tapped row keeps the state its
                    // click already gave it.
                    hgvAdapter.notifyItemChanged(selectedPosition);

                    // Both are updated together so later raffle ID lookups use the newly chosen
                    // date.
                    selectedDate = availableDates.get(position);
                    selectedPosition = position;

                } else {
                    item.cll.setChecked(true);
                }
            }
        });

        hgv.setAdapter(hgvAdapter);
        hgv.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);

        hgv.setLayoutManager(layoutManager);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Screen width in pixels, measured once and captured by the layout listener below.
        final int totalWidth = displaymetrics.widthPixels;

        // Center the dates when they don't fill the screen width
        hgv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Assumes each date item is 70dp wide; e.g. 3 items at 210px each give 630px, and
                // on a 1080px screen the 450px left over becomes a 225px left padding.
                int properWidth = hgv.getChildCount() * Utils.convertDpToPixel(70, SelectLoteriaActivity.this);
                if (properWidth < totalWidth) {
                    int finalPadding = totalWidth - properWidth;
                    // Half the free space goes on the left only, which pushes the items into the
                    // middle; when the items fill the width the padding is left unchanged.
                    hgv.setPadding(finalPadding / 2, 0, 0, 0);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.addLottery_button) {

            // Upper bound of 10 tickets; presses beyond it are ignored.
            if (lotteryQt < 10) {
                lotteryQt++;
                lotteryQtTV.setText(String.format("%d", lotteryQt));
            }
        } else if (v.getId() == R.id.subtractLottery_button) {

            // Lower bound of 1 ticket, so the request never asks for zero.
            if (lotteryQt > 1) {
                lotteryQt--;
                lotteryQtTV.setText(String.format(Locale.ITALIAN, "%d", lotteryQt));
            }
        } else if (v.getId() == R.id.cancel_action) {
            finish();
        } else if (v.getId() == R.id.buy_action) {
            buyLottery();
        }
    }

    /**
     * Starts the purchase for the selected date, using the random web service when position 1 is
     * selected and the manual screen otherwise.
     */
    public void buyLottery() {
        // No date means an empty date list, so nothing is bought.
        if (selectedDate == null) return;

        if (manualRandomHL.getLastSelectedPosition() == 1) {
            // The request is only sent when this check returns true.
            if (Utils.isOnline(this, true)) {

                if (lotteryWS == null) {
                    instantiateLotteryWS();
                }

                // Any dialog still open from an earlier tap is closed first, so progressDialog
                // always refers to the one dialog on screen.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                progressDialog = Utils.showLoadingDialog(this, true);

                // Sends the selected raffle ID and the quantity as strings plus the same-number
                // flag; the reply arrives in the listener set up in instantiateLotteryWS.
                lotteryWS.loadRandomLotteryList(Integer.toString(raffleIDList.get(selectedPosition)), lotteryQtTV.getText().toString(), sameNumber.isChecked());
            }
        } else {
            // The manual path sends the date, the current price and the raffle ID, but not the
            // quantity.
            Intent aIntent = new Intent(this, LotteryManualActivity.class);
            aIntent.putExtra("selectedDate", selectedDate.getmDate());
            aIntent.putExtra("ticketPrice", price);
            aIntent.putExtra("raffleID", raffleIDList.get(selectedPosition));
            startActivity(aIntent);
        }
    }

    public void instantiateLotteryWS() {

        lotteryWS = new LotteryWS(this);

        // Both callbacks run after loadRandomLotteryList and must close the loading dialog before
        // showing anything else.
        lotteryWS.setOnLotteryListReadyListener(new LotteryWS.OnLotteryListReadyListener() {
            @Override
            public void onSuccess(final ArrayList<ReducedLottery> lotteryList, final double price, int totalPages) {

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // Three outcomes: no tickets shows an alert and stays here; fewer tickets than
                // requested with same-number unchecked asks for confirmation; anything else goes
                // straight to the preview. E.g. asking for 5 and getting 3 asks first, unless
                // same-number is checked, in which case the preview opens at once.
                if (lotteryList.isEmpty()) {
                    Utils.showCustomAlertDialog(SelectLoteriaActivity.this, getString(R.string.title_alertAD), "No hay suficientes décimos disponibles para el sorteo seleccionado. Por favor, modifica tus criterios de búsqueda y vuelve a intentarlo.", getString(android.R.string.ok), false);
                } else if (lotteryList.size() < lotteryQt && !sameNumber.isChecked()) {

                    // Fewer different tickets than requested: ask before continuing
                    if (!isFinishing()) {
                        // The dialog is only built while the activity is not finishing, so it is
                        // not shown over a closing screen.
                        final AlertDialog.Builder builder = new AlertDialog.Builder(SelectLoteriaActivity.this);

                        final AlertDialog dialogAD = builder.create();

                        LinearLayout dialogLL = (LinearLayout) dialogAD.getLayoutInflater().inflate(R.layout.alert_dialog, null, false);

                        TextView titleTV = dialogLL.findViewById(R.id.alert_dialog_titleTV);
                        titleTV.setText(getString(R.string.title_alertAD));

                        TextView messageTV = dialogLL.findViewById(R.id.alert_dialog_messageTV);
                        messageTV.setText("No hay suficientes décimos diferentes disponibles. Pulsa en Aceptar si quieres ver la selección más aproximada a tus criterios de búsqueda.");


                        TextView cancelTV = dialogLL.findViewById(R.id.alert_dialog_cancelTV);
                        cancelTV.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Cancelling leaves mLotteryList and price untouched and the user
                                // stays on this screen.
                                dialogAD.dismiss();
                            }
                        });

                        TextView okTV = dialogLL.findViewById(R.id.alert_dialog_okTV);
                        okTV.setText(getString(android.R.string.ok));
                        okTV.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                dialogAD.dismiss();

                                // Continue with the available tickets only
                                mLotteryList.clear();
                                mLotteryList.addAll(lotteryList);
                                // Stores the price the service returned, which later manual
                                // selections will also use.
                                SelectLoteriaActivity.this.price = price;

                                Intent aIntent = new Intent(SelectLoteriaActivity.this, LoteriaTicketPreviewActivity.class);
                                aIntent.putExtra("selectedLottery", mLotteryList);
                                aIntent.putExtra("selectedDate", selectedDate.getmDate());
                                // Here the total is the number of tickets actually received, e.g.
                                // 3 when 5 were asked for.
                                aIntent.putExtra("totalTickets", lotteryList.size());
                                aIntent.putExtra("ticketPrice", price);
                                // Passed as a Serializable extra, the same form the raffle ID
                                // takes in the manual path.
                                aIntent.putExtra("raffleID", (Serializable) raffleIDList.get(selectedPosition));
                                startActivity(aIntent);
                            }
                        });

                        dialogAD.setView(dialogLL);
                        dialogAD.show();
                    }
                } else {
                    // Accepts the list as returned when it covers the request or when same-number
                    // is checked.
                    mLotteryList.clear();
                    mLotteryList.addAll(lotteryList);
                    SelectLoteriaActivity.this.price = price;

                    Intent aIntent = new Intent(SelectLoteriaActivity.this, LoteriaTicketPreviewActivity.class);
                    aIntent.putExtra("selectedLottery", mLotteryList);
                    aIntent.putExtra("selectedDate", selectedDate.getmDate());
                    // Here the total is the requested quantity read back from the counter, which
                    // can exceed the list size when same-number is checked.
                    aIntent.putExtra("totalTickets", Integer.parseInt(lotteryQtTV.getText().toString()));
                    aIntent.putExtra("ticketPrice", price);
                    aIntent.putExtra("raffleID", (Serializable) raffleIDList.get(selectedPosition));
                    startActivity(aIntent);
                }
            }

            @Override
            public void onError(CustomVolleyError err) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // The error code is compared as a string: 401 shows the authentication alert, 500
                // the server error alert, and any other code a short toast.
                switch (err.getCode()) {
                    case "401":
                        Utils.authenticationAlert(SelectLoteriaActivity.this);
                        break;
                    case "500":
                        Utils.serverErrorAlert(SelectLoteriaActivity.this, false);
                        break;
                    default:
                        Toast.makeText(SelectLoteriaActivity.this, "Se ha producido un error al procesar la solicitud", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        });
    }
}
