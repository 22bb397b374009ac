package com.galvinix.dvbplayer;

import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.Media;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.MediaBrowser;

public class M3UList {
    private static String TAG = "M3UList";
    MediaBrowser vlcMediaBrowser;
    List<Media> mediaList = new ArrayList<>();

    String url;
    MediaBrowser.EventListener mListener;
    HttpDownload hd;
    M3UList(MediaBrowser.EventListener listener) {
        mListener = listener;
    }

    public void browse(Uri uri, int fileOrSync, int timeout) {
        for (int i=0; i<mediaList.size(); i++) {
            mediaList.get(i).release();
        }
        mediaList.clear();
        url = uri.toString();
        if (hd != null)
            hd.callback = null;
        Log.w(TAG,url);
        if (url.startsWith("upnp://")) {
            vlcMediaBrowser = new MediaBrowser(DVBApp.app.ilibVLC, mbChListEventListener);
            vlcMediaBrowser.browse(uri, 0);
        } else if (url.startsWith("file://"))
        {
            String str = CryptoUtils.readStringFromFile(url.substring(7));
            Log.w(TAG,"m3u " + str);
            parseM3U(str);
        } else {
            hd = new HttpDownload(url, null, null, new HttpDownload.FileDownloadCallback() {
                @Override
                public void start(int streamId) {

                }

                @Override
                public void process(int process) {

                }

                @Override
                public void error(int error) {
                    Log.w(TAG, "error url "+url);
                    DVBApp.app.showMessage(R.string.strGetChannelListFailed);
                }

                @Override
                public void finish(Object argv) {
                    String s = new String((byte[])argv);
                    parseM3U(s);
                }
            });
            hd.timeout = timeout;
            hd.start();
        }
    }
    MediaBrowser.EventListener mbChListEventListener = new MediaBrowser.EventListener() {

        @Override
        public void onMediaAdded(int index, IMedia media) {
            Media n = new Media(DVBApp.app.libVLC ,media.getUri());
            n.setMeta(Media.Meta.Title, media.getMeta(Media.Meta.Title));
            mediaList.add(n);
            if (mListener != null)
                mListener.onMediaAdded(index, n);
        }

        @Override
        public void onMediaRemoved(int index, IMedia media) {

        }

        @Override
        public void onBrowseEnd() {
            Log.e(TAG, "ChList onBrowseEnd");
            if (mListener != null) {
                mListener.onBrowseEnd();
            }
        }
    };

    void parseM3U(final String m3u)
    {
        String[] lines= m3u.split("(\r\n)|(\n)");
        if (lines.length <= 1 || !lines[0].startsWith("#EXTM3U")) {
            Log.e(TAG, "EXTM3U err");
            if (mListener != null)
                mListener.onBrowseEnd();
            return;
        }
        Log.w(TAG, "lines cnt " + lines.length);
        int i = 1;
        int j = 0;
        while (i + 1 < lines.length) {
            if (lines[i].startsWith("#EXTINF") ) {
                String[] parts = lines[i].split(",");
                if (parts.length >= 2) {
                    if (!lines[i+1].startsWith("http")
                            && !lines[i+1].startsWith("rtsp")) {
                        i = i + 2;
                        Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + " line " + Thread.currentThread().getStackTrace()[2].getLineNumber());
                        continue;
                    }

                    j++;
                    // read from the whole line: a group title may hold a comma
                    int idx = lines[i].indexOf("group-title=\"");
                    String genre;
                    if (idx != -1) {
                        idx = idx+13;
                        int end = lines[i].indexOf('\"',idx);
                        genre = lines[i].substring(idx,end);
                    } else {
                        genre = "";
                    }

                    Media n = new Media(DVBApp.app.libVLC, Uri.parse(lines[i + 1]));
                    n.setMeta(Media.Meta.Title, parts[parts.length - 1]);
                    n.setMeta(24, "1");
                    n.setMeta(20, genre);
                    mediaList.add(n);
                    if (mListener != null)
                        mListener.onMediaAdded(j, n);
                    i = i + 2;
                } else {
                    Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + " line " + Thread.currentThread().getStackTrace()[2].getLineNumber());
                    i ++;
                }
            } else {
                i ++;
            }
        }
        if (mListener != null)
            mListener.onBrowseEnd();
    }

    public void listClear() {
        for (int i=0; i<mediaList.size(); i++) {
            mediaList.get(i).release();
        }
        mediaList.clear();
    }

    public int getMediaCount() {
        return mediaList.size();
    }

    public Media getMediaAt(int i)
    {
        return mediaList.get(i);
    }
}
