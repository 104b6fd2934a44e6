package com.ixmezo.melody;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * SppService is the main communications point between two or more Android devices via Bluetooth
 * SPP connection to allow message passing. To use the service clients need to do the following:
 * - Get the instance of the service, i.e. SppService.getInstance().
 * - Register within your class implementing the Listener interface, i.e. SppService.registerListener(this).
 * - Start the service
 *
 */
public class SppService {
    /** Enable or disable verbose logging */
    private static final boolean D = true;
	/** Tag for serial port device */
	private static final String TAG = "MelodyService";
    /** Melody library version */
    public static final int version = 13;
    /** SDP service name */
    private static String melodyName = "MelodySppService";
	/** Default UUID for serial port device */
	private static UUID melodyUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /** Class connection state definition */
	public static enum ConnectionState {
		/** Not currently connected to any device */
		STATE_NONE,
		/** Listening on port, awaiting connection */
		STATE_LISTEN,
		/** Currently trying to estabilish SPP connection */
		STATE_CONNECTING,
		/** Connection to remote bluetooth device established and connection thread in progress */
		STATE_CONNECTED
	}

    /* Singleton instance */
    private static SppService instance = new SppService();
    /* Logic State machine */
    private ConnectionState mState = ConnectionState.STATE_NONE;
    /* Secure Listening port thread reference */
    private AcceptThread mSecureAcceptThread;
    /* Client SPP connection thread reference */
	private ConnectThread mConnectThread;
    /* SPP connected to a remote device thread */
	private ConnectedThread mConnectedThread;
    /* Registered callbacks collection, iterated on the connection threads */
    private final List<Listener> mListeners = new CopyOnWriteArrayList<Listener>();
    /* Set by stop(), so that a link lost or failed afterwards does not start listening again */
    private volatile boolean mStopped = false;

    /* Singleton instance */
    private SppService() {
        Log.d(TAG, "Initialising Melody Libs v" + version);
    }

    /**
     * Singleton instance
     * @return {@link com.ixmezo.melody.SppService} instance
     */
    public static SppService getInstance() {
        return instance;
    }

    /**
     * Checks if verbose debugging is enabled
     * @return true if verbose logging is enabled
     */
    boolean debuggingEnabled() {
        return D;
    }

    /**
     * Adds a melody service events listener
     * @param listener Listener instance
     */
    public void registerListener(Listener listener) {
        Log.d(TAG, "-- regiserListener() " + listener);
        // Null and already registered listeners (by equals()) are ignored, so no listener is
        // notified twice.
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * Removes a melody service event listener
     * @param listener Listener instance
     */
    public void unregisterListener(Listener listener) {
        Log.d(TAG, "-- unregisterListener()" + listener);
        if (listener != null) {
            mListeners.remove(listener);
        }
    }

    /**
     * Returns the current service state
     * @return {@link ConnectionState} current state
     */
    public synchronized ConnectionState getState() {
        return mState;
    }

    /**
     * Returns the current SPP connection UUID
     * @return {@link UUID} if set.
     */
    public UUID getUuid() {
		return melodyUuid;
	}

    /**
     * Returns the current SDP service name
     * @return Current service name used.
     */
	public String getName() {
		return melodyName;
	}

    /**
     * Set's the SPP connection UUID
     * @param new_uuid UUID to be used for connection purposes
     */
	public void setUuid(UUID new_uuid) {
		// Static and read when an AcceptThread is built, so set it before start().
		melodyUuid = new_uuid;
	}

    /**
     * Set's the SDP Melody service name
     * @param new_name Service name to be used.
     */
	public void setName(String new_name) {
		// Static and read when an AcceptThread is built, so set it before start().
		melodyName = new_name;
	}

    /**
     * Start the library service, bind to the default port (or UUID set before call) and start
     * listening for incoming connections.
     */
    public synchronized void start() {
        Log.d(TAG, "-- start()");
        mStopped = false;

        // Check if we're not already listening for incoming connections and exit if we are
        if (mState != ConnectionState.STATE_NONE) {
            Log.w(TAG, "start() called in an incorrect state " + mState);
            return;
        }

        // Don't start a second accept thread
        if (mSecureAcceptThread != null) {
            // The state stays STATE_NONE in this case.
            Log.w(TAG, "start() called while a SecureAcceptThread is active!");
        } else {
            // Start the thread listening for a connection
            mSecureAcceptThread = new AcceptThread(true);
            mSecureAcceptThread.start();
            setState(ConnectionState.STATE_LISTEN);
        }
    }

    /**
     * Connect to a remote device via it's SPP UUID
     * @param device Bluetooth device instance
     */
	public synchronized void connect(BluetoothDevice device) {
		Log.d(TAG, "-- connect() " + device);
        mStopped = false;
        // Ignored while a connection is in progress or up.
        if (mState == ConnectionState.STATE_CONNECTED || mState == ConnectionState.STATE_CONNECTING)
            return; // we're either ready or still trying..

        // Only one accept thread is currently used, secure one
        if (mSecureAcceptThread != null) {
            // Listening stops while connecting out, so only one path can produce a socket.
            mSecureAcceptThread.cancel();
            mSecureAcceptThread = null;
        }

        // Start the thread to connect with the given device
        mConnectThread = new ConnectThread(device, false);
        mConnectThread.start();
        setState(ConnectionState.STATE_CONNECTING);
	}

    /**
     * Disconnect any currently connected socket
     */
    public synchronized void disconnect() {
        Log.d(TAG, "-- disconnect()");
        // In any other state this does nothing.
        if (mState == ConnectionState.STATE_CONNECTED || mState == ConnectionState.STATE_CONNECTING) {
            // Cancel any thread attempting to make a connection. Its onConnectionFailed() then
            // calls start().
            if (mConnectThread != null) {
                mConnectThread.cancel();
                mConnectThread = null;
            }
            // Cancel any thread currently running a connection
            if (mConnectedThread != null) {
                // Closing the socket makes the connected thread's read fail. Its
                // onConnectionLost() then calls start(), so the service goes back to listening.
                mConnectedThread.cancel();
                mConnectedThread = null;
            }
            setState(ConnectionState.STATE_NONE);
        }
    }

    /**
     * Stop all threads immediately, releasing any resources
     */
    public synchronized void stop() {
		Log.d(TAG, "-- stop()");
        mStopped = true;

        // Cancel any thread attempting to make a connection
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
		// Cancel any thread currently running a connection
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
        // Cancel the accept thread
        if (mSecureAcceptThread != null) {
            mSecureAcceptThread.cancel();
            mSecureAcceptThread = null;
        }
        // The state changes only after all threads are cancelled, so listeners see STATE_NONE once
        // nothing is running.
        setState(ConnectionState.STATE_NONE);
	}

    /**
     * Write to the ConnectedThread if a connection is established
     * @param out The bytes to write
     * @see ConnectedThread#write(byte[])
     */
	public void send(byte[] out) {
        Log.d(TAG, "-- send() " + out.length);
        // In any other state the data is dropped without notice.
        if (mState == ConnectionState.STATE_CONNECTED) {
            // Perform the write synchronized on the service
            synchronized (this) {
                // onConnectionLost() may have dropped the thread since the state check
                ConnectedThread connectedThread = mConnectedThread;
                if (connectedThread != null)
                    connectedThread.write(out);
            }
        }
	}

    /**
     * Set the current SPP connection state. If the changes is different from current,
     * any registered listeners will receive a notification
     * @param state New State to set
     */
    private synchronized void setState(ConnectionState state) {
        Log.d(TAG, "setState() " + mState + " -> " + state);
        // Setting the same state again notifies no one.
        if (mState == state)
            return;
        mState = state;
        // Notify listeners of the new state
        for(Listener l : mListeners) {
            l.onStateChanged(state);
        }
    }

    /**
     * Method called by the AcceptThread when a new remote peer has connected. If no
     * ConnectedThread is running yet, starts one to handle the connected parties communication
     * @param socket The BluetoothSocket on which the connection was made
     * @param socketType Socket identification {See AcceptThread}
     */
    synchronized void startConnectedThread(BluetoothSocket socket, String socketType) {
        // This runs on the AcceptThread while it holds this lock. That thread ends by itself once
        // the state is STATE_CONNECTED, so only its reference is dropped here.
        Log.i(TAG, "++ startConnectedThread() " + socketType);

        // Drop the reference to any thread attempting to make a connection
        mConnectThread = null;
        // Drop the reference to the accept thread
        mSecureAcceptThread = null;
        // If we have a connected thread running, exit
        if (mConnectedThread != null) {
            Log.w(TAG, "ConnectedThread already started, exiting!");
            return;
        }

        // Start the thread to manage the connection and perform transmissions
        mConnectedThread = new ConnectedThread(socket, socketType);
        mConnectedThread.start();
        // Listeners get STATE_CONNECTED before the device name callback.
        setState(ConnectionState.STATE_CONNECTED);
        for(Listener l : mListeners) {
            l.onRemoteDeviceConnected(socket.getRemoteDevice().getName());
        }
    }

    /**
     * Informs the class that the connection has been dropped. Performs required cleanups, notifies
     * listeners and starts listening again.
     */
    protected void onConnectionLost() {
        // This runs on the ConnectedThread itself. cancel() only closes the socket and sets the
        // flag, so the caller's loop ends when it returns.
        Log.d(TAG, "++ onConnectionLost()");

        // Cancel any thread currently running a connection
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        // Listeners hear of the loss before the state change to STATE_NONE.
        for(Listener l : mListeners) {
            l.onConnectionLost();
        }
        // Must come before start(), which returns without listening unless the state is
        // STATE_NONE.
        setState(ConnectionState.STATE_NONE);
        // Become listening again, unless stop() ended the link
        if (!mStopped)
            start();
    }

    /**
     * A data packet was received on the SPP port, notify all listeners
     * @param buffer Data buffer to be processed
     * @param bytes Available bytes to read from buffer
     */
    protected void onDataReceived(byte[] buffer, int bytes) {
        // This runs on the ConnectedThread. Listeners must finish with the buffer before
        // returning, because the next read overwrites it.
        for (Listener l : mListeners) {
            l.onDataReceived(buffer, bytes);
        }
    }

    /**
     * The remote device it known to be unreachable or cannot be bound, reset state and notify listeners
     */
    protected void onConnectionFailed() {
        // Reset first so that the start() below can begin listening again.
        setState(ConnectionState.STATE_NONE);
        for(Listener l : mListeners) {
            l.onConnectionFailed();
        }
        // Start the service over to restart listening mode, unless stop() cancelled the attempt
        if (!mStopped)
            start();
    }


    /**
     * The state machine has started a connection and it was successful
     */
    void onConnectionSucceeded() {
        // The ConnectThread has completed successfully, destroy it
        mConnectThread = null;
    }

    /** Interface to be used by clients wishing to use the Serial service */
	public static interface Listener {
        /**
         * A remote device has been successfully connected and the service will start operating.
         * @param deviceName Name of the connected remote device
         */
		void onRemoteDeviceConnected(String deviceName);
        /** The previously established connection is down */
        void onConnectionLost();
        /**
         * Handle a message received from the remote device over the virtual serial port
         * @param buffer 1k buffer of retrieved data packet
         * @param bytes Number of bytes to be read from buffer
         */
		void onDataReceived(byte[] buffer, int bytes);

        /**
         * Unable to create the secure socket with the remote device, might be outside of range
         * or currently non-responsive
         */
        void onConnectionFailed();
        /**
         * A new connection state has been established
         * @param state New state set
         */
        void onStateChanged(ConnectionState state);
    }
}
