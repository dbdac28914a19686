/*
 * Lets the user view and edit their profile. onCreate binds the form views in initUI, then
 * showData fetches the stored profile through ClientWS and fills the fields in its success
 * callback. Saving runs checkUserData, which validates the form and copies it into the shared user
 * object; only then is that object sent with setUserData. Both requests share progressDialog,
 * which is shown just before a request and dismissed in either callback. The birthday field opens
 * a date picker whose state is kept in bundleDate between openings, and two other buttons open the
 * account deletion and logout screens.
 */
package com.mirorix.miboleto.account;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mirorix.miboleto.CustomFontApplication;
import com.mirorix.miboleto.R;
import com.mirorix.miboleto.TabsActivity;
import com.mirorix.miboleto.model.CustomVolleyError;
import com.mirorix.miboleto.model.UserData;
import com.mirorix.miboleto.utils.Utils;
import com.mirorix.miboleto.webservice.ClientWS;
import com.mirorix.miboleto.webservice.SessionWS;

import java.util.Calendar;
import java.util.Date;

/**
 * The activity is itself the click listener for all three buttons, and onClick tells them apart by
 * view id.
 */
public class UserDataActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Loading dialog for the latest request. Each new request replaces it, so a callback dismisses
     * only the most recent one, and only if it is still showing.
     */
    private ProgressDialog progressDialog;
    private EditText mNameET, mAddressET, mCityET, mSurnameET,
            mProvinceET, mCountryET, mBirthdayET, mPostalCodeET,
            mDNI, mTelephoneET;
    private EditText mPasswordET, mRepeatPasswordET;
    private TextView mMailET;
    private SessionWS sessionWS;
    /**
     * Starts as an empty UserData so checkUserData can fill it even if the profile load has not
     * finished or failed. showData's success callback replaces it with the server copy, so a save
     * sends that object back with the form's edits.
     */
    private UserData user = new UserData();
    private DatePickerDialog birthdayDate;
    /**
     * Stays null until a date is first picked. After that it holds the picker's saved state and
     * switches getBirthdayDate from building a new dialog to restoring the existing one.
     */
    private Bundle bundleDate = null;

    private AlertDialog codeDialog;
    private LinearLayout codeDialogLL;
    private ProgressDialog loadingPD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_data);

        // initUI must run before showData, because showData's callback writes into the views that
        // initUI looks up.
        initUI();
        showData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((CustomFontApplication) getApplication()).getAnalytics()
                .setCurrentScreen(this, "Perfil", getClass().getSimpleName());
    }

    public void initUI() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up arrow enabled here is handled in onOptionsItemSelected, which closes this screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        Button saveButton = (Button) findViewById(R.id.save_button);
        saveButton.setOnClickListener(this);

        Button deleteButton = (Button) findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(this);

        Button changeButton = (Button) findViewById(R.id.change_button);
        changeButton.setOnClickListener(this);

        mMailET = (TextView) findViewById(R.id.mailET);
        mTelephoneET = (EditText) findViewById(R.id.telephoneET);
        mNameET = (EditText) findViewById(R.id.nameET);
        mSurnameET = (EditText) findViewById(R.id.surnameET);
        mDNI = (EditText) findViewById(R.id.dniET);
        mBirthdayET = (EditText) findViewById(R.id.birthdayET);
        // The birthday field is filled only through the picker; tapping it calls getBirthdayDate.
        mBirthdayET.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getBirthdayDate();
            }
        });
        mAddressET = (EditText) findViewById(R.id.addressET);
        mCityET = (EditText) findViewById(R.id.cityET);
        mProvinceET = (EditText) findViewById(R.id.provinceET);
        mCountryET = (EditText) findViewById(R.id.countryET);
        mPostalCodeET = (EditText) findViewById(R.id.postalCodeET);

        mPasswordET = (EditText) findViewById(R.id.newPasswordET);
        mRepeatPasswordET = (EditText) findViewById(R.id.repeatNewPasswordET);
    }

    /**
     * Show a New DatePicker to get the birthday date
     */
    public void getBirthdayDate() {
        // Gives the picker today's date as its default. The same Calendar is then overwritten with
        // the chosen date inside the listener and formatted into the field.
        final Calendar newCalendar = Calendar.getInstance();
        if (bundleDate == null) {
            birthdayDate = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                    newCalendar.set(year, monthOfYear, dayOfMonth);
                    mBirthdayET.setText(Utils.dateToString(newCalendar.getTime()));
                    // Saves the dialog's state after a pick so that later taps restore it instead
                    // of creating a new dialog.
                    bundleDate = birthdayDate.onSaveInstanceState();
                }

            }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
            birthdayDate.show();
            // This runs after show, so an existing birthday moves the picker to that date. The
            // text is read by position: characters 0-1 are the day, 3-4 the month and 6-9 the
            // year. One is subtracted from the month because Calendar months start at zero, so a
            // month written as 03 becomes index 2.
            if (!mBirthdayET.getText().toString().isEmpty()) {
                String birthday = mBirthdayET.getText().toString();
                birthdayDate.updateDate(Integer.parseInt(birthday.substring(6, 10)),
                        Integer.parseInt(birthday.substring(3, 5)) - 1,
                        Integer.parseInt(birthday.substring(0, 2)));
            }
        } else {
            // Only the stored state is applied to the dialog built on the first opening; no new
            // dialog or listener is created here.
            birthdayDate.onRestoreInstanceState(bundleDate);
        }
    }

    public void showData() {
        final ClientWS clientWS = new ClientWS(this);
        clientWS.setOnUserDataListener(new ClientWS.OnUserDataListener() {


            @Override
            public void onSuccess(UserData userData) {
                user = userData;
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                mMailET.setText(user.getEmail());
                mTelephoneET.setText(user.getTelephone());
                mNameET.setText(user.getName());
                mSurnameET.setText(user.getSurname());
                mDNI.setText(user.getDni());
                // The server's birthday is parsed and reformatted only when it is non-empty;
                // otherwise the field keeps its current text.
                if (!user.getBirthday().isEmpty()) {
                    mBirthdayET.setText(Utils.dateToString(Utils.stringToDate(user.getBirthday())));
                }
                mAddressET.setText(user.getAddress());
                mCityET.setText(user.getCity());
                mProvinceET.setText(user.getProvince());
                mPostalCodeET.setText(user.getPostalCode());
                mCountryET.setText(user.getCountry());
            }

            @Override
            public void onError(CustomVolleyError err) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // A load failure is only logged, and the form keeps whatever it already held.
                Log.e("GetUserData", err.getMessage());
            }
        });
        // When offline, no request is sent and no loading dialog appears, so the listener above is
        // never called.
        if (Utils.isOnline(this, true)) {
            progressDialog = Utils.showLoadingDialog(this);
            clientWS.getUserData();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.save_button) {

            // A false result means checkUserData has already shown its own alert. No request is
            // made, and the user fixes the form.
            if (checkUserData()) {
                final ClientWS clientWS = new ClientWS(UserDataActivity.this);

                clientWS.setOnModifyDataListener(new ClientWS.OnModifyDataListener() {
                    @Override
                    public void onSuccess(boolean mandatoryData) {


                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // The success dialog appears only when the server reports mandatoryData as
                        // true and the birthday field is non-empty. Its OK button opens
                        // TabsActivity and finishes this screen.
                        if (mandatoryData && !mBirthdayET.getText().toString().isEmpty()) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(UserDataActivity.this);
                            final AlertDialog dialogAD = builder.create();

                            LinearLayout dialogLL = (LinearLayout) dialogAD.getLayoutInflater().
                                    inflate(R.layout.alert_dialog, null, false);

                            TextView titleTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_titleTV);
                            titleTV.setText(getString(R.string.title_congratulationsAD));
                            TextView messageTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_messageTV);
                            messageTV.setText(getString(R.string.okMandatoryData));
                            TextView cancelTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_cancelTV);
                            // INVISIBLE hides the cancel option but keeps its space in the layout,
                            // so OK is the only way out of the dialog.
                            cancelTV.setVisibility(View.INVISIBLE);

                            TextView okTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_okTV);
                            okTV.setText(getString(android.R.string.ok));
                            okTV.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialogAD.dismiss();
                                    Intent intent = new Intent(UserDataActivity.this, TabsActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            });

                            dialogAD.setView(dialogLL);
                            // Skips showing the dialog if the activity is already closing by the
                            // time the response arrives.
                            if (!isFinishing()) {
                                dialogAD.show();
                            }
                        } else {
                            // Any other successful response shows the mandatory-data alert and
                            // stays on this screen.
                            Utils.showCustomAlertDialog(UserDataActivity.this, getString(R.string.title_alertAD),
                                    getString(R.string.errorMandatoryData),
                                    getString(android.R.string.ok), false);
                        }
                    }

                    @Override
                    public void onError(CustomVolleyError err) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        Log.e("onError", err.getMessage());
                        // The user sees only a generic message, while the error details go to the
                        // log.
                        Toast.makeText(UserDataActivity.this, "Se ha producido un error al procesar la solicitud", Toast.LENGTH_SHORT).show();
                    }
                });
                if (Utils.isOnline(this, true)) {
                    progressDialog = Utils.showLoadingDialog(this);
                    // Sends the user object exactly as checkUserData filled it, including the
                    // password only when one was entered and confirmed.
                    clientWS.setUserData(user);
                }
            }
        } else if (v.getId() == R.id.delete_button) {
            // The delete and logout screens open on top of this one without finishing it, so Back
            // returns here.
            Intent intent = new Intent(this, DeleteAccountActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.change_button) {
            Intent intent = new Intent(this, LogOutActivity.class);
            startActivity(intent);
        }
    }


    /**
     * Check that user's data
     *
     * @return true if all data is correct
     */
    public boolean checkUserData() {
        // Email comes from a non-editable TextView, so it is copied back unchanged from what the
        // server sent.
        user.setEmail(mMailET.getText().toString());
        String telephone = mTelephoneET.getText().toString();
        // A telephone is mandatory. String.matches tests the whole text against the pattern:
        // digits, optionally followed by a dot and more digits. So 600123456 and 600.5 pass, while
        // a value with a plus sign, spaces or dashes is cleared and rejected.
        if(!telephone.isEmpty()){
            if(telephone.matches("\\d+(?:\\.\\d+)?")){
                user.setTelephone(mTelephoneET.getText().toString());
            }else{
                mTelephoneET.setText("");
                Utils.showCustomAlertDialog(this, getString(R.string.title_errorAD),
                        getString(R.string.error_notNumericTelephone), getString(android.R.string.ok), false);
                return false;
            }
        }else{
            Utils.showCustomAlertDialog(this, getString(R.string.title_alertAD),
                    getString(R.string.errorMandatoryData), getString(android.R.string.ok), false);
            return false;
        }

        // The birthday is also mandatory; an empty field goes to the else branch at the end and
        // shows the mandatory-data alert.
        if (!mBirthdayET.getText().toString().equals("")) {
            //Check if the user is 18 years old or over
            Date birthday = Utils.stringToDate(mBirthdayET.getText().toString(), 3);
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.YEAR, -18);
            Date comparation18Day = cal.getTime();
            // A birthday after the cutoff of today minus 18 years is rejected. For example,
            // someone born 17 years ago has a later date than the cutoff, so compareTo returns a
            // positive value, and the field is cleared.
            if (birthday.compareTo(comparation18Day) > 0) {
                mBirthdayET.setText("");
                Utils.showCustomAlertDialog(this, getString(R.string.title_errorAD),
                        getString(R.string.message_under18), getString(android.R.string.ok), false);
                return false;
            } else {
                // After the earlier minus 18, this puts cal 110 years before today (-18 - 92).
                // The birthday is rejected if it is earlier than that.
                cal.add(Calendar.YEAR, -92);
                Date comparation110Day = cal.getTime();
                if (birthday.compareTo(comparation110Day) < 0) {
                    mBirthdayET.setText("");
                    Utils.showCustomAlertDialog(this, getString(R.string.title_errorAD),
                            getString(R.string.message_errorBirthday), getString(android.R.string.ok), false);
                    return false;
                }
            }

            // The password is checked only when either field has text; leaving both blank keeps
            // whatever password the user object already holds. A five-character entry fails the
            // length rule, and two six-character entries that differ fail the match rule; both
            // failures clear both fields.
            if (!mPasswordET.getText().toString().equals("") || !mRepeatPasswordET.getText().toString().equals("")) {
                if (mPasswordET.getText().toString().length() < 6) {
                    Utils.showCustomAlertDialog(this, getString(R.string.title_errorAD),
                            getString(R.string.message_minCharsPassword), getString(android.R.string.ok), false);
                    mPasswordET.setText("");
                    mRepeatPasswordET.setText("");
                    return false;
                } else if (!mPasswordET.getText().toString().equals(mRepeatPasswordET.getText().toString())) {
                    Utils.showCustomAlertDialog(this, getString(R.string.title_errorAD),
                            getString(R.string.error_changePassword), getString(android.R.string.ok), false);
                    mPasswordET.setText("");
                    mRepeatPasswordET.setText("");
                    return false;
                } else {
                    user.setPassword(mPasswordET.getText().toString());
                }
            }



            // The remaining fields are copied only after every check passes. Email and telephone
            // were written earlier, though, so a later failure still leaves those two updated in
            // user.
            user.setBirthday(mBirthdayET.getText().toString());
            user.setName(mNameET.getText().toString());
            user.setSurname(mSurnameET.getText().toString());
            user.setDni(mDNI.getText().toString());
            user.setAddress(mAddressET.getText().toString());
            user.setCity(mCityET.getText().toString());
            user.setPostalCode(mPostalCodeET.getText().toString());
            user.setProvince(mProvinceET.getText().toString());
            user.setCountry(mCountryET.getText().toString());
        } else {
            Utils.showCustomAlertDialog(this, getString(R.string.title_alertAD),
                    getString(R.string.errorMandatoryData), getString(android.R.string.ok), false);
            return false;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow simply finishes this activity and returns to the previous screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
