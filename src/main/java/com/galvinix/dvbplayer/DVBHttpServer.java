/*
 * Serves the playlist one connection at a time. startServer launches a single daemon thread
 * running runServer, which accepts clients on HTTP_PORT and hands each to serve before closing it.
 * serve reads the request line, skips the headers and builds the reply from the chName and chURL
 * of DVBApp.app.fddpServer as they are at that moment.
 */
package com.galvinix.dvbplayer;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Small HTTP/1.0 server for other players on the LAN. GET /lan.m3u answers with the one-entry
 * playlist of the restream this player announces over FDDP (the same text a receiving player
 * writes into its own lan.m3u); 404 while nothing is restreamed. The stream itself is served
 * by the player's own sout on port 21314.
 */
public class DVBHttpServer {
    private static final String TAG = "DVBHttpServer";
    public static final int HTTP_PORT = 21315;
    static private DVBHttpServer mInstance;
    private Thread serverThread;

    public static DVBHttpServer getInstance() {
        if (mInstance == null) {
            synchronized (DVBHttpServer.class) {
                if (mInstance == null) {
                    mInstance = new DVBHttpServer();
                }
            }
        }
        return mInstance;
    }

    public synchronized void startServer() {
        // A live thread means the port is already being served. If binding failed, that thread has
        // ended, so a later call tries again.
        if (serverThread != null && serverThread.isAlive())
            return;
        serverThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runServer();
            }
        });
        serverThread.setDaemon(true);
        serverThread.start();
    }

    private void runServer() {
        try (ServerSocket server = new ServerSocket(HTTP_PORT)) {
            while (true) {
                // Clients are served one after another on this thread, so a slow client holds the
                // rest back for up to the 5 s read timeout.
                Socket client = server.accept();
                try {
                    serve(client);
                } catch (IOException e) {
                    Log.w(TAG, e.toString());
                } finally {
                    client.close();
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "http server " + e.toString());
        }
    }

    private void serve(Socket client) throws IOException {
        // Bounds each blocking read, so a client that never sends a blank line ends in an
        // IOException that runServer logs.
        client.setSoTimeout(5000);
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
        String request = in.readLine();
        String line;
        while ((line = in.readLine()) != null && line.length() > 0) {
            // headers are not used
        }
        if (request == null)
            return;
        // A line like "GET /lan.m3u HTTP/1.0" splits into method, path and version; a path with a
        // query string doesn't match and gets the 404.
        String[] parts = request.split(" ");
        FDDP fddp = DVBApp.app == null ? null : DVBApp.app.fddpServer;
        String status = "404 Not Found";
        String type = "text/plain";
        String body = "not found\n";
        if (parts.length >= 2 && "GET".equals(parts[0]) && "/lan.m3u".equals(parts[1])
                && fddp != null && fddp.chURL != null && fddp.chURL.length() > 0) {
            status = "200 OK";
            type = "audio/x-mpegurl";
            body = "#EXTM3U\n#EXTINF:0," + fddp.chName + "\n" + fddp.chURL + "\n";
        }
        byte[] data = body.getBytes("UTF-8");
        OutputStream out = client.getOutputStream();
        // Content-Length counts the UTF-8 bytes, so a channel name with non-ASCII letters is
        // counted right.
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + data.length
                + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
        out.write(data);
        out.flush();
    }
}
