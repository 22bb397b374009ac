// Stand-in for the libVLC Android library (the maker's fork), written for this project:
// the library instance; it keeps its options and the HTTP user agent its media are fetched with.
package org.videolan.libvlc;

import android.content.Context;

import org.videolan.libvlc.interfaces.ILibVLC;

import java.util.ArrayList;
import java.util.List;

public class LibVLC implements ILibVLC {
    final Context context;
    final List<String> options;
    volatile String userAgent = "LibVLC";

    public LibVLC(Context context, List<String> options) {
        this.context = context;
        this.options = options != null ? new ArrayList<>(options) : new ArrayList<String>();
    }

    public void setUserAgent(String name, String http) {
        userAgent = http;
    }

    public void release() {
    }

    static String userAgent(ILibVLC libVLC) {
        return libVLC instanceof LibVLC ? ((LibVLC) libVLC).userAgent : "LibVLC";
    }
}
