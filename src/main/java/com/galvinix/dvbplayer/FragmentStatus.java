/*
 * Holds a status panel with an optional title, a message text and a loading spinner. Each setter
 * stores its value first and touches the view only if it has been inflated, and onCreateView
 * replays the stored values. This lets callers update the panel before or after its view exists.
 */
package com.galvinix.dvbplayer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class FragmentStatus extends Fragment {
    private final String TAG = this.getClass().getSimpleName();

    private TextView txt = null;
    private TextView title = null;
    /**
     * Last text passed to updateTxt, kept so it can be shown when the view is created and returned
     * by getTxt.
     */
    private String txtContent=null;
    private ProgressBar pbLoading=null;
    private String txtTitle=null;
    /**
     * Last state passed to pbLoadingEnable, replayed in onCreateView.
     */
    private boolean pbEnable=false;
    private int imgId=-1;
    private int barVal=-1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.content_status, container, false);

        txt = mainView.findViewById(R.id.idStatusTxt);
        title = mainView.findViewById(R.id.idStatusTitle);
        pbLoading = mainView.findViewById(R.id.idStatusLoading);
        // Replaying through the setters applies the same show and hide rules as a live update.
        pbLoadingEnable(pbEnable);
        updateTxt(txtContent);
        updateTitle(txtTitle);


        return mainView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void pbLoadingEnable(boolean enable){
        pbEnable = enable;
        if(pbLoading!=null){
            if(enable){
                pbLoading.setVisibility(View.VISIBLE);
            }else{
                // INVISIBLE keeps the spinner's space in the layout, so the text does not shift
                // when loading ends.
                pbLoading.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Returns the stored value, which is valid even while the view is absent.
     */
    public String getTxt(){
        return txtContent;
    }

    public String getTitle(){
        return txtTitle;
    }

    public void updateTxt(String txt){
        txtContent = txt;
        if(this.txt!=null){
            this.txt.setText(txtContent);
        }
    }

    public void updateTitle(String txt){
        txtTitle = txt;
        if(title!=null){
            // A null title hides the title with GONE, so it takes no space, while any non-null
            // string, even an empty one, makes it visible.
            if(txtTitle!=null){
                title.setText(txtTitle);
                title.setVisibility(View.VISIBLE);
            }else {
                title.setVisibility(View.GONE);
            }
        }
    }
}
