/*
 * Talks to a local performance service through a Unix-domain socket named "perfsdkmon". initialize
 * connects and, only if that works, starts a background thread that reads messages and passes each
 * one to the listener. updateGameInfo writes raw strings to the same socket. close ends the reader
 * loop by clearing the volatile thread field, then closes the streams and the socket.
 */
package com.netease.g90na;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class HardwarePerfVivo implements HardwarePerfBase {

    private static final String TAG = "HardwarePerfVivo";

    /**
     * A LocalSocketAddress built from a name alone uses Android's abstract namespace, not a file
     * path.
     */
    private static final String socketName = "perfsdkmon";

    private OnHardwarePerfListener listener = null;

    private LocalSocket localSocketClient = null;

    /**
     * Volatile so the reader thread sees close() set this to null and leaves its loop.
     */
    private volatile Thread thread = null;

    InputStream inputStream = null;

    BufferedReader reader = null;

    @Override
    public void initialize() {
        connect();

        // A failed connect leaves the socket null, so no thread starts and isInitialized stays
        // false.
        if (localSocketClient != null) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    recv();
                }
            });

            thread.start();
        }
    }

    @Override
    public boolean isInitialized() {
        return localSocketClient != null && thread != null;
    }

    @Override
    public void dispose() {
        close();
    }

    @Override
    public void updateGameInfo(String gameInfo) {
        Log.d(TAG, "updateGameInfo: " + gameInfo);

        // The string is written as is, with no delimiter added.
        send(gameInfo);
    }

    @Override
    public void applyHardwareResource(String resource) {
        Log.d(TAG, "applyHardwareResource not support");
    }

    @Override
    public void setHardwarePerfListener(OnHardwarePerfListener listener) {
        Log.d(TAG, "setHardwarePerfListener");

        this.listener = listener;
    }

    private void connect() {
        Log.d(TAG, "connect");

        try {
            localSocketClient = new LocalSocket();
            localSocketClient.connect(new LocalSocketAddress(socketName));
        } catch (IOException e) {
            // Closes the half-open socket before dropping it so its descriptor is released.
            try {
                localSocketClient.close();
            } catch (IOException closeError) {
                closeError.printStackTrace();
            }
            localSocketClient = null;

            e.printStackTrace();
        }
    }

    private void send(String data) {
        Log.d(TAG, "send");

        if (localSocketClient == null) {
            return;
        }

        try {
            // getBytes uses the platform default charset. A write error is only printed, so the
            // caller never sees it.
            localSocketClient.getOutputStream().write(data.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Reads '}'-terminated messages from the socket and hands each to the listener
    private void recv() {
        Log.d(TAG, "recv");

        try {
            // available() is read from the raw stream, while the text itself is read through the
            // buffered reader wrapped around the same socket input.
            inputStream = localSocketClient.getInputStream();
            reader = new BufferedReader(new InputStreamReader(localSocketClient.getInputStream()));
            StringBuilder sb = new StringBuilder("");
            char[] readDataBuffer = null;

            // Polls until close() clears thread. An IOException also ends the loop and the thread.
            while (thread != null) {
                int nRead = inputStream.available();
                // Bytes the reader already pulled from the stream are no longer counted there.
                if (nRead <= 0 && reader.ready()) {
                    // Reads up to 1024 chars when the reader still holds buffered data the raw
                    // stream no longer reports.
                    nRead = 1024;
                }

                if (nRead > 0) {
                    readDataBuffer = new char[nRead];
                    nRead = reader.read(readDataBuffer, 0, nRead);
                    if (nRead <= 0) {
                        continue;
                    }

                    sb.append(readDataBuffer, 0, nRead);
                    String data = sb.toString();
                    // Message boundaries are the '}' characters. Each piece up to and including
                    // the next '}' is one message, and the rest waits for more data.
                    int index = data.indexOf('}');

                    // Example: buffered "{a}{b" delivers "{a}" and keeps "{b". When "}" arrives
                    // later, "{b}" is delivered.
                    while (index >= 0) {
                        index = index + 1;
                        String res = data.substring(0, index);

                        if (listener != null) {
                            listener.onHardwarePerfUpdated(res);
                        }

                        data = data.substring(index);
                        // The builder is rebuilt from the remainder, so a partial message survives
                        // to the next read.
                        sb = new StringBuilder(data);

                        index = data.indexOf('}');
                    }
                } else {
                    try {
                        // Waits one second when nothing is readable, so an idle connection is
                        // polled once per second.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (IOException e) {
            // Clears the fields so a later close() skips these streams.
            inputStream = null;
            reader = null;

            e.printStackTrace();
        }
    }

    private void close() {
        Log.d(TAG, "close");

        try {
            if (inputStream != null) inputStream.close();
            if (reader != null) reader.close();

            if (localSocketClient != null) localSocketClient.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Clearing thread lets the reader loop exit within one poll. Clearing the streams makes a
        // repeated close do nothing to them, though the socket field keeps its closed socket.
        thread = null;
        inputStream = null;
        reader = null;
    }

    @Override
    public String getName() {
        return "vivo";
    }

    @Override
    public String getVersion() {
        return "1.0";
    }
}
