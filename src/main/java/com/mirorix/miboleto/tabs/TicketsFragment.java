/*
 * Shows the user's stored tickets as a paged list that can be filtered by tabs, and opens a detail
 * screen for a tapped ticket. Becoming visible, scrolling to the end, swiping to refresh or
 * changing the filter all call loadTicketList, which sets loading and asks TicketWS for one page.
 * The list callback clears loading, replaces or extends mTicketsList, advances currentPage and
 * removes the load-more footer once currentPage passes totalPages. The loading and error flags are
 * shared by every path and block new requests, and only a swipe refresh or a filter change clears
 * error. Game ID 1 tickets are fetched through LotteryWS and all others through TicketWS, and
 * their callbacks start the matching preview or validated activity.
 */
package com.mirorix.miboleto.tabs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.mirorix.miboleto.CustomFontApplication;
import com.mirorix.miboleto.R;
import com.mirorix.miboleto.VolleySingleton;
import com.mirorix.miboleto.adapter.TicketListItemAdapter;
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
import com.mirorix.miboleto.ui.MultiChoiceHorizontalLayout;
import com.mirorix.miboleto.utils.Constants;
import com.mirorix.miboleto.utils.Utils;
import com.mirorix.miboleto.webservice.ClientWS;
import com.mirorix.miboleto.webservice.LotteryWS;
import com.mirorix.miboleto.webservice.TicketWS;

import java.util.ArrayList;
import java.util.List;

/**
 * The hosting activity must implement OnRefreshTicketsListener, or onAttach throws.
 */
public class TicketsFragment extends Fragment {

    //interface
    private OnRefreshTicketsListener onRefreshTicketsListener;
    //UI
    private TextView noTicketsTV, serverErrorTV;
    private SwipeRefreshLayout mSwipe;
    private MultiChoiceHorizontalLayout filterHL;
    private ListView mTicketsListView;
    /**
     * progressDialog covers list loads and is replaced on each one, while loadingPD covers a
     * single ticket fetch started by selectTicket.
     */
    private ProgressDialog progressDialog, loadingPD;
    //components
    private TicketWS ticketWS;
    private LotteryWS lotteryWS;
    private TicketListItemAdapter adapter;
    private View footerView;
    /**
     * Passed to every adapter built in showList and changed in place, each change being followed
     * by notifyDataSetChanged.
     */
    private List<Ticket> mTicketsList = new ArrayList<>();

    //variables
    private boolean loading = false;
    /**
     * Set by a failed list load or a 401 on a detail fetch; while true, neither becoming visible
     * nor scrolling starts a load.
     */
    private boolean error = false;
    /**
     * Filter tab whose data is shown or loading, used to put the selection back if the user taps
     * another tab mid-load.
     */
    private int previousPosition = 0;
    /**
     * Page count reported by the last successful list call; pages keep loading while it is at
     * least currentPage.
     */
    private int totalPages = 0;
    /**
     * Index of the next page to request, sent to the server as a decimal string and reset to 0
     * whenever the list is reloaded from the start.
     */
    private int currentPage = 0;
    private boolean isFragmentInForeground = false;
    private boolean getList = false;
    private int countListRequest = 0;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_tickets, container, false);
        initUI(v);
        // An adapter built for an earlier view is built again on this view's list.
        if (adapter != null) {
            showList();
        }
        // Reapplies the stored visibility now that a context exists, so a fragment that was marked
        // visible before its view existed starts its first load here.
        setFragmentInForeground(isFragmentInForeground);

        return v;
    }

    public void setFragmentInForeground(boolean fragmentInForeground) {
        this.isFragmentInForeground = fragmentInForeground;
        if (fragmentInForeground && getActivity() != null) {
            ((CustomFontApplication) getActivity().getApplication()).getAnalytics().setCurrentScreen(getActivity(), "Mis Boletos", getClass().getSimpleName());
        }
        if (fragmentInForeground && (adapter == null || adapter.getCount() == 0) && !loading && !error && getContext() != null) {
            currentPage = 0;
            Log.i("ONRESUME", "RESULTS FRAGMENT");
            loadTicketList("Todos", "0", false);
        } else if (!fragmentInForeground && progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void initUI(View v) {
        noTicketsTV = (TextView) v.findViewById(R.id.noTicketsTV);
        serverErrorTV = (TextView) v.findViewById(R.id.serverErrorTV);
        mTicketsListView = (ListView) v.findViewById(R.id.ticketsListView);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The footer is added here, before showList sets any adapter, and is removed and re-added
        // as paging ends or the filter changes.
        footerView = inflater.inflate(R.layout.loadmore_layout, null, false);

        mTicketsListView.addFooterView(footerView);

        mTicketsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                selectTicket(position);
            }
        });

        mTicketsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Load the next page once the end of the list comes into view
                if (totalPages >= currentPage && filterHL != null && isFragmentInForeground && !loading && !error && (totalItemCount - visibleItemCount <= firstVisibleItem + 1)) {
                    // totalItemCount includes the footer. With 10 tickets plus the footer and 5
                    // rows visible, the test 11 - 5 <= firstVisibleItem + 1 passes once
                    // firstVisibleItem reaches 5. Because loading turns true as soon as the
                    // request is sent, the many later onScroll calls send no duplicate request.
                    loadTicketList(filterHL.getSelectedText(filterHL.getLastSelectedPosition()), String.format("%d", currentPage), false);
                }
            }
        });

        mSwipe = (SwipeRefreshLayout) v.findViewById(R.id.swiperefresh);
        mSwipe.setColorSchemeResources(R.color.colorPrimary);
        mSwipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing error and both page counters makes the reply to this page 0 request
                // replace the list rather than extend it.
                error = false;
                totalPages = 0;
                currentPage = 0;
                // refresh is true, so no progress dialog is shown on top of the swipe indicator;
                // onSuccess or onError stops the indicator.
                loadTicketList(filterHL.getSelectedText(filterHL.getLastSelectedPosition()), String.format("%d", currentPage), true);
                updateBalance();
                Log.i("ONREFRESH", "LLAMADA");
            }
        });

        filterHL = (MultiChoiceHorizontalLayout) v.findViewById(R.id.tickets_filter_tabs);
        filterHL.drawTabs(Constants.text_game_prize_filter, Constants.ic_game_prize_filter, R.layout.tabs_filter_layout, 0);
        filterHL.defaultSelected(0);
        filterHL.setOnChangeSelectedItemlistener(new MultiChoiceHorizontalLayout.OnChangeSelectedItem() {
            @Override
            public void onChangeSelectedItem(int id, int position, boolean isFirstSelection) {
                // A new tab is only accepted when nothing is loading: the old rows are cleared at
                // once and page 0 of the new filter is requested.
                if (previousPosition != position && !loading && filterHL != null) {
                    error = false;
                    previousPosition = position;
                    currentPage = 0;
                    mTicketsList.clear();
                    adapter.notifyDataSetChanged();
                    loadTicketList(filterHL.getSelectedText(filterHL.getLastSelectedPosition()), String.format("%d", currentPage), false);
                    // The footer may have been removed when the previous filter ran out of pages,
                    // so it is put back for the new one.
                    if (mTicketsListView.getFooterViewsCount() == 0) {
                        mTicketsListView.addFooterView(footerView);
                    }
                } else if (loading) {
                    // A tap during a load is undone by reselecting the previous tab, so the
                    // highlighted filter keeps matching the data on its way.
                    filterHL.defaultSelected(previousPosition, false);
                    Log.i("TICKET", "Todavía está cargando...");
                }
            }
        });
    }

    /**
     * Builds a new adapter over mTicketsList and sends button taps inside a row to the same
     * selectTicket path as row taps.
     */
    public void showList() {
        adapter = new TicketListItemAdapter(getContext(), mTicketsList);
        adapter.setOnButtonViewClickListener(new TicketListItemAdapter.OnButtonViewClickListener() {
            @Override
            public void onViewClick(int position) {
                selectTicket(position);
            }
        });
        mTicketsListView.setAdapter(adapter);
    }

    /**
     * Creates TicketWS and the adapter on first use. When online it sets loading before sending,
     * so the callback will accept the reply; any exception is printed and dropped.
     */
    public void loadTicketList(String selectedText, String page, Boolean refresh) {
        if (ticketWS == null) {
            instantiateTicketWS();
        }
        try {
            if (adapter == null) {
                showList();
            }
            if (Utils.isOnline(getContext(), true)) {
                loading = true;
                // Dismisses any earlier dialog first, so two list loads never leave two dialogs
                // stacked.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Swipe refreshes show their own indicator, and a hidden fragment shows no dialog
                // at all.
                if (!refresh && isFragmentInForeground) {
                    progressDialog = Utils.showLoadingDialog(getContext(), true);
                }

                ticketWS.loadTicketsList(selectedText, page);
            } else if (refresh) {
                // Offline nothing is sent, so no callback would stop the swipe indicator.
                mSwipe.setRefreshing(false);
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Requests user data and, on success, reads the balance through Utils.getBalance and hands it
     * to the host listener. Errors are ignored, and offline no request is made.
     */
    public void updateBalance() {
        ClientWS clientWS;
        clientWS = new ClientWS(getContext());
        clientWS.setOnUserDataListener(new ClientWS.OnUserDataListener() {
            @Override
            public void onSuccess(UserData data) {

                String balance = Utils.getBalance(getContext());

                if (onRefreshTicketsListener != null) {
                    onRefreshTicketsListener.onRefreshTickets(balance);
                }

            }

            @Override
            public void onError(CustomVolleyError error) {

            }
        });

        if (Utils.isOnline(getContext(), true)) {
            clientWS.getUserData();
        }
    }

    /**
     * Fetches full details for the row at position: game ID 1 goes to LotteryWS and every other
     * game to TicketWS, both by ticket ID. loadingPD is only created when none is showing, and the
     * matching callback closes it.
     */
    public void selectTicket(int position) {
        Ticket registro = (Ticket) adapter.getItem(position);
        try {

            if (Utils.isOnline(getContext(), true)) {
                if (loadingPD == null || !loadingPD.isShowing()) {
                    loadingPD = Utils.showLoadingDialog(getContext(), true);
                }

                if (registro.getmGameID() == 1) {
                    if (lotteryWS == null) {
                        instantiateLotteryWS();
                    }

                    lotteryWS.getLotteryByID(Integer.toString(registro.getmTicketID()));
                } else {
                    if (ticketWS == null) {
                        instantiateTicketWS();
                    }

                    ticketWS.getTicketByID(Integer.toString(registro.getmTicketID()));
                }
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
        Log.i("TICKET", Integer.toString(position));
    }

    /**
     * Registers the list and by-ID callbacks on the TicketWS instance, which is only created when
     * none exists yet.
     */
    public void instantiateTicketWS() {
        if (ticketWS == null) {
            ticketWS = new TicketWS(getContext());
        }

        ticketWS.setOnTicketListReadyListener(new TicketWS.OnTicketListReadyListener() {
            @Override
            public void onSuccess(ArrayList<Ticket> ticketList, int pages) {
                // Only a reply to a request this fragment marked as loading is processed.
                if (loading) {
                    loading = false;
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    Log.i("TICKETWS", "onSuccess");
                    mSwipe.setRefreshing(false);
                    serverErrorTV.setVisibility(View.GONE);

                    if (ticketList.size() == 0 && currentPage == 0) {
                        String selected = filterHL.getSelectedText(filterHL.getLastSelectedPosition());
                        String condition = selected.equals("Todos") ? "almacenado" :
                                selected.equals("Premiados") ? "premiado" : String.format("de %s almacenado", selected.toLowerCase());

                        noTicketsTV.setText(String.format(getString(R.string.noTicketsLabel), condition));
                        noTicketsTV.setVisibility(View.VISIBLE);
                        mTicketsListView.setVisibility(View.GONE);
                    } else {
                        noTicketsTV.setVisibility(View.GONE);
                        mTicketsListView.setVisibility(View.VISIBLE);
                        totalPages = pages;
                        // Page 0 replaces the rows and scrolls back to the top; any later page is
                        // appended below the rows already shown.
                        if (currentPage == 0) {
                            mTicketsList.clear();
                            mTicketsList.addAll(ticketList);
                            adapter.notifyDataSetChanged();
                            mTicketsListView.setSelection(0);
                        } else {
                            mTicketsList.addAll(ticketList);
                            adapter.notifyDataSetChanged();
                        }
                    }

                    // Advances even after an empty page. With pages = 2, successes for pages 0, 1
                    // and 2 bring currentPage to 3, which is greater than 2, so the footer goes
                    // and the scroll test stops asking for more.
                    currentPage++;
                    if (currentPage > totalPages) {
                        mTicketsListView.removeFooterView(footerView);
                    }
                }
            }

            @Override
            public void onError(CustomVolleyError err) {
                if (loading) {
                    loading = false;
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // error stays true until a swipe refresh or filter change, so the fragment
                    // does not retry by itself on scroll or visibility.
                    error = true;
                    mSwipe.setRefreshing(false);
                    currentPage = 0;
                    totalPages = 0;
                    mTicketsList.clear();
                    adapter.notifyDataSetChanged();
                    mTicketsListView.setVisibility(View.GONE);

                    // The filter accepts every request, so all pending requests in the shared
                    // Volley queue are cancelled, not only this fragment's.
                    VolleySingleton.getInstance(getContext()).getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
                        @Override
                        public boolean apply(Request<?> request) {
                            return true;
                        }
                    });

                    Log.i("onError", err.getMessage());

                    // 401 shows the authentication alert; 500 and any other code show the server
                    // error label, with an alert for 500 and a toast for the rest.
                    switch (err.getCode()) {
                        case "401":
                            Utils.authenticationAlert(getContext());
                            break;
                        case "500":
                            noTicketsTV.setVisibility(View.GONE);
                            serverErrorTV.setVisibility(View.VISIBLE);
                            Utils.serverErrorAlert(getContext(), false);
                            break;
                        default:
                            noTicketsTV.setVisibility(View.GONE);
                            serverErrorTV.setVisibility(View.VISIBLE);
                            Toast.makeText(getContext(), "Se ha producido un error al cargar el listado", Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            }
        });

        ticketWS.setOnTicketByIdListener(new TicketWS.OnTicketByIDListener() {
            @Override
            public void onSuccess(Ticket registro, CheckedCombination checkedCombination) {
                Log.i("OK", "ID OK");
                Intent intent;
                // Validated tickets open TicketValidatedActivity with the checked combination.
                // Others open the Quiniela preview for game ID 6 or the generic preview, with a
                // one-item date list built from the ticket's date.
                if (registro.isValidated()) {
                    intent = new Intent(getActivity(), TicketValidatedActivity.class);
                    intent.putExtra("ticket", registro);
                    intent.putExtra("checkedCombination", checkedCombination);
                } else {
                    if (registro.getmGameID() == 6) {
                        intent = new Intent(getActivity(), QuinielaTicketPreviewActivity.class);
                    } else {
                        intent = new Intent(getActivity(), TicketPreviewActivity.class);
                    }

                    intent.putExtra("ticket", registro);

                    ArrayList<CustomDate> selectedDates = new ArrayList<>();
                    selectedDates.add(new CustomDate(registro.getmDate()));
                    intent.putExtra("selectedDates", selectedDates);
                }
                startActivity(intent);

                if (loadingPD != null) {
                    loadingPD.dismiss();
                }
            }

            @Override
            public void onError(CustomVolleyError err) {
                Log.i("OnERROR", err.getMessage());

                if (loadingPD != null) {
                    loadingPD.dismiss();
                }

                switch (err.getCode()) {
                    case "401":
                        // Only a 401 sets error, which stops automatic list loading until the user
                        // refreshes or changes the filter.
                        error = true;
                        Utils.authenticationAlert(getContext());
                        break;
                    case "500":
                        Utils.serverErrorAlert(getContext(), false);
                        break;
                    default:
                        Toast.makeText(getContext(), "Se ha producido un error al procesar la solicitud", Toast.LENGTH_SHORT).show();
                        break;
                }


            }
        });
    }

    /**
     * Creates a LotteryWS whose callback opens the validated lottery screen, or for unvalidated
     * lotteries a preview marked as paid with one ReducedLottery of the lottery's number and a
     * ticket count of 1.
     */
    public void instantiateLotteryWS() {
        lotteryWS = new LotteryWS(getContext());
        lotteryWS.setOnLotteryByIDListener(new LotteryWS.OnLotteryByIDListener() {
            @Override
            public void onSuccess(Lottery lottery, CheckedCombination checkedCombination) {
                Intent intent;

                if (lottery.isValidated()) {
                    intent = new Intent(getActivity(), LotteryValidatedActivity.class);
                    intent.putExtra("lottery", lottery);
                    startActivity(intent);
                } else {
                    intent = new Intent(getActivity(), LoteriaTicketPreviewActivity.class);
                    intent.putExtra("paid", true);
                    intent.putExtra("lotteryID", lottery.getLotteryID());
                    intent.putExtra("canceled", lottery.isCanceled());
                    ArrayList<ReducedLottery> selectedLottery = new ArrayList<>();
                    selectedLottery.add(new ReducedLottery(lottery.getNumber(), 1, ""));
                    intent.putExtra("selectedLottery", selectedLottery);
                    intent.putExtra("selectedDate", lottery.getDate());
                    intent.putExtra("ticketPrice", lottery.getPrice());
                    intent.putExtra("totalTickets", 1);
                    startActivity(intent);
                }

                if (loadingPD != null) {
                    loadingPD.dismiss();
                }
            }

            @Override
            public void onError(CustomVolleyError err) {
                if (loadingPD != null) {
                    loadingPD.dismiss();
                }

                switch (err.getCode()) {
                    case "401":
                        error = true;
                        Utils.authenticationAlert(getContext());
                        break;
                    case "500":
                        Utils.serverErrorAlert(getContext(), false);
                        break;
                    default:
                        Toast.makeText(getContext(), "Se ha producido un error al procesar la solicitud", Toast.LENGTH_SHORT).show();
                        break;
                }

            }
        });
    }

    public interface OnRefreshTicketsListener {
        void onRefreshTickets(String balance);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Fails attach with a clearer ClassCastException when the host does not implement the
            // listener.
            onRefreshTicketsListener = (OnRefreshTicketsListener) context;
        } catch (ClassCastException err) {
            throw new ClassCastException(context.toString() + " must implement OnRefreshTicketListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener and cancelling every queued Volley request keeps late replies from
        // reaching a fragment that is no longer attached.
        onRefreshTicketsListener = null;
        VolleySingleton.getInstance(getContext()).getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }

}
