/*
 * Contract for a connection opened with a Handler that sends, receives raw bytes and reports
 * status.
 */
package com.galvinix.dvbplayer;

import android.os.Handler;

public interface ConnInterface {

    public int open(Handler handler);
    public void close();

    public void send(byte[] msg);
    public byte[] recv();
    public boolean getConnStatus();
}
