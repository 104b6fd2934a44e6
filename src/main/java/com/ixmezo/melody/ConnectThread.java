package com.ixmezo.melody;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;

/**
 * Internal thread created and run by {@link SppService} that opens an SPP connection to a remote
 * device and hands the connected socket over to the service.
 *
 */
class ConnectThread extends Thread {
    /** Logging identifier */
    private static String TAG = ConnectThread.class.getSimpleName();
    /** Client socket to the remote device */
    private final BluetoothSocket mSocket;
    /** Socket type identifier */
    private final String mSocketType;

    /**
     * Initialises a new connect thread
     * @param device Remote device to connect to
     * @param secure Use a secure socket?
     */
    public ConnectThread(BluetoothDevice device, boolean secure) {
        BluetoothSocket tmp = null;
        mSocketType = secure ? "Secure" : "Insecure";
        // Create the socket on the service's UUID
        try {
            if (secure) {
                tmp = device.createRfcommSocketToServiceRecord(SppService.getInstance().getUuid());
            } else {
                tmp = device.createInsecureRfcommSocketToServiceRecord(SppService.getInstance().getUuid());
            }
        } catch (IOException e) {
            if (SppService.getInstance().debuggingEnabled())
                Log.e(TAG, "Socket Type: " + mSocketType + " create() failed", e);
        }
        mSocket = tmp;
    }

    @Override
    public void run() {
        setName("ConnectThread" + mSocketType);
        if (SppService.getInstance().debuggingEnabled())
            Log.i(TAG, "BEGIN mConnectThread, socket Type: " + mSocketType);

        // Discovery slows a connection down, so it is cancelled first
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();

        try {
            // Blocks until connected or failed
            if (mSocket == null)
                throw new IOException("No socket");
            mSocket.connect();
        } catch (IOException e) {
            if (SppService.getInstance().debuggingEnabled())
                Log.e(TAG, "Socket Type: " + mSocketType + " connect() failed", e);
            cancel();
            SppService.getInstance().onConnectionFailed();
            return;
        }

        SppService.getInstance().onConnectionSucceeded();
        SppService.getInstance().startConnectedThread(mSocket, mSocketType);
    }

    /**
     * Cancels the connection attempt and closes the socket
     */
    void cancel() {
        try {
            if (mSocket != null)
                mSocket.close();
        } catch (IOException e) {
            if (SppService.getInstance().debuggingEnabled())
                Log.e(TAG, "close() of connect " + mSocketType + " socket failed", e);
        }
    }
}
