/*
 * Static helpers for an Android lottery-betting client: they build and sign Volley requests, turn
 * tickets, subscriptions and lottery shares into request bodies, format dates and numbers, and
 * show the app's shared dialogs. The three parse methods each return a CustomParser that pairs a
 * TreeMap with a matching JSONObject. VolleyRequest sends the JSONObject as the body and, when
 * headers are requested, flattens the TreeMap with getStringOfValues and hashes it with the stored
 * token through signature and computeSHAHash. State is shared through two SharedPreferences files:
 * "session" holds token, balance and bankToken, and "push" holds pwToken; the token that
 * setBalance writes is the one VolleyRequest later reads. The dialog helpers cast their Context to
 * Activity and show nothing once that activity is finishing; authenticationAlert, and
 * showLoadingDialog when cancelled, drop every request in the shared VolleySingleton queue.
 */
package com.mirorix.miboleto.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.mirorix.miboleto.MainActivity;
import com.mirorix.miboleto.R;
import com.mirorix.miboleto.TabsActivity;
import com.mirorix.miboleto.VolleySingleton;
import com.mirorix.miboleto.account.UserDataActivity;
import com.mirorix.miboleto.model.CustomParser;
import com.mirorix.miboleto.model.CustomVolleyError;
import com.mirorix.miboleto.model.ReducedLottery;
import com.mirorix.miboleto.model.Subscription;
import com.mirorix.miboleto.model.Ticket;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields; every member is static and works only through the Context, SharedPreferences,
 * Volley queue, views or Typeface it is handed.
 */
public class Utils {

    /**
     * Ends an expired session: it clears all pending network calls, then shows a dialog whose only
     * button restarts the app at MainActivity with an empty back stack. The context must be an
     * Activity, because the cast throws ClassCastException for any other Context.
     */
    public static void authenticationAlert(final Context context) {

        // Showing a dialog on an activity that is already finishing can fail because its window is
        // going away, so in that case the whole method, including the request cancellation, is
        // skipped.
        if(!((Activity) context).isFinishing()) {

            // The filter accepts every request, so all queued and in-flight calls in the shared
            // queue are cancelled and none of their listeners run after the session ends.
            VolleySingleton.getInstance(context.getApplicationContext()).getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true; // -> always true to cancel all request.
                }
            });

            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            final AlertDialog dialogAD = builder.create();
            LinearLayout dialogLL = (LinearLayout) dialogAD.getLayoutInflater().inflate(R.layout.alert_dialog, null, false);
            TextView titleTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_titleTV);
            titleTV.setText(context.getString(R.string.title_alertAD));
            TextView messageTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_messageTV);
            messageTV.setText(context.getString(R.string.errorSession));
            TextView cancelTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_cancelTV);
            // INVISIBLE hides the cancel button but keeps its space in the layout, so the shared
            // alert layout keeps its shape while offering only OK.
            cancelTV.setVisibility(View.INVISIBLE);
            final TextView okTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_okTV);
            okTV.setText(context.getString(android.R.string.ok));

            okTV.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    dialogAD.dismiss();
                    Intent intent = new Intent(context, MainActivity.class);
                    // NEW_TASK together with CLEAR_TASK wipes the existing task, so MainActivity
                    // becomes the only activity and Back cannot return to a screen that needed the
                    // session.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent);
                    ((Activity) context).finish();
                }
            });
            dialogAD.setView(dialogLL);
            // Non-cancelable, so both Back and touches outside are ignored and OK is the only way
            // to leave the dialog.
            dialogAD.setCancelable(false);
            dialogAD.show();
        }
    }

    /**
     * Routes the user according to whether the required profile data is present. True goes
     * straight to TabsActivity. False shows a dialog in which OK opens UserDataActivity, while
     * cancel and Back only close. Every exit of that dialog finishes the calling activity, so the
     * caller is never left on screen.
     */
    public static void checkMandatoryData(final Context context, boolean mandatoryData) {

        if(mandatoryData) {
            Intent intent_tabs = new Intent(context, TabsActivity.class);
            context.startActivity(intent_tabs);
            ((Activity) context).finish();
        }
        else {
            // Only the dialog branch checks isFinishing; the true branch starts TabsActivity
            // unconditionally.
            if (!((Activity) context).isFinishing()) {

                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                final AlertDialog dialogAD = builder.create();
                LinearLayout dialogLL = (LinearLayout) dialogAD.getLayoutInflater().inflate(R.layout.alert_dialog, null, false);
                TextView titleTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_titleTV);
                titleTV.setText(context.getString(R.string.title_alertAD));
                TextView messageTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_messageTV);
                messageTV.setText(context.getString(R.string.errorMandatoryData));
                final TextView cancelTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_cancelTV);
                cancelTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialogAD.dismiss();
                        ((Activity) context).finish();
                    }
                });
                final TextView okTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_okTV);
                okTV.setText(context.getString(android.R.string.ok));

                okTV.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        dialogAD.dismiss();
                        Intent intent = new Intent(context, UserDataActivity.class);
                        context.startActivity(intent);
                        ((Activity) context).finish();
                    }
                });
                dialogAD.setView(dialogLL);
                // Outside touches are ignored, but Back is still allowed to cancel the dialog, and
                // the cancel listener below turns that into finishing the activity.
                dialogAD.setCanceledOnTouchOutside(false);
                // dismiss() called from the buttons does not fire this listener; it runs only for
                // a real cancel such as Back, so finish is never called twice on one path.
                dialogAD.setOnCancelListener(new DialogInterface.OnCancelListener() {
                   @Override
                   public void onCancel(DialogInterface dialog) {
                        ((Activity) context).finish();
                   }
                });
                dialogAD.show();
            }
        }
    }

    /**
     * Returns the SHA-1 digest of the UTF-8 bytes as 40 lowercase hex characters (20 bytes, two
     * characters each). If the digest or the encoding is unavailable, the exception is only logged
     * and null is returned, which then passes through signature to its callers. A null password
     * throws NullPointerException.
     */
    public static String computeSHAHash(String password)
    {
        String SHAHash = null;
        try{
            MessageDigest mdSha1 = MessageDigest.getInstance("SHA-1");
            // getBytes with a charset name declares UnsupportedEncodingException, which is a
            // subclass of IOException; that is why the second catch exists.
            mdSha1.update(password.getBytes("UTF-8"));
            byte[] data = mdSha1.digest();
            SHAHash =convertToHex(data);
        }catch(NoSuchAlgorithmException e){
            Log.e("ERROR", "Error initializing SHA1 message digest");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return SHAHash;
    }

    /**
     * densityDpi divided by 160 is the scale relative to a baseline 160 dpi screen. For example,
     * 38 dp at 480 dpi gives 38 × 3 = 114 px, and 38 dp at 240 dpi gives 57 px after rounding to
     * the nearest pixel.
     */
    public static int convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return Math.round(px);
    }

    /**
     * Writes each byte as exactly two lowercase hex digits, high nibble first, with no separators,
     * so leading zeros are kept: byte 0x05 gives "05" and byte 0xAB gives "ab".
     */
    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte aData : data) {
            // The mask is needed because a negative byte is sign-extended to int before the shift.
            // For example, 0xAB is -85, which becomes 0xFFFFFFAB; shifting gives 0x0FFFFFFA, and
            // masking leaves 0xA.
            int halfbyte = (aData >>> 4) & 0x0F;
            int two_halfs = 0;
            // The loop body runs exactly twice. The first pass appends the high nibble and then
            // loads the low nibble; the test two_halfs++ < 1 is true after the first pass and
            // false after the second.
            do {
                // Values 0 to 9 map to '0' to '9', and values 10 to 15 map to 'a' to 'f'.
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
                halfbyte = aData & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    /**
     * Creates a new, uniquely named empty file inside the app cache's Images folder, with a name
     * that starts with part and ends with ext. A null context returns null instead of throwing. As
     * with File.createTempFile in general, part must be at least three characters, and a null ext
     * gives a ".tmp" suffix.
     */
    public static File createTemporaryFile(Context context, String part, String ext) throws Exception{

        if(context != null) {

            File tempDir = new File(context.getCacheDir(), "Images");
            if (!tempDir.exists()) {
                // The result of mkdir is not checked; if the folder cannot be created,
                // createTempFile fails with an IOException that propagates through the declared
                // throws.
                tempDir.mkdir();
            }

            return File.createTempFile(part, ext, tempDir);
        }

        return null;
    }

    /**
     * Uses type 1, so the result reads day/month/year, for example "05/03/" followed by the
     * four-digit year.
     */
    public static String dateToString(final Date date) {
        return dateToString(date, 1);
    }

    /**
     * Type 1 gives dd/MM/yyyy and type 2 gives yyyy-MM-dd; any other value keeps the no-argument
     * formatter and uses the default locale's short pattern. These type numbers do not match
     * stringToDate's, where type 1 is yyyy-MM-dd. Formatting uses the device's default locale and
     * time zone.
     */
    public static String dateToString(final Date date, final int type){

        SimpleDateFormat formatter = new SimpleDateFormat();

        switch (type){
            case 1:
                formatter = new SimpleDateFormat("dd/MM/yyyy");
                break;
            case 2:
                formatter = new SimpleDateFormat("yyyy-MM-dd");
                break;
        }

        return formatter.format(date);
    }

    /**
     * Double.parseDouble accepts only dot-decimal text such as "1234.5". Non-numeric text throws
     * NumberFormatException and null throws NullPointerException, so callers must pass
     * server-style numbers, not already formatted ones.
     */
    public static String decimalFormat(final String number){
        return decimalFormat(Double.parseDouble(number));
    }

    public static String decimalFormat(final Double number) {
        // The Italian locale groups thousands with dots and uses a comma for decimals, and the
        // default instance keeps at most three fraction digits: 1234.5 becomes "1.234,5" and
        // 2.3456 becomes "2,346".
        NumberFormat nf = NumberFormat.getInstance(Locale.ITALIAN);
        return nf.format(number);
    }

    /**
     * Linear search that returns the first matching index, or -1 when the value is absent or the
     * array is empty. getEuroMillonBetNum treats -1 as "the base count was chosen".
     */
    public static int getArrayIndex(int[]arr,int value) {

        int k=-1;
        for(int i=0;i<arr.length;i++){

            if(arr[i]==value){
                k=i;
                break;
            }
        }
        return k;
    }

    /**
     * Calls equals on each array element, so the elements must be non-null; a null value just
     * never matches and gives -1.
     */
    public static int getArrayIndex(String[] arr, String value) {

        int k = -1;
        for (int i=0;i<arr.length;i++){

            if(arr[i].equals(value)){
                k = i;
                break;
            }
        }
        return k;
    }

    /**
     * Returns the text stored by setBalance, which is already formatted with a decimal comma, or
     * "" if no balance was ever saved.
     */
    public static String getBalance(Context context) {

        SharedPreferences SPParametros = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        return SPParametros.getString("balance", "");
    }

    /**
     * Produces "<Weekday>, <dd> de <Month>", with the Spanish weekday and month names each
     * starting with a capital letter and a zero-padded day number.
     */
    public static String getDateLabel(Date date){

        //get the day of week
        String day = getDayofWeek(date);
        // The length check guards substring: the name helpers return "" for an unmatched Calendar
        // value, and substring(0, 1) on "" would throw StringIndexOutOfBoundsException.
        if(day.length() != 0){
            // Only the first character is uppercased, with the default locale; the rest stays in
            // the helper's lowercase, so "miércoles" becomes "Miércoles".
            day = day.substring(0, 1).toUpperCase().concat(day.substring(1));
        }
        //get the day number
        String dayNumber = getDayNumber(date);
        //get the month
        String month = getMonth(date);
        if(month.length() != 0){
            month = month.substring(0, 1).toUpperCase().concat(month.substring(1));
        }
        return String.format("%s, %s de %s", day, dayNumber, month);
    }

    /**
     * Produces "<dd> de <month> de <yyyy>". Unlike getDateLabel, it has no weekday and leaves the
     * month in lowercase.
     */
    public static String getLotteryDateLabel(Date date){

        //get the day number
        String dayNumber = getDayNumber(date);
        //get the month
        String month = getMonth(date);
        //get the year
        String year = getYear(date);
        return String.format("%s de %s de %s", dayNumber, month, year);
    }

    /**
     * "dd" always pads to two digits, so the 5th of a month gives "05", and it uses the default
     * time zone.
     */
    public static String getDayNumber(Date date){

        SimpleDateFormat formatter = new SimpleDateFormat("dd");
        return formatter.format(date);
    }

    /**
     * Maps Calendar.DAY_OF_WEEK to lowercase Spanish names, accents included. The constants are
     * fixed values, so the result does not depend on which weekday the device locale treats as the
     * first day of the week.
     */
    public static String getDayofWeek(Date date){

        int day;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        day = calendar.get(Calendar.DAY_OF_WEEK);
        String dayofWeek = "";
        switch (day){
            case Calendar.SUNDAY:
                dayofWeek = "domingo";
                break;
            case Calendar.MONDAY:
                dayofWeek = "lunes";
                break;
            case Calendar.TUESDAY:
                dayofWeek = "martes";
                break;
            case Calendar.WEDNESDAY:
                dayofWeek = "miércoles";
                break;
            case Calendar.THURSDAY:
                dayofWeek = "jueves";
                break;
            case Calendar.FRIDAY:
                dayofWeek = "viernes";
                break;
            case Calendar.SATURDAY:
                dayofWeek = "sábado";
                break;
        }
        return dayofWeek;
    }

    /**
     * Counts the single bets in a multiple EuroMillions-style entry. The tables hold how many
     * 5-number sets (6 numbers give 6, 7 give 21, and so on up to 252) and 2-star sets (3, 6, 10)
     * the chosen counts contain, and the result is their product. For example, 7 numbers and 4
     * stars give 21 × 6 = 126 bets.
     */
    public static int getEuroMillonBetNum(int numNums, int numStars){

        int betQt;
        int[] numberOptions = new int[]{6, 7, 8, 9, 10};
        int[] starsOptions  = new int[]{3, 4, 5};
        int[] multiple      = new int[]{6, 21, 56, 126, 252};
        int[] betStars      = new int[]{3, 6, 10};
        int numberIndex     = getArrayIndex(numberOptions, numNums);
        int starsIndex      = getArrayIndex(starsOptions, numStars);

        // Reached when numNums is not 6 to 10, so only the stars multiply; numStars must then be 3
        // to 5. For example, 5 numbers with 2 stars would index betStars at -1 and throw
        // ArrayIndexOutOfBoundsException.
        if (numberIndex == -1) { //5 numbers
            betQt = betStars[starsIndex];
        }
        else if (starsIndex == -1) { //2 stars
            // Here numNums is 6 to 10 and the stars are the base count, so 8 numbers with 2 stars
            // give 56 bets.
            betQt = multiple[numberIndex];
        }
        else{ //more than 5 numbers and 2 stars
            betQt = multiple[numberIndex] * betStars[starsIndex];
        }

        return betQt;
    }

    /**
     * Reads from the separate "push" preferences file and returns "" when nothing is stored,
     * because setPWToken never writes an empty value.
     */
    public static String getPWToken(Context context) {

        SharedPreferences SPParametros  = context.getSharedPreferences("push", Context.MODE_PRIVATE);
        return SPParametros.getString("pwToken", "");
    }

    /**
     * Each double multiplies the bets by 2, each triple by 3, and the two pleno selection counts
     * multiply in as well. For example, 3 doubles, 2 triples and pleno counts 1 and 2 give 8 × 9 ×
     * 1 × 2 = 144. Math.pow works in double, so the value is rounded before the int cast; a result
     * beyond Integer.MAX_VALUE would saturate at that limit.
     */
    public static int getQuinielaMultipleBetNum(int doubles, int triples, int pleno1Selected, int pleno2Selected){

        double multipleBetNum;
        double res = (Math.pow(2, doubles) * Math.pow(3, triples)) * pleno1Selected * pleno2Selected;

        multipleBetNum = Math.round(res);

        return (int) multipleBetNum;
    }

    /**
     * Maps game ids 1 to 6 to display names and returns "" for any other id. The same ids drive
     * the special cases in the parse and display methods: 3 has stars, 5 has a clave and 6 has
     * plenos.
     */
    public static String getGameType(int gameId){

        String gameType = "";

        switch (gameId){
            case 1:
                gameType = "Lotería";
                break;
            case 2:
                gameType = "Primitiva";
                break;
            case 3:
                gameType = "Euromillon";
                break;
            case 4:
                gameType = "Bonoloto";
                break;
            case 5:
                gameType = "Gordo";
                break;
            case 6:
                gameType = "Quiniela";
                break;
        }
        return gameType;
    }

    /**
     * Starts with the Primitiva drawable, so an unknown id still gets an icon; case 2 sets that
     * same value again.
     */
    public static int getIcGameBN(int gameId) {

        int icGameBN = R.drawable.logo_primitiva_bn;

        switch (gameId) {
            case 1:
                icGameBN = R.drawable.logo_loteria_bn;
                break;
            case 2:
                icGameBN = R.drawable.logo_primitiva_bn;
                break;
            case 3:
                icGameBN = R.drawable.logo_euromillones_bn;
                break;
            case 4:
                icGameBN = R.drawable.logo_bonoloto_bn;
                break;
            case 5:
                icGameBN = R.drawable.logo_gordo_bn;
                break;
            case 6:
                icGameBN = R.drawable.logo_quiniela_bn;
                break;
        }

        return icGameBN;
    }

    /**
     * Calendar.MONTH is zero-based, but the switch compares against the Calendar constants, so no
     * offset is needed; the result is the lowercase Spanish month name.
     */
    public static String getMonth(Date date){

        int monthIndex;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        monthIndex = calendar.get(Calendar.MONTH);
        String month = "";
        switch (monthIndex){
            case Calendar.JANUARY:
                month = "enero";
                break;
            case Calendar.FEBRUARY:
                month = "febrero";
                break;
            case Calendar.MARCH:
                month = "marzo";
                break;
            case Calendar.APRIL:
                month = "abril";
                break;
            case Calendar.MAY:
                month = "mayo";
                break;
            case Calendar.JUNE:
                month = "junio";
                break;
            case Calendar.JULY:
                month = "julio";
                break;
            case Calendar.AUGUST:
                month = "agosto";
                break;
            case Calendar.SEPTEMBER:
                month = "septiembre";
                break;
            case Calendar.OCTOBER:
                month = "octubre";
                break;
            case Calendar.NOVEMBER:
                month = "noviembre";
                break;
            case Calendar.DECEMBER:
                month = "diciembre";
                break;
        }
        return month;
    }

    /**
     * Index 3 is labelled "M"; any other index is printed as a plain integer, since %d without the
     * grouping flag adds no separators even in the Italian locale.
     */
    public static String getPlenoDigit(int index) {

        String label;
        if(index == 3){
            label = "M";
        }
        else{
            label = String.format(Locale.ITALIAN, "%d", index);
        }
        return label;
    }

    /**
     * Turns the set of marked pleno positions (0, 1, 2) into a single option code. One position
     * returns the position itself, two or three positions get codes 4 to 13 by which of them are
     * present, and any other size gives 14. For example, [2] gives 2, [0, 2] gives 5 and [1, 2]
     * gives 7. Duplicates still count toward the size: [1, 1] gives 8.
     */
    public static int getPlenoIndex(ArrayList<Integer> positions) {

        int plenoType;
        if(positions.size() == 1){
            plenoType = positions.get(0);
        }
        else if(positions.size() == 2){
            // Two positions: 0 with 1 gives 4, 0 with 2 gives 5, 0 with anything else gives 6, 1
            // with 2 gives 7, 1 with any other value gives 8, and any pair without 0 or 1 gives 9.
            if(positions.contains(0)){
                if(positions.contains(1)){
                    plenoType = 4;
                }
                else if(positions.contains(2)){
                    plenoType = 5;
                }
                else{
                    plenoType = 6;
                }
            }
            else{
                if(positions.contains(1)){
                    if(positions.contains(2)){
                        plenoType = 7;
                    }
                    else{
                        plenoType = 8;
                    }
                }
                else{
                    plenoType = 9;
                }
            }
        }
        else if(positions.size() == 3){
            // Three positions: all of 0, 1 and 2 give 10, 0 and 1 without 2 give 11, 0 without 1
            // gives 12, and any set without 0 gives 13.
            if(positions.contains(0)){
                if(positions.contains(1)){
                    if(positions.contains(2)){
                        plenoType = 10;
                    }
                    else{
                        plenoType = 11;
                    }
                }
                else{
                    plenoType = 12;
                }
            }
            else{
                plenoType = 13;
            }
        }
        else{
            // Reached for an empty list or for four or more positions.
            plenoType = 14;
        }

        return plenoType;
    }

    /**
     * Swaps indices 0 and 1 before the lookup and passes every other index through unchanged, so
     * index 0 reads entry 1 and index 1 reads entry 0. A numBets of 1 selects
     * quiniela_multiple_options and any other count selects quiniela_simple_options. An index past
     * the chosen array's end throws.
     */
    public static String getQuinielaDigit(int index, int numBets) {

        String label;
        int position;
        if(index == 0){
            position = 1;
        }
        else if(index == 1){
            position = 0;
        }
        else{
            position = index;
        }
        if(numBets == 1){
            label = Constants.quiniela_multiple_options[position];
        }
        else{
            label = Constants.quiniela_simple_options[position];
        }
        return label;
    }

    /**
     * Builds a TLSv1.2 context whose trust managers accept only server chains that lead to the
     * single X.509 certificate stored in the raw resource. Any failure while parsing or building
     * the context is printed and null is returned, so callers must null-check. A failure of
     * CertificateFactory.getInstance, or of close, propagates instead.
     */
    public static SSLContext getSSLContext(final Context activityContext) throws Exception {

        InputStream caInput = activityContext.getResources().openRawResource(R.raw.certificado);
        CertificateFactory cf = CertificateFactory.getInstance("X.509");

        TrustManagerFactory tmf;
        SSLContext context;
        try {
            X509Certificate ca = (X509Certificate) cf.generateCertificate(caInput);

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // load(null, null) initializes an empty keystore; setCertificateEntry on a keystore
            // that has not been loaded throws KeyStoreException.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            context = SSLContext.getInstance("TLSv1.2");
            // Null key managers mean no client certificate is offered, and a null SecureRandom
            // lets the provider use its default.
            context.init(null, tmf.getTrustManagers(), null);

        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // The finally block closes the resource stream both on success and on the early null
            // return.
            caInput.close();
        }

        return context;

    }

    /**
     * Defaults to true when setStoredBankToken has never been called.
     */
    public static boolean getStoredBankToken(Context context) {

        SharedPreferences SPParametros = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        return SPParametros.getBoolean("bankToken", true);
    }

    /**
     * Flattens the nested values of a TreeMap into one string for signing, leaving out every key.
     * Child maps are traversed depth-first, and because TreeMap iterates in key order, the output
     * order follows the sorted keys at each level. For example, {A: "x", B: [1, 2], C: {D: "y"}}
     * gives "x12y". Strings are appended as they are and Integers in decimal. JSONArray and
     * ArrayList elements are traversed in order, and any other value type adds nothing.
     */
    public static String getStringOfValues(TreeMap bodyParams) {

        Collection parent = bodyParams.values();
        ArrayList<String> branches = new ArrayList<>();
        branches.clear();
        // Three stacks work together. branches records whether the innermost open container is a
        // TreeMap or an array; iterators holds one iterator for each open TreeMap; arrays holds
        // the remaining elements of each open list. The top marker decides which of the other two
        // stacks the next item comes from.
        branches.add("TreeMap");

        ArrayList<Iterator> iterators = new ArrayList<>();
        Iterator iterator = parent.iterator();
        iterators.add(iterator);

        ArrayList<ArrayList<Object>> arrays = new ArrayList<>();
        String result = "";

        while(branches.size() != 0) {

            Object item;
            // Array case: the head element is taken. When it is the last one, the list and its
            // marker are popped before the item is handled, so an item that is itself a container
            // opens its branch directly above the enclosing one.
            if (branches.get(branches.size() - 1).equals("Array")) {
                item = arrays.get(arrays.size() - 1).get(0);
                if(arrays.get(arrays.size() - 1).size() == 1) {
                    arrays.remove(arrays.size() - 1);
                    branches.remove(branches.size() - 1);
                }
                else{
                    arrays.get(arrays.size() - 1).remove(0);
                }
            }
            else {
                // TreeMap case: an exhausted iterator is popped together with its marker, and the
                // loop continues without handling an item, which resumes the enclosing container.
                if(iterators.get(iterators.size() - 1).hasNext()) {
                    item = iterators.get(iterators.size() - 1).next();
                }
                else{
                    iterators.remove(iterators.size() - 1);
                    branches.remove(branches.size() - 1);
                    continue;
                }
            }

            // Matching uses the exact class, so a Long, Double or Boolean falls to the array
            // branch, produces an empty list and adds nothing. A null value would throw
            // NullPointerException at getClass.
            if(item.getClass().equals(String.class)) {
                result += item;
            }
            else if(item.getClass().equals(Integer.class)) {
                // Formats with the default locale.
                result += String.format("%d", item);
            }
            else if(item.getClass().equals(TreeMap.class)) {
                // Pushing the nested map's iterator means all of its values are visited before the
                // remaining siblings of the outer container.
                branches.add("TreeMap");
                Collection temp = ((TreeMap) item).values();
                Iterator it = temp.iterator();
                iterators.add(it);
            }
            else{
                branches.add("Array");
                ArrayList<Object> listdata = new ArrayList<>();

                if (item.getClass().equals(JSONArray.class)) {
                    JSONArray jArray = (JSONArray) item;
                    if (jArray != null) {
                        for (int i=0;i<jArray.length();i++){
                            try {
                                listdata.add(jArray.get(i));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else if (item.getClass().equals(ArrayList.class)) {
                    // Elements are copied so the traversal can remove them one by one without
                    // changing the caller's list.
                    for (int i = 0; i < ((ArrayList) item).size(); i++) {
                        listdata.add(((ArrayList) item).get(i));
                    }
                }
                // An empty array adds no values, so its branch ends here.
                if (listdata.isEmpty()) {
                    branches.remove(branches.size() - 1);
                } else {
                    arrays.add(listdata);
                }
            }
        }

        return result;
    }

    public static String getYear(Date date){

        int year;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        year = calendar.get(Calendar.YEAR);
        return Integer.toString(year);
    }

    private static boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();

        boolean externalStorageAvailable;
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            // We can read and write the media
            externalStorageAvailable = true;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            externalStorageAvailable = false;
        }

        return externalStorageAvailable;
    }

    public static boolean isOnline(final Context context, boolean showAlert) {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        boolean state;

        state = netInfo != null && netInfo.isConnected();

        if (state == false && showAlert){

            if(!((Activity) context).isFinishing()) {

                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                final AlertDialog dialogAD = builder.create();
                LinearLayout dialogLL = (LinearLayout) dialogAD.getLayoutInflater().inflate(R.layout.alert_dialog, null, false);
                TextView titleTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_titleTV);
                titleTV.setText(context.getString(R.string.title_errorAD));
                TextView messageTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_messageTV);
                messageTV.setText(context.getString(R.string.message_errorDataConnectionAD));
                final TextView cancelTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_cancelTV);
                cancelTV.setVisibility(View.INVISIBLE);
                final TextView okTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_okTV);
                okTV.setText(context.getString(android.R.string.ok));

                okTV.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        dialogAD.dismiss();
                    }
                });
                dialogAD.setView(dialogLL);
                dialogAD.show();
            }
        }

        return state;
    }

    public static boolean isPackageInstalled(String packagename, Context context) {

        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isValidCertificate(String certFilePath) {

        try {
            InputStream caInput = new BufferedInputStream(new FileInputStream(certFilePath));
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) cf.generateCertificate(caInput);
            cert.checkValidity();
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public static ArrayList<Integer> jsonToArrayList(JSONArray jsonArray) {

        ArrayList<Integer> integerArray = new ArrayList<>();

        for (int i=0; i < jsonArray.length(); i++) {
            try {
                integerArray.add(jsonArray.getInt(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return integerArray;
    }

    public static ArrayList<String> jsonToStringArrayList(JSONArray jsonArray) {

        ArrayList<String> stringArray = new ArrayList<>();

        for (int i=0; i < jsonArray.length(); i++) {
            try {
                stringArray.add(jsonArray.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return stringArray;
    }

    /**
     * Converts a ticket into two parallel forms: bodyParams, a TreeMap that VolleyRequest flattens
     * for the signature, and bodyObject, the JSON body that is sent. Both carry the same values,
     * so any field added to one side must also be added to the other. Each combination is keyed by
     * field number: numbers under 1 (or 9 for game 6), stars under 4, clave under 5, plenos under
     * 10 and multiple counts under 6, 7, 11 or 12. FLAG is sent as "Pagado".
     */
    public static CustomParser parseTicketToJson(Ticket ticket, ArrayList<Date> dates, final int FLAG) {

        // Locale.UK keeps ASCII digits whatever the device locale is, and yyyy-MM-dd is the same
        // pattern that stringToDate type 1 reads back.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
        int gameId = ticket.getmGameID();

        final TreeMap bodyParams = new TreeMap();
        String jocker;
        if(ticket.isJoker()) jocker = "1";
        else jocker = "0";
        bodyParams.put("Pagado", String.format("%d", FLAG));
        bodyParams.put("Jocker", jocker);
        bodyParams.put("IDJuego", String.format("%d", ticket.getmGameID()));
        // The amount is sent as whole cents; the int cast truncates instead of rounding, so 1.5
        // gives "150".
        bodyParams.put("Importe", String.format("%d", (int)(ticket.getmAmount() * 100)));
        JSONArray datesJson = new JSONArray();

        JSONArray apuestas = new JSONArray();
        JSONArray apuestasJSON = new JSONArray();

        for (int d=0; d<dates.size(); d++){

            datesJson.put(formatter.format(dates.get(d)));
        }

        bodyParams.put("Fecha", datesJson);

        // The JSONObject map constructor copies the entries present at this point, so "Apuesta",
        // which is added to bodyParams later, does not reach bodyObject by that route and is put
        // into it separately.
        JSONObject bodyObject = new JSONObject(bodyParams);

        try {

            //iterate combinations in a ticket
            for (int i=0; i < ticket.getCombinations().size(); i++){

                // The combination TreeMap uses Integer keys, so getStringOfValues visits them in
                // numeric order 1, 4, 5, 6, 7, 9, 10, 11, 12, with 10 after 9. The JSON side uses
                // the same numbers as string keys.
                TreeMap combination = new TreeMap();
                JSONObject combinationJSON = new JSONObject();
                JSONObject combinationItems = new JSONObject();
                //iterate numbers of one combination
                for (int j=0; j < ticket.getCombinations().get(i).size(); j++){

                    // Each number is keyed by its 1-based position as text: "1", "2", and so on,
                    // in list order.
                    combinationItems.put(String.format("%d", j+1), ticket.getCombinations().get(i).get(j));
                }
                // Game 6 files its picks under field 9 instead of field 1.
                if(gameId == 6){

                    combination.put(9, ticket.getCombinations().get(i));
                    combinationJSON.put("9", combinationItems);
                }
                else{
                    combination.put(1, ticket.getCombinations().get(i));
                    combinationJSON.put("1", combinationItems);
                }

                // Game 3 adds stars under field 4, so getCombinationsStars must have an entry for
                // every combination index.
                if (gameId == 3) {

                    combination.put(4, ticket.getCombinationsStars().get(i));
                    JSONObject combinationStars = new JSONObject();
                    //iterate stars of one combination
                    for (int j=0; j < ticket.getCombinationsStars().get(i).size(); j++){

                        combinationStars.put(String.format("%d", j+1), ticket.getCombinationsStars().get(i).get(j));
                    }
                    combinationJSON.put("4", combinationStars);
                }

                // The clave belongs to the whole ticket, so it is attached only to the first
                // combination.
                if(i == 0 && gameId == 5) {
                    combination.put(5, ticket.getClave());
                    combinationJSON.put("5", new JSONObject().put("1", ticket.getClave()));
                }

                //adding pleno symbols (only for i=0)
                if(i == 0  && gameId == 6){

                    // getPleno15 must hold at least two values; the first two go to JSON keys "1"
                    // and "2" and to a two-element list in the TreeMap.
                    int pleno1 = ticket.getPleno15().get(0);
                    int pleno2 = ticket.getPleno15().get(1);
                    JSONObject plenoJson = new JSONObject();
                    plenoJson.put("1", pleno1);
                    plenoJson.put("2", pleno2);
                    combinationJSON.put("10", plenoJson);

                    ArrayList<Integer> pleno = new ArrayList<>();
                    pleno.clear();
                    pleno.add(pleno1);
                    pleno.add(pleno2);
                    combination.put(10, pleno);
                }

                // Multiple tickets add counts. Game 3 adds only the counts above its base of 5
                // numbers and 2 stars, game 6 always adds both counts under 11 and 12, and every
                // other game adds numBets under 6.
                if(!ticket.isSimple()){
                    if(gameId == 3){
                        if(ticket.getNumNums() > 5) {
                            combination.put(6, ticket.getNumNums());
                            combinationJSON.put("6", new JSONObject().put("1", ticket.getNumNums()));
                        }
                        if(ticket.getNumStars() > 2) {
                            combination.put(7, ticket.getNumStars());
                            combinationJSON.put("7", new JSONObject().put("1", ticket.getNumStars()));
                        }
                    }
                    else if(gameId == 6){
                        combination.put(11, ticket.getNumNums());
                        combinationJSON.put("11", new JSONObject().put("1", ticket.getNumNums()));
                        combination.put(12, ticket.getNumStars());
                        combinationJSON.put("12", new JSONObject().put("1", ticket.getNumStars()));
                    }
                    else{
                        combination.put(6, ticket.getNumBets());
                        combinationJSON.put("6", new JSONObject().put("1", ticket.getNumBets()));
                    }
                }
                // apuestas holds the TreeMaps themselves so getStringOfValues can descend into
                // them, while apuestasJSON holds the JSON twins that go into the body.
                apuestas.put(combination);
                apuestasJSON.put(combinationJSON);
            }
            bodyParams.put("Apuesta", apuestas);
            bodyObject.put("Apuesta", apuestasJSON);

        } catch (JSONException e) {
            // If a put throws, "Apuesta" is added to neither side, and the parser is still
            // returned with the fields built before it.
            e.printStackTrace();
        }

        Log.i("JSON", bodyObject.toString());
        Log.i("bodyParams", bodyParams.toString());

        // CustomParser pairs the signing map with the body; VolleyRequest reads both from it.
        return new CustomParser(bodyParams, bodyObject);
    }

    /**
     * Converts lottery shares (décimos) for one draw into a signing map and a body. Each share
     * becomes Cantidad (quantity), IDSorteo (the same raffleID for every share) and Numero.
     * Because the keys sort alphabetically, each share contributes its quantity, then the raffle
     * id, then the number to the signature string, in list order.
     */
    public static CustomParser parseLotteryToJson(int raffleID, ArrayList<ReducedLottery> reducedLotteries) {

        final TreeMap bodyParams = new TreeMap();
        JSONArray lotteryJsonArray = new JSONArray();
        JSONArray lotteryParamsArray = new JSONArray();

        //iterate reducedLotteries in a ticket
        for (int d=0; d<reducedLotteries.size(); d++){

            final TreeMap lotteryParams = new TreeMap();
            lotteryParams.put("Cantidad", String.format("%d", reducedLotteries.get(d).getmQt()));
            lotteryParams.put("IDSorteo", String.format("%d", raffleID));
            lotteryParams.put("Numero", reducedLotteries.get(d).getmNumber());
            // lotteryParamsArray keeps the TreeMaps for signing, and lotteryJsonArray gets a
            // JSONObject copied from the same map, so both sides hold identical entries.
            lotteryParamsArray.put(lotteryParams);
            JSONObject lotteryObject = new JSONObject(lotteryParams);
            lotteryJsonArray.put(lotteryObject);
        }

        bodyParams.put("decimos", lotteryParamsArray);

        // The body carries only the "decimos" array, with no other top-level fields.
        JSONObject bodyObject = new JSONObject();
        try {
            bodyObject.put("decimos", lotteryJsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.i("JSON", bodyObject.toString());
        Log.i("bodyParams", bodyParams.toString());

        return new CustomParser(bodyParams, bodyObject);
    }

    /**
     * Converts a subscription into a signing map and a body, following the same two-sided pattern
     * as parseTicketToJson. There are differences: numbers always go under field 1, even for game
     * 6, and the multiple, numNums and numStars arguments apply identically to every combination.
     */
    public static CustomParser parseSubscriptionToJson(Subscription subscription, final int multiple, final int numNums, final int numStars) {

        final int gameId = subscription.getmGameID();

        final TreeMap bodyParams = new TreeMap();

        // An empty name falls back to the game type text, so "Nombre" is never empty as long as
        // that type is set.
        bodyParams.put("Nombre", subscription.getName().isEmpty() ? subscription.getmGameType() : subscription.getName());
        bodyParams.put("IDJuego", String.format("%d", gameId));
        // Whole cents with truncation, as in parseTicketToJson.
        bodyParams.put("Importe", String.format("%d", (int)(subscription.getmAmount() * 100)));
        bodyParams.put("DiaAlerta", subscription.getSelectedDaysString());
        // Here Jocker is an Integer, not a string, so the JSON body gets a number while
        // getStringOfValues still prints "1" or "0".
        bodyParams.put("Jocker", subscription.hasJoker() ? 1 : 0);
        // "IDBoleto" is sent only when the subscription is linked to a ticket, that is, when its
        // id is non-zero.
        if(subscription.getmTicketID() != 0) {
            bodyParams.put("IDBoleto", String.format(Locale.ITALIAN, "%d", subscription.getmTicketID()));
        }

        JSONArray apuestas = new JSONArray();
        JSONArray apuestasJSON = new JSONArray();

        // The map is copied now, so "Combinacion" is added to bodyObject separately below.
        JSONObject bodyObject = new JSONObject(bodyParams);

        try {

            //iterate combinations in a subscription
            for (int i=0; i < subscription.getCombinations().size(); i++){

                TreeMap combination = new TreeMap();
                JSONObject combinationJSON = new JSONObject();
                JSONObject combinationItems = new JSONObject();
                //iterate numbers of one combination
                for (int j=0; j < subscription.getCombinations().get(i).size(); j++){

                    combinationItems.put(String.format("%d",j+1), subscription.getCombinations().get(i).get(j));
                }

                combination.put(1, subscription.getCombinations().get(i));
                combinationJSON.put("1", combinationItems);

                if (gameId == 3) {

                    combination.put(4, subscription.getCombinationsStars().get(i));
                    JSONObject combinationStars = new JSONObject();
                    //iterate stars of one combination
                    for (int j=0; j < subscription.getCombinationsStars().get(i).size(); j++){

                        combinationStars.put(String.format("%d",j+1), subscription.getCombinationsStars().get(i).get(j));
                    }
                    combinationJSON.put("4", combinationStars);
                }

                if(i == 0 && gameId == 5) {
                    combination.put(5, subscription.getClave());
                    combinationJSON.put("5", new JSONObject().put("1", subscription.getClave()));
                }

                // Field 6 can be written twice: when multiple is non-zero and numNums exceeds 5,
                // the later put leaves numNums in field 6 on both sides.
                if(multiple != 0){
                    combination.put(6, multiple);
                    combinationJSON.put("6", new JSONObject().put("1", multiple));
                }

                if(numNums > 5){
                    combination.put(6, numNums);
                    combinationJSON.put("6", new JSONObject().put("1", numNums));
                }

                if(numStars > 2){
                    combination.put(7, numStars);
                    combinationJSON.put("7", new JSONObject().put("1", numStars));
                }

                apuestas.put(combination);
                apuestasJSON.put(combinationJSON);
            }
            bodyParams.put("Combinacion", apuestas);

            bodyObject.put("Combinacion", apuestasJSON);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.i("JSON", bodyObject.toString());
        Log.i("bodyParams", bodyParams.toString());

        return new CustomParser(bodyParams, bodyObject);
    }

    /**
     * Stores the session token and the display balance. token must be non-null, since isEmpty is
     * called on it; an empty token keeps the stored one, and a null balance keeps the stored
     * balance. The balance is saved as Italian text with two decimals, so 12.5 becomes "12,50".
     * apply writes to disk in the background, but getBalance sees the new value at once.
     */
    public static void setBalance(Context context, String token, Double balance) {

        SharedPreferences SPParametros = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = SPParametros.edit();

        if(!token.isEmpty()) {
            editor.putString("token", token);
        }

        if(balance != null) {
            editor.putString("balance", String.format(Locale.ITALIAN, "%.2f", balance));
        }

        editor.apply();
    }

    /**
     * Overwrites the flag that getStoredBankToken reads; an unset flag reads as true.
     */
    public static void setStoredBankToken(Context context, boolean state) {

        SharedPreferences SPParametros = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = SPParametros.edit();

        editor.putBoolean("bankToken", state);

        editor.apply();
    }

    /**
     * A null or empty token leaves the previous one in place, so getPWToken keeps returning the
     * last real value.
     */
    public static void setPWToken(Context ctx, String pwToken) {

        SharedPreferences SPParametros = ctx.getSharedPreferences("push", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = SPParametros.edit();

        if(pwToken != null && !pwToken.isEmpty()) {
            editor.putString("pwToken", pwToken);
        }

        editor.apply();
    }

    /**
     * The layout flags let the activity content extend under the status bar while keeping insets
     * stable. On Lollipop and later the bar is also made transparent;
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is required for setStatusBarColor to have any effect.
     * Earlier versions get only the layout flags.
     */
    public static void setTransparentStatusBar(Activity activity) {

        Window window = activity.getWindow();

        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(activity, android.R.color.transparent));
        }
    }

    /**
     * Appends views to combinationsLayout without clearing it. For each combination it adds a bet
     * label, then rows of at most six 38 dp number squares, then the stars, which start on a new
     * row, also six per row. For example, 8 numbers and 2 stars give a label, a row of 6, a row of
     * 2 and a star row of 2. A non-null combinationStars needs an entry for every combination. For
     * game 5, a single clave row follows all combinations.
     */
    public static void showCombinations(Context context, int gameID, LinearLayout combinationsLayout, ArrayList<ArrayList<Integer>> combinations, ArrayList<ArrayList<Integer>> combinationStars, final int clave) {

        //params for the root Layout ---->> combinationsLayout
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins are raw pixels, while the cell sizes are converted from dp, so the spacing does
        // not scale with screen density.
        lp.setMargins(0, 10, 0, 0);

        //params for the child Layout
        LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, convertDpToPixel(38, context));
        llparams.setMargins(5, 0, 5, 0);

        //TextView parameters
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(convertDpToPixel(38, context), convertDpToPixel(38, context));
        lp2.setMargins(5, 0, 5, 0);

        LinearLayout.LayoutParams tv_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tv_params.setMargins(10, 10,10, 10);

        for(int i=1; i<=combinations.size(); i++) {

            final ArrayList<Integer> combination = combinations.get(i-1);
            //number of combination
            TextView betTV = new TextView(context);
            // A lone combination gets the plain label; otherwise each label is numbered with the
            // 1-based i.
            if(combinations.size() == 1){
                betTV.setText(R.string.betLabel);
            }
            else{
                betTV.setText(String.format(context.getString(R.string.betLabel_withNumber), i));
            }
            betTV.setGravity(Gravity.CENTER_HORIZONTAL);
            betTV.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
            combinationsLayout.addView(betTV, lp);

            LinearLayout combinationLayout = new LinearLayout(context);
            combinationLayout.setGravity(Gravity.CENTER);
            combinationsLayout.addView(combinationLayout,lp);

            for (int j=0; j<combination.size(); j++) {
                //6 numbers per row
                if (j != 0 && j % 6 == 0) {

                    combinationLayout = new LinearLayout(context);
                    combinationLayout.setGravity(Gravity.CENTER);
                    combinationsLayout.addView(combinationLayout, lp);

                }
                final TextView number = new TextView(context);
                number.setText(String.format("%d", combination.get(j)));
                number.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                number.setBackgroundResource(R.color.colorPrimary);
                number.setTextColor(Color.WHITE);
                number.setGravity(Gravity.CENTER);
                combinationLayout.addView(number, lp2);
            }
            if (combinationStars != null) {

                ArrayList<Integer> stars = combinationStars.get(i-1);
                for (int j=0; j<stars.size(); j++) {

                    //stars start on a new row, 6 per row
                    if (j % 6 == 0) {

                        combinationLayout = new LinearLayout(context);
                        combinationLayout.setGravity(Gravity.CENTER);
                        combinationsLayout.addView(combinationLayout, lp);

                    }
                    TextView star = new TextView(context);
                    star.setText(String.format("%d", stars.get(j)));
                    star.setBackgroundResource(R.drawable.star);
                    star.setTextColor(Color.WHITE);
                    star.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    star.setGravity(Gravity.CENTER);
                    combinationLayout.addView(star, lp2);
                }
            }
        }

        // The clave row uses the clave argument directly; other games ignore that argument.
        if(gameID == 5){
            LinearLayout claveLayout = new LinearLayout(context);
            claveLayout.setOrientation(LinearLayout.HORIZONTAL);
            claveLayout.setGravity(Gravity.CENTER);

            final TextView claveLabel = new TextView(context);
            claveLabel.setText("Clave: ");
            claveLabel.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
            claveLabel.setGravity(Gravity.CENTER);

            final TextView claveTV = new TextView(context);
            claveTV.setText(String.format("%d", clave));
            claveTV.setBackgroundResource(R.color.yellow);
            claveTV.setTextColor(Color.WHITE);
            claveTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            claveTV.setGravity(Gravity.CENTER);

            claveLayout.addView(claveLabel, tv_params);
            claveLayout.addView(claveTV, lp2);

            combinationsLayout.addView(claveLayout, lp);
        }
    }

    /**
     * Shows the shared alert layout with caller-supplied texts and a single visible button. OK
     * closes the dialog and, when finishActivity is true, finishes the activity. Outside touches
     * are ignored, but Back still closes the dialog, and because there is no cancel listener that
     * path never finishes the activity.
     */
    public static void showCustomAlertDialog(Context context, String title, String message, String ok, final boolean finishActivity) {

        if(!((Activity) context).isFinishing()) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            final AlertDialog dialogAD = builder.create();
            LinearLayout dialogLL = (LinearLayout) dialogAD.getLayoutInflater().inflate(R.layout.alert_dialog, null, false);
            TextView titleTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_titleTV);
            titleTV.setText(title);
            TextView messageTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_messageTV);
            messageTV.setText(message);
            TextView cancelTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_cancelTV);
            cancelTV.setVisibility(View.INVISIBLE);
            final TextView okTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_okTV);
            okTV.setText(ok);
            final Context finalContext = context;
            okTV.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    dialogAD.dismiss();
                    if(finishActivity){
                        ((Activity) finalContext).finish();
                    }
                }
            });
            dialogAD.setView(dialogLL);
            dialogAD.setCanceledOnTouchOutside(false);
            dialogAD.show();
        }
    }

    /**
     * Shows a spinner-only dialog, or returns null when the activity is finishing, so callers must
     * null-check before dismissing. The content view is replaced with the app's progress layout on
     * a transparent background. With cancel true, Back closes it and cancels every request in the
     * shared queue, including requests started by other screens.
     */
    public static ProgressDialog showLoadingDialog(Context context, boolean cancel) {

        ProgressDialog loadingPD = null;

        if(!((Activity) context).isFinishing()) {

            // Passing cancelable false here keeps the default non-cancelable; the branch below
            // changes that only when asked.
            loadingPD = ProgressDialog.show(context, null, null, true, false);
            loadingPD.setContentView(R.layout.progress_dialog);
            loadingPD.getWindow().setBackgroundDrawableResource(R.color.transparent);
            if (cancel) {
                loadingPD.setCancelable(true);
                final Context finalContext = context;
                loadingPD.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        VolleySingleton.getInstance(finalContext.getApplicationContext()).getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
                            @Override
                            public boolean apply(Request<?> request) {
                                return true; // -> always true to cancel all request.
                            }
                        });
                    }
                });
            }
        }
        return loadingPD;
    }

    /**
     * Non-cancelable by default, so the caller must dismiss it.
     */
    public static ProgressDialog showLoadingDialog(Context context) {
        return showLoadingDialog(context, false);
    }

    /**
     * VolleyRequest uses this overload, hashing the flattened values, then Constants.key, then the
     * token, in that order. It returns null when hashing fails.
     */
    public static String signature(String values, String token){

        return computeSHAHash(values + Constants.key + token);
    }

    /**
     * Returns null for an empty token, and a null map is replaced by "[]". It hashes the JSON text
     * of the map, keys included, so its result differs from the String overload for the same map.
     * A null token throws on equals.
     */
    public static String signature(TreeMap map, String token) {

        if(!token.equals("")) {

            String concat;
            if (map != null) {

                Log.i("Treemap", map.toString());
                concat = new JSONObject(map).toString() + Constants.key + token;
            } else {
                concat = "[]" + Constants.key + token;
            }
            return computeSHAHash(concat);
        }
        else return null;
    }

    /**
     * Same scheme as the TreeMap overload, using the object's current JSON text.
     */
    public static String signature(JSONObject object, String token) {

        if(!token.equals("")) {

            String concat;
            if (object != null) {
                concat = object.toString() + Constants.key + token;
            } else {
                concat = "[]" + Constants.key + token;
            }
            return computeSHAHash(concat);
        }
        else return null;
    }

    /**
     * Uses type 1, which reads yyyy-MM-dd, the same pattern the parse methods use for dates.
     */
    public static Date stringToDate(final String string) {

        return stringToDate(string, 1);
    }

    /**
     * Type 1 reads yyyy-MM-dd, type 2 adds HH:mm, and any other value reads dd/MM/yyyy, all with
     * Locale.UK. Unparseable text returns null. The formatter is lenient, so an out-of-range field
     * such as month 13 rolls over instead of failing, and text after a valid match is ignored.
     */
    public static Date stringToDate(final String string, final int type){

        Date date;
        SimpleDateFormat formatter;

        if(type == 1) {
            formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
        }
        else if(type == 2) {
            formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.UK);
        }
        else{
            formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.UK);
        }

        try {
            date = formatter.parse(string);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
        return date;
    }

    /**
     * Captures the view as it is currently drawn through its drawing cache and writes it to
     * imagePath as a JPEG at quality 100. try-with-resources closes the stream, and file errors
     * are only logged, so the caller cannot tell whether the file was written.
     */
    public static void takeScreenshot(View rootView, File imagePath) {

        // create bitmap screen capture
        rootView.setDrawingCacheEnabled(true);
        Bitmap bitmap = rootView.getDrawingCache();

        try (FileOutputStream fos = new FileOutputStream(imagePath)) {

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

            fos.flush();

        } catch (FileNotFoundException e) {
            Log.e("GREC", e.getMessage(), e);
        } catch (IOException e) {
            Log.e("GREC", e.getMessage(), e);
        }
    }

    /**
     * Boxes each element; an empty input gives an empty array.
     */
    public static Integer[] toInteger(int[] multiple) {

        Integer[] integerArray = new Integer[multiple.length];
        for(int i=0; i<multiple.length; i++) {

            integerArray[i] = multiple[i];
        }

        return integerArray;
    }

    /**
     * Converts each element to decimal text in the same order.
     */
    public static String[] toString(int[] multiple) {

        String[] stringArray = new String[multiple.length];
        for(int i=0; i<multiple.length; i++) {

            stringArray[i] = Integer.toString(multiple[i]);
        }

        return stringArray;
    }

    //method: GET, PUT, POST, ...
    //parser: holds the body as a json object and the same values as a TreeMap used for the signature
    public static void VolleyRequest(Context context, int method, String url, final CustomParser parser, Response.Listener<JSONObject> onSuccessListener, Response.ErrorListener onErrorListener, final boolean header) {

        // Uses 1 retry, so a call gets at most two attempts.
        Utils.VolleyRequest(context, method, url, parser, onSuccessListener, onErrorListener, header, 1);
    }

    /**
     * Queues a JSON request whose body is parser's JSONObject, so parser must be non-null. The
     * session token is read from preferences once, at call time. With header true, each send
     * carries that token and a signature computed from the flattened TreeMap; the signature does
     * not use the JSON text. Every call also sets the http.keepAlive system property to false for
     * the whole process before queueing.
     */
    public static void VolleyRequest(Context context, int method, String url, final CustomParser parser, Response.Listener<JSONObject> onSuccessListener, Response.ErrorListener onErrorListener, final boolean header, final int retries) {

        // An empty token, such as before login, is still sent and signed as "".
        final String token = context.getSharedPreferences("session", Context.MODE_PRIVATE).getString("token", "");
        final String contentType = "multipart/form-data; charset=utf-8";
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(method, url, parser.getBodyObject(), onSuccessListener, onErrorListener) {
            // Volley calls getHeaders when the request is sent, and again for each retry, so the
            // signature is recomputed each time from the same captured token and map.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                HashMap<String, String> headerParams = new HashMap<>();

                // With header false, no extra headers are sent at all.
                if(header) {

                    headerParams.put("Token", token);

                    String values = "";

                    if (parser.getBodyParams() != null) {
                        // A null map signs just the key and token, since values stays "".
                        values = getStringOfValues(parser.getBodyParams());
                    }

                    Log.i("VALUES in signature", values);

                    String signature = signature(values, token);
                    headerParams.put("Signature", signature);
                    Log.i("SIGNATURE", signature);
                }

                return headerParams;
            }

            // Every request made here reports this fixed content type, whatever the body holds.
            @Override
            public String getBodyContentType() {
                return contentType;
            }
        };

        int socketTimeOut = 12000; // 12 sec
        // DefaultRetryPolicy adds timeout × backoff to the timeout after each failed attempt. With
        // retries = 1 the first attempt waits 12 s and the retry 12 + 24 = 36 s; with retries = 2
        // a third attempt would wait 108 s.
        RetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeOut, retries, 2f);
        jsonObjReq.setRetryPolicy(retryPolicy);

        // keep-alive is disabled for all connections
        System.setProperty("http.keepAlive", "false");

        // Adding request to request queue
        VolleySingleton.getInstance(context).addToRequestQueue(jsonObjReq);
    }

    /**
     * Reduces a Volley error to code, message and data. With a response body it expects JSON
     * holding "code", "message" and an optional "response". Without a response, a timeout gets a
     * Spanish retry warning and every other error gets "Error en el servidor". A response with no
     * data keeps the defaults: empty code and "Error general".
     */
    public static CustomVolleyError parseError(VolleyError error) {

        String code = "";
        String errorStr = "Error general";
        String data = "";

        if (error.networkResponse != null && error.networkResponse.data != null) {
            try {
                // The body bytes are decoded with the platform default charset.
                JSONObject jsonObject = new JSONObject(new String(error.networkResponse.data));

                Log.i ("JSONError", jsonObject.toString());

                // Both fields are required. If "message" is missing, the outer catch replaces
                // errorStr with the exception text, but code keeps whatever was already read.
                code = jsonObject.getString("code");
                errorStr = jsonObject.getString("message");
                try {
                    // "response" is optional; its absence is printed and leaves data as "",
                    // keeping the code and message already read.
                    Object dataObject = jsonObject.get("response");

                    if (dataObject instanceof JSONObject) {
                        data = ((JSONObject) dataObject).toString();

                    } else if (dataObject instanceof JSONArray) {
                        data = ((JSONArray) dataObject).toString();
                    } else {
                        data = dataObject.toString();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception ex) {
                errorStr = ex.getLocalizedMessage();
            }
        }
        else {
            if (error.networkResponse == null) {
                // Exact class comparison, so only a plain TimeoutError gets the timeout text.
                if (error.getClass().equals(TimeoutError.class)) {
                    // Show timeout error message
                    Log.i("ERROR", "TIMEOUT");
                    errorStr = "Se ha sobrepasado el tiempo máximo de espera. Comprueba si la operación se ha realizado correctamente antes de intentar repetirla";
                }
                else {
                    errorStr = "Error en el servidor";
                }
            }
        }

        return new CustomVolleyError(code, errorStr, data);
    }

    /**
     * Shows the generic server-connection message in a dialog that cannot be cancelled; OK closes
     * it and finishes the activity only when finish is true.
     */
    public static void serverErrorAlert(final Context context, final boolean finish) {

        if(!((Activity) context).isFinishing()) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            final AlertDialog dialogAD = builder.create();
            LinearLayout dialogLL = (LinearLayout) dialogAD.getLayoutInflater().inflate(R.layout.alert_dialog, null, false);
            TextView titleTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_titleTV);
            titleTV.setText(context.getString(R.string.title_alertAD));
            TextView messageTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_messageTV);
            messageTV.setText(context.getString(R.string.serverConexionError));
            TextView cancelTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_cancelTV);
            cancelTV.setVisibility(View.INVISIBLE);
            final TextView okTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_okTV);
            okTV.setText(context.getString(android.R.string.ok));

            okTV.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    dialogAD.dismiss();
                    if (finish) {
                        ((Activity) context).finish();
                    }
                }
            });
            dialogAD.setView(dialogLL);
            dialogAD.setCancelable(false);
            dialogAD.show();
        }
    }

    /**
     * Same as the overload above, but shows the caller's message, such as the text returned by
     * parseError.
     */
    public static void serverErrorAlert(final Context context, String message, final boolean finish) {

        if(!((Activity) context).isFinishing()) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            final AlertDialog dialogAD = builder.create();
            LinearLayout dialogLL = (LinearLayout) dialogAD.getLayoutInflater().inflate(R.layout.alert_dialog, null, false);
            TextView titleTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_titleTV);
            titleTV.setText(context.getString(R.string.title_alertAD));
            TextView messageTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_messageTV);
            messageTV.setText(message);
            TextView cancelTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_cancelTV);
            cancelTV.setVisibility(View.INVISIBLE);
            final TextView okTV = (TextView) dialogLL.findViewById(R.id.alert_dialog_okTV);
            okTV.setText(context.getString(android.R.string.ok));

            okTV.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    dialogAD.dismiss();
                    if (finish) {
                        ((Activity) context).finish();
                    }
                }
            });
            dialogAD.setView(dialogLL);
            dialogAD.setCancelable(false);
            dialogAD.show();
        }
    }

    /**
     * Loads a font from assets and installs it into the named static Typeface field, so later
     * reads of that field anywhere in the process get the new font. Views created before the call
     * keep their old typeface. A missing asset makes createFromAsset throw.
     */
    public static void setDefaultFont(Context context,	String staticTypefaceFieldName,	String fontAssetName) {

        final Typeface regular = Typeface.createFromAsset(context.getAssets(), fontAssetName);
        replaceFont(staticTypefaceFieldName, regular);
    }

    /**
     * setAccessible lets a private static field be written, and set(null, ...) only works for
     * static fields. A wrong name or blocked access is printed and ignored, leaving the font
     * unchanged.
     */
    protected static void replaceFont(String staticTypefaceFieldName, final Typeface newTypeface) {

        try {
            final Field staticField = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            staticField.setAccessible(true);
            staticField.set(null, newTypeface);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
