package com.ixmezo.melody;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Log;

import java.io.IOException;

/**
 * Internal thread created and run by {@link SppService} that listens on a server socket for
 * incoming connections and hands an accepted socket over to the service.
 *
 */
class AcceptThread extends Thread {
    /** Logging identifier */
    private static String TAG = AcceptThread.class.getSimpleName();
    /** Will be set to true when the thread should stop it's operation */
    private boolean interrupted;
    /** Listening server socket */
    private final BluetoothServerSocket mServerSocket;
    /** Socket type identifier */
    private final String mSocketType;

    /**
     * Initialises a new accept thread
     * @param secure Initialise a secure socket?
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    public AcceptThread(boolean secure) {
        // The socket goes through a local so the final field is assigned exactly once, even when
        // listening fails. With a null server socket, run() sleeps one second per pass until it is
        // cancelled or the service becomes connected.
        BluetoothServerSocket tmp = null;
        mSocketType = secure ? "Secure" : "Insecure";
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Create a new listening server socket
        try {
            // Name and UUID are read from the service here, so setName() and setUuid() only affect
            // accept threads created afterwards.
            if (secure) {
                tmp = adapter.listenUsingRfcommWithServiceRecord(SppService.getInstance().getName(),
                        SppService.getInstance().getUuid());
            } else {
                tmp = adapter.listenUsingInsecureRfcommWithServiceRecord(SppService.getInstance().getName(),
                        SppService.getInstance().getUuid());
            }
        } catch (IOException e) {
            if (SppService.getInstance().debuggingEnabled())
                Log.e(TAG, "Socket Type: " + mSocketType + " listen() failed", e);
        }
        mServerSocket = tmp;
    }

    @Override
    public void run() {
        setName("AcceptThread" + mSocketType);
        if (SppService.getInstance().debuggingEnabled())
            Log.d(TAG, "BEGIN mAcceptThread" + this);

        // Listen to the server socket if we're not connected
        while (SppService.getInstance().getState() != SppService.ConnectionState.STATE_CONNECTED && !interrupted) {
            BluetoothSocket socket = null;
            try {
                // This is a blocking call and will only return on a
                // successful connection or an exception
                if (mServerSocket != null) {
                    // Blocks until a peer connects. cancel() closes the server socket, which makes
                    // this throw so the loop can see the interrupted flag.
                    socket = mServerSocket.accept();
                    Log.d(TAG, mSocketType + " socket accepted a connection");
                }
            } catch (IOException e) {
                if (SppService.getInstance().debuggingEnabled())
                    Log.e(TAG, "Socket Type: " + mSocketType + " - accept() failed", e);
            }
            // The pause keeps the loop from spinning when accept() keeps failing or there is no
            // server socket.
            if (socket == null) // Sleep a bit, nothing to do...
                try { Thread.sleep(1000); } catch (InterruptedException ignored) { }

            // If a connection was accepted
            if (socket != null) {
                // Holding the service lock keeps the state from changing between this check and
                // startConnectedThread(). The service's own synchronized methods use the same
                // lock.
                synchronized (SppService.getInstance()) {
                    switch (SppService.getInstance().getState()) {
                        case STATE_LISTEN:
                        // Once the connected thread starts, the state is STATE_CONNECTED, so this
                        // loop ends and the server socket is closed. Each accept thread hands over
                        // at most one connection.
                        case STATE_CONNECTING:
                            // Situation normal. Start the connected thread.
                            SppService.getInstance().startConnectedThread(socket, mSocketType);
                            break;
                        case STATE_NONE:
                        case STATE_CONNECTED:
                            // Either not ready or already connected. Terminate our connection.
                            try {
                                Log.w(TAG, "Closing " + mSocketType + " client socket due to wrong state!");
                                socket.close();
                            } catch (IOException e) {
                                if (SppService.getInstance().debuggingEnabled())
                                    Log.e(TAG, "Could not close unwanted socket", e);
                            }
                            break;
                    }
                }
            }
        }

        // Release the server socket
        cancel();

        if (SppService.getInstance().debuggingEnabled())
            Log.i(TAG, "END mAcceptThread, socket Type: " + mSocketType);
    }

    /**
     * Cancels the current job and terminates the thread
     */
    synchronized void cancel() {
        // The flag is set before closing so that the accept() failure this causes ends the loop
        // instead of starting another wait.
        interrupted = true;

        if (SppService.getInstance().debuggingEnabled())
            Log.d(TAG, "Closing " + mSocketType + " server socket");
        try {
            if (mServerSocket != null)
                mServerSocket.close();
        } catch (IOException e) {
            if (SppService.getInstance().debuggingEnabled())
                Log.e(TAG, "Socket Type" + mSocketType + " close() of server failed", e);
        }
    }
}
