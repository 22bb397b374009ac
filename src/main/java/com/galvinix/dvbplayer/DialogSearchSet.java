/*
 * Collects the options for a channel search and starts ActivitySearchChannel with them. Through
 * setIdList the caller passes, before the dialog is shown, the ids to search and whether this is a
 * TP search. In a TP search the scan-mode spinner is disabled and the scan mode is fixed at 2. The
 * button packs the ids and the three spinner choices as intent extras, starts the search from the
 * host activity and closes the dialog.
 */
package com.galvinix.dvbplayer;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

public class DialogSearchSet extends DialogFragment {
    private final String TAG = getClass().getSimpleName();
    private Spinner spFtaCas;
    private Spinner spTVRadio;
    private Spinner spScanMode;
    private Button btnSearch = null;
    /**
     * Passed to the search unchanged as the "id" extra; it stays null if setIdList is never
     * called.
     */
    private long[] idList;
    private boolean isTpSearch = false;

    public DialogSearchSet() {

    }

    /**
     * Must run before the user taps search, because the click handler reads both fields at that
     * moment.
     */
    public void setIdList(long[] idList, boolean isTp) {
        this.idList = idList;
        isTpSearch = isTp;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_search_setting, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        spFtaCas = view.findViewById(R.id.idSpAntennaFtaCas);

        SimpleAdapter adapter = SpinnerAdapterHelper.getSimpleAdapter(getContext(),
                getResources().getStringArray(R.array.sa_fta_cas));
        spFtaCas.setAdapter(adapter);
        spFtaCas.setSelection(0);

        spTVRadio = view.findViewById(R.id.idSpTVRadio);
        SimpleAdapter adapter1 = SpinnerAdapterHelper.getSimpleAdapter(getContext(),
                getResources().getStringArray(R.array.sa_tvRadio));
        spTVRadio.setAdapter(adapter1);
        spTVRadio.setSelection(0);

        spScanMode = view.findViewById(R.id.idSpAntennaScanMode);
        SimpleAdapter adapter2 = SpinnerAdapterHelper.getSimpleAdapter(getContext(),
                getResources().getStringArray(R.array.sa_scan_mode));
        spScanMode.setAdapter(adapter2);
        spScanMode.setSelection(0);
        // Disabled in a TP search because the click handler then ignores this spinner and sends
        // scan mode 2.
        spScanMode.setEnabled(!isTpSearch);

        btnSearch = view.findViewById(R.id.idAntennaSearchBtn);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ActivitySearchChannel.class);

                intent.putExtra("id", idList);
                // Each choice is sent as the spinner's selected item id, a long, so the receiving
                // activity reads all three extras with the same type.
                intent.putExtra("ftacas", spFtaCas.getSelectedItemId());
                intent.putExtra("tvradio",spTVRadio.getSelectedItemId());
                if(isTpSearch) {
                    // Writing 2L rather than 2 keeps this extra a long like the others; an int
                    // extra is not returned by a long lookup, which gives the default instead.
                    intent.putExtra("scanmode", 2L);
                }
                else {
                    intent.putExtra("scanmode", spScanMode.getSelectedItemId());
                }
                // Uses request code ACTIVITY_SEARCH_CHANNEL on the hosting activity, so its result reaches it after the
                // dialog, which closes right after starting the search, is gone.
                getActivity().startActivityForResult(intent, DVBApp.ACTIVITY_SEARCH_CHANNEL);
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();

        if (dialog != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            // The width is the resource fraction of the screen width, and the height wraps the
            // content.
            float w = getResources().getFraction(R.fraction.searchSetDialogWidth, 1, 1);
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            dialog.getWindow().setLayout((int)(metrics.widthPixels * w), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
