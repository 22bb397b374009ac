package com.galvinix.dvbplayer;

import org.videolan.libvlc.Media;

public interface EPGClickListener {
    void onEventClicked(int channel, int event, Media.EPG_Event evt);
    void onChannelClicked(int channel, Media.EPG epg);
    void onResetButtonClicked();
}
