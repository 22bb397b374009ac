package com.galvinix.dvbplayer;

import java.util.List;

import org.videolan.libvlc.Media;

public interface EPGData {
    boolean hasData();
    int getChannelCount();
    Media.EPG getChannel(int position);
    List<Media.EPG_Event> getEvents(int position);
    Media.EPG_Event getEvent(int channelPosition, int event);
}
