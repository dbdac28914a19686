/*
 * Lists subscriptions under filter tabs and lets the user switch each one on or off or open its
 * details, all through one SubscriptionWS whose three listeners are set in
 * instantiateSubscriptionWS. loadSubscriptionList builds the adapter and the service on demand.
 * Its callbacks refill mSubscriptionList in place and reapply the selected tab's text as the
 * filter. Toggling a switch asks for confirmation, changes the model at once, keeps it in
 * editedSubscription and sends the edit; the change callbacks confirm it or flip it back. Tapping
 * a row fetches that subscription by ID and opens SubscriptionActivity with it.
 */
package com.mirorix.miboleto.tabs;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.mirorix.miboleto.CustomFontApplication;
import com.mirorix.miboleto.R;
import com.mirorix.miboleto.SubscriptionActivity;
import com.mirorix.miboleto.VolleySingleton;
import com.mirorix.miboleto.adapter.SubscriptionListItemAdapter;
import com.mirorix.miboleto.model.CustomVolleyError;
import com.mirorix.miboleto.model.Subscription;
import com.mirorix.miboleto.ui.MultiChoiceHorizontalLayout;
import com.mirorix.miboleto.utils.Constants;
import com.mirorix.miboleto.utils.Utils;
import com.mirorix.miboleto.webservice.SubscriptionWS;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionFragment extends Fragment {

    /**
     * progressDialog covers list loads. loadingPD covers edits and detail fetches, though a list
     * error closes both.
     */
    private ProgressDialog progressDialog, loadingPD;
    private ListView mSubscriptionsListView;

    private SubscriptionListItemAdapter adapter;
    private MultiChoiceHorizontalLayout filterHL;
    private SwipeRefreshLayout mSwipe;
    private TextView noSubscriptionsTV;
    private SubscriptionWS subscriptionWS;
    private boolean isFragmentInForeground = false;
    private List<Subscription> mSubscriptionList;
    /**
     * The last subscription whose change was confirmed while online. The change error callback
     * flips it back. Only one is held, so a second confirmed toggle before the first answer
     * replaces it.
     */
    private Subscription editedSubscription;
    private boolean loading = false;

    public SubscriptionFragment(){
        mSubscriptionList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_subscription, container, false);
        initUI(v);
        // An adapter built before this view existed, for no view or an earlier one, is built
        // again on its list and label.
        if(adapter != null)
            showList();
        // The stored flag is applied again now that the views exist, so a tab already marked as
        // foreground with nothing loaded loads at this point.
        setFragmentInForeground(isFragmentInForeground);
        return v;
    }

    /**
     * Unlike the results tab, this load does not check a pending request. It runs only when the
     * fragment has a context and no adapter exists or it holds nothing.
     */
    public void setFragmentInForeground(boolean fragmentInForeground) {
        isFragmentInForeground = fragmentInForeground;
        if(isFragmentInForeground && getActivity() != null)
            ((CustomFontApplication) getActivity().getApplication()).getAnalytics().setCurrentScreen(getActivity(), "Subscripciones", this.getClass().getSimpleName());
        if(fragmentInForeground) {
            if(adapter == null || adapter.getCount()==0) {// Se carga si no hay ninguna respuesta cacheada
                if(getContext() != null)
                    loadSubscriptionList(false);
            }
        }
        if(!fragmentInForeground) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        }
    }

    public void initUI(View v){
        noSubscriptionsTV = (TextView) v.findViewById(R.id.noSubscriptionsTV);

        mSubscriptionsListView = (ListView) v.findViewById(R.id.subscriptionsListView);

        mSubscriptionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long arg) {
                selectSubscription(position);
            }
        });

        filterHL = (MultiChoiceHorizontalLayout) v.findViewById(R.id.subscriptions_filter_tabs);
        // These are the active-game filter tabs; tab 0 starts selected and its text becomes the
        // adapter's filter string.
        filterHL.drawTabs(Constants.text_game_active_filter, Constants.ic_game_active_filter,R.layout.tabs_filter_layout, 0);
        filterHL.defaultSelected(0);
        filterHL.setOnChangeSelectedItemlistener(new MultiChoiceHorizontalLayout.OnChangeSelectedItem() {
            @Override
            public void onChangeSelectedItem(int id, int position, boolean isFirstSelection) {
                adapter.getFilter().filter(filterHL.getSelectedText(position));
            }
        });

        mSwipe = (SwipeRefreshLayout) v.findViewById(R.id.swiperefresh);
        mSwipe.setColorSchemeResources(R.color.colorPrimary);

        mSwipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {

                // Passing true skips the loading dialog; the list callbacks or the offline branch
                // stop the swipe indicator.
                loadSubscriptionList(true);
                Log.i("ONREFRESH", "LLAMADA");

            }

        });
    }

    public void showList(){
        // Each call builds a new adapter over the same mSubscriptionList, so data loaded earlier
        // survives the rebuild.
        adapter = new SubscriptionListItemAdapter(getContext(), mSubscriptionList, noSubscriptionsTV);
        adapter.setOnSwitchClickListener(new SubscriptionListItemAdapter.OnSwitchClickListener() {
            @Override
            public void onSwitchClick(final int position) {
                // The target state is the opposite of the current one. For example, a subscribed
                // row gives false, which selects the deactivate title and message.
                final boolean state = !((Subscription) adapter.getItem(position)).isSubscribed();
                int title, message;
                if(state){
                    title = R.string.activateSubscriptionTitle;
                    message = R.string.activateSubscriptionLabel;
                } else {
                    title = R.string.deactivateSubscriptionTitle;
                    message = R.string.deactivateSubscriptionLabel;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // The dialog can only be closed with its cancel or OK label, so each switch click
                // ends in one of those two paths.
                builder.setCancelable(false);
                final AlertDialog dialogAD = builder.create();
                final LinearLayout dialogLL = (LinearLayout) dialogAD.getLayoutInflater().inflate(R.layout.alert_dialog, null, false);

                TextView titleTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_titleTV);
                titleTV.setText(title);

                TextView messageTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_messageTV);
                messageTV.setText(message);

                TextView cancelTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_cancelTV);
                cancelTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The model has not changed, so refiltering rebuilds the rows from it and
                        // the switch shows the old state again.
                        adapter.getFilter().filter(filterHL.getSelectedText(filterHL.getLastSelectedPosition()));
                        dialogAD.dismiss();
                    }
                });

                TextView okTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_okTV);
                okTV.setText(getString(android.R.string.ok));
                okTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog closes before the online check, so it goes away even when
                        // nothing is sent.
                        dialogAD.dismiss();
                        if(Utils.isOnline(getContext(), true)) {
                            if(loadingPD == null || !loadingPD.isShowing())
                                loadingPD = Utils.showLoadingDialog(getContext());
                            // The model is changed before the server answers. The success callback
                            // then refilters so the row reflects it; the error callback undoes it.
                            Subscription subscription = (Subscription) adapter.getItem(position);
                            subscription.setSubscribed(state);
                            editedSubscription = subscription;
                            subscriptionWS.editSubscription(subscription);
                        } else {
                            // Offline the model stays untouched, and refiltering restores the
                            // switch to the stored state.
                            adapter.getFilter().filter(filterHL.getSelectedText(filterHL.getLastSelectedPosition()));
                        }
                    }
                });

                dialogAD.setView(dialogLL);
                dialogAD.show();
            }
        });
        // mSubscriptionsListView is assigned in initUI. Before that, the adapter is created
        // without being attached, and onCreateView builds it again once the list exists.
        if(mSubscriptionsListView!=null)
            mSubscriptionsListView.setAdapter(adapter);
    }

    /**
     * The adapter is built before the service so that the list callbacks always have an adapter to
     * fill. Any earlier progress dialog is closed before a new one replaces its reference, and a
     * refresh shows none.
     */
    public void loadSubscriptionList(boolean refresh){
        if(adapter==null){
            showList();
        }
        if(subscriptionWS==null){
            instantiateSubscriptionWS();
        }
        if(Utils.isOnline(getContext(), true)){
            if(progressDialog!=null && progressDialog.isShowing())
                progressDialog.dismiss();
            if(!refresh)
                progressDialog = Utils.showLoadingDialog(getContext(), true);
            loading = true;
            subscriptionWS.loadSubscriptionsList();
        } else if(refresh) {
            // Offline nothing is sent, so no callback would stop the swipe indicator.
            mSwipe.setRefreshing(false);
        }
    }

    /**
     * The subscription is fetched again by its ID before the detail screen opens. Offline nothing
     * happens. The loading dialog appears after the request is queued, and only if loadingPD is
     * not already showing. Exceptions are only printed.
     */
    public void selectSubscription(int position){
        final Subscription registro = (Subscription) adapter.getItem(position);

            try{
                if(Utils.isOnline(getContext(), true)){
                    if(subscriptionWS==null)
                        instantiateSubscriptionWS();
                    subscriptionWS.getSubscriptionByID(Integer.toString(registro.getSubscriptionID()));
                    if(loadingPD == null || !loadingPD.isShowing())
                        loadingPD = Utils.showLoadingDialog(getContext(), true);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
    }


    /**
     * All three listeners belong to one service instance, which is created only while
     * subscriptionWS is null.
     */
    public void instantiateSubscriptionWS(){
        subscriptionWS = new SubscriptionWS(getContext());
        subscriptionWS.setOnSubscriptionByIdListener(new SubscriptionWS.OnSubscriptionByIDListener() {
            @Override
            public void onSuccess(Subscription subscription) {
                Intent intent = new Intent(getActivity(),SubscriptionActivity.class);
                // The fetched subscription goes to the next screen as the extra named
                // "subscription".
                intent.putExtra("subscription", subscription);
                startActivity(intent);
                if(loadingPD!=null)
                    loadingPD.dismiss();
            }

            @Override
            public void onError(CustomVolleyError err) {
                if(loadingPD!=null)
                    loadingPD.dismiss();
                // A fragment that has left its activity has no context to show the error with.
                if(getContext() == null)
                    return;
                switch (err.getCode()) {
                    case "500":
                        Utils.serverErrorAlert(getContext(), false);
                        break;
                    case "401":
                        Utils.authenticationAlert(getContext());
                        break;
                    default:
                        Toast.makeText(getContext(), "Se ha producido un error al intentar cargar el abono", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        });
        subscriptionWS.setOnSubscriptionChangedListener(new SubscriptionWS.OnSubscriptionChangedListener() {
            @Override
            public void onSuccess(boolean state) {
                // The state reported back picks between the activated and deactivated toast.
                if (loadingPD != null)
                    loadingPD.dismiss();
                int message;
                if (state)
                    message = R.string.activatedSubscriptionToast;
                else
                    message = R.string.deactivatedSubscriptionToast;
                // The model was already changed before the request, so refiltering makes the row
                // show the new state.
                adapter.getFilter().filter(filterHL.getSelectedText(filterHL.getLastSelectedPosition()));
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(CustomVolleyError err) {
                if (loadingPD != null)
                    loadingPD.dismiss();
                // The server kept the old state, so the model and the row go back to it.
                editedSubscription.setSubscribed(!editedSubscription.isSubscribed());
                // Refiltering after the flip brings the row back to the restored state.
                adapter.getFilter().filter(filterHL.getSelectedText(filterHL.getLastSelectedPosition()));
                // A fragment that has left its activity has no context to show the error with.
                if (getContext() == null)
                    return;
                switch (err.getCode()) {
                    case "500":
                        Utils.serverErrorAlert(getContext(), false);
                        break;
                    case "401":
                        Utils.authenticationAlert(getContext());
                        break;
                    default:
                        Toast.makeText(getContext(), "Se ha producido un error al intentar modificar el abono", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        });


        subscriptionWS.setOnSubscriptionListReadyListener(new SubscriptionWS.OnSubscriptionListReadyListener() {
            @Override
            public void onSuccess(ArrayList<Subscription> subscriptionList, int pages) {
                // A successful load clears loading, stops the swipe indicator and closes the list
                // dialog before the list is refilled in place.
                loading = false;
                mSwipe.setRefreshing(false);
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                mSubscriptionList.clear();
                mSubscriptionList.addAll(subscriptionList);
                adapter.cloneItems(mSubscriptionList);
                adapter.getFilter().filter(filterHL.getSelectedText(filterHL.getLastSelectedPosition()));
            }

            @Override
            public void onError(CustomVolleyError err) {
                loading = false;
                mSwipe.setRefreshing(false);
                // A list error also closes loadingPD, which may belong to a pending edit or detail
                // fetch.
                if (loadingPD != null && loadingPD.isShowing())
                    loadingPD.dismiss();
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                // The filter accepts every request, so all requests in the shared Volley queue are
                // cancelled, including any pending edit or detail fetch.
                VolleySingleton.getInstance(getContext()).getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
                    @Override
                    public boolean apply(Request<?> request) {
                        return true;
                    }
                });
                Log.i("BALANCEWS", err.getMessage());
                // The list is emptied and refiltered, so no subscriptions from an earlier load
                // stay on screen after an error.
                mSubscriptionList.clear();
                adapter.cloneItems(mSubscriptionList);
                adapter.getFilter().filter(filterHL.getSelectedText(filterHL.getLastSelectedPosition()));
                Log.i("onError", err.getMessage());
                // A fragment that has left its activity has no context to show the error with.
                if(getContext() == null)
                    return;
                // A "500" code shows the server error alert, "401" shows the authentication alert,
                // and any other code shows a short toast.
                switch (err.getCode()){
                    case "500":
                        Utils.serverErrorAlert(getContext(), false);
                        break;
                    case "401":
                        Utils.authenticationAlert(getContext());
                        break;
                    default:
                        Toast.makeText(getContext(), "Se ha producido un error al cargar el listado", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        });
    }
}
