/*
 * Builds SimpleAdapters for spinners from a plain string array. Each string becomes a one-entry
 * map under the key "name", bound to the text1 view of a row layout that serves for both the
 * closed item and the drop-down rows. One overload uses item_spinner2; the other takes a
 * caller-given layout, which must contain a text1 view.
 */
package com.galvinix.dvbplayer;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpinnerAdapterHelper {

    public static SimpleAdapter getSimpleAdapter(Context context, String[] list) {
        List<Map<String, String>> listMap = new ArrayList<>();
        // An empty array gives an adapter with no rows.
        for (int i = 0; i < list.length; i++) {
            Map<String, String> map = new HashMap<>();
            map.put("name", list[i]);
            listMap.add(map);
        }
        SimpleAdapter adapter = new SimpleAdapter(context, listMap, R.layout.item_spinner2,
                new String[]{"name"}, new int[]{R.id.text1});
        adapter.setDropDownViewResource(R.layout.item_spinner2);
        return adapter;
    }

    public static SimpleAdapter getSimpleAdapter(Context context, String[] list, int ResourceID) {
        List<Map<String, String>> listMap = new ArrayList<>();
        for (int i = 0; i < list.length; i++) {
            Map<String, String> map = new HashMap<>();
            map.put("name", list[i]);
            listMap.add(map);
        }
        SimpleAdapter adapter = new SimpleAdapter(context, listMap, ResourceID,
                new String[]{"name"}, new int[]{R.id.text1});
        adapter.setDropDownViewResource(ResourceID);
        return adapter;
    }
}
