/*
 * Shows the entry screen, which offers three routes: the login screen, the registration screen, or
 * sign-in through the Facebook SDK. For Facebook, onCreate registers a FacebookCallback on a fresh
 * CallbackManager, and the button starts the SDK login. The SDK's result comes back through
 * onActivityResult, which forwards it to that manager so the callback fires. On success the access
 * token string goes to the backend through FacebookWS while a loading dialog is shown. The
 * FacebookWS listener closes the dialog and then either hands isFullData to
 * Utils.checkMandatoryData or logs out and reports the error.
 */
package com.mirorix.miboleto;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.mirorix.miboleto.model.CustomVolleyError;
import com.mirorix.miboleto.utils.Utils;
import com.mirorix.miboleto.webservice.FacebookWS;

import java.util.Arrays;

public class MainActivity extends AppCompatActivity implements View.OnClickListener{

    private Button mLoginButton, mRegisterButton, mFacebookButton;
    /**
     * Created in configureFacebookLogin before initUI wires any button, so onActivityResult and
     * the Facebook click can rely on it being non-null.
     */
    private CallbackManager callbackManager;
    /**
     * Shared between the place that starts the backend request and both FacebookWS listener
     * methods, which dismiss it only if it is still showing.
     */
    private ProgressDialog loadingPD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // configureFacebookLogin must run before initUI, so the callback is registered before the
        // Facebook button can be pressed.
        configureFacebookLogin();
        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((CustomFontApplication)getApplication()).getAnalytics().setCurrentScreen(this, "Selector Login/Registro/Facebook", this.getClass().getSimpleName());
    }

    public void initUI(){
        mLoginButton = (Button)findViewById(R.id.login_button);
        mLoginButton.setOnClickListener(this);
        mRegisterButton = (Button)findViewById(R.id.register_button);
        mRegisterButton.setOnClickListener(this);
        mFacebookButton = (Button)findViewById(R.id.facebook_button);
        mFacebookButton.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding the SDK login result never reaches the FacebookCallback
        // registered in configureFacebookLogin.
        callbackManager.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onClick(View view) {
        // Stays null for the Facebook button, because that path hands off to the SDK instead of
        // starting an activity. A click from any other view id does nothing.
        Intent intent = null;

        if (view.getId() == R.id.login_button) {
            intent = new Intent(this, LoginActivity.class);
        }
        else if (view.getId() == R.id.register_button) {
            intent = new Intent(this, RegisterActivity.class);
        }
        else if(view.getId() == R.id.facebook_button) {
            // Returns at once; the outcome arrives later through onActivityResult and the
            // registered FacebookCallback.
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile","email"));
        }

        if(intent != null){
            startActivity(intent);
        }
    }

    private void configureFacebookLogin(){
        callbackManager = CallbackManager.Factory.create();
        // Drops any Facebook session left from before, each time the activity is created, so a
        // press always goes through a new SDK login instead of reusing a cached token.
        LoginManager.getInstance().logOut();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                AccessToken accessToken = loginResult.getAccessToken();
                FacebookWS facebookWS = new FacebookWS(MainActivity.this);
                facebookWS.setOnFBLoginListener(new FacebookWS.OnFBLoginListener() {
                    @Override
                    public void onSuccess(boolean isFullData) {
                        if(loadingPD != null && loadingPD.isShowing()){
                            loadingPD.dismiss();
                        }
                        Utils.checkMandatoryData(MainActivity.this,isFullData);
                    }

                    @Override
                    public void onError(CustomVolleyError err) {
                        if(loadingPD != null && loadingPD.isShowing()){
                            loadingPD.dismiss();
                        }
                        // The SDK session is also dropped on a backend failure, so the next press
                        // starts the Facebook login again.
                        LoginManager.getInstance().logOut();
                        // The code is compared as a string. "500" and "401" are silent, "403" gets
                        // a modal alert with the server message, and every other code gets a short
                        // toast.
                        switch (err.getCode()){
                            case "500":
                            case "401":
                                // No message is shown for these codes
                                break;
                            case "403":
                                Utils.showCustomAlertDialog(MainActivity.this, getString(R.string.title_errorAD), err.getMessage(), getString(android.R.string.ok), false);
                                break;
                            default:
                                Toast.makeText(MainActivity.this, err.getMessage(), Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                });
                // The token is sent, and the loading dialog is opened, only when Utils.isOnline(…,
                // true) returns true; otherwise the SDK login succeeds but nothing goes to the
                // backend.
                if(Utils.isOnline(MainActivity.this,true)){
                    facebookWS.loginFB(accessToken.getToken());
                    if(loadingPD == null || !loadingPD.isShowing()){
                        loadingPD = Utils.showLoadingDialog(MainActivity.this);
                    }
                }
            }

            @Override
            public void onCancel() {
                // SDK cancel and error are only logged, so the user sees no message and stays on
                // this screen.
                Log.i("FB","onCancel");
            }

            @Override
            public void onError(FacebookException exception) {
                Log.i("FB","onError");
            }
        });
    }

}
