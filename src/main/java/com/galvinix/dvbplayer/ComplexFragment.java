/*
 * Turns on-screen remote-control buttons into key messages for the receiver. onCreateView inflates
 * the keypad layout and registers this fragment as the click listener of every button in it. Each
 * click runs onClick, which asks getKeyValue for the key code of the clicked view's id. onClick
 * then packs that code into four bytes and posts it as a MSG_REMOTE_KEY SatMsg through
 * DVBApp.app's satMsgManager, with resend cleared. The lifecycle overrides only log before calling
 * the superclass.
 */
package com.galvinix.dvbplayer;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class ComplexFragment extends Fragment implements View.OnClickListener{

    private static final String TAG = "ComplexFragment";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_complex,container,false);
        // Only views registered here reach onClick. A button added to the layout also needs a line
        // here and a case in getKeyValue. A registered id with no case sends code 0.
        view.findViewById(R.id.btn_0).setOnClickListener(this);
        view.findViewById(R.id.btn_1).setOnClickListener(this);
        view.findViewById(R.id.btn_2).setOnClickListener(this);
        view.findViewById(R.id.btn_3).setOnClickListener(this);
        view.findViewById(R.id.btn_4).setOnClickListener(this);
        view.findViewById(R.id.btn_5).setOnClickListener(this);
        view.findViewById(R.id.btn_6).setOnClickListener(this);
        view.findViewById(R.id.btn_7).setOnClickListener(this);
        view.findViewById(R.id.btn_8).setOnClickListener(this);
        view.findViewById(R.id.btn_9).setOnClickListener(this);

        view.findViewById(R.id.btn_sub).setOnClickListener(this);
        view.findViewById(R.id.btn_txt).setOnClickListener(this);
        view.findViewById(R.id.btn_epg).setOnClickListener(this);
        view.findViewById(R.id.btn_sat).setOnClickListener(this);

        view.findViewById(R.id.btn_find).setOnClickListener(this);
        view.findViewById(R.id.btn_info).setOnClickListener(this);
        view.findViewById(R.id.btn_fav).setOnClickListener(this);
        view.findViewById(R.id.btn_audio).setOnClickListener(this);

        view.findViewById(R.id.btn_recall).setOnClickListener(this);
        view.findViewById(R.id.btn_tvradio).setOnClickListener(this);
        view.findViewById(R.id.btn_red).setOnClickListener(this);
        view.findViewById(R.id.btn_green).setOnClickListener(this);
        view.findViewById(R.id.btn_yellow).setOnClickListener(this);
        view.findViewById(R.id.btn_blue).setOnClickListener(this);
        view.findViewById(R.id.ibt_back).setOnClickListener(this);
        view.findViewById(R.id.ibt_forw).setOnClickListener(this);

        view.findViewById(R.id.ibt_ff).setOnClickListener(this);
        view.findViewById(R.id.ibt_fb).setOnClickListener(this);

        view.findViewById(R.id.ibt_stop).setOnClickListener(this);
        view.findViewById(R.id.ibt_pause).setOnClickListener(this);
        view.findViewById(R.id.ibt_play).setOnClickListener(this);
        view.findViewById(R.id.ibt_rec).setOnClickListener(this);

        view.findViewById(R.id.ibt_ok).setOnClickListener(this);
        view.findViewById(R.id.ibt_up).setOnClickListener(this);
        view.findViewById(R.id.ibt_down).setOnClickListener(this);
        view.findViewById(R.id.ibt_left).setOnClickListener(this);
        view.findViewById(R.id.ibt_right).setOnClickListener(this);

        view.findViewById(R.id.btn_power).setOnClickListener(this);
        view.findViewById(R.id.btn_mute).setOnClickListener(this);
        view.findViewById(R.id.btn_menu).setOnClickListener(this);
        view.findViewById(R.id.btn_exit).setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume: ");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause: ");
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        DVBApp.app.vibrate(50);
        // The buffer is always four bytes, whatever the code's size.
        byte[] value = new byte[4];
        int i = getKeyValue(v.getId());
        // Packs the code low byte first (little-endian). For example, btn_find gives 0x1D, which
        // becomes 1D 00 00 00. All current codes are at most 0x29, so the upper three bytes are
        // always zero.
        value[0] =  (byte)(i & 0xFF);
        value[1] =  (byte)((i >> 8) & 0xFF);
        value[2] =  (byte)((i >> 16) & 0xFF);
        value[3] =  (byte)((i >> 24) & 0xFF);
        // Logs the packed bytes as they will be sent.
        Log.w(TAG,"doSend " + CryptoUtils.bytes2String(value));
        SatMsg satMsg = new SatMsg(SatMsg.MSG_REMOTE_KEY,value);
        satMsg.resend = false;
        DVBApp.app.satMsgManager.postMsg(0,satMsg);
    }

    /**
     * Returns the key code for a view id, or 0 when no case matches. The codes follow this table,
     * not the button order in the layout. For example, fav is 0x18, info 0x19 and find 0x1D, and
     * no button maps to 0x01 through 0x29 twice.
     */
    private int getKeyValue(int id){
        int ret = 0;
        // Switching on R.id values compiles only while they are constants, which holds in an
        // application module but not in a library module.
        switch(id){
            case R.id.btn_power:		ret = 0x0001;break;
            case R.id.btn_mute:			ret = 0x0002;break;
            case R.id.btn_menu:	 		ret = 0x0003;break;
            case R.id.btn_exit: 		ret = 0x0004;break;
            case R.id.ibt_ok: 			ret = 0x0005;break;
            case R.id.ibt_up: 			ret = 0x0006;break;
            case R.id.ibt_down:			ret = 0x0007;break;
            case R.id.ibt_left:	 		ret = 0x0008;break;
            case R.id.ibt_right:		ret = 0x0009;break;
            case R.id.btn_0:	 		ret = 0x000A;break;
            case R.id.btn_1:	 		ret = 0x000B;break;
            case R.id.btn_2:	 		ret = 0x000C;break;
            case R.id.btn_3:	 		ret = 0x000D;break;
            case R.id.btn_4:	 		ret = 0x000E;break;
            case R.id.btn_5:	 		ret = 0x000F;break;
            case R.id.btn_6:	 		ret = 0x0010;break;
            case R.id.btn_7:	 		ret = 0x0011;break;
            case R.id.btn_8:	 		ret = 0x0012;break;
            case R.id.btn_9:	 		ret = 0x0013;break;
            case R.id.btn_sub:	 		ret = 0x0014;break;
            case R.id.btn_txt:	 		ret = 0x0015;break;
            case R.id.btn_epg:	 		ret = 0x0016;break;
            case R.id.btn_sat:	 		ret = 0x0017;break;
            case R.id.btn_find:			ret = 0x001D;break;
            case R.id.btn_info:			ret = 0x0019;break;
            case R.id.btn_fav:			ret = 0x0018;break;
            case R.id.btn_audio:		ret = 0x001A;break;
            case R.id.btn_recall:		ret = 0x001C;break;
            case R.id.btn_tvradio:		ret = 0x001B;break;

            case R.id.btn_red:			ret = 0x001E;break;
            case R.id.btn_green:		ret = 0x001F;break;
            case R.id.btn_yellow:		ret = 0x0020;break;
            case R.id.btn_blue:			ret = 0x0021;break;

            case R.id.ibt_back:			ret = 0x0022;break;
            case R.id.ibt_forw:			ret = 0x0023;break;
            case R.id.ibt_ff:			ret = 0x0024;break;
            case R.id.ibt_fb:			ret = 0x0025;break;
            case R.id.ibt_stop:			ret = 0x0026;break;
            case R.id.ibt_pause:		ret = 0x0027;break;
            case R.id.ibt_play:			ret = 0x0028;break;
            case R.id.ibt_rec:			ret = 0x0029;break;
        }
        // Logs the raw view id, not the key code chosen.
        Log.w(TAG,"id " + id);
        return ret;
    }
}
