/*
 * Runs a wallet tab with three panels, recharge, withdrawal and a paged list of movements, and
 * switches between them through showLayout(position). The recharge panel counts the amount in 5€
 * steps and hands it to RechargeActivity; the result switches to the movements panel and refreshes
 * the balance. The withdrawal panel joins four text fields into a 20-character account and calls
 * WalletWS.transferBalance. Movements come page by page: loadMovementsList sets the shared loading
 * flag, and the WalletWS listener fills mMovementsList, advances currentPage and removes the
 * footer after the last page. updateBalance asks ClientWS for user data, and its success path
 * calls updateFragment, which reloads the list from page 0; walletWS is built lazily by
 * instantiateWalletWS before any call on it.
 */
package com.mirorix.miboleto.tabs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.mirorix.miboleto.CustomFontApplication;
import com.mirorix.miboleto.R;
import com.mirorix.miboleto.RechargeActivity;
import com.mirorix.miboleto.VolleySingleton;
import com.mirorix.miboleto.adapter.BalanceMovementListItemAdapter;
import com.mirorix.miboleto.model.BalanceMovementListItem;
import com.mirorix.miboleto.model.CheckedCombination;
import com.mirorix.miboleto.model.CustomDate;
import com.mirorix.miboleto.model.CustomVolleyError;
import com.mirorix.miboleto.model.Lottery;
import com.mirorix.miboleto.model.ReducedLottery;
import com.mirorix.miboleto.model.Ticket;
import com.mirorix.miboleto.model.UserData;
import com.mirorix.miboleto.preview.LoteriaTicketPreviewActivity;
import com.mirorix.miboleto.preview.LotteryValidatedActivity;
import com.mirorix.miboleto.preview.QuinielaTicketPreviewActivity;
import com.mirorix.miboleto.preview.TicketPreviewActivity;
import com.mirorix.miboleto.preview.TicketValidatedActivity;
import com.mirorix.miboleto.ui.CheckedLinearLayout;
import com.mirorix.miboleto.ui.MultiChoiceHorizontalLayout;
import com.mirorix.miboleto.utils.Constants;
import com.mirorix.miboleto.utils.Utils;
import com.mirorix.miboleto.webservice.ClientWS;
import com.mirorix.miboleto.webservice.LotteryWS;
import com.mirorix.miboleto.webservice.TicketWS;
import com.mirorix.miboleto.webservice.WalletWS;

import java.util.ArrayList;
import java.util.Locale;

public class BalanceFragment extends Fragment implements View.OnClickListener {

    /**
     * Request code for RechargeActivity; onActivityResult reacts to no other code.
     */
    private static final int RECHARGE_REQUEST = 1;

    private Context context;

    /**
     * Backing list shared with the adapter. The movements listener clears it or appends to it, and
     * the adapter is notified after each change.
     */
    private ArrayList<BalanceMovementListItem> mMovementsList = new ArrayList<>();
    private BalanceMovementListItemAdapter adapter;

    private TextView mTitleTV;

    private CheckedLinearLayout mChargeCLL;
    private LinearLayout mChargeLL;
    private TextView mBalanceTV;
    private View pagoSeguroIcon;

    private MultiChoiceHorizontalLayout mMovementsFilterHL;
    private ListView mMovementsListView;
    private LinearLayout mMovementsLL;

    private CheckedLinearLayout mTransferCLL;
    private LinearLayout mTransferLL;

    private TextView noMovementsTV;
    private View footerView;
    /**
     * True while a movements page or user data request is outstanding; scrolling and filter
     * changes start no load while it is set. It starts true, so if the first load is skipped while
     * offline, nothing pages until a listener clears it.
     */
    private boolean loading = true;
    /**
     * Filter position of the list currently shown. It is used to ignore a reselection of the same
     * filter and to restore the selection when a load is still running.
     */
    private int previousPosition = 0;
    /**
     * The movements listener stores the server's page count here. It behaves as the last page
     * number: with pages = 2, the pages 0, 1 and 2 are requested before the footer is removed.
     */
    private int totalPages = 0;
    /**
     * Next page number to request, not the last one received; it is incremented after each
     * successful response and reset to 0 whenever the list is reloaded.
     */
    private int currentPage = 0;

    /**
     * Visible panel: 0 is recharge, 1 is withdrawal, and any other value is movements, as read by
     * showLayout.
     */
    private int position = 0;
    // Amount counters count steps of 5€
    private double amountCharge = 1;
    /**
     * Starts at one step, that is 5€; the add button keeps it below the balance counted in steps.
     */
    private double amountTransfer = 1;
    /**
     * The account is typed over bank1 to bank4, and the transfer requires 20 characters in total.
     * The watchers move focus forward after 4, 4 and 2 characters, so bank4 is left with 10.
     */
    private EditText bank1;
    private EditText bank2;
    private EditText bank3;
    private EditText bank4;
    private TextView storedCardTV;

    private WalletWS walletWS;
    private ClientWS clientWS;
    /**
     * progressDialog belongs to updateBalance and the list reload, while loadingPD covers
     * transfers, card deletion and ticket lookups; each is dismissed by its own listeners.
     */
    private ProgressDialog progressDialog;
    private ProgressDialog loadingPD;
    /**
     * Set from the host activity in onAttach and cleared in onDetach; it receives the refreshed
     * balance string after user data or a transfer succeed.
     */
    private OnRefreshBalanceListener mListener;

    public interface OnRefreshBalanceListener{
        void onRefreshBalance(String balance);
    }

    public BalanceFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_balance, container, false);
        // context is captured here and used by every listener below, so initUI and
        // loadMovementsList must run after it is set.
        context = getContext();

        initUI(v);
        // The first load always uses filter 0 and page "0", matching the filter bar's default
        // selection set in initMovements.
        loadMovementsList(0, Integer.toString(currentPage));

        return v;
    }

    @SuppressLint("ClickableViewAccessibility")
    public void initUI(View v){

        mBalanceTV = v.findViewById(R.id.balanceTV);
        // Shows the locally stored balance at once; a fresh value arrives later through
        // updateBalance.
        setBalanceText(Utils.getBalance(context));

        final TextView infoBalance = v.findViewById(R.id.infoBalanceTV);

        // Toggles the balance explanation text each time the info view is tapped.
        v.findViewById(R.id.balance_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (infoBalance.getVisibility() == View.VISIBLE) {
                    infoBalance.setVisibility(View.GONE);
                } else {
                    infoBalance.setVisibility(View.VISIBLE);
                }
            }
        });

        pagoSeguroIcon = v.findViewById(R.id.pagoSeguro);
        pagoSeguroIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPagoSeguroDialog();
            }
        });

        ViewGroup mParent = v.findViewById(R.id.parentLayout);
        // Touching the background hides the soft keyboard. Returning false leaves the touch
        // unconsumed, so normal handling goes on.
        mParent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                View focus = getActivity().getCurrentFocus();
                if (focus != null) {
                    imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                }
                return false;
            }
        });

        mTitleTV = v.findViewById(R.id.balanceTitle);

        mChargeCLL = v.findViewById(R.id.rechargeFilterButton);
        mChargeCLL.setOnClickListener(this);

        mTransferCLL = v.findViewById(R.id.transferFilterButton);
        mTransferCLL.setOnClickListener(this);

        mMovementsCLL = v.findViewById(R.id.movementsFilterButton);
        mMovementsCLL.setOnClickListener(this);

        mChargeLL = v.findViewById(R.id.chargeLL);
        mTransferLL = v.findViewById(R.id.transferLL);
        mMovementsLL = v.findViewById(R.id.movementsLL);

        // The three init methods run before showLayout, because it touches views they and the
        // lines above look up; initMovements also creates the adapter used by later list loads.
        initCharge(v);
        initTransfer(v);
        initMovements(v);

        // Restores whichever panel position holds, so a recreated view reopens the last chosen
        // panel.
        showLayout(position);
    }

    public void initCharge(View v){

        final TextView mAmountTV = v.findViewById(R.id.amountChargeTV);
        // Locale.ITALIAN makes the decimal separator a comma; one step prints as "5,00".
        mAmountTV.setText(String.format(Locale.ITALIAN, "%.2f", amountCharge * 5));

        v.findViewById(R.id.addAmountChargeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 100 steps is the cap, i.e. 500€; the subtract button stops at 1 step, i.e. 5€.
                if (amountCharge < 100) {
                    amountCharge++;
                    mAmountTV.setText(String.format(Locale.ITALIAN, "%.2f", amountCharge*5));
                } else {
                    Toast.makeText(context, "Recarga máxima: 500€", Toast.LENGTH_SHORT).show();
                }
            }
        });

        v.findViewById(R.id.subtractAmountChargeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (amountCharge > 1) {
                    amountCharge--;
                    mAmountTV.setText(String.format(Locale.ITALIAN, "%.2f", amountCharge*5));
                } else {
                    Toast.makeText(context, "Recarga mínima: 5€", Toast.LENGTH_SHORT).show();
                }
            }
        });

        v.findViewById(R.id.rechargeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), RechargeActivity.class);
                // The extra is amountCharge × 500, which is the euro amount times 100. For
                // example, 3 steps (15€) give 1500.
                intent.putExtra("Amount", (int) (amountCharge * 500));
                startActivityForResult(intent, RECHARGE_REQUEST);
            }
        });

        storedCardTV = v.findViewById(R.id.storedCard);
        // The stored-card label is visible only when Utils reports a stored bank token; tapping it
        // asks whether to delete the card.
        if (Utils.getStoredBankToken(context)){
            storedCardTV.setVisibility(View.VISIBLE);
        } else {
            storedCardTV.setVisibility(View.GONE);
        }
        storedCardTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // walletWS is built lazily, and instantiateWalletWS also attaches the delete
                // listener that closes loadingPD.
                if (walletWS == null){
                    instantiateWalletWS();
                }
                if (Utils.isOnline(context, true)){
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    final AlertDialog dialogAD = builder.create();
                    LinearLayout dialogLL = (LinearLayout) dialogAD.getLayoutInflater().inflate(R.layout.alert_dialog, null, false);

                    TextView titleTV = dialogLL.findViewById(R.id.alert_dialog_titleTV);
                    titleTV.setText(getString(R.string.title_alertAD));

                    TextView messageTV = dialogLL.findViewById(R.id.alert_dialog_messageTV);
                    messageTV.setText(getString(R.string.confirm_deleteCard));

                    TextView cancelTV = dialogLL.findViewById(R.id.alert_dialog_cancelTV);
                    cancelTV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialogAD.dismiss();
                        }
                    });

                    TextView okTV = dialogLL.findViewById(R.id.alert_dialog_okTV);
                    okTV.setText(getString(android.R.string.ok));
                    okTV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogAD.dismiss();
                            // Connectivity is checked again on confirmation, since the dialog can
                            // stay open for a while.
                            if (Utils.isOnline(context, true)) {
                                if (walletWS == null) {
                                    instantiateWalletWS();
                                }
                                // A loading dialog that is already showing is reused rather than
                                // stacked; the delete listener dismisses it.
                                if (loadingPD == null || !loadingPD.isShowing()) {
                                    loadingPD = Utils.showLoadingDialog(context);
                                }
                                walletWS.deleteBankToken();
                            }
                        }
                    });

                    dialogAD.setView(dialogLL);
                    // Not cancelable, so the dialog closes only through its two buttons.
                    dialogAD.setCancelable(false);
                    dialogAD.show();
                }
            }
        });
    }

    /**
     * When the fragment comes to the foreground, records the screen with the app's analytics. It
     * then shows the stored balance and starts a network refresh. The null checks skip both steps
     * while the fragment has no activity.
     */
    public void setFragmentInForeground(boolean fragmentInForeground) {
        if (fragmentInForeground && getActivity() != null) {
            ((CustomFontApplication) getActivity().getApplication()).getAnalytics().setCurrentScreen(getActivity(), "Monedero", this.getClass().getSimpleName());
        }

        if (fragmentInForeground && getContext() != null) {
            setBalanceText(Utils.getBalance(context));
            updateBalance(context);
        }
    }

    public void initTransfer(View v){

        final TextView mAmountTV = v.findViewById(R.id.amountTransferTV);
        mAmountTV.setText(String.format(Locale.ITALIAN, "%.2f", amountTransfer * 5));

        bank1 = v.findViewById(R.id.bank1);
        bank2 = v.findViewById(R.id.bank2);
        bank3 = v.findViewById(R.id.bank3);
        bank4 = v.findViewById(R.id.bank4);
        bank1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }
            @Override
            public void afterTextChanged(Editable editable) {
                // A full first group of 4 characters moves focus to bank2.
                if (editable.length() == 4) {
                    bank2.requestFocus();
                }
            }
        });

        bank2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reaching 4 characters moves focus to bank3 here and again in afterTextChanged.
                if (s.length() == 4) {
                    bank3.requestFocus();
                }

                Log.i("ontextchanged BANK 2", String.format("Start: %d, Before: %d, Count: %d", start, before, count));
            }
            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 4) {
                    bank3.requestFocus();
                } else if (s.length() == 0) {
                    // Emptying bank2 sends focus back to bank1, so deleting can run backwards
                    // across the fields.
                    bank1.requestFocus();
                }
            }
        });

        bank3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                // The third group is 2 characters long before focus jumps to bank4.
                if (s.length() == 2) {
                    bank4.requestFocus();
                } else if (s.length() == 0) {
                    bank2.requestFocus();
                }
            }
        });

        bank4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                // bank4 never moves focus forward; emptying it returns focus to bank3.
                if (s.length() == 0) {
                    bank3.requestFocus();
                }
            }
        });

        v.findViewById(R.id.addAmountTransferButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                double balance;
                String balanceLabel = Utils.getBalance(context);

                // The stored balance may use a comma, which parseDouble rejects, so it is swapped
                // for a dot. Dividing by 5 gives the balance in steps; "12,50" becomes 2.5. A
                // balance under 5€ is raised to 1 step, and an unparseable label leaves the amount
                // unchanged.
                if (balanceLabel.contains(",")) {
                    balanceLabel = balanceLabel.replace(",", ".");
                }

                try {
                    balance = Double.parseDouble(balanceLabel) / 5;
                    if (balance < 1) {
                        balance = 1;
                    }
                } catch (NumberFormatException e) {
                    return;
                }

                // The step is kept only if it stays below the balance in steps; otherwise it is
                // undone and the label shows the whole balance. With "12,50" (2.5 steps) and 2
                // steps set, 3 is rejected, amountTransfer stays 2 and the label reads the
                // balance. With a balance under 5€ the value is forced to 1, so 1 == 1 and the
                // label stays at "5,00".
                if (amountTransfer < 100) {
                    amountTransfer++;
                    if (amountTransfer < balance) {
                        mAmountTV.setText(String.format(Locale.ITALIAN, "%.2f", amountTransfer * 5));
                    } else {
                        amountTransfer--;
                        if (amountTransfer != balance) {
                            mAmountTV.setText(Utils.getBalance(context));
                        }
                    }
                }
            }
        });

        v.findViewById(R.id.subtractAmountTransferButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (amountTransfer > 1) {

                    String balanceLabel = Utils.getBalance(context);
                    // When the label shows the whole balance, amountTransfer was already stepped
                    // back by the add button. Only the label is restored in that case; with
                    // "12,50" and 2 steps, the label becomes "10,00".
                    if (!mAmountTV.getText().equals(balanceLabel)){
                        amountTransfer--;
                    }

                    mAmountTV.setText(String.format(Locale.ITALIAN, "%.2f", amountTransfer*5));
                } else {
                    // At one step the toast appears and the label is left as it is, even when it
                    // shows the whole balance.
                    Toast.makeText(context, "Retirada mínima: 5€", Toast.LENGTH_SHORT).show();
                }
            }
        });

        v.findViewById(R.id.transferButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String bankAccount = bank1.getText().toString() +
                        bank2.getText().toString() +
                        bank3.getText().toString() +
                        bank4.getText().toString();

                // Only the combined length is checked here; the server decides whether the account
                // is valid.
                if (bankAccount.length() != 20) {
                    Utils.showCustomAlertDialog(context, getString(R.string.title_errorAD), getString(R.string.error_account), getString(android.R.string.ok), false);
                } else if (Utils.isOnline(context, true)) {

                    double amount;

                    String balanceLabel = Utils.getBalance(context);

                    // The label shows the whole balance when it is not a multiple of 5€
                    if (mAmountTV.getText().equals(balanceLabel)) {
                        // The comma is swapped for a dot, as in the add button, so that
                        // parseDouble accepts the balance; an unparseable label aborts the
                        // transfer silently.
                        if (balanceLabel.contains(",")) {
                            balanceLabel = balanceLabel.replace(",", ".");
                        }

                        try {
                            amount = Double.parseDouble(balanceLabel);
                        } catch (NumberFormatException e) {
                            return;

                        }
                    } else {
                        // The normal case sends whole 5€ steps; 3 steps send 15.0.
                        amount = amountTransfer * 5;
                    }

                    if (walletWS == null){
                        instantiateWalletWS();
                    }
                    // The transfer listener set in instantiateWalletWS dismisses loadingPD and
                    // shows the result.
                    walletWS.transferBalance(amount, bankAccount);
                    if (loadingPD == null || !loadingPD.isShowing()) {
                        loadingPD = Utils.showLoadingDialog(context);
                    }
                }
            }
        });
    }

    public void initMovements(View v){

        noMovementsTV = v.findViewById(R.id.noMovementsTV);
        mMovementsListView = v.findViewById(R.id.balanceMovementsListView);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The "load more" footer is added before setAdapter, which older Android versions require
        // for footers.
        footerView = inflater.inflate(R.layout.loadmore_layout, null, false);
        mMovementsListView.addFooterView(footerView);
        mMovementsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // A page is requested when more pages remain, no load is running, and the last
                // rows are in view. With 21 rows (footer included), 8 visible and the first at 13:
                // 21 - 8 = 13 <= 14, so page currentPage is loaded for the selected filter.
                if (totalPages >= currentPage &&
                        !loading &&
                        (totalItemCount - visibleItemCount) <= (firstVisibleItem + 1)){

                    loadMovementsList(mMovementsFilterHL.getLastSelectedPosition(), String.format("%d", currentPage));
                }
            }
        });
        adapter = new BalanceMovementListItemAdapter(context, mMovementsList, noMovementsTV);
        mMovementsListView.setAdapter(adapter);
        mMovementsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row index goes to viewTicket, which reads the item from the adapter.
                viewTicket(i);
            }
        });

        mMovementsFilterHL = v.findViewById(R.id.movementsFilterHL);
        mMovementsFilterHL.drawValues(Constants.text_balance_filter, R.layout.item_filtertv, 2);
        // Position 0 matches both previousPosition's initial value and the filter used by the
        // first load in onCreateView.
        mMovementsFilterHL.defaultSelected(0);
        mMovementsFilterHL.setOnChangeSelectedItemlistener(new MultiChoiceHorizontalLayout.OnChangeSelectedItem() {
            @Override
            public void onChangeSelectedItem(int idSelection, int positionSelection, boolean isFirstSelection) {
                // A new filter while idle resets paging, empties the list, loads page 0 and
                // re-adds a footer that was removed after the last page. While a load runs, the
                // bar is set back to previousPosition and nothing reloads; reselecting the current
                // filter does nothing.
                if (positionSelection != previousPosition && !loading){
                    previousPosition = positionSelection;
                    currentPage = 0;
                    mMovementsList.clear();
                    adapter.notifyDataSetChanged();
                    loadMovementsList(positionSelection, String.format("%d", currentPage));
                    if (mMovementsListView.getFooterViewsCount() == 0){
                        mMovementsListView.addFooterView(footerView);
                    }
                } else if (loading){
                    mMovementsFilterHL.defaultSelected(previousPosition, false);
                }
            }
        });
    }

    /**
     * Clears the four account fields, which triggers their focus watchers; called after a
     * successful transfer.
     */
    public void cleanAccount(){
        bank1.setText("");
        bank2.setText("");
        bank3.setText("");
        bank4.setText("");
    }

    /**
     * filter is the filter bar position and page is the page number as text. loading is set only
     * when online, just before the request, so an offline call leaves the flag untouched.
     */
    public void loadMovementsList(int filter, String page){
        if (walletWS == null) {
            instantiateWalletWS();
        }
        try {
            if (Utils.isOnline(context, true)) {
                loading = true;
                walletWS.loadNextPageMovementsList(filter, page);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void viewTicket(int position) {
        BalanceMovementListItem item = (BalanceMovementListItem) adapter.getItem(position);

        // Only bet and prize movements, or ones whose label contains "Cancelación", open a ticket,
        // and only when they carry a ticket id; other rows ignore the tap.
        if ((item.getmMovementType().equals("Jugadas") ||
                item.getmMovementLabel().contains("Cancelación") ||
                item.getmMovementType().equals("Premios")) &&
                !item.getTicketId().isEmpty()) {

            if (Utils.isOnline(context, true)){

                if (loadingPD == null || !loadingPD.isShowing()) {
                    loadingPD = Utils.showLoadingDialog(context, true);
                }

                // Game id 1 is fetched through LotteryWS; every other game goes through TicketWS.
                if (item.getGameId() == 1){
                    LotteryWS lotteryWS = new LotteryWS(context);
                    lotteryWS.getLotteryByID(item.getTicketId());
                    lotteryWS.setOnLotteryByIDListener(new LotteryWS.OnLotteryByIDListener() {
                        @Override
                        public void onSuccess(Lottery lottery, CheckedCombination combination) {

                            // A validated lottery opens its result screen. Otherwise the preview
                            // opens as an already paid purchase of one ticket for the lottery's
                            // number and date.
                            if (lottery.isValidated()) {
                                Intent intent = new Intent(getActivity(), LotteryValidatedActivity.class);
                                intent.putExtra("lottery", lottery);
                                startActivity(intent);
                            } else {
                                Intent previewIntent = new Intent(getActivity(), LoteriaTicketPreviewActivity.class);
                                previewIntent.putExtra("paid", true);
                                previewIntent.putExtra("lotteryID", lottery.getLotteryID());
                                previewIntent.putExtra("canceled", lottery.isCanceled());

                                ArrayList<ReducedLottery> selected = new ArrayList<>();
                                selected.add(new ReducedLottery(lottery.getNumber(), 1, ""));

                                previewIntent.putExtra("selectedLottery", selected);
                                previewIntent.putExtra("selectedDate", lottery.getDate());
                                previewIntent.putExtra("ticketPrice", lottery.getPrice());
                                previewIntent.putExtra("totalTickets", 1);

                                startActivity(previewIntent);
                            }

                            // The loading dialog from viewTicket is closed after the next screen
                            // is started.
                            if (loadingPD != null){
                                loadingPD.dismiss();
                            }
                        }

                        @Override
                        public void onError(CustomVolleyError err) {
                            if (loadingPD != null){
                                loadingPD.dismiss();
                            }

                            // Errors are routed by HTTP code as text: "401" shows the
                            // authentication alert, "500" the server error alert, anything else a
                            // toast.
                            switch (err.getCode()) {
                                case "401":
                                    Utils.authenticationAlert(context);
                                    break;
                                case "500":
                                    Utils.serverErrorAlert(context, false);
                                    break;
                                default:
                                    Toast.makeText(context, "Se ha producido un error al procesar la solicitud", Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        }
                    });
                } else {
                    TicketWS ticketWS = new TicketWS(context);
                    ticketWS.getTicketByID(item.getTicketId());
                    ticketWS.setOnTicketByIdListener(new TicketWS.OnTicketByIDListener() {
                        @Override
                        public void onSuccess(Ticket ticket, CheckedCombination checkedCombination) {

                            Intent intent;

                            if (ticket.isValidated()) {
                                Log.i("VALIDADO", "Activity boleto");
                                intent = new Intent(getActivity(), TicketValidatedActivity.class);
                                intent.putExtra("ticket", ticket);
                                intent.putExtra("checkedCombination", checkedCombination);
                            } else {
                                // Unvalidated tickets open a preview by game: id 6 gets the
                                // Quiniela preview and other games the generic one, each with a
                                // one-element date list built from the ticket's date.
                                if (ticket.getmGameID() == 6) {
                                    intent = new Intent(getActivity(), QuinielaTicketPreviewActivity.class);
                                } else {
                                    intent = new Intent(getActivity(), TicketPreviewActivity.class);
                                }
                                intent.putExtra("ticket", ticket);

                                ArrayList<CustomDate> dates = new ArrayList<>();
                                dates.add(new CustomDate(ticket.getmDate()));

                                intent.putExtra("selectedDates", dates);
                            }

                            // The dialog is closed before the new activity starts, so it does not
                            // stay over the screen on return.
                            if (loadingPD != null && loadingPD.isShowing()) {
                                loadingPD.dismiss();
                            }
                            startActivity(intent);
                        }

                        @Override
                        public void onError(CustomVolleyError err) {
                            if (loadingPD != null && loadingPD.isShowing()) {
                                loadingPD.dismiss();
                            }

                            Log.i("onError", "movement-ticket");

                            switch (err.getCode()) {
                                case "401":
                                    Utils.authenticationAlert(context);
                                    break;
                                case "500":
                                    Utils.serverErrorAlert(context, false);
                                    break;
                                default:
                                    Toast.makeText(context, "Se ha producido un error al procesar la solicitud", Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        }
                    });
                }
            }
        }
    }



    /**
     * Assigned in initUI together with the other two panel buttons; showLayout needs all three.
     */
    private CheckedLinearLayout mMovementsCLL;
    /**
     * Checks exactly one panel button, shows its panel and sets the title; pagoSeguroIcon is
     * hidden in all three branches.
     */
    public void showLayout(int pos){
        if (pos == 0){
            mChargeCLL.setChecked(true);
            mTransferCLL.setChecked(false);
            mMovementsCLL.setChecked(false);

            mChargeLL.setVisibility(View.VISIBLE);
            pagoSeguroIcon.setVisibility(View.GONE);
            mTransferLL.setVisibility(View.GONE);
            mMovementsLL.setVisibility(View.GONE);

            mTitleTV.setText("Recarga de saldo");
        } else if (pos == 1){
            mChargeCLL.setChecked(false);
            mTransferCLL.setChecked(true);
            mMovementsCLL.setChecked(false);

            mChargeLL.setVisibility(View.GONE);
            pagoSeguroIcon.setVisibility(View.GONE);
            mTransferLL.setVisibility(View.VISIBLE);
            mMovementsLL.setVisibility(View.GONE);

            mTitleTV.setText("Retirada de saldo");
        } else {
            mChargeCLL.setChecked(false);
            mTransferCLL.setChecked(false);
            mMovementsCLL.setChecked(true);

            mChargeLL.setVisibility(View.GONE);
            pagoSeguroIcon.setVisibility(View.GONE);
            mTransferLL.setVisibility(View.GONE);
            mMovementsLL.setVisibility(View.VISIBLE);

            mTitleTV.setText("Movimientos");
        }
    }

    /**
     * An empty balance string shows the "Saldo no disponible" text; otherwise " €" is appended,
     * for example "12,50 €".
     */
    public void setBalanceText(String balance) {
        if (!balance.isEmpty()) {
            balance += " €";
            mBalanceTV.setText(balance);
        } else {
            mBalanceTV.setText("Saldo no disponible");
        }
    }

    /**
     * clientWS and its listener are created once and reused. The progress dialog shown here is
     * dismissed by the movements listener, so it stays up until the list reload answers, or by the
     * user-data listener when the user data fail.
     */
    public void updateBalance(final Context context){
        // The success path reads the balance through Utils.getBalance, not from the UserData
        // argument, and also refreshes the stored-card label.
        if (clientWS == null) {
            clientWS = new ClientWS(context);
            clientWS.setOnUserDataListener(new ClientWS.OnUserDataListener() {
                @Override
                public void onSuccess(UserData user) {
                    // loading must be false before updateFragment, which reloads the list only
                    // when no load is marked as running.
                    loading = false;
                    final String balance = Utils.getBalance(context);
                    if (Utils.getStoredBankToken(context)){
                        storedCardTV.setVisibility(View.VISIBLE);
                    } else {
                        storedCardTV.setVisibility(View.GONE);
                    }
                    updateFragment(balance);
                    if (mListener != null){
                        mListener.onRefreshBalance(balance);
                    }
                }

                @Override
                public void onError(CustomVolleyError err) {
                    loading = false;
                    // No movements reload follows a failure, so the progress dialog closes here.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });
        }

        if (Utils.isOnline(context, true)) {
            // Any visible progress dialog is replaced, so the field tracks only the newest one.
            // loading is set so paging and filter changes wait for this request.
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            this.progressDialog = Utils.showLoadingDialog(context, true);
            loading = true;
            clientWS.getUserData();
        }
    }

    /**
     * Returns false, doing nothing, before initMovements has built the filter bar. Otherwise, when
     * idle, it resets paging and reloads page 0 for the selected filter; in every case it then
     * redisplays the panel and the balance and returns true.
     */
    public boolean updateFragment(String balance){
        if (mMovementsFilterHL == null) {
            return false;
        }
        if (previousPosition == 0){
            // When the list shows the first filter, the bar's selection is set back to position 0.
            mMovementsFilterHL.defaultSelected(0, false);
        }
        if (!loading){
            totalPages = 0;
            currentPage = 0;
            mMovementsList.clear();
            adapter.notifyDataSetChanged();
            // A page still on its way, when the user data answered first, would be added to the
            // reloaded list, so it is dropped.
            VolleySingleton.getInstance(context).getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    // Only requests whose URL contains "/monedero?" are cancelled; other queued
                    // requests are left alone.
                    return request.getUrl().contains("/monedero?");
                }
            });
            loadMovementsList(mMovementsFilterHL.getLastSelectedPosition(), Integer.toString(currentPage));

            // The footer may have been removed after the last page of the previous list, so it is
            // added back for the new one.
            if (mMovementsListView.getFooterViewsCount() == 0){
                mMovementsListView.addFooterView(footerView);
            }
        }
        showLayout(position);
        setBalanceText(balance);
        return true;
    }

    /**
     * Creates a new WalletWS and attaches its three listeners, for the movements list, transfers
     * and card deletion. Every walletWS call site first calls this when the field is null.
     */
    public void instantiateWalletWS(){
        walletWS = new WalletWS(context);
        walletWS.setOnMovementsListReadyListener(new WalletWS.OnMovementsListReadyListener() {
            @Override
            public void onSuccess(ArrayList<BalanceMovementListItem> list, int pages) {
                loading = false;
                // Closes the progress dialog opened by updateBalance, which stays up until the
                // reload answers.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // An empty first page hides the list and picks the message from the selected
                // filter's label, with the generic message for any other label. totalPages is not
                // updated here.
                if (list.size() == 0 && currentPage == 0){
                    int id;
                    // The selected filter's label is mapped to an index and then to the matching
                    // empty-list message.
                    String filterLabel = mMovementsFilterHL.getSelectedText(mMovementsFilterHL.getLastSelectedPosition());
                    mMovementsListView.setVisibility(View.GONE);
                    noMovementsTV.setVisibility(View.VISIBLE);
                    switch (filterLabel){
                        case "Recarga":
                            id = 0;
                            break;
                        case "Premios":
                            id = 1;
                            break;
                        case "Retiradas":
                            id = 2;
                            break;
                        case "Jugadas":
                            id = 3;
                            break;
                        default:
                            id = -1;
                            break;
                    }
                    switch (id){
                        case 0:
                            noMovementsTV.setText(R.string.noRechargeLabel);
                            break;
                        case 1:
                            noMovementsTV.setText(R.string.noPrizesLabel);
                            break;
                        case 2:
                            noMovementsTV.setText(R.string.noTransferLabel);
                            break;
                        case 3:
                            noMovementsTV.setText(R.string.noBetsLabel);
                            break;
                        default:
                            noMovementsTV.setText(R.string.noMovementsLabel);
                            break;
                    }
                } else {
                    // A non-empty page shows the list again after an earlier empty result had
                    // hidden it.
                    noMovementsTV.setVisibility(View.GONE);
                    mMovementsListView.setVisibility(View.VISIBLE);
                    Log.i("BALANCEWS", "onSuccess");
                    totalPages = pages;
                    // Page 0 replaces the whole list and scrolls to the top; later pages are
                    // appended below the rows already shown.
                    if (currentPage == 0){
                        mMovementsList.clear();
                        mMovementsList.addAll(list);
                        adapter.notifyDataSetChanged();
                        mMovementsListView.setSelection(0);
                    } else {
                        mMovementsList.addAll(list);
                        adapter.notifyDataSetChanged();
                    }
                }
                // Runs for empty first pages too. There totalPages stays 0, so currentPage 1 > 0
                // removes the footer and onScroll stops paging.
                currentPage++;
                if (currentPage > totalPages) {
                    mMovementsListView.removeFooterView(footerView);
                }
            }

            @Override
            public void onError(CustomVolleyError err) {
                loading = false;
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // A failure resets paging to page 0 and cancels every queued request, since the
                // filter accepts all. It then empties the list and shows the failure text in place
                // of the list.
                totalPages = 0;
                currentPage = 0;
                VolleySingleton.getInstance(context).getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {

                    @Override
                    public boolean apply(Request<?> request) {
                        return true;
                    }
                });
                Log.i("BALANCEWS", err.getMessage());
                mMovementsList.clear();
                adapter.notifyDataSetChanged();
                mMovementsListView.setVisibility(View.GONE);
                noMovementsTV.setVisibility(View.VISIBLE);
                noMovementsTV.setText("No se ha podido cargar el listado");

                Log.i("onError", err.getMessage());
                switch (err.getCode()) {
                    case "401":
                        Utils.authenticationAlert(context);
                        break;
                    case "500":
                        Utils.serverErrorAlert(context, false);
                        break;
                    default:
                        Toast.makeText(context, "Se ha producido un error al cargar el listado", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        });
        walletWS.setOnTransferListener(new WalletWS.OnTransferListener() {
            @Override
            public void onSuccess(final String balance) {
                Log.i("OK", "Tranfer");
                if (loadingPD != null && loadingPD.isShowing()) {
                    loadingPD.dismiss();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                final AlertDialog dialogAD = builder.create();
                dialogAD.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        cleanAccount();
                        updateFragment(balance);
                        if (mListener != null){
                            mListener.onRefreshBalance(balance);
                        }
                    }
                });

                LinearLayout dialogLL = (LinearLayout) dialogAD.getLayoutInflater().inflate(R.layout.alert_dialog, null, false);

                TextView titleTV = dialogLL.findViewById(R.id.alert_dialog_titleTV);
                titleTV.setText(getString(R.string.title_transferAD));

                TextView messageTV = dialogLL.findViewById(R.id.alert_dialog_messageTV);
                messageTV.setText(getString(R.string.message_transferOK));

                TextView cancelTV = dialogLL.findViewById(R.id.alert_dialog_cancelTV);
                // INVISIBLE hides the cancel button but keeps its space in the dialog layout.
                cancelTV.setVisibility(View.INVISIBLE);

                TextView okTV = dialogLL.findViewById(R.id.alert_dialog_okTV);
                okTV.setText(getString(android.R.string.ok));
                okTV.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialogAD.dismiss();
                        cleanAccount();
                        updateFragment(balance);
                        if (mListener != null){
                            mListener.onRefreshBalance(balance);
                        }
                    }
                });

                dialogAD.setView(dialogLL);
                dialogAD.show();
            }

            @Override
            public void onError(CustomVolleyError err) {
                Log.i("OnERror", err.getMessage());
                // Unlike the other listeners, this dismisses loadingPD without checking whether it
                // is showing.
                if (loadingPD != null) {
                    loadingPD.dismiss();
                }

                switch (err.getCode()) {
                    case "401":
                        Utils.authenticationAlert(context);
                        break;
                    // For "402" the server's own message is shown as a toast; unknown codes get a
                    // dialog with that message.
                    case "402":
                        Toast.makeText(context, err.getMessage(), Toast.LENGTH_SHORT).show();
                        break;
                    case "500":
                        Utils.serverErrorAlert(context, false);
                        break;
                    default:
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        final AlertDialog dialogAD = builder.create();
                        LinearLayout dialogLL = (LinearLayout) dialogAD.getLayoutInflater().inflate(R.layout.alert_dialog, null, false);

                        TextView titleTV = dialogLL.findViewById(R.id.alert_dialog_titleTV);
                        titleTV.setText(getString(R.string.title_errorAD));

                        TextView messageTV = dialogLL.findViewById(R.id.alert_dialog_messageTV);
                        messageTV.setText(err.getMessage());

                        TextView cancelTV = dialogLL.findViewById(R.id.alert_dialog_cancelTV);
                        cancelTV.setVisibility(View.INVISIBLE);

                        TextView okTV = dialogLL.findViewById(R.id.alert_dialog_okTV);
                        okTV.setText(getString(R.string.loginButton));
                        okTV.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                dialogAD.dismiss();
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                View focus = getActivity().getCurrentFocus();
                                if (focus != null) {
                                    imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                                }
                                // After the error dialog, the movements panel opens and the
                                // balance is refetched, so the list shows the account's current
                                // state.
                                position = 2;
                                showLayout(position);
                                updateBalance(context);
                            }
                        });

                        dialogAD.setView(dialogLL);
                        dialogAD.setCancelable(false);

                        // context comes from getContext in onCreateView, so it is cast to the host
                        // Activity to skip showing the dialog while it finishes.
                        if (!((Activity) context).isFinishing()) {
                            dialogAD.show();
                        }

                        break;
                }
            }
        });
        walletWS.setOnDeleteListener(new WalletWS.OnDeleteListener() {
            @Override
            public void onSuccess() {
                if (loadingPD != null && loadingPD.isShowing()) {
                    loadingPD.dismiss();
                }
                Toast.makeText(context, "Tarjeta eliminada", Toast.LENGTH_SHORT).show();
                // The stored-card label is hidden once the server confirms the deletion.
                storedCardTV.setVisibility(View.GONE);
            }

            @Override
            public void onError(CustomVolleyError err) {
                if (loadingPD != null && loadingPD.isShowing()) {
                    loadingPD.dismiss();
                }

                Log.i("OnERror", err.getMessage());

                switch (err.getCode()) {
                    case "401":
                        Utils.authenticationAlert(context);
                        break;
                    case "500":
                        Utils.serverErrorAlert(context, false);
                        break;
                    default:
                        Toast.makeText(context, "Se ha producido un error al enviar la solicitud", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        });
    }

    @Override
    public void onClick(View view) {

        // Only the three panel buttons are registered with this listener; any other id keeps the
        // current position and just redraws it.
        if (view.getId() == R.id.rechargeFilterButton) {
            position = 0;
        } else if (view.getId() == R.id.transferFilterButton) {
            position = 1;
        } else if (view.getId() == R.id.movementsFilterButton) {
            position = 2;
        }

        showLayout(position);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement OnRefreshBalanceListener; otherwise attaching
            // throws ClassCastException.
            mListener = (OnRefreshBalanceListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnRechargeListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both a finished and a cancelled recharge switch to the movements panel and refetch the
        // balance; other result codes are ignored.
        if (requestCode == RECHARGE_REQUEST && (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED)) {
            position = 2;
            showLayout(position);
            updateBalance(context);
        }
    }

    /**
     * Shows a fixed, non-cancelable information dialog for pagoSeguroIcon, with one button that
     * closes it.
     */
    private void showPagoSeguroDialog() {
        AlertDialog.Builder defaultBuilder = new AlertDialog.Builder(getContext());
        final AlertDialog defaultDialogAD = defaultBuilder.create();
        LinearLayout dialogLayout = (LinearLayout) defaultDialogAD.getLayoutInflater().inflate(R.layout.alert_dialog, null, false);

        TextView defaultTitleTV = dialogLayout.findViewById(R.id.alert_dialog_titleTV);
        defaultTitleTV.setText(R.string.title_informAD);

        TextView defaultMessageTV = dialogLayout.findViewById(R.id.alert_dialog_messageTV);
        defaultMessageTV.setText(R.string.message_pagoseguro);

        TextView defaultCancelTV = dialogLayout.findViewById(R.id.alert_dialog_cancelTV);
        defaultCancelTV.setVisibility(View.INVISIBLE);

        TextView defaultokTV = dialogLayout.findViewById(R.id.alert_dialog_okTV);
        defaultokTV.setText(getString(R.string.loginButton));
        defaultokTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                defaultDialogAD.dismiss();
            }
        });

        defaultDialogAD.setView(dialogLayout);
        defaultDialogAD.setCancelable(false);

        // The dialog is shown only while the fragment has an activity that is not finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            defaultDialogAD.show();
        }
    }
}
