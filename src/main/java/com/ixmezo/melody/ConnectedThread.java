package com.ixmezo.melody;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Background thread running alongside {@link SppService} when the service is successfully bound to
 * the remote device.
 *
 */
class ConnectedThread extends Thread {

    /** Logging identifier */
    private final static String TAG = ConnectedThread.class.getSimpleName();
    /** Socket reference */
    private BluetoothSocket mSocket;
    /** Thread iterrupter */
    private boolean interrupted;

    /**
     * Initialises a new thread to handle the connected devices communication
     * @param socket The connected socket to read from, wwrite to
     * @param socketType String constant to describe the socket type
     */
    public ConnectedThread(BluetoothSocket socket, String socketType) {
        if (SppService.getInstance().debuggingEnabled())
            Log.d(TAG, "Created " + socketType + " ConnectedThread");
        mSocket = socket;
    }

    @Override
    public void run() {
        if (SppService.getInstance().debuggingEnabled())
            Log.i(TAG, "BEGIN mConnectedThread");
        // One 1024-byte buffer is reused for every read. Listeners get the same array, so its
        // contents are only valid during their callback.
        byte[] buffer = new byte[1024];
        int bytes;
        InputStream inStream;

        // Get the BluetoothSocket input stream
        try {
            inStream = mSocket.getInputStream();
        } catch (IOException e) {
            if (SppService.getInstance().debuggingEnabled())
                Log.e(TAG, "Couldn't get input stream, exiting...", e);
            return;
        }

        // Keep listening to the InputStream while connected
        while (!interrupted) {
            try {
                // Blocks until data arrives. Closing the socket in cancel() makes it throw.
                bytes = inStream.read(buffer);
                SppService.getInstance().onDataReceived(buffer, bytes);
            } catch (IOException e) {
                if (SppService.getInstance().debuggingEnabled())
                    Log.e(TAG, "read() failed: ", e);
                // Any read failure counts as a lost connection, including one caused by cancel()
                // closing the socket. The service then starts listening again, unless it was
                // stopped.
                SppService.getInstance().onConnectionLost();
                break;
            }
        }

        // Repeated calls only set the flag, because mSocket is cleared after the first close.
        cancel();

        if (SppService.getInstance().debuggingEnabled())
            Log.i(TAG, "END mConnectedThread");
    }

    /**
     * Writes the supplied data to the output stream
     * @param buffer Data to write
     */
    public void write(byte[] buffer) {
        try {
            // Write errors are only logged. The state does not change and the caller is not told.
            // cancel() may have closed and dropped the socket meanwhile.
            BluetoothSocket socket = mSocket;
            if (socket != null)
                socket.getOutputStream().write(buffer);
        } catch (IOException e) {
            if (SppService.getInstance().debuggingEnabled())
                Log.e(TAG, "Exception during write: ", e);
        }
    }

    /**
     * Terminates the service's connected execution and releases the socket
     */
    synchronized void cancel() {
        // The flag goes first so the read loop stops once the socket is closed.
        interrupted = true;
        try {
            if (mSocket != null) {
                mSocket.close();
                mSocket = null;
            }
        } catch (IOException e) {
            if (SppService.getInstance().debuggingEnabled())
                Log.e(TAG, "close() of connect socket failed", e);
        }
    }
}
