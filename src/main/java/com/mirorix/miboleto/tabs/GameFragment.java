/*
 * Shows the next draw of six lottery games (jackpot, date and closing-limit label) in a grid, and
 * opens the matching selection screen when a game cell is tapped. A Handler re-runs the raffle
 * web-service call every 30 seconds while the view exists and the fragment is in the foreground.
 * Each reply replaces the full draw list, and populateRafflesFields copies the first draw of each
 * game into a fixed slot of mFirstRafflesList. The slot order is Primitiva, Bonoloto, Gordo,
 * Euromillon, Quiniela, Lottery, which must match each button's child index in the grid, because
 * onClick maps a tap to a slot only through that index. The per-game booleans are cleared when a
 * request starts and set as slots are filled, so taps are ignored until fresh data for that game
 * has arrived.
 */
package com.mirorix.miboleto.tabs;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.gridlayout.widget.GridLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.mirorix.miboleto.CustomFontApplication;
import com.mirorix.miboleto.R;
import com.mirorix.miboleto.VolleySingleton;
import com.mirorix.miboleto.model.CustomDate;
import com.mirorix.miboleto.model.CustomVolleyError;
import com.mirorix.miboleto.model.RaffleListItem;
import com.mirorix.miboleto.selection.SelectLoteriaActivity;
import com.mirorix.miboleto.selection.SelectManualRandomActivity;
import com.mirorix.miboleto.selection.SelectQuinielaActivity;
import com.mirorix.miboleto.utils.Utils;
import com.mirorix.miboleto.webservice.RaffleWS;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GameFragment extends Fragment implements      
        View.OnClickListener {

    /* Constants */
    private static final long TIME = 30000; // millis update
    /* Views */
    //Primitiva
    private TextView mPrimitivaBote, mPrimitivaDate, mPrimitivaLimit;
    //Bonoloto
    private TextView mBonolotoBote, mBonolotoDate, mBonolotoLimit;
    //El Gordo
    private TextView mGordoBote, mGordoDate, mGordoLimit;
    //Euromillon
    private TextView mEuromillonBote, mEuromillonDate, mEuromillonLimit;
    //Quiniela
    private TextView mQuinielaBote, mQuinielaDate, mQuinielaLimit;
    //Lottery
    private TextView mLotteryBote, mLotteryDate, mLotteryLimit;
    //Container
    private GridLayout raffleGL;

    /* Objects */
    private List<RaffleListItem> mRafflesList = new ArrayList<>();
    /**
     * One slot per grid child, indexed 0 to 5 by game; initUI pre-fills it with empty items so the
     * positional set calls in populateRafflesFields have slots to replace.
     */
    private ArrayList<RaffleListItem> mFirstRafflesList = new ArrayList<>();
    private ProgressDialog progressDialog;

    /**
     * Set only by a 401 reply and never cleared here, so after an authentication failure
     * callRaffleWS stops sending requests for the life of this fragment.
     */
    private boolean error = false;
    /**
     * These six flags mark which slots the latest reply has filled; onClick reads them to decide
     * whether a tapped cell has data behind it.
     */
    private boolean primitiva = false;
    private boolean bonoloto = false;
    private boolean gordo = false;
    private boolean euromillon = false;
    private boolean quiniela = false;
    private boolean lottery = false;
    private boolean isFragmentInForeground = true;

    /* WebService */
    private RaffleWS raffleWS;

    /* Loading */
    private boolean loading = false;
    //Timer
    private Handler handler = new Handler();
    /**
     * Each run loads once and then schedules itself again TIME ms later, so one posted task keeps
     * polling until its callbacks are removed from the handler.
     */
    private Runnable task = new Runnable() {
        @Override
        public void run() {
            callRaffleWS(getContext());
            handler.postDelayed(task, TIME);
        }
    };
    
    public GameFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_game2, container, false);

        // Views must be bound before the task runs, since a fast reply writes straight into these
        // TextViews.
        initUI(v);

        // A request left pending by an earlier view would otherwise keep loading true and block
        // every new call. Removing callbacks first keeps just one polling chain alive.
        loading = false;
        handler.removeCallbacksAndMessages(null);
        handler.post(task);

        return v;
    }

    @Override
    public void onDestroyView() {
        // The polling stops with the view it fills; onCreateView starts it again for a new view.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    /**
     * Called from outside with the tab's visibility; it reports the screen to analytics and starts
     * or stops polling to match.
     */
    public void setFragmentInForeground(boolean fragmentInForeground) {
        isFragmentInForeground = fragmentInForeground;
        if (fragmentInForeground && getActivity() != null)
            ((CustomFontApplication) getActivity().getApplication()).getAnalytics()
                    .setCurrentScreen(getActivity(),"Sorteos", getClass().getSimpleName());

        // Without a context there is nothing to load with, so a missing context takes the stop
        // branch just like going to the background.
        if(fragmentInForeground && getContext() != null) {
            loading = false;
            handler.removeCallbacksAndMessages(null);
            handler.post(task);
        } else {
            handler.removeCallbacksAndMessages(null);
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }
    }

    /**
     * Inicialización de los elementos de la UI
     * @param v     Vista principal
     */
    public void initUI(View v) {

        //Primitiva
        mPrimitivaBote = (TextView) v.findViewById(R.id.primitivaBoteTV);
        mPrimitivaDate = (TextView) v.findViewById(R.id.primitivaDateTV);
        mPrimitivaLimit = (TextView) v.findViewById(R.id.primitivaLimitTV);
        //Bonoloto
        mBonolotoBote = (TextView) v.findViewById(R.id.bonolotoBoteTV);
        mBonolotoDate = (TextView) v.findViewById(R.id.bonolotoDateTV);
        mBonolotoLimit = (TextView) v.findViewById(R.id.bonolotoLimitTV);
        //El Gordo
        mGordoBote = (TextView) v.findViewById(R.id.gordoBoteTV);
        mGordoDate = (TextView) v.findViewById(R.id.gordoDateTV);
        mGordoLimit = (TextView) v.findViewById(R.id.gordoLimitTV);
        //Euromillon
        mEuromillonBote = (TextView) v.findViewById(R.id.euromillonBoteTV);
        mEuromillonDate = (TextView) v.findViewById(R.id.euromillonDateTV);
        mEuromillonLimit = (TextView) v.findViewById(R.id.euromillonLimitTV);
        //Quiniela
        mQuinielaBote = (TextView) v.findViewById(R.id.quinielaBoteTV);
        mQuinielaDate = (TextView) v.findViewById(R.id.quinielaDateTV);
        mQuinielaLimit = (TextView) v.findViewById(R.id.quinielaLimitTV);
        //Lottery
        mLotteryBote = (TextView) v.findViewById(R.id.lotteryBoteTV);
        mLotteryDate = (TextView) v.findViewById(R.id.lotteryDateTV);
        mLotteryLimit = (TextView) v.findViewById(R.id.lotteryLimitTV);
        
        //ClickListeners
        v.findViewById(R.id.primitivaButton).setOnClickListener(this);
        v.findViewById(R.id.bonolotoButton).setOnClickListener(this);
        v.findViewById(R.id.gordoButton).setOnClickListener(this);
        v.findViewById(R.id.euromillonButton).setOnClickListener(this);
        v.findViewById(R.id.quinielaButton).setOnClickListener(this);
        v.findViewById(R.id.lotteryButton).setOnClickListener(this);
        
        //Container Layout
        raffleGL = (GridLayout) v.findViewById(R.id.raffleGL);

        // Adds one empty item per grid child. The set(5) calls in populateRafflesFields need at
        // least six entries, so the grid must hold at least six children.
        for (int i = 0; i < raffleGL.getChildCount(); i++) {
            mFirstRafflesList.add(new RaffleListItem());
        }

    }

    /**
     * Llamada al WS con una comprobación de conexión previa
     * @param context   Contexto
     */
    public void callRaffleWS(Context context) {
        // The web-service object is built lazily on the first call and reused afterwards, so its
        // listener is registered only once.
        if (raffleWS == null)
            instantiateRaffleWS(context);
        try {
            // Skips the call when offline, while a request is still in flight, after a 401, or
            // while hidden; the next timer tick tries again.
            if (!Utils.isOnline(context, true) || loading || error || !isFragmentInForeground)
                return;

            // Closes any dialog still open from an earlier call so that showLoadingDialog does not
            // stack a second one on top.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            loading = true;
            // Clearing the game flags lets populateRafflesFields fill every slot again from the
            // new reply, and it disables taps until that reply arrives.
            primitiva = false;
            bonoloto = false;
            gordo = false;
            euromillon = false;
            quiniela = false;
            lottery = false;
            progressDialog = Utils.showLoadingDialog(context, true);
            raffleWS.loadRaffleList();

        } catch (Exception e) {
            // Any exception from the checks or the request is only printed, so one failing tick
            // does not stop the timer.
            e.printStackTrace();
        }
    }

    /**
     * Comunicación con el WebService
     */
    public void instantiateRaffleWS(Context context) {
        raffleWS = new RaffleWS(context);
        raffleWS.setOnRaffleListReadyListener(new RaffleWS.OnRaffleListReadyListener() {
            @Override
            public void onSuccess(ArrayList<RaffleListItem> raffleList) {
                Log.i("RAFFLEWS", "onSuccess");
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                // Clearing loading lets the next timer tick send a new request.
                loading = false;
                mRafflesList.clear();
                mRafflesList.addAll(raffleList);
                // An empty reply leaves the fields showing the previous values.
                if (mRafflesList.size() != 0)
                    populateRafflesFields();

            }

            @Override
            public void onError(CustomVolleyError err) {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                // Clearing loading here lets polling resume after most errors; only the 401 case
                // below also blocks it through the error flag.
                loading = false;
                // The filter accepts every request, so all pending requests in the shared Volley
                // queue are dropped, not only this fragment's.
                VolleySingleton.getInstance(getContext()).getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
                    @Override
                    public boolean apply(Request<?> request) {
                        return true;
                    }
                });
                mRafflesList.clear();
                Log.i("RAFFLEWS", err.getMessage());
                // A fragment that has left its activity has no context to show the error with.
                if (getContext() == null)
                    return;
                // Codes are matched as strings: a 401 shows the authentication alert and stops
                // polling, a 500 shows the server alert, and anything else shows a short toast.
                switch (err.getCode()) {
                    case "401":
                        error = true;
                        Utils.authenticationAlert(getContext());
                        break;
                    case "500":
                        Utils.serverErrorAlert(getContext(), false);
                        break;
                    default:
                        Toast.makeText(getContext(), "Se ha producido un error al cargar el listado", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Actualización de la UI con los datos del listado.
     * Como el servicio devuelve un jsonarray de todos los sorteos en todas las fechas, debemos
     * filtrar por juego y presentar únicamente la siguiente fecha disponible para ese juego.
     */
    private void populateRafflesFields() {

        // Counts only the draws that fill a slot: each entry adds one, and entries that fill
        // nothing take it back out. After six slots are filled, the next entry makes the count 7
        // and ends the loop. For example, with IDs [2, 2, 4], the first 2 sets the count to 1, the
        // second 2 goes to 2 and back to 1, and 4 raises it to 2.
        int count = 0;
        for (RaffleListItem raffle : mRafflesList) {
            count++;
            if (count == 7)
                break;
            // Game ID 2 fills slot 0, and the flag keeps later Primitiva draws from overwriting
            // it. The first draw of each game in the order received is the one shown.
            if (raffle.getmGameID() == 2 && !primitiva) {
                primitiva = true;
                mFirstRafflesList.set(0, raffle);
                raffle.setBoteText(mPrimitivaBote);
                mPrimitivaDate.setText(Utils.dateToString(raffle.getmDate()));
                // An empty limit label hides its view so that no blank line takes up space in the
                // cell.
                if (raffle.getLimitLabel().isEmpty())
                    mPrimitivaLimit.setVisibility(View.GONE);
                else {
                    mPrimitivaLimit.setVisibility(View.VISIBLE);
                    mPrimitivaLimit.setText(raffle.getLimitLabel());
                }
            } else if (raffle.getmGameID() == 4 && !bonoloto) {
                bonoloto = true;
                mFirstRafflesList.set(1, raffle);
                raffle.setBoteText(mBonolotoBote);
                mBonolotoDate.setText(Utils.dateToString(raffle.getmDate()));
                if (raffle.getLimitLabel().isEmpty())
                    mBonolotoLimit.setVisibility(View.GONE);
                else {
                    mBonolotoLimit.setVisibility(View.VISIBLE);
                    mBonolotoLimit.setText(raffle.getLimitLabel());
                }
            } else if (raffle.getmGameID() == 5 && !gordo) {
                gordo = true;
                raffle.setBoteText(mGordoBote);
                mGordoDate.setText(Utils.dateToString(raffle.getmDate()));
                mFirstRafflesList.set(2, raffle);
                if (raffle.getLimitLabel().isEmpty())
                    mGordoLimit.setVisibility(View.GONE);
                else {
                    mGordoLimit.setVisibility(View.VISIBLE);
                    mGordoLimit.setText(raffle.getLimitLabel());
                }
            } else if (raffle.getmGameID() == 3 && !euromillon) {
                euromillon = true;
                raffle.setBoteText(mEuromillonBote);
                mEuromillonDate.setText(Utils.dateToString(raffle.getmDate()));
                mFirstRafflesList.set(3, raffle);
                if (raffle.getLimitLabel().isEmpty())
                    mEuromillonLimit.setVisibility(View.GONE);
                else {
                    mEuromillonLimit.setVisibility(View.VISIBLE);
                    mEuromillonLimit.setText(raffle.getLimitLabel());
                }
            } else if (raffle.getmGameID() == 6 && !quiniela) {
                quiniela = true;
                raffle.setBoteText(mQuinielaBote);
                mQuinielaDate.setText(Utils.dateToString(raffle.getmDate()));
                mFirstRafflesList.set(4, raffle);
                if (raffle.getLimitLabel().isEmpty())
                    mQuinielaLimit.setVisibility(View.GONE);
                else {
                    mQuinielaLimit.setVisibility(View.VISIBLE);
                    mQuinielaLimit.setText(raffle.getLimitLabel());
                }
            } else if (raffle.getmGameID() == 1 && !lottery) {
                lottery = true;
                raffle.setBoteText(mLotteryBote);
                mLotteryDate.setText(Utils.dateToString(raffle.getmDate()));
                mFirstRafflesList.set(5, raffle);
                if (raffle.getLimitLabel().isEmpty())
                    mLotteryLimit.setVisibility(View.GONE);
                else {
                    mLotteryLimit.setVisibility(View.VISIBLE);
                    mLotteryLimit.setText(raffle.getLimitLabel());
                }
            } else {
                // Duplicate draws of an already-filled game, and unknown game IDs, land here and
                // do not count toward the six.
                count--;
            }
        }

        // Blinks the limit labels: each pass fades between transparent and opaque over 250 ms, and
        // with REVERSE mode and 10 repeats it runs 11 passes, alternating direction.
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(250);
        anim.setStartOffset(500);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(10);

        mPrimitivaLimit.startAnimation(anim);
        mBonolotoLimit.startAnimation(anim);
        mGordoLimit.startAnimation(anim);
        mEuromillonLimit.startAnimation(anim);
        mQuinielaLimit.startAnimation(anim);
        mLotteryLimit.startAnimation(anim);

    }

    /**
     * Seleccionar el juego en función de la posición
     */
    public void selectGame(int position) {

        // The position comes from onClick, which has already checked that this slot was filled by
        // the latest reply.
        RaffleListItem raffle = mFirstRafflesList.get(position);
        // A game ID of 0 means the slot holds no usable draw, so nothing is opened.
        if (raffle.getmGameID() == 0) {
            Toast.makeText(getContext(), "Se ha producido un error", Toast.LENGTH_SHORT).show();
            return;
        }

        ArrayList<CustomDate> raffleDatesList = new ArrayList<>();
        ArrayList<Integer> raffleIDList = new ArrayList<>();
        // Collects every draw of the tapped game from the full reply, in reply order, so the next
        // screen can offer all its dates and not only the first.
        for (int i = 0; i < mRafflesList.size(); i++) {
            if (mRafflesList.get(i).getmGameID() == raffle.getmGameID()) {
                //Guardamos DataBaseID del juego Loteria por si hay más de uno
                raffleDatesList.add(new CustomDate(
                        mRafflesList.get(i).getmDate(),
                        mRafflesList.get(i).getmRaffleName(),
                        mRafflesList.get(i).isSpecial()));
                // Only the lottery needs the separate raffle IDs, because it can have several
                // draws in the list.
                if (raffle.getmGameID() == 1)
                    raffleIDList.add(mRafflesList.get(i).getmRaffleID());
            }
        }
        // Preselects the first date collected, which is the same draw whose date is shown in the
        // cell.
        if (!raffleDatesList.isEmpty())
            raffleDatesList.get(0).setSelected(true);

        //Seleccion de juego según id
        Intent intent;
        if (raffle.getmGameID() == 1) { //Loteria
            // Only the lottery path checks the connection before leaving; when offline no screen
            // is opened.
            if(!Utils.isOnline(getContext(), true)) 
                return;
            intent = new Intent(getActivity(), SelectLoteriaActivity.class);
            intent.putIntegerArrayListExtra("raffleIDList", raffleIDList);
        } else if (raffle.getmGameID() == 6) {  //Quiniela
            intent = new Intent(getActivity(), SelectQuinielaActivity.class);
        } else {
            intent = new Intent(getActivity(), SelectManualRandomActivity.class);
            intent.putExtra("gameID", raffle.getmGameID());
        }

        intent.putExtra("gameDatesList", raffleDatesList);
        intent.putExtra("gameDate", raffle.getmDate());
        startActivity(intent);

    }

    /**
     * Click Listener de los grids
     */

    @Override
    public void onClick(View view) {

        // A view that is not a direct child of the grid returns -1, which matches no slot and is
        // ignored below.
        final int position = raffleGL.indexOfChild(view);
        if (!((position == 0 && primitiva)
                || (position == 1 && bonoloto)
                || (position == 2 && gordo)
                || (position == 3 && euromillon)
                || (position == 4 && quiniela)
                || (position == 5 && lottery))) {
            return;
        }

        //Comprobar la fecha de cierre
        RaffleListItem raffle = mFirstRafflesList.get(position);
        Date today = new Date();
        Date closingDate = raffle.getmClosingDate();

        // A draw whose closing date is now or later is still open; the comparison uses the device
        // clock.
        if (closingDate.compareTo(today) >= 0) {
            selectGame(position);
        } else {
            // Building a dialog on a finishing activity would fail to attach, so the tap is
            // dropped.
            if (getActivity().isFinishing())
                return;

            /* Alerta informativa */
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            final AlertDialog dialogAD = builder.create();
            LinearLayout dialogLL = (LinearLayout) dialogAD.getLayoutInflater().inflate(
                    R.layout.alert_dialog, null, false);

            //Título
            TextView titleTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_titleTV);
            titleTV.setText(getString(R.string.title_alertAD));
            //Mensaje
            TextView messageTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_messageTV);
            messageTV.setText(getString(R.string.closedRaffle));
            //Cancelar
            TextView cancelTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_cancelTV);
            // The cancel option is kept in the layout but hidden (not removed), so the accept
            // button stays in its place.
            cancelTV.setVisibility(View.INVISIBLE);
            //Aceptar
            TextView okTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_okTV);
            okTV.setText(getString(R.string.accept));
            okTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogAD.dismiss();
                    // Dismissing reloads the list at once, so the closed draw can be replaced by
                    // the next one without waiting for the timer.
                    callRaffleWS(getContext());
                }
            });
            dialogAD.setView(dialogLL);
            dialogAD.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Cancelling with back or an outside tap reloads in the same way as the accept
                    // button.
                    callRaffleWS(getContext());
                }
            });
            dialogAD.show();
        }

    }

}
