/*
 * Shows the program guide for the channels held in DVBApp.app.epgList, drawn by an EPGView fed
 * through the inner DvbEPG adapter. The adapter copies nothing; each call reads the shared list
 * again, so it reflects whatever the list holds at that moment. Clicking an event gathers channel
 * and event details into a DialogEPGDetail, and the reset button makes the view recalculate and
 * redraw. The view is also told the URL of the channel that is playing now.
 */
package com.galvinix.dvbplayer;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.Media;

public class ActivityEPG extends ActivityBase{
    public static final String TAG = "ActivityEPG";
    private EPGView epgView = null;
    private DvbEPG epgAdapter = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_epg);

        epgAdapter = new DvbEPG();
        epgView = findViewById(R.id.idEPGView);

        epgView.setEPGData(epgAdapter);
        epgView.setEPGClickListener(new EPGClickListener() {
            @Override
            public void onChannelClicked(int position, Media.EPG channel) {

            }

            @Override
            public void onEventClicked(int channelIndex, int eventIndex, Media.EPG_Event event) {
                Log.w(TAG, "onEventClicked channelPosition " + channelIndex);
                DialogEPGDetail dialog = new DialogEPGDetail();
                // channelIndex indexes the same shared list the adapter reads, so the channel and
                // the clicked event line up only while that list is unchanged.
                Media.EPG epg = epgAdapter.getChannel(channelIndex);
                String curName = epg.name;
                String curProName = event.getTitle();
                String curProDes = event.getDetail();
                long startTs = event.getStart();
                long endTs = event.getEnd();
                long satid = epg.sat_id;
                long tpid = epg.tp_id;
                int srcid = epg.i_source_id;

                dialog.setEventInfo(curName, curProName, curProDes, startTs, endTs, satid, tpid, srcid );
                dialog.show(getSupportFragmentManager(), dialog.getClass().getSimpleName());
            }

            @Override
            public void onResetButtonClicked() {
                Log.w(TAG, "onResetButtonClicked");
                epgView.recalculateAndRedraw(true);
            }
        });
        // Setting the current channel URL after the data and listener lets the view relate the
        // playing channel to its guide rows.
        epgView.setCurrentChUrl(DVBApp.app.currentChannelURL);
        updateTitle(getString(R.string.strEPG));

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Each method checks epgList for null, so an absent guide reads as zero channels and no data
     * rather than failing.
     */
    public class DvbEPG implements EPGData {
        public  DvbEPG() {}

        @Override
        public Media.EPG getChannel(int position) {
            if (DVBApp.app.epgList != null && position < DVBApp.app.epgList.size()) {
                return DVBApp.app.epgList.get(position);
            }
            return null;
        }

        @Override
        public List<Media.EPG_Event> getEvents(int channelPosition) {
            // Null means no guide at all; a valid list with an out-of-range channel instead gives
            // an empty list.
            if (null == DVBApp.app.epgList) return null;
            List<Media.EPG_Event> list = new ArrayList<Media.EPG_Event>();
            Media.EPG epg = getChannel(channelPosition);
            if (epg != null) {
                // Only the first i_event entries of the event array count as events, so the array
                // may be longer than the number in use.
                for(int i = 0; i < epg.i_event; i ++) {
                    list.add(epg.event[i]);
                }
            }
            return list;
        }

        @Override
        public Media.EPG_Event getEvent(int channelPosition, int programPosition) {
            List<Media.EPG_Event> event = getEvents(channelPosition);
            // Both the no-guide and the no-events cases give null; programPosition must still lie
            // within the event list.
            if (event == null || event.size() <= 0) return null;
            return event.get(programPosition);
        }

        @Override
        public int getChannelCount() {
            return DVBApp.app.epgList != null ? DVBApp.app.epgList.size() : 0;
        }

        @Override
        public boolean hasData() {
            return DVBApp.app.epgList != null && DVBApp.app.epgList.size()>0;
        }
    }
}
