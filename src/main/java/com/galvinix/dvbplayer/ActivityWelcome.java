/*
 * Shows a splash screen that sets up the app's device discovery, asks for storage and location
 * permissions, and then moves on to ActivityDesktop. onCreate picks one picture. It uses a
 * downloaded file in app storage only when storage is granted and the file's MD5 equals the hex
 * value saved in preferences; otherwise it uses the bundled logo. With both permissions already
 * granted, a one-shot 3 s timer opens ActivityDesktop. Otherwise onRequestPermissionsResult either
 * starts that timer or, if storage was refused, shows an exit dialog. Tapping the picture cancels
 * the timer, opens ActivityDesktop and a browser view of a link, then finishes.
 */
package com.galvinix.dvbplayer;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.videolan.libvlc.util.MediaBrowser;

public class ActivityWelcome extends ActivityBase {
    /**
     * Timer and pending task that switch to ActivityDesktop; both tap handlers cancel and clear
     * them so the delayed switch cannot open ActivityDesktop a second time.
     */
    TimerTask task;
    Timer timer;
    ViewPager vPage;
    boolean timerEnable = true;
    /**
     * Link read from the welcomeUrl preference; the tap handlers open it only when the downloaded
     * picture is the one shown.
     */
    String url=null;
    /**
     * Set only when the downloaded picture passed the checksum and decoded without running out of
     * memory; it selects both the page image and the link opened on tap.
     */
    boolean welcomeFromNet = false;
    /**
     * Permission state read once in onCreate; a later grant reaches this activity only through
     * onRequestPermissionsResult.
     */
    boolean permission_storage=false;
    boolean permission_location=false;
    boolean locationEnable=false;
    boolean activityPause=false;
    private static final String TAG = "ActivityWelcome";

    MyAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DVBApp.app.appRunning=true;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        // The media browser is kept on the app object and reports to the app's listener, not to
        // this activity.
        DVBApp.app.mbDeviceDiscovery = new MediaBrowser(DVBApp.app.libVLC, DVBApp.app.mbDeviceEventListener);
        vPage = findViewById(R.id.idWelcomeViewPage);
        List<ImageView> mList=new ArrayList<>();

        permission_storage= ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        permission_location = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        locationEnable=DVBApp.app.isLocationEnable();
        Log.e(TAG, "permission_storage "+permission_storage+" permission_location "+permission_location+" locationEnable "+locationEnable);
        // Asks only for what is missing, always with request code 0, so one
        // onRequestPermissionsResult handles every case. For example, with storage granted and
        // location missing, only location is requested.
        if (!permission_storage&&!permission_location) {
            Log.w(TAG, "request Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.ACCESS_FINE_LOCATION");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.ACCESS_FINE_LOCATION,}, 0);
        }
        else if(!permission_storage){
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},0);
        }
        else if(!permission_location){
            Log.w(TAG, "request Manifest.permission_group.LOCATION");
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},0);
        }

        SharedPreferences set = getSharedPreferences("settingConfig", Activity.MODE_PRIVATE);

        String cMd5 = set.getString("welcomeMd5", "");
        url = set.getString("welcomeUrl", "");


        // The downloaded picture is tried only when a checksum has been saved and storage is
        // granted; an empty welcomeMd5 goes straight to the bundled logo.
        if(cMd5.length()!=0&&permission_storage){
            Log.w(TAG, cMd5);
            byte[] md5 = CryptoUtils.hexStrToBytes(cMd5);

            String welcome=this.getFilesDir().getAbsolutePath()+"/welcome_player";
            byte[] fileContent=null;

            try {
                Log.w(TAG, "welcome:"+welcome);
                File file = new File(this.getFilesDir(), "welcome_player");

                // When the file is absent, fileContent stays null going into the checksum step.
                if (file.exists()){
                    FileInputStream fis = new FileInputStream(file);
                    fileContent = new byte[fis.available()];
                    fis.read(fileContent);
                    fis.close();
                }


            } catch (IOException e) {
                e.printStackTrace();
            }
            byte[] m5 = CryptoUtils.getMD5(fileContent);
            Log.w(TAG, CryptoUtils.bytes2String(m5));

            // use the downloaded welcome picture only if its checksum matches
            if (Arrays.equals(md5, m5)){
                try {
                    // A bitmap too large for memory throws OutOfMemoryError, which leaves
                    // welcomeFromNet false so the logo page is added below instead.
                    mList.add(createPagerImageView(BitmapFactory.decodeFile(welcome)));
                    welcomeFromNet=true;
                }
                catch (OutOfMemoryError e){
                    Log.e(TAG, "decodeNetPic error use local pic");
                }

            }

        }
        if(welcomeFromNet==false)
            mList.add(createPagerImageView(R.drawable.ic_dvbfinderlogo));

        // The pager always holds exactly one page, either the downloaded picture or the logo.
        mAdapter = new MyAdapter(mList,vPage);
        vPage.setAdapter(mAdapter);
        vPage.setCurrentItem(0);

        // Without both permissions the timer waits for onRequestPermissionsResult. For example, a
        // first launch with neither permission granted stays on the splash until the user answers
        // the request.
        if (permission_storage && permission_location) {
            SwitchActivityTimerStart();
        }
        DVBApp.app.searchUpnpTaskInit();
    }

    /**
     * Schedules one run 3000 ms later on the Timer's own thread, which starts ActivityDesktop and
     * finishes this activity; each call creates a new Timer and task and overwrites the fields.
     */
    void SwitchActivityTimerStart()
    {
        try {
            timer = new Timer();
            task = new TimerTask() {
                public void run() {
                    Intent i = new Intent(getApplicationContext(), ActivityDesktop.class);
                    startActivity(i);

                    finish();
                }
            };
            timer.schedule(task, 3000);
        }
        catch(Exception e){
            Log.w(TAG, e.toString());
        }
    }
    /**
     * Cancelling here stops a pending switch from starting ActivityDesktop after this activity is
     * gone.
     */
    @Override
    protected void onDestroy(){
        if(timer!=null)
            timer.cancel();
        if(task!=null)
            task.cancel();
        super.onDestroy();
    }

    /**
     * After the normal back handling, System.exit(0) ends the whole process rather than just this
     * screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        System.exit(0);
    }

    /**
     * Pager adapter over prebuilt ImageViews. Each page object is the list item itself, added to
     * the container when shown and removed when dropped, which is why isViewFromObject compares by
     * identity.
     */
    public class MyAdapter extends PagerAdapter {
        ViewPager vPage;
        List<ImageView> mList;
        MyAdapter(List<ImageView> vList, ViewPager mPager){
            vPage=mPager;
            mList=vList;
        }
        @Override
        public int getCount() {
            return mList.size();
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            View view = mList.get(position);
            // The view id becomes its page index, so the single welcome page gets id 0.
            view.setId(position);
            container.addView(view);
            return view;
        }

    }
    @Override
    protected void onPause(){
        activityPause=true;
        super.onPause();
    }
    @Override
    protected void onResume(){
        super.onResume();
        activityPause=false;
    }


    /**
     * Builds a full-screen, center-cropped page for a decoded bitmap. On tap it opens
     * ActivityDesktop, then launches a view intent for the saved link (or the fixed default link
     * when the logo is shown), and finally finishes this activity.
     */
    private ImageView createPagerImageView(Bitmap bm) {
        ViewGroup.LayoutParams imageParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams(imageParams);
        layout.setOrientation(LinearLayout.VERTICAL);
        ImageView imageView = new ImageView(this);
        imageView.setLayoutParams(imageParams);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageBitmap(bm);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(timer!=null){
                    timer.cancel();
                    timer=null;
                }
                if(task!=null){
                    task.cancel();
                    task=null;
                }
                timerEnable=false;
                Intent i = new Intent(getApplicationContext(), ActivityDesktop.class);
                startActivity(i);


                // The saved link is URL-decoded before parsing, and if parsing throws
                // OutOfMemoryError the default link is used. Any failure to start the view intent
                // is only logged, so finish still runs.
                if(welcomeFromNet){
                    Log.w(TAG, "net url: "+url);
                    url=Uri.decode(url);
                    Log.w(TAG, "decode url:"+url);
                    Uri uri=Uri.parse("http://www.welcome-site.example/");
                    try{
                        uri=Uri.parse(url);
                    }
                    catch (OutOfMemoryError e){
                        uri=Uri.parse("http://www.welcome-site.example/");
                    }
                    finally {
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Log.e(TAG, "can not open android.intent.action.VIEW");
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                }
                else{
                    Uri uri = Uri.parse("http://www.welcome-site.example/");
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, "can not open android.intent.action.VIEW");
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                }

                finish();
            }
        });
        layout.addView(imageView);
        return imageView;
    }
    /**
     * Same page as the bitmap overload but for a bundled drawable. Its view-intent launch catches
     * only ActivityNotFoundException, so any other exception from it propagates out of onClick.
     */
    private ImageView createPagerImageView(int resId) {
        ViewGroup.LayoutParams imageParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams(imageParams);
        layout.setOrientation(LinearLayout.VERTICAL);
        ImageView imageView = new ImageView(this);
        imageView.setLayoutParams(imageParams);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageResource(resId);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(timer!=null){
                    timer.cancel();
                    timer=null;
                }
                if(task!=null){
                    task.cancel();
                    task=null;
                }
                timerEnable=false;
                Intent i = new Intent(getApplicationContext(), ActivityDesktop.class);
                startActivity(i);


                if(welcomeFromNet){
                    Log.w(TAG, "net url: "+url);
                    url=Uri.decode(url);
                    Log.w(TAG, "decode url:"+url);
                    Uri uri1=Uri.parse("http://www.welcome-site.example/");
                    try{
                        uri1=Uri.parse(url);
                    }
                    catch (OutOfMemoryError e){
                        uri1=Uri.parse("http://www.welcome-site.example/");
                    }
                    finally {
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri1);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Log.e(TAG, "can not open android.intent.action.VIEW");
                        }
                    }
                }
                else{
                    Uri uri1 = Uri.parse("http://www.welcome-site.example/");
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri1);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, "can not open android.intent.action.VIEW");
                    }
                }
                finish();

            }
        });
        layout.addView(imageView);
        return imageView;
    }
    /**
     * Both buttons of the storage-refused dialog end the process, so the app does not continue
     * without storage.
     */
    public class DialogExitAppCallback  extends DialogCommom.DialogButtonCallback {
        @Override
        public void button1OnClick() {
            System.exit(0);
        }
        @Override
        public void button2OnClick(int id) {
            System.exit(0);
        }
    }
    /**
     * Walks the results in order and stops at a refused storage permission, showing the exit
     * dialog without starting the timer. Any other outcome starts the 3 s switch to
     * ActivityDesktop, including a refused location permission or empty arrays from a cancelled
     * request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.w(TAG, "onRequestPermissionsResult permissions size "+permissions.length+" grantResults size "+grantResults.length);
        for (int i = 0; i < permissions.length; i++) {
            Log.w(TAG, permissions[i] +" "+ grantResults[i]);
            if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)&&grantResults[i]!=PackageManager.PERMISSION_GRANTED) {
                DialogExitAppCallback dialogExitAppCallback = new DialogExitAppCallback();
                DialogCommom tipsDialog = new DialogCommom();
                tipsDialog.setDialogInfo(getString(R.string.app_name), getString(R.string.strNoStorageTips), getString(R.string.strExit), null, dialogExitAppCallback);
                tipsDialog.show(getSupportFragmentManager(), tipsDialog.getClass().getSimpleName());
                return;
            }



        }
        SwitchActivityTimerStart();
    }
}
