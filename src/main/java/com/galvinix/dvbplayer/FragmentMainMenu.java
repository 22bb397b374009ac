/*
 * Shows a five-entry menu list and turns a tap into a screen launch: the tapped position picks the
 * target activity, and the launch goes through ActivityDesktop.startActivityForResult with the
 * position as request code. Several entries are refused with a strUnsupport toast when
 * app.wanLanMode is true, the client has not handshaked, or a blockStatus bit is set. The first
 * entry can instead open a three-button dialog whose callback starts ActivitySatList, ActivityDVBT
 * or ActivityDVBC directly. Taps are ignored while fragmentPause, kept by onPause and onResume, is
 * true.
 */
package com.galvinix.dvbplayer;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.galvinix.dvbplayer.DVBApp.app;

public class FragmentMainMenu extends Fragment {
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Set in onPause and cleared in onResume; the item click handler returns at once while it is
     * true.
     */
    boolean fragmentPause = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_menu, container, false);
        ListView list = view.findViewById(R.id.idMainMenuList);
        // Entry order matters because the click handler switches on position: 0 strInstallation, 1
        // strChannelEdit, 2 strSystem, 3 strServer, 4 strDevice must stay in step with the cases
        // below.
        List<Map<String, String>> items1 = new ArrayList<Map<String, String>>();
        Map<String, String> item = new HashMap<String, String>();
        item.put("title", getString(R.string.strInstallation));
        items1.add(item);
        item = new HashMap<String, String>();
        item.put("title", getString(R.string.strChannelEdit));
        items1.add(item);
        item = new HashMap<String, String>();
        item.put("title", getString(R.string.strSystem));
        items1.add(item);
        item = new HashMap<String, String>();
        item.put("title", getString(R.string.strServer));
        items1.add(item);
        item = new HashMap<String, String>();
        item.put("title", getString(R.string.strDevice));
        items1.add(item);

        // Each map's title value is bound into the text1 view of item_menu_list.
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), items1, R.layout.item_menu_list, new String[]{"title"},
                new int[]{R.id.text1});

        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // ignore clicks while paused
                if (fragmentPause)
                    return;

                Intent intent;
                switch (pos) {
                    case 0:
                        // not available through wan
                        if ((DVBApp.app.wanLanMode == true) || (DVBApp.app.blockStatus & 1) != 0 || (app.clientHandshaked==false)) {
                            Toast.makeText(getActivity().getApplicationContext(), R.string.strUnsupport, Toast.LENGTH_LONG).show();
                            return;
                        } else if (DVBApp.app.modelType == 2 && DVBApp.app.apiVersion > 62) {
                            DialogDVBModeCallback callback = new DialogDVBModeCallback();
                            DialogCommom dialogCommom = new DialogCommom();
                            try {
                                dialogCommom.setDialogInfo(null, null, getString(R.string.strDVBS), getString(R.string.strDVBT), getString(R.string.strDVBC), callback);
                                dialogCommom.show(getActivity().getSupportFragmentManager(), dialogCommom.getClass().getSimpleName());
                            } catch (Exception e) {
                                Log.e(TAG, e.toString());
                            }
                            return;
                        } else {
                            intent = new Intent(view.getContext(), ActivitySatList.class);
                        }
                        break;
                    case 1:
                        // not available through wan
                        if ((DVBApp.app.wanLanMode == true) || (DVBApp.app.blockStatus & 2) != 0 || (app.clientHandshaked==false)) {
                            Toast.makeText(getActivity().getApplicationContext(), R.string.strUnsupport, Toast.LENGTH_LONG).show();
                            return;
                        }
                        intent = new Intent(view.getContext(), ActivityChannelEdit.class);
                        break;
                    case 2:
                        // The system settings entry has no gating and opens in every state.
                        intent = new Intent(view.getContext(), ActivitySettings.class);
                        break;
                    case 3:
                        // Positions 3 and 4 ignore blockStatus and check only wanLanMode and the
                        // handshake.
                        if ((DVBApp.app.wanLanMode == true) || (app.clientHandshaked==false)) {
                            Toast.makeText(getActivity().getApplicationContext(), R.string.strUnsupport, Toast.LENGTH_LONG).show();
                            return;
                        }

                        intent = new Intent(view.getContext(), ActivityServerSetting.class);
                        break;
                    case 4:
                        if ((DVBApp.app.wanLanMode == true) || (app.clientHandshaked==false)) {
                            Toast.makeText(getActivity().getApplicationContext(), R.string.strUnsupport, Toast.LENGTH_LONG).show();
                            return;
                        }
                        intent = new Intent(view.getContext(), ActivityDevice.class);
                        break;
                    default:
                        Log.w(TAG, "err pos " + pos);
                        return;
                }

                // getCurrentTick
                long current_tick = SystemClock.uptimeMillis();
                // The uptime tick is only logged; because the activity starts the screen, the
                // result goes to ActivityDesktop with request code 0 to 4.
                Log.w(TAG, "pos " + pos + " current tick " + current_tick);
                ((ActivityDesktop) getActivity()).startActivityForResult(intent, pos);
            }
        });

        if (DVBApp.app.isTV) {
                // On TV the list takes focus as soon as the view is built, so the D-pad can move
                // through it.
                list.requestFocus();
        }
        return view;
    }

    @Override
    public void onPause() {
        Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
        // Set before super.onPause so taps are ignored from this point on.
        fragmentPause = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
        super.onResume();
        fragmentPause = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only logs; the menu launches above report to the activity rather than to this fragment.
        Log.w(TAG, "fmenu requestCode " + requestCode + " resultCode " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Log.w(TAG, "enter " + enter);
        // Both directions animate: anim_enter_end on entry and anim_leave_end on removal.
        return (enter) ? AnimationUtils.loadAnimation(getActivity(), R.anim.anim_enter_end) : AnimationUtils.loadAnimation(getActivity(), R.anim.anim_leave_end);
    }

    /**
     * Button 1 opens ActivitySatList, button 3 opens ActivityDVBC, and button 2 opens ActivityDVBT
     * only when which is 0.
     */
    private class DialogDVBModeCallback extends DialogCommom.DialogButtonCallback3 {

        @Override
        void button1OnClick() {
            Intent intent = new Intent(getActivity(), ActivitySatList.class);
            startActivity(intent);
            return;
        }

        @Override
        void button2OnClick(int which) {
            if (which == 0) {
                Intent intent = new Intent(getActivity(), ActivityDVBT.class);
                startActivity(intent);
            }
        }

        @Override
        void button3OnClick() {
            Intent intent = new Intent(getActivity(), ActivityDVBC.class);
            startActivity(intent);
            return;
        }
    }
}
