/*
 * Shows the same confirmation layout as a plain dialog-like screen: the message resource (as HTML,
 * in white) and an optional icon come from intent extras, and OK or back simply finishes without
 * starting any other screen.
 */
package com.mirorix.miboleto.confirmation;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.mirorix.miboleto.R;

public class SimpleLightActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light);
        ImageView okIC=(ImageView)findViewById(R.id.okIC);
        TextView okTV=(TextView)findViewById(R.id.okTV);

        // Without extras the layout's default text and icon stay as they are.
        if(getIntent().getExtras()!=null){
            if(getIntent().hasExtra("message")){
                int messageId = getIntent().getExtras().getInt("message");
                okTV.setText(Html.fromHtml(getResources().getString(messageId)));
                // The white colour is applied only when a message was supplied.
                okTV.setTextColor(ContextCompat.getColor(this, R.color.white));
            }
            // A missing "icSrc" reads as 0, which keeps the default icon.
            int icSrc = getIntent().getExtras().getInt("icSrc");
            if(icSrc!=0){
                okIC.setImageResource(icSrc);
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

    /**
     * Unlike the other confirmation screen, no caller is checked and no navigation happens here.
     */
    public void closeActivity(){
        finish();
    }

    @Override
    public void onBackPressed() {
        closeActivity();
    }
}
