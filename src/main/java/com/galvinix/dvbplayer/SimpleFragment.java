/*
 * Turns a touch screen into a remote control. Each button and gesture maps to an integer key code.
 * doSend packs that code into a four-byte little-endian payload and posts it as a MSG_REMOTE_KEY
 * message through DVBApp.app.satMsgManager. Buttons send on click, and a single tap below the menu
 * button sends the same code as OK. Horizontal drags queue delayed left or right keys on
 * msgHandler, while a fling cancels the keys still queued and sends its own direction at once.
 * Each gesture shows an arrow in imgTips, which msgHandler clears about a second later.
 */
package com.galvinix.dvbplayer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class SimpleFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "SimpleFragment";
    private ImageView imgTips = null;
    private ImageButton ibtnMute = null;
    private ImageButton ibtnMenu = null;
    private ImageButton ibtnExit = null;
    private ImageButton ibtnOk = null;
    private ImageButton ibtnUp = null;
    private ImageButton ibtnDown = null;
    private ImageButton ibtnLeft = null;
    private ImageButton ibtnRight = null;
    private GestureDetector mGestureDetector;//手势操作基类
    /**
     * Screen y below which a single tap counts as OK. It is recomputed on every tap from the menu
     * button's current position, so the zero start value is never used in the test.
     */
    private int touchTop = 0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_simple, container, false);
        ibtnMute = view.findViewById(R.id.ibt_mute);
        ibtnMute.setOnClickListener(this);
        ibtnMenu = view.findViewById(R.id.ibt_menu);
        ibtnMenu.setOnClickListener(this);
        ibtnExit = view.findViewById(R.id.ibt_exit);
        ibtnExit.setOnClickListener(this);
        ibtnOk = view.findViewById(R.id.ibt_ok);
        ibtnOk.setOnClickListener(this);
        ibtnUp = view.findViewById(R.id.ibt_up);
        ibtnUp.setOnClickListener(this);
        ibtnDown = view.findViewById(R.id.ibt_down);
        ibtnDown.setOnClickListener(this);
        ibtnLeft = view.findViewById(R.id.ibt_left);
        ibtnLeft.setOnClickListener(this);
        ibtnRight = view.findViewById(R.id.ibt_right);
        ibtnRight.setOnClickListener(this);

        TextView txtBoxName = view.findViewById(R.id.txtBoxName);
        txtBoxName.setText(DVBApp.app.deviceName);

        imgTips = view.findViewById(R.id.imgTips);
        // Starts with no arrow shown; gestures set one and msgHandler clears it again.
        imgTips.setImageDrawable(null);
        //初始化手势操作
        mGestureDetector = new GestureDetector(getActivity(), new RemoteGestureListener());
        // Touches on the root that no button consumes go to the gesture detector, which turns them
        // into taps, drags and flings.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }
        });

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
    public void onClick(View view) {
        // Gives a short haptic pulse on every press, even one whose id maps to no key. A result of
        // 0 means the view is not a known button, so nothing is sent.
        DVBApp.app.vibrate(50);
        int key = getValue(view.getId());
        if (key != 0) {
            doSend(key);
        }
    }

    /**
     * Splits the key into bytes, lowest first: key 9 becomes 09 00 00 00, and 0x0102 becomes 02 01
     * 00 00. The message is marked not to be resent, so a lost key press is dropped rather than
     * repeated.
     */
    public void doSend(int key) {
        byte[] values = new byte[4];
        values[0] = (byte) (key & 0xFF);
        values[1] = (byte) ((key >> 8) & 0xFF);
        values[2] = (byte) ((key >> 16) & 0xFF);
        values[3] = (byte) ((key >> 24) & 0xFF);
        Log.w(TAG, "doSend " + CryptoUtils.bytes2String(values));
        SatMsg satMsg = new SatMsg(SatMsg.MSG_REMOTE_KEY, values);
        satMsg.resend = false;//不重发
        DVBApp.app.satMsgManager.postMsg(0, satMsg);
    }

    /**
     * Maps button ids to key codes: mute 2, menu 3, exit 4, OK 5, up 6, down 7, left 8, right 9.
     * Any other id keeps the default 0, which onClick treats as no key.
     */
    private int getValue(int id) {
        int value = 0;
        switch (id) {
            case R.id.ibt_exit:
                value = 4;
                break;
            case R.id.ibt_menu:
                value = 3;
                break;
            case R.id.ibt_ok:
                value = 5;
                break;
            case R.id.ibt_down:
                value = 7;
                break;
            case R.id.ibt_up:
                value = 6;
                break;
            case R.id.ibt_left:
                value = 8;
                break;
            case R.id.ibt_right:
                value = 9;
                break;
            case R.id.ibt_mute:
                value = 2;
                break;
        }
        Log.w(TAG, "id " + id);
        return value;
    }

    /**
     * Created with the fragment and bound to the looper of the thread that constructs it. Message
     * 1 sends the key in arg1 and then schedules message 0 one second later. Message 0, or any
     * other what, only clears the arrow image.
     */
    public Handler msgHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(android.os.Message msg) {
            if (msg.what == 1) {
                doSend(msg.arg1);
                //再次设置
                msgHandler.sendEmptyMessageDelayed(0, 1000);
            } else {
                imgTips.setImageDrawable(null);
            }
            return true;
        }
    });

    // 手势操作
    private class RemoteGestureListener implements GestureDetector.OnGestureListener {
        @Override
        public void onShowPress(MotionEvent e) {
            Log.w(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.w(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + " Y " + e.getY());
            int[] location = new int[2];
            // The button location and getRawY are both screen coordinates, so the test does not
            // depend on where this view sits. Example: a menu top at 300 px with height 120 gives
            // touchTop 440, so a tap at raw y 500 sends key 5 while one at 400 sends nothing.
            ibtnMenu.getLocationOnScreen(location);
            touchTop = location[1] + ibtnMenu.getLayoutParams().height + 20;
            Log.w(TAG, "touchTop " + touchTop);
            if (e.getRawY() > touchTop) {
                doSend(5);
                DVBApp.app.vibrate(50);
            }
            return true;
        }

        // 用户手指在屏幕上移动时激发；只处理水平滑动
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Called repeatedly during one drag, with distanceX and distanceY as the movement
            // since the previous call. The direction is taken from the gesture start e1 to the
            // current point e2.
            Log.w(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
            if (e1 == null || e2 == null)
                return false;

            // Steps that are mostly vertical are ignored here and left to onFling.
            if (Math.abs(distanceY) > Math.abs(distanceX)) {
                return false;
            } else {
                DVBApp.app.vibrate(50);
                // Every horizontal step posts its own message, so one drag can queue several keys.
                // Each is sent 300 ms after its step unless a fling removes it first. Example: a
                // start x of 100 and a current x of 180 give right, key 9.
                if (e2.getX() > e1.getX()) {
                    imgTips.setImageResource(R.drawable.ic_right2);
                    Message msg = new Message();
                    msg.what = 1;
                    msg.arg1 = 9;
                    msgHandler.sendMessageDelayed(msg, 300);
                } else {
                    imgTips.setImageResource(R.drawable.ic_left2);
                    Message msg = new Message();
                    msg.what = 1;
                    msg.arg1 = 8;
                    msgHandler.sendMessageDelayed(msg, 300);
                }
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            Log.w(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.w(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + "x " + velocityX + "y " + velocityY);
            // As in onScroll, a gesture without its start event is skipped.
            if (e1 == null || e2 == null)
                return false;
            // Drops drag keys still inside their 300 ms delay, so from here on a drag that ends in
            // a fling sends only the fling's key.
            msgHandler.removeMessages(1);

            DVBApp.app.vibrate(50);
            // The larger of the horizontal and vertical travel decides the axis, and a tie goes to
            // the vertical branch. Example: dx -50 and dy 120 is vertical, and because y grows
            // downward on screen, e2 below e1 sends down, key 7.
            if (Math.abs(e2.getX() - e1.getX()) > Math.abs(e2.getY() - e1.getY())) {
                if (e2.getX() > e1.getX()) {//向右
                    imgTips.setImageResource(R.drawable.ic_right2);
                    doSend(9);
                } else {
                    imgTips.setImageResource(R.drawable.ic_left2);
                    doSend(8);
                }
            } else {
                if (e2.getY() < e1.getY()) {//向上
                    imgTips.setImageResource(R.drawable.ic_up2);
                    doSend(6);
                } else {
                    imgTips.setImageResource(R.drawable.ic_down2);
                    doSend(7);
                }
            }
            // Clears the arrow one second after the key is sent.
            msgHandler.sendEmptyMessageDelayed(0, 1000);
            return true;
        }

        // 手指轻触屏幕一瞬间就会被激发，对所有的ACTION_DOWN动作的响应
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true consumes ACTION_DOWN. Otherwise the touch listener would report the
            // down as unhandled, the view would not receive the rest of the gesture, and no
            // scroll, fling or tap would fire.
            return true;
        }

    }

}
