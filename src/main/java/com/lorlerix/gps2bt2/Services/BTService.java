/*
 * Runs a one-client Bluetooth RFCOMM server. start() opens a listening socket that an AcceptThread
 * waits on, and the accepted socket goes to a ConnectedThread that reads until the link drops; a
 * lost link sends the service back to listening. The fields are shared between the caller's thread
 * and the two worker threads, so each read or change of them happens under this object's lock.
 * Each worker passes itself back in its callback, so a callback from a thread that stop() has
 * already dropped does nothing. write() may be called from any thread and reaches only the current
 * ConnectedThread.
 */
package com.lorlerix.gps2bt2.Services;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lorlerix.gps2bt2.Constants;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Keeps the Bluetooth link: the phone listens on the Serial Port Profile as a Bluetooth GPS
 * receiver does, serves one device at a time and listens again when the link drops. Every state
 * change goes to the handler as MESSAGE_STATE_CHANGE with the state in arg1.
 */
public class BTService {
    /**
     * The UUID a connecting device must ask for; the name goes into the service record.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final String SERVICE_NAME = "GPS2BT2";

    /**
     * Sent as arg1 of each MESSAGE_STATE_CHANGE message.
     */
    static final int STATE_NONE = 0;
    static final int STATE_LISTEN = 1;
    static final int STATE_CONNECTED = 3;

    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    private int mState = STATE_NONE;
    private AcceptThread mAcceptThread;
    private ConnectedThread mConnectedThread;

    public BTService(Context context, Handler handler) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mHandler = handler;
    }

    /**
     * Called only with the lock held, so the stored state and the messages the handler receives
     * stay in the same order.
     */
    private synchronized void setState(int state) {
        mState = state;
        mHandler.obtainMessage(Constants.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized int getState() {
        return mState;
    }

    /**
     * Waits for one device to connect.
     */
    public synchronized void start() {
        // Constructing the AcceptThread opens the server socket; if that throws, no thread is left
        // and the state goes back to NONE.
        try {
            mAcceptThread = new AcceptThread();
        } catch (IOException e) {
            setState(STATE_NONE);
            return;
        }
        // The state is set before the thread runs, and connected() needs the lock this method
        // holds, so LISTEN always reaches the handler ahead of CONNECTED.
        setState(STATE_LISTEN);
        mAcceptThread.start();
    }

    public synchronized void stop() {
        // Cancelling closes the sockets, which makes the blocked accept or read throw. The fields
        // are cleared while the lock is still held, so the threads' acceptFailed or connectionLost
        // callbacks later find a different thread and change nothing.
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        setState(STATE_NONE);
    }

    /**
     * Sends to the connected device; nothing when none is connected.
     */
    public void write(byte[] out) {
        ConnectedThread connected;
        // Only the reference is taken under the lock and the write runs outside it, so a slow
        // socket write can't hold up state changes from the worker threads.
        synchronized (this) {
            connected = mConnectedThread;
        }
        if (connected != null) {
            connected.write(out);
        }
    }

    private synchronized void connected(AcceptThread from, BluetoothSocket socket) {
        // Also true when a later start() has replaced this thread; the accepted socket is closed
        // rather than served.
        if (mAcceptThread != from) { // stopped meanwhile
            close(socket);
            return;
        }
        // The accept thread has already closed its server socket, so this one device is served
        // until its link drops.
        mAcceptThread = null;
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();

        // The device name goes out before STATE_CONNECTED, so the handler has the name by the time
        // it sees the connected state.
        Message msg = mHandler.obtainMessage(Constants.MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString(Constants.DEVICE_NAME, socket.getRemoteDevice().getName());
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        setState(STATE_CONNECTED);
    }

    private synchronized void acceptFailed(AcceptThread from) {
        // Identity check: after stop() the field no longer points at this thread, so a failure
        // caused by cancel() is ignored.
        if (mAcceptThread == from) {
            mAcceptThread = null;
            setState(STATE_NONE);
        }
    }

    private synchronized void connectionLost(ConnectedThread from) {
        // A lost link, unlike a stop, restarts listening. start() opens a new server socket and
        // reports LISTEN, or NONE if opening it fails.
        if (mConnectedThread == from) {
            mConnectedThread = null;
            start();
        }
    }

    /**
     * Close errors are dropped; this is called only on sockets being torn down.
     */
    private static void close(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    private class AcceptThread extends Thread {
        private final BluetoothServerSocket mServerSocket;

        AcceptThread() throws IOException {
            mServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SPP_UUID);
        }

        @Override
        public void run() {
            try {
                // Blocks until one device connects, or throws once cancel() closes the server
                // socket.
                BluetoothSocket socket = mServerSocket.accept();
                // Closed right after the first accept, so no second device can connect while this
                // one is served.
                close(mServerSocket);
                connected(this, socket);
            } catch (IOException e) {
                close(mServerSocket);
                acceptFailed(this);
            }
        }

        void cancel() {
            close(mServerSocket);
            interrupt();
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket mSocket;

        ConnectedThread(BluetoothSocket socket) {
            mSocket = socket;
        }

        /**
         * Reads and drops what the device sends, so that a dropped link is noticed.
         */
        @Override
        public void run() {
            byte[] buffer = new byte[256];
            try {
                InputStream in = mSocket.getInputStream();
                // read returns -1 at end of stream and throws once the socket is closed or the
                // link breaks; either way the loop ends.
                while (in.read(buffer) >= 0) {
                    // a GPS receiver ignores its device's input
                }
            } catch (IOException ignored) {
            }
            close(mSocket);
            // Whether to listen again is decided there by the identity check.
            connectionLost(this);
        }

        /**
         * Runs on the thread that called BTService.write; flush sends each batch of sentences at
         * once.
         */
        void write(byte[] out) {
            try {
                OutputStream os = mSocket.getOutputStream();
                os.write(out);
                os.flush();
            } catch (IOException ignored) {
                // the reading thread notices the dropped link
            }
        }

        /**
         * Closing the socket is what ends the blocked read in run().
         */
        void cancel() {
            close(mSocket);
            interrupt();
        }
    }
}
