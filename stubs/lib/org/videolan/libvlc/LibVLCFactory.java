// Stand-in for the libVLC Android library (the maker's fork), written for this project:
// makes a library instance for a context.
package org.videolan.libvlc;

import android.content.Context;

import org.videolan.libvlc.interfaces.ILibVLC;

public class LibVLCFactory {
    public ILibVLC getFromContext(Context context) {
        return new LibVLC(context, null);
    }
}
