/*
 * Applies the app-wide locale and keeps the screen on for activities that extend it, and supplies
 * a shared title bar helper. attachBaseContext wraps the context with DVBApp.app.currentLocal
 * before onCreate runs, and onCreate then calls languageConfig on the shared app object.
 */
package com.galvinix.dvbplayer;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class ActivityBase extends AppCompatActivity {
    private static final String TAG = "BaseActivity";

    @Override
    protected void attachBaseContext(Context newBase) {
        // A null locale is only logged and is still passed to the wrapper.
        Locale newLocale = DVBApp.app.currentLocal;
        if (newLocale == null) {
            Log.w(TAG, "newLocale==null");
        }
        super.attachBaseContext(CommonContextWrapper.wrap(newBase, newLocale));
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        DVBApp.app.languageConfig();
        Log.w(TAG,"onCreate getTitle() "+getTitle());
    }
    public void updateTitle(){
        Log.w(TAG,"getTitle() "+getTitle());
        updateTitle(getTitle());
    }
    /**
     * The layout must contain idTxtTitle or setText fails; the logo button is optional and, when
     * present, acts as a back button.
     */
    public void updateTitle(CharSequence charSequence){
        TextView textView= findViewById(R.id.idTxtTitle);
        textView.setText(charSequence);
        ImageButton imageButton = findViewById(R.id.idImgIogo);
        if(imageButton!=null){
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            // Consuming DPAD_CENTER here stops the view's own key handling, so the remote's center
            // key does not click the logo; other keys pass through.
            imageButton.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                            return true;
                    }
                    return false;
                }
            });
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
