/*
 * Shows a volume overlay made of an optional title, icon and level bar. Each setter stores its
 * value and changes the view only once it has been inflated, and onCreateView replays the stored
 * image, bar and title, so values set before the view exists still appear. An image or bar value
 * of -1 hides that view, and a null title hides the title.
 */
package com.galvinix.dvbplayer;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class FragmentVolume extends Fragment {
    private final String TAG = this.getClass().getSimpleName();

    private TextView txt = null;
    private TextView title = null;
    private String txtContent=null;
    private ProgressBar pbLoading=null;
    private ImageView imgView = null;
    private ProgressBar pbProgressBar = null;

    private String txtTitle=null;
    private boolean pbEnable=false;
    /**
     * Drawable resource to show, or -1 for no image.
     */
    private int imgId=-1;
    /**
     * Bar level to show, or -1 to hide the bar.
     */
    private int barVal=-1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
Log.w(TAG,""+Thread.currentThread().getStackTrace()[2].getMethodName());

        View mainView = inflater.inflate(R.layout.content_volume, container, false);

        title = mainView.findViewById(R.id.idVolumeTitle);
        imgView = mainView.findViewById(R.id.idVolumeImage);
        pbProgressBar = mainView.findViewById(R.id.idVolumeBar);

Log.w(TAG,""+Thread.currentThread().getStackTrace()[2].getMethodName());
        // Replayed after the views are found, because setters called earlier only stored their
        // values.
        updateImage(imgId);
        updateBar(barVal);
        updateTitle(txtTitle);

        return mainView;
    }

    @Override
    public void onDestroyView() {
Log.w(TAG,""+Thread.currentThread().getStackTrace()[2].getMethodName());
        super.onDestroyView();
    }

    @Override
    public void onResume() {
Log.e(TAG,""+Thread.currentThread().getStackTrace()[2].getMethodName()+Thread.currentThread().getStackTrace()[2].getLineNumber());
        super.onResume();
    }

    @Override
    public void onPause() {
Log.e(TAG,""+Thread.currentThread().getStackTrace()[2].getMethodName()+Thread.currentThread().getStackTrace()[2].getLineNumber());
        super.onPause();
    }

    public void updateTitle(String txt){
        txtTitle = txt;
        if(title!=null){
            if(txtTitle!=null){
                title.setText(txtTitle);
                title.setVisibility(View.VISIBLE);
            }else {
                title.setVisibility(View.GONE);
            }
        }
    }

    public void updateImage(int imgId){
        this.imgId = imgId;
        if(imgView!=null){
            // Only -1 hides the image. Any other value is passed to setImageResource as a resource
            // id.
            if(this.imgId != -1) {
                imgView.setImageResource(this.imgId);
                imgView.setVisibility(View.VISIBLE);
            }else{
                // INVISIBLE keeps the image's space, unlike the title, which uses GONE.
                imgView.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void updateBar(int val){
        barVal = val;
        if(pbProgressBar!=null){
            if(barVal!=-1){
                // The level is read against the bar's maximum from the layout. A value of 0 shows
                // an empty but visible bar.
                pbProgressBar.setProgress(barVal);
                pbProgressBar.setVisibility(View.VISIBLE);
            }else{
                pbProgressBar.setVisibility(View.INVISIBLE);
            }
        }
    }
}
