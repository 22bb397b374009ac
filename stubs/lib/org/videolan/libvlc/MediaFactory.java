// Stand-in for the libVLC Android library (the maker's fork), written for this project:
// the app only constructs it at start; Media objects are made with their own constructors.
package org.videolan.libvlc;

public class MediaFactory {
}
