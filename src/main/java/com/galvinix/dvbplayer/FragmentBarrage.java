/*
 * Runs a bullet-comment overlay on top of the player, together with an input bar for writing and
 * sending comments. onCreateView builds a DanmakuContext and prepares the overlay view with a
 * parser that yields no items. It also wires buttons that store the chosen size, position and
 * color in fields, and the room in the shared DVBApp.app.barrageRoom. Sending posts the text
 * through DVBApp.app.barrageManager and shows it locally at once. Comments from others arrive as
 * JSON through parseMessage and take the same addDanmaku path, while the lifecycle callbacks
 * pause, resume and release the overlay.
 */
package com.galvinix.dvbplayer;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galvinix.danmaku.controller.DrawHandler;
import com.galvinix.danmaku.controller.IDanmakuView;
import com.galvinix.danmaku.danmaku.model.BaseDanmaku;
import com.galvinix.danmaku.danmaku.model.DanmakuTimer;
import com.galvinix.danmaku.danmaku.model.android.DanmakuContext;
import com.galvinix.danmaku.danmaku.model.android.Danmakus;
import com.galvinix.danmaku.danmaku.parser.BaseDanmakuParser;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Fragment whose overlay view and settings state live only between onCreateView and onDestroy; the
 * public methods addDanmaku, inputShow and parseMessage expect onCreateView to have run, since
 * they dereference views and mContext set there.
 */
public class FragmentBarrage extends Fragment {

    /**
     * Log tag taken from the runtime class name, so a subclass would log under its own name.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Overlay view. It is set to null in onDestroy, which makes both addDanmaku overloads return
     * early after that.
     */
    private IDanmakuView mDanmakuView;
    private DanmakuContext mContext;
    /**
     * Parser handed to prepare(). Its displayer density also scales the text size in the
     * one-argument addDanmaku.
     */
    private BaseDanmakuParser mParser;

    EditText edtMessage = null;
    ImageButton ibtnSend = null;
    private ImageButton ibtnTxtSmall, ibtnTxtBig;
    private ImageButton ibtnPosTop, ibtnPosFloat, ibtnPosBottom;
    /**
     * Used by addDanmaku to pick barrageSizeNormal (0) or barrageSizeLarge (any other value), and
     * sent unchanged to the barrage manager.
     */
    private int txtSize = 0;   // 0: normal, 1: large
    /**
     * Index into the posInfo array in the send handler, so it must stay within 0..2.
     */
    private int txtPos = 1;    // 0: top, 1: float, 2: bottom
    /**
     * Packed ARGB color of the selected swatch; onCreateView sets it to opaque white to match the
     * pre-selected first swatch.
     */
    private int txtColor = 0;
    /**
     * Currently selected color swatch, deselected by colorListener before the new one is marked.
     */
    private ImageButton ibtnSelectColor = null;
    /**
     * Room button currently highlighted; each room button resets its background to
     * defaultBackground before taking its place.
     */
    private ImageButton ibtnSelectRoom = null;
    private EditText edtRoomVal;

    private LinearLayout llSettingItem, llFontItem, llPositionItem, llColorItem, llRoomItem;
    private ImageButton ibtnFont, ibtnPosition, ibtnColor, ibtnRoom;

    private ImageView imgTipsEdit;

    /**
     * Unhighlighted background, read from the channel button before any room click can replace it.
     */
    private Drawable defaultBackground;
    private Spinner spTxtColor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Traces entry into this lifecycle callback in the log, using a frame of the current
        // thread's stack trace.
        Log.w(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
        View view = inflater.inflate(R.layout.content_barrage, container, false);

        // 滚动弹幕最大显示5行
        HashMap<Integer, Integer> maxLinesPair = new HashMap<Integer, Integer>();
        // The line limit applies only to right-to-left scrolling comments; fixed top and bottom
        // comments get no entry here.
        maxLinesPair.put(BaseDanmaku.TYPE_SCROLL_RL, 5); // 滚动弹幕最大显示5行
        // 设置是否禁止重叠
        Boolean overlappingEnablePair = true;
        HashMap<Integer, Boolean> overlappingEnablePair2 = new HashMap<Integer, Boolean>();
        // The same Boolean is shared by the scrolling and fixed-top types, while fixed-bottom
        // comments are left out of the overlap map.
        overlappingEnablePair2.put(BaseDanmaku.TYPE_SCROLL_RL, overlappingEnablePair);
        overlappingEnablePair2.put(BaseDanmaku.TYPE_FIX_TOP, overlappingEnablePair);

        mContext = DanmakuContext.create();

        // The builder calls return the context, so every setting lands on the same mContext that
        // prepare() receives below.
        mContext.setDanmakuStyle(DanmakuContext.DANMAKU_STYLE_STROKEN, 3.0f)//样式
                .setDuplicateMergingEnabled(false)//不合并重复弹幕
                .setScrollSpeedFactor(1.2f)//设置滚动速度
                .setScaleTextSize(1.2f)//缩放大小
                .setMaximumLines(maxLinesPair)//最大行数
                .preventOverlapping(overlappingEnablePair2)//重叠
                .setDanmakuMargin(40);//边距

        mDanmakuView = view.findViewById(R.id.sv_danmaku);
        // The whole overlay setup is skipped if the layout lacks sv_danmaku; the pause, resume and
        // destroy callbacks check for that null.
        if (mDanmakuView != null) {
            // The stream argument is ignored and the parser returns an empty Danmakus, so the
            // overlay starts blank and shows only comments added at run time.
            mParser = createParser( null );
            mDanmakuView.setCallback(new DrawHandler.Callback() {
                @Override
                public void updateTimer(DanmakuTimer timer) {
                }

                @Override
                public void drawingFinished() {
                }

                @Override
                public void danmakuShown(BaseDanmaku danmaku) {
                }

                @Override
                public void prepared() {
                    // Playback starts only once the view reports it is prepared, because prepare()
                    // below does not start drawing by itself.
                    mDanmakuView.start();
                }
            });

            mDanmakuView.prepare(mParser, mContext);
            mDanmakuView.enableDanmakuDrawingCache(true);
        }

        edtMessage = view.findViewById(R.id.idEdtMessageInput);
        // Keeps the send button in step with the input: visible only while the text is non-empty,
        // gone otherwise.
        edtMessage.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                Log.w(TAG, "afterTextChanged");
                if (edtMessage.getText().toString().length() > 0)
                    ibtnSend.setVisibility(View.VISIBLE);
                else
                    ibtnSend.setVisibility(View.GONE);
            }

            public void beforeTextChanged(CharSequence s,int start,int count,int after)
            {
            }

            public void onTextChanged(CharSequence s,int start,int before,int count)
            {
                Log.w(TAG, "onTextChanged") ;
            }
        });

        ibtnSend = view.findViewById(R.id.idImgMessageSend);
        ibtnSend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int type;

                // An empty message is neither posted nor shown.
                if (edtMessage.getText().toString().length() == 0)
                    return;

                // Maps txtPos to the wire name: 0 gives "top", 1 gives "default", 2 gives
                // "bottom". The receiving parseMessage treats any value except top and bottom as
                // scrolling.
                String[] posInfo = { "top", "default", "bottom" };
                // The message is tagged with the shared room value, as set by the room buttons or
                // the room field (0, -1 or a typed number).
                DVBApp.app.barrageManager.post(txtSize, txtColor, posInfo[txtPos], edtMessage.getText().toString(), DVBApp.app.barrageRoom);

                // Same position mapping the receiver uses, so the sender's local copy appears
                // where other viewers will see it.
                if (txtPos == 0)
                    type = BaseDanmaku.TYPE_FIX_TOP;
                else if (txtPos == 2)
                    type = BaseDanmaku.TYPE_FIX_BOTTOM;
                else
                    type = BaseDanmaku.TYPE_SCROLL_RL;

                // isSelf true gives the local copy the border that marks one's own comments.
                addDanmaku(edtMessage.getText().toString(), type, txtColor, txtSize, true);

                ibtnSend.setVisibility(View.GONE);
                // Clearing the text also fires afterTextChanged with empty input, which hides the
                // send button again.
                edtMessage.setText("");

                DVBApp.app.vibrate(50);
            }
        });

        ibtnTxtSmall = view.findViewById(R.id.imgTxtSmall);
        ibtnTxtSmall.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ibtnTxtSmall.setImageResource(R.drawable.ic_txt_small2);
                ibtnTxtBig.setImageResource(R.drawable.ic_txt_big);
                // Both size buttons swap icons so that exactly one shows the highlighted "2"
                // variant.
                txtSize = 0;

                DVBApp.app.vibrate(50);
            }
        });

        ibtnTxtBig = view.findViewById(R.id.imgTxtBig);
        ibtnTxtBig.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ibtnTxtSmall.setImageResource(R.drawable.ic_txt_small);
                ibtnTxtBig.setImageResource(R.drawable.ic_txt_big2);
                txtSize = 1;

                DVBApp.app.vibrate(50);
            }
        });

        ibtnPosTop = view.findViewById(R.id.imgTxtPosTop);
        ibtnPosTop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only the tapped position icon uses its "2" variant; the other two are reset, so
                // one position always appears selected.
                ibtnPosTop.setImageResource(R.drawable.ic_pos_top2);
                ibtnPosFloat.setImageResource(R.drawable.ic_pos_float);
                ibtnPosBottom.setImageResource(R.drawable.ic_pos_bottom);
                txtPos = 0;

                DVBApp.app.vibrate(50);
            }
        });

        ibtnPosFloat = view.findViewById(R.id.imgTxtPosFloat);
        ibtnPosFloat.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ibtnPosTop.setImageResource(R.drawable.ic_pos_top);
                ibtnPosFloat.setImageResource(R.drawable.ic_pos_float2);
                ibtnPosBottom.setImageResource(R.drawable.ic_pos_bottom);
                txtPos = 1;

                DVBApp.app.vibrate(50);
            }
        });

        ibtnPosBottom = view.findViewById(R.id.imgTxtPosBottom);
        ibtnPosBottom.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ibtnPosTop.setImageResource(R.drawable.ic_pos_top);
                ibtnPosFloat.setImageResource(R.drawable.ic_pos_float);
                ibtnPosBottom.setImageResource(R.drawable.ic_pos_bottom2);
                txtPos = 2;

                DVBApp.app.vibrate(50);
            }
        });

        // The first swatch starts selected, and txtColor is set to the same value colorListener
        // assigns for imgTxtColor1, so state and UI agree before any tap.
        ImageButton ibtnSele = view.findViewById(R.id.imgTxtColor1);
        ibtnSele.setSelected(true);
        ibtnSelectColor = ibtnSele;
        txtColor = 0xFFFFFFFF;
        ibtnSele.setImageResource(R.drawable.selector_white);
        ibtnSele.setOnClickListener(colorListener);

        ibtnSele = view.findViewById(R.id.imgTxtColor2);
        ibtnSele.setImageResource(R.drawable.selector_red);
        ibtnSele.setOnClickListener(colorListener);
        ibtnSele = view.findViewById(R.id.imgTxtColor3);
        ibtnSele.setImageResource(R.drawable.selector_orange);
        ibtnSele.setOnClickListener(colorListener);
        ibtnSele = view.findViewById(R.id.imgTxtColor4);
        ibtnSele.setImageResource(R.drawable.selector_green);
        ibtnSele.setOnClickListener(colorListener);
        ibtnSele = view.findViewById(R.id.imgTxtColor5);
        ibtnSele.setImageResource(R.drawable.selector_skyblue);
        ibtnSele.setOnClickListener(colorListener);
        ibtnSele = view.findViewById(R.id.imgTxtColor6);
        ibtnSele.setImageResource(R.drawable.selector_blue);
        ibtnSele.setOnClickListener(colorListener);
        ibtnSele = view.findViewById(R.id.imgTxtColor7);
        ibtnSele.setImageResource(R.drawable.selector_purple);
        ibtnSele.setOnClickListener(colorListener);

        edtRoomVal = view.findViewById(R.id.edtRoomVal);
        // Parses the room number when the keyboard action fires. Empty input means room 0, and
        // unparsable input also becomes 0, with the field rewritten to "0".
        edtRoomVal.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                try {
                    String inputVal = v.getText().toString();
                    if (inputVal.length() == 0)
                        DVBApp.app.barrageRoom = 0;
                    else
                        DVBApp.app.barrageRoom = Integer.parseInt(inputVal);
                } catch (Exception e) {
                    DVBApp.app.barrageRoom = 0;
                    edtRoomVal.setText(String.format(Locale.US, "%d", DVBApp.app.barrageRoom));
                }
                Log.w(TAG, "barrageRoom " + DVBApp.app.barrageRoom);
                // Returning false leaves the action unconsumed, so the editor's default handling
                // still runs.
                return false;
            }
        });

        // Also re-parses on every keystroke, so the room is current even if no editor action is
        // sent.
        edtRoomVal.addTextChangedListener(textWatcher);

        // the global room button starts out as the selected one
        ibtnSelectRoom = view.findViewById(R.id.ibtnGlobal);
        ibtnSelectRoom.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (ibtnSelectRoom != null)
                        ibtnSelectRoom.setBackground(defaultBackground);

                    // Global room is 0; the number field is hidden because it does not apply.
                    DVBApp.app.barrageRoom = 0;
                    edtRoomVal.setVisibility(View.INVISIBLE);
                    v.setBackgroundResource(R.drawable.ic_selected_background);
                    ibtnSelectRoom = (ImageButton) v;
                    DVBApp.app.vibrate(50);
                }
        });

        ImageButton ibtnChannel = view.findViewById(R.id.ibtnChannel);
        // Captured before any click handler can run, so it holds the button's unselected
        // background.
        defaultBackground = ibtnChannel.getBackground();
        ibtnChannel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (ibtnSelectRoom != null)
                    ibtnSelectRoom.setBackground(defaultBackground);

                // Channel room is stored as -1, keeping it apart from global (0) and from typed
                // numbers.
                DVBApp.app.barrageRoom = -1;
                edtRoomVal.setVisibility(View.INVISIBLE);
                v.setBackgroundResource(R.drawable.ic_selected_background);
                ibtnSelectRoom = (ImageButton) v;
                DVBApp.app.vibrate(50);
            }
        });

        ImageButton ibtnUser = view.findViewById(R.id.ibtnUserDefine);
        ibtnUser.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (ibtnSelectRoom != null)
                    ibtnSelectRoom.setBackground(defaultBackground);

                try {
                    // Picks up whatever is already in the field, so re-selecting the user room
                    // restores that number without retyping.
                    String inputVal = edtRoomVal.getText().toString();
                    if (inputVal.length() == 0)
                        DVBApp.app.barrageRoom = 0;
                    else
                        DVBApp.app.barrageRoom = Integer.parseInt(inputVal);
                } catch (Exception e) {
                    DVBApp.app.barrageRoom = 0;
                    edtRoomVal.setText(String.format(Locale.US, "%d", DVBApp.app.barrageRoom));
                }
                // Only this room mode shows the number field, and its edits then update
                // barrageRoom through the two listeners above.
                edtRoomVal.setVisibility(View.VISIBLE);
                v.setBackgroundResource(R.drawable.ic_selected_background);
                ibtnSelectRoom = (ImageButton) v;
                DVBApp.app.vibrate(50);
            }
        });

        imgTipsEdit = view.findViewById(R.id.imgTipsEdit);

        llSettingItem = view.findViewById(R.id.llSettingItem);
        llFontItem = view.findViewById(R.id.llFontItem);
        llPositionItem = view.findViewById(R.id.llPositionItem);
        llColorItem = view.findViewById(R.id.llColorItem);
        llRoomItem = view.findViewById(R.id.llRoomItem);

        ibtnFont = view.findViewById(R.id.ibtnFont);
        ibtnFont.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DVBApp.app.vibrate(50);

                // A second tap on the active tab collapses both its panel and the container,
                // giving toggle behaviour.
                if (llFontItem.getVisibility() == View.VISIBLE) {
                    llFontItem.setVisibility(View.GONE);
                    llSettingItem.setVisibility(View.GONE);
                    return;
                }

                // Otherwise the container opens with this panel alone; the other three are hidden,
                // so at most one panel is shown at a time.
                llSettingItem.setVisibility(View.VISIBLE);
                llFontItem.setVisibility(View.VISIBLE);
                llPositionItem.setVisibility(View.GONE);
                llColorItem.setVisibility(View.GONE);
                llRoomItem.setVisibility(View.GONE);
            }
      });

        ibtnPosition = view.findViewById(R.id.ibtnPosition);
        ibtnPosition.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DVBApp.app.vibrate(50);

                // Same toggle as the font tab: a repeat tap closes, any other tap switches to this
                // panel.
                if (llPositionItem.getVisibility() == View.VISIBLE) {
                    llPositionItem.setVisibility(View.GONE);
                    llSettingItem.setVisibility(View.GONE);
                    return;
                }

                llSettingItem.setVisibility(View.VISIBLE);
                llPositionItem.setVisibility(View.VISIBLE);
                llFontItem.setVisibility(View.GONE);
                llColorItem.setVisibility(View.GONE);
                llRoomItem.setVisibility(View.GONE);
            }
        });

        ibtnColor = view.findViewById(R.id.ibtnColor);
        ibtnColor.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DVBApp.app.vibrate(50);

                // Same toggle and one-panel rule as the other settings tabs.
                if (llColorItem.getVisibility() == View.VISIBLE) {
                    llColorItem.setVisibility(View.GONE);
                    llSettingItem.setVisibility(View.GONE);
                    return;
                }

                llSettingItem.setVisibility(View.VISIBLE);
                llColorItem.setVisibility(View.VISIBLE);
                llPositionItem.setVisibility(View.GONE);
                llFontItem.setVisibility(View.GONE);
                llRoomItem.setVisibility(View.GONE);
            }
        });

        ibtnRoom = view.findViewById(R.id.ibtnRoom);
        ibtnRoom.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DVBApp.app.vibrate(50);

                // Same toggle and one-panel rule as the other settings tabs.
                if (llRoomItem.getVisibility() == View.VISIBLE) {
                    llRoomItem.setVisibility(View.GONE);
                    llSettingItem.setVisibility(View.GONE);
                    return;
                }

                llSettingItem.setVisibility(View.VISIBLE);
                llRoomItem.setVisibility(View.VISIBLE);
                llColorItem.setVisibility(View.GONE);
                llPositionItem.setVisibility(View.GONE);
                llFontItem.setVisibility(View.GONE);
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {

        Log.w(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
        super.onDestroyView();
    }

    @Override
    public void onResume() {

        Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber());
        super.onResume();
        // Resumes only a prepared overlay that is actually paused, so the first resume before
        // prepare() finishes does nothing.
        if (mDanmakuView != null && mDanmakuView.isPrepared() && mDanmakuView.isPaused()) {
            mDanmakuView.resume();
        }
    }

    @Override
    public void onPause() {

        Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + Thread.currentThread().getStackTrace()[2].getLineNumber());
        // Pausing needs a prepared view; before that, start() has not run from the prepared
        // callback.
        if (mDanmakuView != null && mDanmakuView.isPrepared()) {
            mDanmakuView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mDanmakuView != null) {
            // dont forget release!
            mDanmakuView.release();
            // Nulling the field makes later addDanmaku calls from outside return early.
            mDanmakuView = null;
        }
        super.onDestroy();
    }

    private BaseDanmakuParser createParser(InputStream stream) {

            // Anonymous parser whose parse() builds a new empty collection; nothing is read from
            // input.
            return new BaseDanmakuParser() {

                @Override
                protected Danmakus parse() {
                    return new Danmakus();
                }
            };
    }

    /**
     * Adds a red scrolling comment with fixed styling, sized from the display density instead of
     * the dimension resources.
     */
    public void addDanmaku(String content) {
        BaseDanmaku danmaku = mContext.mDanmakuFactory.createDanmaku(BaseDanmaku.TYPE_SCROLL_RL);
        // Returns quietly if the factory gives no item for the type or if the overlay was never
        // found or is already released.
        if (danmaku == null || mDanmakuView == null)
            return;

        danmaku.text = content;
        danmaku.padding = 5;
        danmaku.priority = 0;
        danmaku.isLive = false;
        // Scheduled 1200 ahead of the overlay's current time, so it enters shortly after being
        // added.
        danmaku.setTime(mDanmakuView.getCurrentTime() + 1200);

        // Worked example: a density of 2.0 gives 25 × (2.0 − 0.6) = 35; lower densities give
        // smaller text.
        danmaku.textSize = (25 * (mParser.getDisplayer().getDensity() - 0.6f));
        danmaku.textColor = Color.RED;
        danmaku.textShadowColor = Color.WHITE;
        danmaku.underlineColor = Color.GREEN;
        mDanmakuView.addDanmaku(danmaku);

    }

    /**
     * Adds a styled comment. position is a BaseDanmaku type constant, color is an RGB or ARGB int,
     * and txtSize 0 selects normal size while anything else selects large.
     */
    public void addDanmaku(String content, int position, int color, int txtSize, boolean isSelf) {

        BaseDanmaku danmaku = mContext.mDanmakuFactory.createDanmaku(position);
        if (danmaku == null || mDanmakuView == null)
            return;

        danmaku.text = content;
        danmaku.padding = 5;
        danmaku.priority = 0;
        danmaku.isLive = false;
        // Placed 3500 ahead of the overlay's current time, further out than the one-argument
        // overload.
        danmaku.setTime(mDanmakuView.getCurrentTime() + 3500);
        if (txtSize == 0)
            danmaku.textSize = getResources().getDimensionPixelSize(R.dimen.barrageSizeNormal);
        else
            danmaku.textSize = getResources().getDimensionPixelSize(R.dimen.barrageSizeLarge);

        // Keeps only the RGB bytes and forces full opacity. For example, 0xFF0000 from JSON (alpha
        // 0) becomes opaque 0xFFFF0000, and 0xFF00FF00 stays opaque green.
        danmaku.textColor = Color.argb(0xff, (color >> 16) & 0xff, (color >> 8) & 0xff, color & 0xff);

        // Only one's own comments get a border, drawn at alpha 0x80, about half transparent.
        if (isSelf)
            danmaku.borderColor = Color.argb(0x80, 0xff, 0xff, 0x0);

        mDanmakuView.addDanmaku(danmaku);

    }

    /**
     * Shows or hides the input controls. Any open settings panel is always collapsed, whichever
     * way this is called.
     */
    public void inputShow(boolean show)
    {
        int ibtnVis = show ? View.VISIBLE : View.GONE;

        ibtnRoom.setVisibility(ibtnVis);
        ibtnFont.setVisibility(ibtnVis);
        ibtnPosition.setVisibility(ibtnVis);
        ibtnColor.setVisibility(ibtnVis);

        llSettingItem.setVisibility(View.GONE);
        llRoomItem.setVisibility(View.GONE);
        llFontItem.setVisibility(View.GONE);
        llPositionItem.setVisibility(View.GONE);
        llColorItem.setVisibility(View.GONE);

        edtMessage.setVisibility(ibtnVis);
        // The send button appears only if there is text to send, matching the rule in the input's
        // text watcher.
        if (edtMessage.getText().toString().length() > 0)
            ibtnSend.setVisibility(ibtnVis);
        else
            ibtnSend.setVisibility(View.GONE);

        // The edit tip shows only while input is hidden and barrages are enabled in the shared app
        // state.
        if (!show && DVBApp.app.barrageEnable)
            imgTipsEdit.setVisibility(View.VISIBLE);
        else
            imgTipsEdit.setVisibility(View.GONE);
    }

    /**
     * Shared by all seven swatches: moves the selected state to the tapped one and stores its
     * color.
     */
    View.OnClickListener colorListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (ibtnSelectColor != null)
                ibtnSelectColor.setSelected(false);

            v.setSelected(true);
            ibtnSelectColor = (ImageButton) v;
            // An id not listed here leaves txtColor at its previous value while the tapped swatch
            // still shows as selected.
            switch(v.getId()) {
                case R.id.imgTxtColor1:
                    txtColor = 0xFFFFFFFF;
                    break;
                case R.id.imgTxtColor2:
                    txtColor = 0xFFFF0000;
                    break;
                case R.id.imgTxtColor3:
                    txtColor = Color.rgb(0xFF, 0x98, 0x00);
                    break;
                case R.id.imgTxtColor4:
                    txtColor = 0xFF00FF00;
                    break;
                case R.id.imgTxtColor5:
                    txtColor = Color.rgb(0x00, 0xFF, 0xEA);
                    break;
                case R.id.imgTxtColor6:
                    txtColor = Color.rgb(0x0, 0x90, 0xFF);
                    break;
                case R.id.imgTxtColor7:
                    txtColor = Color.rgb(0xBB, 0x0, 0xFF);
                    break;
            }

            DVBApp.app.vibrate(50);
        }
    };

    /**
     * Attached to the room field. Empty text gives room 0, a parsed number is stored as is, and a
     * parse failure stores 0.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            try {
                String inputVal = edtRoomVal.getText().toString();
                if (inputVal.length() == 0)
                    DVBApp.app.barrageRoom = 0;
                else
                    DVBApp.app.barrageRoom = Integer.parseInt(inputVal);
            } catch (Exception e) {
                DVBApp.app.barrageRoom = 0;
                // Rewriting the field calls onTextChanged again, but "0" parses cleanly, so the
                // nested call stores 0 and stops.
                edtRoomVal.setText(String.format(Locale.US, "%d", DVBApp.app.barrageRoom));
            }
            Log.w(TAG, "barrageRoom " + DVBApp.app.barrageRoom);
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Expects JSON with keys text, pos, color and size. For example,
     * {"text":"hi","pos":"top","color":16711680,"size":1} shows a large, opaque red comment fixed
     * at the top.
     */
    public void parseMessage(String msg) {

        try {
            JSONObject jsonObject = new JSONObject(msg);
            String content = jsonObject.getString("text");
            String position = jsonObject.getString("pos");
            // These locals shadow the fields of the same name, so incoming messages never change
            // the user's own settings.
            int txtColor = jsonObject.getInt("color");
            int txtSize = jsonObject.getInt("size");

            int type;
            if ("top".equals(position))
                type = BaseDanmaku.TYPE_FIX_TOP;
            else if ("bottom".equals(position))
                type = BaseDanmaku.TYPE_FIX_BOTTOM;
            else
                type = BaseDanmaku.TYPE_SCROLL_RL;

            // isSelf false: comments from others get no border.
            addDanmaku(content, type, txtColor, txtSize, false);

        } catch (Exception ex) {
            // A missing key, a wrongly typed value or malformed JSON is only logged, and nothing
            // is added.
            Log.e(TAG, ex.toString());
        }
    }

}
