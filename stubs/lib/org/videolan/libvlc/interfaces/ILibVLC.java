// Stand-in for the libVLC Android library (the maker's fork), written for this project:
// the instance handle that Media, MediaPlayer and MediaBrowser are created from.
package org.videolan.libvlc.interfaces;

public interface ILibVLC {
}
