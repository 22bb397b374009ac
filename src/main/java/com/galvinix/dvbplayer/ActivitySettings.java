/*
 * Builds the system settings screen, where spinners and a button edit fields on the shared
 * DVBApp.app object and write each change to storage at once. reCreateUI reads the current values
 * from DVBApp.app, sets each widget to match, and then attaches the listeners that write back. The
 * language, decode and player choices go to the "settingConfig" SharedPreferences file directly,
 * while the auto-connect flag and the record path go through DVBApp.app's saveBoolean and
 * saveString. A language change calls recreate(), which runs onCreate and reCreateUI again. A
 * record folder picked through the system picker comes back through onActivityResult.
 */
package com.galvinix.dvbplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.Space;
import android.widget.Spinner;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.io.File;

public class ActivitySettings extends ActivityBase {
    private static final String TAG = "SettingsActivity";
    /**
     * The auto-connect row and the space below it are shown or hidden together, following
     * DVBApp.app.autoConnectShow each time the screen is built.
     */
    private ConstraintLayout autoConnectItem;
    private Space space3;

    private Spinner spLan = null;
    private Spinner spDecode = null;
    private Spinner spPlayer = null;
    private Button btnFilePath = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.e(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        reCreateUI();
    }

    @Override
    protected void onDestroy() {
        Log.e(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Runs from onCreate, so a recreate() rebuilds the whole screen and reads every value from
     * DVBApp.app again.
     */
    private void reCreateUI() {
        // The layout direction is set on the decor view before the layout is inflated, so the new
        // content is laid out with the direction held in DVBApp.app.
        getWindow().getDecorView().setLayoutDirection(DVBApp.app.layoutDirection);
        setContentView(R.layout.activity_settings);
        updateTitle(getString(R.string.strSystem));

        autoConnectItem = findViewById(R.id.idAutoConnectItem);
        space3 = findViewById(R.id.idSystemSpace3);
        if (DVBApp.app.autoConnectShow) {
            autoConnectItem.setVisibility(View.VISIBLE);
            space3.setVisibility(View.VISIBLE);
        } else {
            autoConnectItem.setVisibility(View.GONE);
            space3.setVisibility(View.GONE);
        }
        spLan = findViewById(R.id.idSpLanVal);
        spDecode = findViewById(R.id.idSpDeocdeVal);
        spPlayer = findViewById(R.id.idSpPlayerVal);

        // The list position is the stored value, so the string array order must match the indexes
        // kept in DVBApp.app. For example, a languageIdx of 2 selects the third entry of
        // sa_language.
        SimpleAdapter sa = SpinnerAdapterHelper.getSimpleAdapter(this,
                getResources().getStringArray(R.array.sa_language),
                R.layout.item_system_spinner);
        spLan.setAdapter(sa);
        // The current value is selected before the listener is attached.
        spLan.setSelection(DVBApp.app.languageIdx);
        spLan.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A callback for the language already in use returns here. Without this, the
                // selection report after recreate() would recreate the activity again and again.
                if (position == DVBApp.app.languageIdx) return;
                DVBApp.app.languageIdx = position;
                Log.w(TAG, "sel " + position);
                // The new language is applied, then saved under "language", and only then is the
                // activity recreated so that its text is reloaded.
                DVBApp.app.languageConfig();
                SharedPreferences settingConfig = getSharedPreferences("settingConfig", Context.MODE_PRIVATE);
                SharedPreferences.Editor configEditor = settingConfig.edit();
                configEditor.putInt("language", DVBApp.app.languageIdx);
                configEditor.apply();
                recreate();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        sa = SpinnerAdapterHelper.getSimpleAdapter(this,
                getResources().getStringArray(R.array.sa_decode_type),
                R.layout.item_system_spinner);
        spDecode.setAdapter(sa);
        spDecode.setSelection(DVBApp.app.decodeType);
        spDecode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Unlike the language spinner, this one stores the position on every callback,
                // even when it equals the current value.
                DVBApp.app.decodeType = position;
                SharedPreferences settingConfig = getSharedPreferences("settingConfig", Context.MODE_PRIVATE);
                SharedPreferences.Editor configEditor = settingConfig.edit();
                configEditor.putInt("decodeType", DVBApp.app.decodeType);
                configEditor.apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        sa = SpinnerAdapterHelper.getSimpleAdapter(this,
                getResources().getStringArray(R.array.sa_video_player),
                R.layout.item_system_spinner);
        spPlayer.setAdapter(sa);
        spPlayer.setSelection(DVBApp.app.videoPlayerType);
        spPlayer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The player type is stored the same way, as an int under "videoPlayerType" in
                // "settingConfig".
                DVBApp.app.videoPlayerType = position;
                SharedPreferences settingConfig = getSharedPreferences("settingConfig", Context.MODE_PRIVATE);
                SharedPreferences.Editor configEditor = settingConfig.edit();
                configEditor.putInt("videoPlayerType", DVBApp.app.videoPlayerType);
                configEditor.apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        btnFilePath = findViewById(R.id.idbtnFilePath);
        // The button text shows the current record path, and both folder routes update it after a
        // choice.
        btnFilePath.setText(DVBApp.app.recordPath);
        btnFilePath.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On Android Q and later, the user picks a folder through the system document tree
                // picker. The result arrives in onActivityResult under ACTIVITY_RECORD_DIR_SELECT. Older
                // versions use the in-app file list dialog instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    startActivityForResult(intent, DVBApp.ACTIVITY_RECORD_DIR_SELECT);
                } else {
                    DialogFileList dFileList = new DialogFileList();
                    dFileList.setUpdateCallback(0, new DialogFileList.FileSelectedUpdateCallback() {
                        @Override
                        public void update(String path) {
                            // A null path leaves the stored path and the button text unchanged.
                            if (path != null) {
                                btnFilePath.setText(path);
                                DVBApp.app.recordPath = path;
                                DVBApp.app.saveString("recordPath", DVBApp.app.recordPath);
                            }
                        }
                    });
                    dFileList.show(getSupportFragmentManager(), dFileList.getClass().getSimpleName());
                }
            }
        });

        Spinner spAutoConnect = findViewById(R.id.idSpAutoConnectVal);
        sa = SpinnerAdapterHelper.getSimpleAdapter(this,
                getResources().getStringArray(R.array.sa_on_off),
                R.layout.item_system_spinner);
        spAutoConnect.setAdapter(sa);
        // sa_on_off is read as off at position 0 and on at position 1.
        spAutoConnect.setSelection(DVBApp.app.autoConnect ? 1 : 0);
        spAutoConnect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 1 gives true and any other position gives false. For example, position
                // 0 turns auto-connect off.
                DVBApp.app.autoConnect = (position == 1);
                DVBApp.app.saveBoolean("autoConnect", DVBApp.app.autoConnect);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for the folder request is handled; data is assumed non-null in that
        // case.
        if (requestCode == DVBApp.ACTIVITY_RECORD_DIR_SELECT && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            // Only the read and write grant bits from the result intent are kept. They are passed
            // to takePersistableUriPermission so that access to the chosen tree lasts past this
            // session.
            int fg = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                getContentResolver().takePersistableUriPermission(uri, fg);
                // Two forms are stored: the raw tree URI string under "recordContent", and a path
                // from CryptoUtils.ContentDir2Path with a trailing "/" added under "recordPath".
                // The button shows the path.
                String content = uri.toString();
                Log.e(TAG, content);
                DVBApp.app.saveString("recordContent", content);
                DVBApp.app.recordPath =
                        CryptoUtils.ContentDir2Path(content) + "/";
                DVBApp.app.saveString("recordPath", DVBApp.app.recordPath);
                btnFilePath.setText(DVBApp.app.recordPath);
            }
            // This block only logs how many app-specific external directories exist. It stores
            // nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                File[] extFiles = getExternalFilesDirs(null);
                Log.w(TAG, "extFiles " + extFiles.length);
            }

        }
    }
}
