/*
 * Shows a confirmation screen whose text and icon come from intent extras: "message" is a string
 * resource id rendered as HTML, and "icSrc" is an optional drawable id. The OK button and the back
 * key both go through closeActivity. When the caller named itself in "callingActivity" as one of
 * two known screens, closeActivity first restarts TabsActivity in a fresh task on tab 2, then
 * finishes.
 */
package com.mirorix.miboleto.confirmation;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mirorix.miboleto.R;
import com.mirorix.miboleto.TabsActivity;

public class LightActivity extends AppCompatActivity {

    /**
     * Stays empty when no "callingActivity" extra arrives, and then closeActivity only finishes.
     */
    private String callingActivity = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light);
        ImageView okIC=(ImageView)findViewById(R.id.okIC);
        TextView okTV=(TextView)findViewById(R.id.okTV);

        if(getIntent().getExtras()!=null){
            if(getIntent().hasExtra("message")){
                int messageId = getIntent().getExtras().getInt("message");
                okTV.setText(Html.fromHtml(getResources().getString(messageId)));
            }
            // getInt yields 0 when "icSrc" is absent, so the check below keeps the layout's own
            // icon in that case.
            int icSrc = getIntent().getExtras().getInt("icSrc");
            if(icSrc!=0){
                okIC.setImageResource(icSrc);
            }

            if(getIntent().hasExtra("callingActivity")){
                callingActivity = getIntent().getExtras().getString("callingActivity");
            }

        }

        TextView okButton = findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });
    }

    public void closeActivity(){
        if(!callingActivity.isEmpty()){
            Intent intent = new Intent(this, TabsActivity.class);
            // These flags clear the existing task, so TabsActivity becomes its only activity; a
            // caller name matching neither case starts nothing and just finishes.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);

            switch (callingActivity){
                case "TicketPreviewActivity":
                    intent.putExtra("selectedTab", 2);
                    startActivity(intent);
                    break;
                case "SubscriptionActivity":
                    intent.putExtra("selectedTab", 2);
                    startActivity(intent);
                    break;
            }
        }

        finish();
    }

    @Override
    public void onBackPressed() {
        closeActivity();
    }
}
