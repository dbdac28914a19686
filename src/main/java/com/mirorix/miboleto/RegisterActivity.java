/*
 * Registers a new account from an email, password and password confirmation. registerUser checks
 * the fields locally and, if they pass, opens promotionalCode, a custom dialog asking for an
 * optional promotional code. Both of its links lead to newClient, which shows a loading dialog and
 * calls ClientWS.newClient with the email and password saved by registerUser. The ClientWS
 * listener set in instantiateClientWS handles the reply. On success a confirmation dialog leads to
 * LoginActivity with the email passed along. Errors are mapped by code, and "412" marks the code
 * field in the dialog that is still open.
 */
package com.mirorix.miboleto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.mirorix.miboleto.model.CustomVolleyError;
import com.mirorix.miboleto.utils.Utils;
import com.mirorix.miboleto.webservice.ClientWS;

public class RegisterActivity extends AppCompatActivity {

    private EditText mUserET, mPasswordET, mRepeatPasswordET;
    private Button mRegisterButton,mCancelButton;
    private ClientWS clientWS;
    private CheckBox cbTermyCond;
    private ProgressDialog loadingPD;
    /**
     * Saved by registerUser and read later by newClient and by the success handler, so
     * registerUser must run before any request.
     */
    private String email = "";
    private String password = "";
    /**
     * Rebuilt on every promotionalCode call; onError reads codeDialogLL to flag the code field
     * when the reply is "412".
     */
    private AlertDialog codeDialog;
    private LinearLayout codeDialogLL;
    /**
     * Holds the last code submitted through the OK link.
     */
    private String code = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((CustomFontApplication)getApplication()).getAnalytics().setCurrentScreen(this, "Registro", this.getClass().getSimpleName());
    }

    public void initUI(){
        // Done before any request can be made, so the listener is in place when ClientWS answers.
        instantiateClientWS();

        ViewGroup vg = (ViewGroup)findViewById(R.id.parentLayout);
        // A touch on the background hides the keyboard. Returning false leaves the touch
        // unconsumed, so normal handling goes on.
        vg.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                View focused = getCurrentFocus();
                if(focused != null) {
                    inputMethodManager.hideSoftInputFromWindow(focused.getWindowToken(),0);
                }
                return false;
            }
        });

        mRegisterButton = (Button)findViewById(R.id.register_button);
        mRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerUser();
            }
        });

        mCancelButton = (Button)findViewById(R.id.cancel_button);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        cbTermyCond = (CheckBox) findViewById(R.id.cbTermyCond);
        if(cbTermyCond != null) {
            // Tints the checkbox background white using SRC_IN.
            cbTermyCond.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        }
        findViewById(R.id.tvTermsyCond).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://ticketapp.example/terminos-y-condiciones"));
                startActivity(browserIntent);
            }
        });
        mUserET = (EditText) findViewById(R.id.user);
        mPasswordET = (EditText) findViewById(R.id.password);
        mRepeatPasswordET = (EditText) findViewById(R.id.repeatPassword);
    }

    public void promotionalCode(){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        // The dialog is created first so its own inflater builds the custom layout, which setView
        // attaches later.
        codeDialog = dialogBuilder.create();
        LayoutInflater layoutInflater = codeDialog.getLayoutInflater();
        codeDialogLL = (LinearLayout) layoutInflater.inflate(R.layout.dialog_promotional_code, null,false);

        codeDialogLL.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.i("TOUCH","Layout");
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                View focused = codeDialog.getCurrentFocus();
                if(focused != null) {
                    inputMethodManager.hideSoftInputFromWindow(focused.getWindowToken(),0);
                }
                return false;
            }
        });

        TextView cancelTV = (TextView) codeDialogLL.findViewById(R.id.alert_dialog_cancelTV);
        cancelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                codeDialog.dismiss();
                // This link does not abort registration: it closes the dialog and registers with
                // an empty code.
                newClient("");
            }
        });

        final EditText codeET = (EditText) codeDialogLL.findViewById(R.id.codeET);
        codeET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clears any "invalid code" error as soon as the user edits the field.
                codeET.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        TextView okTV = (TextView) codeDialogLL.findViewById(R.id.alert_dialog_okTV);
        okTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                code = codeET.getText().toString();
                // The dialog stays open while the request runs, so a "412" reply can mark this
                // field and the user can try another code.
                newClient(code);
            }
        });
        codeDialog.setView(codeDialogLL);
        // Back or an outside tap only closes the dialog. Unlike the cancel link, it sends no
        // request.
        codeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                codeDialog.dismiss();
            }
        });
        codeDialog.show();
    }

    public void newClient(String code){
        // Returns silently when the online check fails, without a request or a loading dialog.
        if(!Utils.isOnline(this,true) || !Utils.isOnline(this,true)){
            return;
        }
        // Rebuilds ClientWS if it is missing, so the listener is still attached.
        if(clientWS == null){
            instantiateClientWS();
        }
        // Reuses a dialog that is already showing, so repeated taps on OK do not stack loading
        // dialogs.
        if(loadingPD == null || !loadingPD.isShowing()){
            loadingPD = Utils.showLoadingDialog(this);
        }
        clientWS.newClient(email, password, code);
    }
    public void registerUser(){
        // The checks run in order: terms accepted, no empty field, both passwords equal, then
        // length. Only the first failure shows an alert. Every failure except the terms check
        // clears both password fields.
        boolean invalidData = false;
        email = mUserET.getText().toString();
        password = mPasswordET.getText().toString();
        String repeatPassword = mRepeatPasswordET.getText().toString();
        if(!cbTermyCond.isChecked()){
            Utils.showCustomAlertDialog(this,getString(R.string.title_alertAD),getString(R.string.cb_termsycond_error), getString(android.R.string.ok),false);
            invalidData = true;
        }
        else if (email.isEmpty()||password.isEmpty()||repeatPassword.isEmpty()){
            invalidData = true;
            Utils.showCustomAlertDialog(this, getString(R.string.title_errorAD), getString(R.string.userPasswordRequired), getString(android.R.string.ok), false);
            mPasswordET.setText("");
            mRepeatPasswordET.setText("");
        }
        else if(!password.equals(repeatPassword)){
            invalidData = true;
            Utils.showCustomAlertDialog(this, getString(R.string.title_errorAD), getString(R.string.samePassword), getString(android.R.string.ok), false);
            mPasswordET.setText("");
            mRepeatPasswordET.setText("");
        }
        else if (password.length() < 6 || password.length() > 64){
            invalidData = true;
            Utils.showCustomAlertDialog(this, getString(R.string.title_errorAD), getString(R.string.passwordMinCharacters), getString(android.R.string.ok), false);
            mPasswordET.setText("");
            mRepeatPasswordET.setText("");
        }
        // The code dialog is skipped if the activity is already finishing, since a dialog cannot
        // be shown then.
        if(!invalidData && !isFinishing()) {
            promotionalCode();
        }
    }

    public void instantiateClientWS(){
        clientWS = new ClientWS(this);
        clientWS.setOnNewUserListener(new ClientWS.OnNewUserListener() {
            @Override
            public void onSuccess() {
                if(loadingPD != null && loadingPD.isShowing()){
                    loadingPD.dismiss();
                }

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(RegisterActivity.this);
                // Cancelling the success dialog, for example with back, does the same as OK: it
                // opens LoginActivity with the email and closes this screen.
                dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
                        intent.putExtra("email", email);
                        startActivity(intent);
                        finish();
                    }
                });
                final AlertDialog dialogAD = dialogBuilder.create();
                LayoutInflater layoutInflater = dialogAD.getLayoutInflater();
                LinearLayout dialogLL = (LinearLayout) layoutInflater.inflate(R.layout.alert_dialog, null,false);
                TextView titleTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_titleTV);
                titleTV.setText(getString(R.string.registerAlertTitle));
                TextView messageTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_messageTV);
                messageTV.setText(Html.fromHtml(getString(R.string.registerAlertLabel)));
                TextView cancelTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_cancelTV);
                // INVISIBLE hides the cancel link but keeps its space in the layout, unlike GONE.
                cancelTV.setVisibility(View.INVISIBLE);
                TextView okTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_okTV);
                okTV.setText(getString(android.R.string.ok));
                okTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogAD.dismiss();
                        Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
                        intent.putExtra("email", email);
                        startActivity(intent);
                        finish();
                    }
                });
                dialogAD.setView(dialogLL);
                if(!isFinishing()) {
                    dialogAD.show();
                }
            }

            @Override
            public void onError(CustomVolleyError err) {
                Log.i("ERROR",String.format("Codigo: %s, Mensaje: %s",err.getCode(),err.getMessage()));
                if(loadingPD != null && loadingPD.isShowing()){
                    loadingPD.dismiss();
                }
                // The code is a string. "412" flags the promotional code field, "401", "422" and
                // "500" show server alerts, and any other code shows the server message as a
                // toast.
                if(err.getCode().equals("412")){
                    ((EditText) codeDialogLL.findViewById(R.id.codeET)).setError("C\u00f3digo no v\u00e1lido");
                }
                else if(err.getCode().equals("401")){
                    Utils.serverErrorAlert(RegisterActivity.this,"Lo sentimos, el \u00e1rea geogr\u00e1fica desde donde accede a la aplicaci\u00f3n no est\u00e1 permitida. Solamente se permiten accesos desde Espa\u00f1a. Disculpe las molestias",false);
                }
                else if(err.getCode().equals("422")){
                    Utils.serverErrorAlert(RegisterActivity.this,"Para reactivar su cuenta, escriba a admin@ticketapp.example",false);
                }
                else if(err.getCode().equals("500")){
                    Utils.serverErrorAlert(RegisterActivity.this,false);
                }
                else{
                    Toast.makeText(RegisterActivity.this, err.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
