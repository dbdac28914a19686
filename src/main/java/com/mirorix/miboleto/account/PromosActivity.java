/*
 * Shows the user's own promotional code with its value, expiry date and remaining uses, and lets
 * the user share that code or redeem another one. Each onResume fetches the code through PromoWS
 * behind a loading dialog. The listeners registered in initWS then fill the text views, or fall
 * back to a no-code state on error. Redeeming opens a dialog built in promotionalCode, whose OK
 * button calls sendCode. The new-code listener then updates the stored balance and closes the
 * dialog, or marks the input field with the reason for refusal. progressDialog and codeDialog are
 * fields because these callbacks share them.
 */
package com.mirorix.miboleto.account;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mirorix.miboleto.CustomFontApplication;
import com.mirorix.miboleto.R;
import com.mirorix.miboleto.model.CustomVolleyError;
import com.mirorix.miboleto.utils.Utils;
import com.mirorix.miboleto.webservice.PromoWS;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PromosActivity extends AppCompatActivity implements View.OnClickListener {

    private PromoWS promoWS;

    private ProgressDialog progressDialog;

    private EditText codeET;

    /**
     * Replaced each time the redeem dialog is opened; kept in a field so callbacks and onResume
     * can close it.
     */
    private AlertDialog codeDialog;
    private LinearLayout codeDialogLL;

    private TextView tvPromoCode, tvPromoCodeEndDate, tvPromoCodeUses;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promos);
        // Created before initWS attaches the listeners and before the first fetch in onResume.
        promoWS = new PromoWS(this);
        initUI();
        initWS();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((CustomFontApplication) getApplication()).getAnalytics().setCurrentScreen(this, "Promociones", this.getClass().getSimpleName());

        // A redeem dialog left open before a pause is closed on return, since the screen reloads
        // its data.
        if (codeDialog != null && codeDialog.isShowing())
            codeDialog.dismiss();

        if (Utils.isOnline(this,true)) {
            // Fetching on every resume refreshes the remaining uses after returning from another
            // screen, such as the share chooser.
            progressDialog = Utils.showLoadingDialog(this);
            promoWS.getPromoCode();
        }
    }

    @Override
    protected void onPause() {
        // Dismissing on pause stops the spinner from outliving the window; the callbacks check
        // isShowing before dismissing again.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onPause();
    }

    public void initUI() {

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Button share = findViewById(R.id.bShareCode);
        share.setOnClickListener(this);

        Button newCode = findViewById(R.id.bNewCode);
        newCode.setOnClickListener(this);

        tvPromoCode = findViewById(R.id.codProm);
        tvPromoCodeEndDate = findViewById(R.id.codPromEndDate);
        tvPromoCodeUses = findViewById(R.id.codPromUses);
    }

    public void initWS(){
        promoWS.setOnGetCodeListener(new PromoWS.OnGetCodeListener() {
            @Override
            public void onSuccess(String code, String endDate, int total, int used, int importe, int lockCanjeo) {
                // The API date is reparsed only to change its display format. An end date that
                // cannot be parsed falls back to the current date instead of failing the whole
                // update.
                DateFormat dfApi = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                DateFormat dfShown = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

                Date fecha;
                try {
                    fecha = dfApi.parse(endDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                    fecha = new Date();
                }

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                String cadImporte, cadUsos;

                // The amount arrives in cents: importe 150 is formatted as 1.50 and shown as the
                // code followed by "(1.50€)".
                if (code != null && !code.isEmpty()) {
                    final DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
                    // Fixed separators give the same amount text in every locale.
                    otherSymbols.setDecimalSeparator('.');
                    otherSymbols.setGroupingSeparator(',');
                    final DecimalFormat df = new DecimalFormat("0.00", otherSymbols);

                    cadImporte = df.format(importe / 100.0);
                    cadImporte = cadImporte + "€";
                    cadImporte = code + " (" + cadImporte + ")";
                    findViewById(R.id.bShareCode).setVisibility(View.VISIBLE);
                } else {
                    // With no code there is nothing to share, so the share button is hidden.
                    cadImporte = "Sin código";
                    findViewById(R.id.bShareCode).setVisibility(View.GONE);
                }

                // Remaining uses are total minus used, so total 5 and used 2 shows 3.
                cadUsos = String.valueOf(total - used);

                tvPromoCode.setText(cadImporte);
                // The tag holds the bare code so the share text gets it without the amount suffix.
                tvPromoCode.setTag(code);
                tvPromoCodeEndDate.setText(dfShown.format(fecha));
                tvPromoCodeUses.setText(cadUsos);

                // A lock of 1 hides the redeem button; other values leave it as it is, and nothing
                // in this activity makes it visible again.
                if (lockCanjeo == 1) {
                    findViewById(R.id.bNewCode).setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(CustomVolleyError err) {
                Log.i("ERROR", String.format("Codigo: %s, Mensaje: %s", err.getCode(), err.getMessage()));

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // On a failed fetch the screen shows the same no-code state as an empty code.
                findViewById(R.id.bShareCode).setVisibility(View.GONE);
                tvPromoCode.setText("Sin código");
            }
        });

        promoWS.setOnNewPromoCodeListener(new PromoWS.OnNewPromoCodeListener() {
            @Override
            public void onSuccess(int totalSaldo, String amigo, int importe) {

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // The balance arrives in cents and is stored in euros, so 250 becomes 2.5.
                Utils.setBalance(PromosActivity.this, "", totalSaldo / 100.0);

                if (codeDialog != null && codeDialog.isShowing()) {
                    // The keyboard is hidden while the dialog's focused view still exists, since
                    // its window token is needed.
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    final View currentView = codeDialog.getCurrentFocus();
                    if (imm != null && currentView != null) {
                        imm.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
                    }

                    codeDialog.dismiss();
                }

                Toast.makeText(PromosActivity.this, "Código canjeado correctamente", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(CustomVolleyError err) {
                Log.i("ERROR", String.format("Codigo: %s, Mensaje: %s", err.getCode(), err.getMessage()));

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // 409 and 410 mean the code is no longer valid and 403 means it is the user's own
                // code. These are shown on the input field so the user can correct it in place;
                // any other code only shows a toast.
                if ((err.getCode().equals("409") || err.getCode().equals("410")) && codeET != null) {
                    codeET.setError("El código ya no es válido");
                } else if (err.getCode().equals("403")) {
                    codeET.setError("No puedes canjear tu propio código");
                } else {
                    Toast.makeText(PromosActivity.this, "Error al canjear el código", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void promotionalCode() {
        AlertDialog.Builder builder = new AlertDialog.Builder(PromosActivity.this);
        codeDialog = builder.create();

        // Inflated with no parent because setView attaches the layout to the dialog below.
        LayoutInflater inflater = codeDialog.getLayoutInflater();
        codeDialogLL = (LinearLayout) inflater.inflate(R.layout.dialog_promotional_code, null, false);

        // Touching empty space in the dialog hides the keyboard. Returning false lets the touch
        // carry on to normal handling.
        codeDialogLL.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.i("TOUCH", "Layout");
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (codeDialog.getCurrentFocus() != null) imm.hideSoftInputFromWindow(codeDialog.getCurrentFocus().getWindowToken(), 0);
                return false;
            }
        });

        TextView cancelTV = codeDialogLL.findViewById(R.id.alert_dialog_cancelTV);
        cancelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                codeDialog.dismiss();
            }
        });

        codeET = codeDialogLL.findViewById(R.id.codeET);
        codeET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A server error on the field is cleared as soon as the user edits the code.
                codeET.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        TextView okTV = codeDialogLL.findViewById(R.id.alert_dialog_okTV);
        okTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is sent as typed; whether it is accepted is decided by the server's
                // reply.
                String code = codeET.getText().toString();
                sendCode(code);
            }
        });

        codeDialog.setView(codeDialogLL);
        codeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                codeDialog.dismiss();
            }
        });
        codeDialog.show();
    }

    private void sendCode(String code){
        if (Utils.isOnline(this,true)) {
            // The redeem dialog stays open under the spinner until the new-code listener reports a
            // result.
            progressDialog = Utils.showLoadingDialog(this);
            promoWS.newCode(code);
        }
    }

    @Override
    public void onClick(View view) {
        // Both buttons share this handler and are told apart by view id.
        if (view.getId() == R.id.bNewCode) {
            promotionalCode();
        } else if (view.getId() == R.id.bShareCode) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // The share text appends the bare code from the tag set when the code was loaded.
            sendIntent.putExtra(Intent.EXTRA_TEXT, "¡Oye! ¿Has probado esta app? Es GENIAL. Descárgatela ya y canjea mi código amigo ¡Nos darán 1€ para jugar!\n\nSuper fácil. Entra en http://www.lottoapp.example, la instalas y en \"Promociones\" podrás meter el número.\nMi código es " + (tvPromoCode.getTag()));
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, "Compartir..."));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            // Up closes the screen directly because nothing here is waiting to be saved.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
