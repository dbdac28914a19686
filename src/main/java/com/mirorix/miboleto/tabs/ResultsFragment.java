/*
 * Shows a filterable list of results from a web service in a fragment that loads when the host
 * marks it as foreground or when it resumes while foreground. loadResults creates the ResultWS and
 * the adapter on demand. It shows a loading dialog unless a pull-to-refresh started it, and it
 * sets the loading flag. The success or error callback registered in instantiateResultsWS clears
 * that flag, refills mResultsList in place and hands it to the adapter, then reapplies the
 * selected filter tab's text. Tapping a row, or its scrutiny button, opens one of two result
 * screens depending on the row's game ID.
 */
package com.mirorix.miboleto.tabs;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.mirorix.miboleto.CustomFontApplication;
import com.mirorix.miboleto.R;
import com.mirorix.miboleto.VolleySingleton;
import com.mirorix.miboleto.adapter.ResultListItemAdapter;
import com.mirorix.miboleto.model.CustomVolleyError;
import com.mirorix.miboleto.model.Result;
import com.mirorix.miboleto.result.ResultActivity;
import com.mirorix.miboleto.result.ResultLotteryActivity;
import com.mirorix.miboleto.ui.MultiChoiceHorizontalLayout;
import com.mirorix.miboleto.utils.Constants;
import com.mirorix.miboleto.utils.Utils;
import com.mirorix.miboleto.webservice.ResultWS;

import java.util.ArrayList;

public class ResultsFragment extends Fragment{

    private ProgressDialog progressDialog;
    /**
     * Created once in the constructor and kept across view rebuilds. The callbacks clear and
     * refill this same object, so every adapter built on it in showList shares it.
     */
    private ArrayList<Result> mResultsList;
    private ResultListItemAdapter adapter;
    private ListView mResultsListView;
    private MultiChoiceHorizontalLayout filterHL;
    private ResultWS resultWS;
    private SwipeRefreshLayout mSwipe;
    /**
     * Set only by setFragmentInForeground; onResume reloads only while it is true.
     */
    private boolean isFragmentInForeground = false;
    private TextView noResultsTV, noResultsErrorTV;
    /**
     * True from sending a list request until one of its callbacks runs. While it is set, onResume
     * and setFragmentInForeground send no second request.
     */
    private boolean loading = false;

    public ResultsFragment (){
        mResultsList = new ArrayList<Result>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_results, container, false);
        initUI(v);
        // An adapter built for an earlier view is built again on this view's list and label.
        if(adapter != null)
            showList();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(isFragmentInForeground && !loading){
            Log.i("ONRESUME", "RESULTS FRAGMENT");
            loadResults(false);
        }
    }

    @Override
    public void onPause() {
        // Only the dialog is closed here; the request is not cancelled, so its callback still runs
        // later.
        if(progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        super.onPause();
    }


    /**
     * The host calls this to mark the tab as shown or hidden. When shown, the screen is reported
     * to analytics only if the fragment has an activity. A load happens only when no adapter
     * exists or it holds nothing, and no request is pending. When hidden, any loading dialog is
     * closed.
     */
    public void setFragmentInForeground(boolean fragmentInForeground) {
        isFragmentInForeground = fragmentInForeground;
        if(isFragmentInForeground && getActivity() != null)
            ((CustomFontApplication) getActivity().getApplication()).getAnalytics().setCurrentScreen(getActivity(), "Resultados", this.getClass().getSimpleName());
        if(!fragmentInForeground) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        } if(fragmentInForeground){
            if(adapter == null || adapter.getCount()==0){// Se carga si no hay ninguna respuesta cacheada
                if(!loading)
                    loadResults(false);
            }
        }
    }

    public void initUI(View v){
        noResultsTV = (TextView) v.findViewById(R.id.noResultsTV);

        mResultsListView = (ListView) v.findViewById(R.id.resultsListView);

        mResultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long arg) {
                // A row tap passes 0 as preselected, while the scrutiny button in showList passes
                // 2.
                selectResult(position, 0);

            }
        });

        filterHL = (MultiChoiceHorizontalLayout) v.findViewById(R.id.results_filter_tabs);
        // Tab 0 starts selected, and the text of the selected tab is the string handed to the
        // adapter's filter.
        filterHL.drawTabs(Constants.text_game_filter, Constants.ic_game_filter,R.layout.tabs_filter_layout, 0);
        filterHL.defaultSelected(0);
        filterHL.setOnChangeSelectedItemlistener(new MultiChoiceHorizontalLayout.OnChangeSelectedItem() {
            @Override
            public void onChangeSelectedItem(int id, int position, boolean isFirstSelection) {
                // Before the first load there is no adapter, so a tab change is not applied then;
                // the callbacks later filter by the last selected tab.
                if(adapter != null)
                    adapter.getFilter().filter(filterHL.getSelectedText(position));
            }
        });

        mSwipe = (SwipeRefreshLayout) v.findViewById(R.id.swiperefresh);
        mSwipe.setColorSchemeResources(R.color.colorPrimary);

        mSwipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {

                // Passing true skips the loading dialog, because the swipe indicator already shows
                // progress; the callbacks or the offline branch stop it.
                loadResults(true);
                Log.i("ONREFRESH", "LLAMADA");

            }

        });
    }

    public void showList(){
        // Each call replaces the adapter with a new one over the same mResultsList and the current
        // noResultsTV.
        adapter = new ResultListItemAdapter(getContext(),mResultsList, noResultsTV);
        adapter.setOnButtonScrutinyClickListener(new ResultListItemAdapter.OnButtonScrutinyClickListener() {
            @Override
            public void onScrutinyClick(int position) {
                selectResult(position, 2);
            }
        });
        mResultsListView.setAdapter(adapter);
    }

    /**
     * The record is read through the list view at the tapped position. Game ID 1 opens
     * ResultLotteryActivity with only the raffle ID; any other ID opens ResultActivity with raffle
     * ID, date and preselected. Either screen starts only if Utils.isOnline returns true.
     */
    public void selectResult(int position, int preselected){
        Result registro = (Result) mResultsListView.getItemAtPosition(position);

        if(registro.getmGameID()==1){
            Intent intent = new Intent(getActivity(),ResultLotteryActivity.class);
            intent.putExtra("raffleID", registro.getmRaffleID());
            if(Utils.isOnline(getContext(), true))
                startActivity(intent);
        } else {
            Intent intent = new Intent(getActivity(),ResultActivity.class);
            intent.putExtra("raffleID", registro.getmRaffleID());
            intent.putExtra("date", registro.getmDate());
            intent.putExtra("preselected", preselected);
            if(Utils.isOnline(getContext(), true))
                startActivity(intent);
        }


        Log.i("RESULT", Integer.toString(position));
    }



    public void loadResults(boolean refresh){
        if(resultWS==null){
            instantiateResultsWS();
        }
        try{
            if(adapter==null){
                showList();
            }
            if(Utils.isOnline(getContext(), true)){
                // An earlier dialog is closed before its reference is overwritten, so it cannot be
                // left on screen.
                if(progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                 if(!refresh)
                     progressDialog = Utils.showLoadingDialog(getContext(), true);
                // If an exception is thrown before this line, the catch below only prints it and
                // loading stays false.
                loading = true;
                resultWS.loadResultsList();
            } else if(refresh) {
                // Offline nothing is sent, so no callback would stop the swipe indicator.
                mSwipe.setRefreshing(false);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Called only while resultWS is null, so one service instance and its listener are reused for
     * every later load.
     */
    public void instantiateResultsWS(){
        resultWS = new ResultWS(getContext());
        resultWS.setOnResultsListReadyListener(new ResultWS.OnResultsListReadyListener() {
            @Override
            public void onSuccess(ArrayList<Result> resultList) {
                Log.i("SUCCESS", "ok");
                if(progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                loading = false;
                mResultsList.clear();
                mResultsList.addAll(resultList);
                mSwipe.setRefreshing(false);
                // The adapter gets the new items, and then the last selected tab's text is applied
                // again so the visible rows match the current filter.
                adapter.cloneItems(mResultsList);
                adapter.getFilter().filter(filterHL.getSelectedText(filterHL.getLastSelectedPosition()));
            }

            @Override
            public void onError(CustomVolleyError err) {
                if(progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                loading = false;
                // The filter returns true for every request, so this cancels everything in the
                // shared Volley queue, not just the list request.
                VolleySingleton.getInstance(getContext()).getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
                    @Override
                    public boolean apply(Request<?> request) {
                        return true;
                    }
                });
                mSwipe.setRefreshing(false);
                // On error the list is emptied and refiltered, so no earlier results stay visible.
                mResultsList.clear();
                adapter.cloneItems(mResultsList);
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
