/*
 * Keeps a set of channel keys from a downloaded JSON list and answers whether a satellite
 * position, frequency and service id are in it. start() launches an HttpDownload whose finish
 * callback parses the bytes and swaps in a new set. The query only reads the current set, so it
 * can run on any thread while a fetch is in progress.
 */
package com.galvinix.dvbplayer;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * The channels the box's softcam service can descramble, fetched from the maker's cloud as
 * {"channels":[{"longitude":..,"freq":..,"sid":..}]}. The channel list marks those channels.
 * Each start() fetches the list again; a failed fetch keeps the last list.
 */
public class ScamList {
    private static final String TAG = "ScamList";
    private static final String SCAM_URL = "http://api.service.example/dvbpscam?loc=&androidId=";
    /**
     * Replaced whole, never changed in place, so readers see either the old set or the new one.
     */
    private volatile Set<String> channels = new HashSet<>();

    public ScamList() {
    }

    public void start() {
        new HttpDownload(SCAM_URL + DVBApp.app.androidID, null, null, new HttpDownload.FileDownloadCallback() {
            @Override
            public void start(int size) {
            }

            @Override
            public void process(int progress) {
            }

            @Override
            public void error(int code) {
                Log.w(TAG, "scam list error " + code);
            }

            @Override
            public void finish(Object result) {
                // The new list is filled apart from the current one and installed only after every
                // entry parsed; a bad entry keeps the old set.
                Set<String> list = new HashSet<>();
                try {
                    JSONArray array = new JSONObject(new String((byte[]) result, "UTF-8")).getJSONArray("channels");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject ch = array.getJSONObject(i);
                        list.add(key(ch.getInt("longitude"), ch.getInt("freq"), ch.getInt("sid")));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "scam list " + e.toString());
                    return;
                }
                Log.w(TAG, "scam channels " + list.size());
                channels = list;
            }
        }).start();
    }

    public boolean isSupportScamChannle(int longitude, int freq, int sid) {
        return channels.contains(key(longitude, freq, sid));
    }

    /**
     * For example, 130, 11747 and 101 give the key "130/11747/101".
     */
    private static String key(int longitude, int freq, int sid) {
        return longitude + "/" + freq + "/" + sid;
    }
}
