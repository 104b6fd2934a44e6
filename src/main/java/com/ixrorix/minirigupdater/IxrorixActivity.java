/*
 * Runs a firmware update for a Bluetooth speaker from a single screen. It finds a matching
 * connected audio device and opens a serial link through the shared SppService instance. It
 * downloads update metadata and then a hex file over HTTP with Volley, and hands received text and
 * update commands to an IxrorixHexFile helper. The flowStage field is shared between the SPP
 * listener callbacks, the buttons and the timers, and it decides what happens when a connection
 * opens or drops. WaitToActAsync supplies named delays ("name-seconds"), and their completion
 * re-enters the connect and send methods on the UI thread. The listener and Volley callbacks
 * update views only through the UI thread, so setupIxrorix must have created the views and the
 * service before any of them fire.
 */
package com.ixrorix.minirigupdater;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ixmezo.melody.SppService;

import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all update state in fields shared by the listener callbacks, the button handlers and the
 * timer tasks, so every change to those fields happens on the UI thread or via runOnUiThread.
 */
public class IxrorixActivity extends Activity {

    /**
     * Debug logging switch; while it is false, every log call guarded by if (D) is skipped.
     */
    public static final boolean D = false;
    public static final String TAG = IxrorixActivity.class.getSimpleName();
    public Button updateBtn, dontUpdateBtn, retryServerBtn, updateForcedBtn, finishBtn;
    public TextView workingTask, workingDetail, note;
    public Button bluetoothConnection;
    /**
     * Current step of the update flow. GET_INFO as the start value makes the first explicit
     * connection ask the device for its info. The connect and connection-lost callbacks branch on
     * this value.
     */
    public FlowStage flowStage = FlowStage.GET_INFO;
    /**
     * Becomes true after sixteen taps in imageButtonOnClick, and is passed to DeviceListActivity
     * as the "adminMode" extra.
     */
    public boolean adminMode = false;
    public boolean overrideHexFile = false; // development only: fetches the hex file from the "_override" server folder
    /**
     * Trimmed body of the second retrieval stage. Every update path hands this text to
     * ixrorixHexFile.updateSpeaker.
     */
    public String ixrorixHexFileString;
    /**
     * Set to true only by connectDevice and connectDeviceAddress before they call connect.
     * onRemoteDeviceConnected ignores connections while it is false.
     */
    public boolean explicitConnection = false;
    /**
     * Created on the main looper in autoConnect and cleared in onDestroy; the posted auto-connect
     * runnable runs on it.
     */
    Handler mHandler;
    /**
     * A2DP profile proxy delivered asynchronously by mProfileListener. It stays null until the
     * service connects, and the connected-device lookups treat null as no devices.
     */
    BluetoothA2dp mBluetoothA2dp;
    BluetoothHeadset mBluetoothHeadset;
    private ProgressBar progressBar;
    AnimationDrawable loadingAnimation;
    ImageView loadingImage;
    /**
     * Posted 500 ms after autoConnect so the A2DP proxy has time to arrive before connected
     * devices are queried.
     */
    Runnable attemptAutoConnect;
    private BluetoothDevice autoConnectDevice = null;
    /**
     * Last progress value shown. startWorking resets it to 0, and workingProgress stores positive
     * values only.
     */
    private int progressPercentage = 0;
    /**
     * Counts taps on the image button; admin mode turns on when it reaches exactly 16.
     */
    private int adminModeCounter = 0;
    private TextView taskLog;
    /**
     * Number prefixed to each task log line, starting at 0 and increasing once per addLogLine
     * call.
     */
    private int logLineCount = 0;
    private String mConnectedDeviceName = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    private SppService mSppService = null;
    /**
     * Command waiting to be confirmed by any reply. Only "~V" is ever stored here, and every
     * received chunk clears it, which makes the pending retrySend timer do nothing.
     */
    private String retrySend = "";
    /**
     * Counts scheduled reconnect retries. Nothing shown resets it, so only the first
     * connectDeviceAddress call in this activity's life schedules a retry.
     */
    private int reconnectRetries = 0;
    /**
     * Number of retrySend timeouts since the last received data. At three, the activity stops
     * resending and shows the reset instructions.
     */
    private int retrySendCount = 0;
    private String R3FE0Reply = ""; // keeps reply for R3FE0
    private int R3FE0Line = 0; // stops unnecessary checking of receieved strings
    private IxrorixHexFile ixrorixHexFile;
    /**
     * Row number recorded by updateTimeout, read by the "updatetimeout" task when its wait ends.
     */
    private int updateTimeoutRow;
    /**
     * Retrieval stage: 1 fetches the JSON metadata and 2 fetches the hex file. It is set back to 1
     * after stage 2 succeeds and after any failure, so a retry always begins with the metadata.
     */
    public int fileRetrieval = 1;
    /**
     * full_name from the metadata JSON; it forms the last path segment of the stage 2 URL.
     */
    public String latestFileName = null;
    public String latestFileVersion = null;
    /**
     * Slash-separated list of improvements from the metadata "updates" field, shown by
     * showImprovementsList.
     */
    public String updatesList = null;
    /**
     * Address used by the reconnect timers. It is empty until connectDevice, connectDeviceAddress
     * or the paired-device scan stores an address.
     */
    public String reConnectDeviceAddress = "";
    /**
     * startUpdateMode sets this to true so the expected drop while the speaker restarts does not
     * overwrite the status text. The "reconnect" and "reconnectRetry" timers set it back to false.
     */
    private boolean noDisconnectMessage = false;
    /**
     * Receives connection and data events from the SppService. Every callback that changes views
     * or state does so inside runOnUiThread.
     */
    SppService.Listener sppListener = new SppService.Listener() {
        @Override
        public void onStateChanged(SppService.ConnectionState state) {
            if (D) Log.d(TAG, "sppListener state changed " + state.name());
        }

        @Override
        public void onRemoteDeviceConnected(final String deviceName) {
            if (D) Log.d(TAG, "sppListener onRemoteDeviceConnected " + deviceName);
            if (explicitConnection) {
                // Only connect if this connection was opened specifically by this app.
                mConnectedDeviceName = deviceName;
                // Toasts, views and the hex helper are only touched on the UI thread, so the work
                // is posted there.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Connection to " + mConnectedDeviceName + " Successful", Toast.LENGTH_SHORT).show();
                        bluetoothConnection.setVisibility(View.INVISIBLE);

                        // After a successful update, the success message stays on screen instead
                        // of being replaced by the connected message.
                        if (flowStage != FlowStage.UPDATE_SUCCESS) {
                            finishWorking(getResources().getString(R.string.bt_connected_main), mConnectedDeviceName);
                        }

                        switch (flowStage) {

                            // Requests the device info, then schedules "retryInfo" three seconds
                            // later. That timer resends the info command only if flowStage is
                            // still GET_INFO then.
                            case GET_INFO:
                                ixrorixHexFile.getDeviceInfo();
                                new WaitToActAsync().execute("retryInfo-3"); // retry GET_INFO command
                                break;
                            // startUpdateMode put the flow in this stage before the speaker
                            // dropped, so reconnecting starts the upload with the downloaded hex
                            // text.
                            case START_UPDATE_ON_RECONNECT:
                                loadingImage.setVisibility(View.INVISIBLE);
                                ixrorixHexFile.updateSpeaker(ixrorixHexFileString);
                                break;
                            default:
                                break;
                        }


                    }
                });
            }
        }

        @Override
        public void onDataReceived(final byte[] buffer, final int count) {
            if (D) Log.d(TAG, "sppListener onDataReceived");
            // read now: the service's next read overwrites the buffer
            final String readMessage = new String(buffer, 0, count);
            runOnUiThread(new Runnable() {
                public void run() {
                    addLogLine("Receive: " + readMessage);
                    // Any incoming data counts as the reply to the last tracked command, so the
                    // pending retry and its failure count are cancelled.
                    retrySend = "";
                    retrySendCount = 0;

                    // While a multi-line "~R3FE0" reply is being collected, chunks are appended
                    // instead of being passed on one by one. The counter is only tested for being
                    // above zero.
                    if (R3FE0Line > 0) {
                        R3FE0Line++;
                        R3FE0Reply += readMessage;
                    } else {
                        ixrorixHexFile.onDataReceived(readMessage);
                    }


                    // Checked on every receive; outside collection the string is empty. Example:
                    // chunks of 60, 60 and 20 characters reach 140 on the third, so the whole
                    // 140-character string is delivered once and collection ends.
                    if (R3FE0Reply.length() >= 128) {
                        addLogLine("R3FE0 reply: " + R3FE0Reply);
                        ixrorixHexFile.onDataReceived(R3FE0Reply);
                        R3FE0Reply = "";
                        R3FE0Line = 0;
                    }

                }
            });
        }

        @Override
        public void onConnectionLost() {
            if (D) Log.d(TAG, "sppListener onConnectionLost");
            runOnUiThread(new Runnable() {
                public void run() {
                    mConnectedDeviceName = null;
                    Toast.makeText(getApplicationContext(), "Connection Lost", Toast.LENGTH_SHORT).show();
                    // keep flowStage the same when trying to reconnect to update
                    if (flowStage != FlowStage.START_UPDATE_ON_RECONNECT && flowStage != FlowStage.UPDATE_SUCCESS) {
                        flowStage = FlowStage.GET_INFO;
                    }

                    // Status text is left alone after success, and while noDisconnectMessage marks
                    // the drop as expected during the update restart.
                    if (flowStage != FlowStage.UPDATE_SUCCESS && !noDisconnectMessage) {
                        finishWorking(getResources().getString(R.string.bt_lost_connection_main), getResources().getString(R.string.bt_lost_connection_detail));
                    }
                    // Only when info must be fetched again is the manual connect button offered,
                    // and the update choices hidden, because they belong to the lost session.
                    if (flowStage == FlowStage.GET_INFO) {
                        bluetoothConnection.setText(getResources().getString(R.string.bt_btn_listening));
                        bluetoothConnection.setVisibility(View.VISIBLE);

                        updateForcedBtn.setVisibility(View.INVISIBLE);
                        updateBtn.setVisibility(View.INVISIBLE);
                        dontUpdateBtn.setVisibility(View.INVISIBLE);
                    }
                }
            });


        }

        @Override
        public void onConnectionFailed() {
            if (D) Log.d(TAG, "sppListener onConnectionFailed");
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(), "Connection Failed", Toast.LENGTH_SHORT).show();
                    finishWorking(getResources().getString(R.string.bt_fail_main), getResources().getString(R.string.bt_fail_detail));
                    bluetoothConnection.setText(getResources().getString(R.string.bt_btn_listening));
                    bluetoothConnection.setVisibility(View.VISIBLE);
                }
            });
        }

    };
    /**
     * Keeps the A2DP proxy requested by registerProfileListener, so the auto-connect lookups can
     * list connected audio devices.
     */
    private BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
        public void onServiceConnected(int profile, BluetoothProfile proxy) {

            // find connected bluetooth A2DP devices, to see if the Ixrorix is connected
            if (profile == BluetoothProfile.A2DP) {
                mBluetoothA2dp = (BluetoothA2dp) proxy;
            }
        }

        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.A2DP) {
                mBluetoothA2dp = null;
            }
        }
    };

    /**
     * Steps of the update flow. The listener reads it on connect and on loss, and startUpdateMode
     * sets START_UPDATE_ON_RECONNECT.
     */
    public enum FlowStage {
        GET_INFO,
        RETRIVED_INFO,
        START_UPDATE_ON_RECONNECT,
        UPDATING,
        UPDATE_SUCCESS
    }

    /**
     * Request codes that let onActivityResult tell the device picker result apart from the
     * enable-Bluetooth result.
     */
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;

    /**
     * Finishes at once when the phone has no Bluetooth adapter. When Bluetooth is already on,
     * auto-connect is scheduled here. Its delayed runnable uses the views and the service that
     * onStart creates through setupIxrorix.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ixrorix_main);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
        } else if (mBluetoothAdapter.isEnabled()) {
            autoConnect();
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        if (D) Log.d(TAG, "++ ON START ++");

        // no Bluetooth on this device, the activity is already finishing
        if (mBluetoothAdapter == null) return;

        // With Bluetooth off, the system enable dialog is shown, and setup waits for its result in
        // onActivityResult.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        } else {
            // The null check keeps setup from repeating on later starts of the same instance.
            if (mSppService == null) setupIxrorix();
        }
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        if (D) Log.e(TAG, "+ ON RESUME +");

        if (mSppService != null) {

            if (mSppService.getState() == SppService.ConnectionState.STATE_NONE) {

                mSppService.start();
            }
        }
    }

    /**
     * Shown by the auto-connect runnable when no matching audio device is connected; the button
     * only closes the dialog.
     */
    private void otherAppConnectionWarning() {
        new AlertDialog.Builder(this)
                .setTitle("Notice")
                .setMessage("This app will not work with version 1 Minirigs.\n \nBe sure to close all other apps connected to your Ixrorix, they might intefer with this app.")
                .setNeutralButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Expects updatesList to have been set by the first retrieval stage. Example: "Bass
     * tweak/Faster pairing" becomes two bullet lines, each ending in a newline. An empty list
     * shows no dialog.
     */
    public void showImprovementsList() {

        if (!updatesList.isEmpty()) {
            String[] lines = updatesList.split("/");

            String formattedList = "";

            for (String line : lines) {
                formattedList = formattedList + "• " + line + "\n";
            }

            new AlertDialog.Builder(this)
                    .setTitle("Improvements")
                    .setMessage(formattedList)
                    .setNeutralButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }

    }

    /**
     * The cog_animation drawable must be an AnimationDrawable for the cast to succeed; the
     * animation keeps running and is only shown or hidden later.
     */
    private void setupLoadingAnimation() {
        loadingImage = (ImageView) findViewById(R.id.loading_animation);
        loadingImage.setImageResource(R.drawable.cog_animation);

        // Get the drawable, which has been compiled to an AnimationDrawable object.
        loadingAnimation = (AnimationDrawable) loadingImage.getDrawable();
        loadingAnimation.start();

    }

    /**
     * Creates the hex helper, binds and styles the views, and attaches to the shared SppService.
     * This must run before any listener callback, timer or button uses those fields.
     */
    private void setupIxrorix() {

        // Initialise the hex file / update connection object
        ixrorixHexFile = new IxrorixHexFile(this);

        // Load fonts
        Typeface fontQuicksand = Typeface.createFromAsset(getAssets(), "fonts/QuicksandRegular.ttf");
        Typeface fontBebas = Typeface.createFromAsset(getAssets(), "fonts/bebas-neue-regular.ttf");

        // Initialize the buttons
        bluetoothConnection = (Button) findViewById(R.id.BluetoothConnection);
        updateBtn = (Button) findViewById(R.id.Update);
        dontUpdateBtn = (Button) findViewById(R.id.DontUpdate);
        retryServerBtn = (Button) findViewById(R.id.RetryServer); // hidden by default
        updateForcedBtn = (Button) findViewById(R.id.updateForcedBtn); // hidden by default
        finishBtn = (Button) findViewById(R.id.Finish); // hidden by default

        workingTask = (TextView) findViewById(R.id.WorkingTask);
        workingDetail = (TextView) findViewById(R.id.WorkingDetail);
        note = (TextView) findViewById(R.id.Note);

        taskLog = (TextView) findViewById(R.id.TaskLog);
        taskLog.setMovementMethod(new ScrollingMovementMethod());

        progressBar = (ProgressBar) findViewById(R.id.ProgressBar);


        setupLoadingAnimation();

        bluetoothConnection.setTypeface(fontBebas);
        updateBtn.setTypeface(fontBebas);
        dontUpdateBtn.setTypeface(fontBebas);
        retryServerBtn.setTypeface(fontBebas); // hidden by default
        updateForcedBtn.setTypeface(fontBebas); // hidden by default
        workingTask.setTypeface(fontBebas);
        workingDetail.setTypeface(fontQuicksand);
        note.setTypeface(fontQuicksand);
        finishBtn.setTypeface(fontBebas); // hidden by default

        // Replaces the bar's default drawable with the app's custom progress look.
        Drawable draw = getResources().getDrawable(R.drawable.custom_progress_bar);
        progressBar.setProgressDrawable(draw);

        // Get a connection object or setup a new one
        mSppService = SppService.getInstance();

        // register to the spp service connection listener
        mSppService.registerListener(sppListener);

        // Attach button listeners to each button

        // The button depending on its state, can either start a scanning activity or disconnect from device
        bluetoothConnection.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The same button opens the device picker while the service is listening and
                // disconnects while it is connected. In other states, such as connecting, it does
                // nothing.
                switch (mSppService.getState()) {

                    case STATE_LISTEN: // listening for connections - scan for devices

                        //check permission
                        if (ContextCompat.checkSelfPermission(IxrorixActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED) {
                            new AlertDialog.Builder(IxrorixActivity.this)
                                    .setTitle("Permission")
                                    .setMessage("We require a location permission to scan for devices with Bluetooth")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            note.setVisibility(View.INVISIBLE);
                                            launchDeviceList();
                                        }
                                    })
                                    .setNegativeButton("Cancle", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // do nothing
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();
                        } else {
                            note.setVisibility(View.INVISIBLE);
                            disconnect_device();
                            launchDeviceList();
                        }
                        break;

                    case STATE_CONNECTED: // connected - disconnecting
                        disconnect_device();
                        break;

                    default:
                        // don't change the button state.
                        break;
                }

            }

        });

        // Starts the restart-and-reconnect update flow, hides the two choice buttons and leaves
        // the connect button for a manual reconnect.
        updateBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startUpdateMode();
                dontUpdateBtn.setVisibility(View.INVISIBLE);
                updateBtn.setVisibility(View.INVISIBLE);
                bluetoothConnection.setVisibility(View.VISIBLE);
            }
        });

        dontUpdateBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // System.exit after finish ends the whole process, including the shared SPP
                // service.
                finish();
                System.exit(0);
            }
        });

        // Sends the downloaded hex straight to the speaker over the current connection, without
        // the restart and reconnect steps.
        updateForcedBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ixrorixHexFile.updateSpeaker(ixrorixHexFileString);
                updateForcedBtn.setVisibility(View.INVISIBLE);
            }
        });

        retryServerBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Resets to stage 1 so the retry asks for the metadata again at update_file_url +
                // deviceType + "/".
                fileRetrieval = 1;
                twoStageFileRetrieval(getResources().getString(R.string.update_file_url) + ixrorixHexFile.deviceType + "/");
                retryServerBtn.setVisibility(View.INVISIBLE);
            }
        });

        finishBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // close the application
                finish();
                System.exit(0);
            }
        });

        // The service comes from a shared instance, so any connection it still holds is dropped
        // before this screen starts its own flow.
        disconnect_device();

    }


    /**
     * Looks for bonded devices whose first eight address characters, the first three octets of an
     * "XX:XX:XX:XX:XX:XX" address, match auto_connectAddress. autoConnectDevice keeps the last
     * match, and the counter shows whether it was the only one. Example: two matching paired
     * devices give a count of 2, so the multiple-devices message is shown and nothing connects.
     */
    private void autoConnectToPairdDevice() {

        int autoConnectDevicesFound = 0;

        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        // If there are paired devices
        if (pairedDevices.size() > 0) {
            // Loop through paired devices
            for (BluetoothDevice device : pairedDevices) {
                // if the device is not empty
                if (!device.getAddress().isEmpty()) {

                    // Check if the device matches the auto connect address
                    String firstPartOfAddress = device.getAddress().substring(0, 8);
                    if (firstPartOfAddress.equals(getResources().getString(R.string.auto_connectAddress))) {
                        // set the auto connect device
                        autoConnectDevice = device;

                        // record how many auto connect devices have been found
                        autoConnectDevicesFound++;

                    }

                }
            }

            if (autoConnectDevice != null) {

                // Only a single match is connected automatically; its address is stored first so
                // the reconnect timers can use it later.
                if (autoConnectDevicesFound == 1) { // exactly one auto connect device found

                    startWorking(getResources().getString(R.string.auto_connect_main), getResources().getString(R.string.auto_connect_1_detail), true);

                    // set the bluetooth reconnect address
                    reConnectDeviceAddress = autoConnectDevice.getAddress();

                    bluetoothConnection.setVisibility(View.VISIBLE);

                    // once found - auto attempt to connect using the new address
                    mSppService.connect(autoConnectDevice);

                } else { // could not match one Ixrorix to one device - too many devices, failed to match the autoConnectDevices

                    // could not auto connect, too many devices
                    finishWorking(getResources().getString(R.string.auto_connect_multi), getResources().getString(R.string.auto_connect_multi_detail));

                    bluetoothConnection.setVisibility(View.VISIBLE);

                }

            } else { // could not find auto connect device

                finishWorking(getResources().getString(R.string.auto_connect_fin_main), getResources().getString(R.string.auto_connect_fin_detail));

                bluetoothConnection.setVisibility(View.VISIBLE);
            }

        } else {// not devices paired

            finishWorking(getResources().getString(R.string.auto_connect_fin_main), getResources().getString(R.string.auto_connect_fin_detail));

            bluetoothConnection.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs in two passes that share fileRetrieval. Stage 1 reads JSON with success, full_name,
     * version and updates, then calls itself with update_file_url + folder + "/files/" +
     * full_name. Stage 2 stores the hex text and asks the helper to compare versions. Example:
     * deviceType "M2" with override on fetches from "M2_override/files/" plus the file name.
     */
    public void twoStageFileRetrieval(String url) {

        String REQUEST_TAG = "com.ixmezo.melodyclassicandroid.volleyStringRequest";

        // Only the first stage shows the busy indicator; the second pass keeps the one already
        // shown.
        if (fileRetrieval == 1) {
            startWorking(getResources().getString(R.string.get_file_main), getResources().getString(R.string.get_file_1_detail), true);
        }

        StringRequest strReq = new StringRequest(url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        if (D) Log.e(TAG, "WriteURLUpdate Response: " + response);

                        // 1st stage of retrieval is to send the device type and get back some metadata
                        if (fileRetrieval == 1) {

                            try {

                                JSONObject obj = new JSONObject(response);

                                // check for error flag
                                if (!obj.isNull("success")) {
                                    // save data we can give to the users
                                    latestFileName = obj.getString("full_name");
                                    latestFileVersion = obj.getString("version");
                                    updatesList = obj.getString("updates");

                                    // A value of 0 leaves the bar unchanged, so only the detail
                                    // text updates to the new version.
                                    workingProgress(0, getResources().getString(R.string.versionLiteral) + ": " + latestFileVersion);

                                    // compare versions
                                    ixrorixHexFile.versionInfoFromFilename(obj.getString("full_name"), false);

                                    // now switch to stage 2 of file retrieval
                                    fileRetrieval = 2;

                                    // Override mode swaps only the folder name; the file name from
                                    // the metadata stays the same.
                                    String modelFolder = ixrorixHexFile.deviceType;
                                    if (overrideHexFile) {
                                        modelFolder = ixrorixHexFile.deviceType + "_override";
                                    }

                                    twoStageFileRetrieval(getResources().getString(R.string.update_file_url) + modelFolder + "/files/" + latestFileName);

                                } else {

                                    finishWorking(getResources().getString(R.string.get_file_fail), obj.getString("error"));
                                    retryServerBtn.setVisibility(View.VISIBLE);

                                    fileRetrieval = 1;
                                }

                            } catch (JSONException e) {
                                // JSON error

                                finishWorking(getResources().getString(R.string.get_file_fail), e.getMessage());
                                fileRetrieval = 1;
                                retryServerBtn.setVisibility(View.VISIBLE);

                                e.printStackTrace();
                            }

                            // 2nd stage of retrieval is to actually store the hex files update
                        } else if (fileRetrieval == 2) {

                            // Trimming drops leading and trailing whitespace and line breaks from
                            // the body before it is used as the update.
                            ixrorixHexFileString = response.trim();

                            if (overrideHexFile) {

                                finishWorking(getResources().getString(R.string.get_file_retrived) + " (Override)", getResources().getString(R.string.versionLiteral) + ": " + latestFileVersion);
                            } else {
                                finishWorking(getResources().getString(R.string.get_file_retrived), getResources().getString(R.string.versionLiteral) + ": " + latestFileVersion);
                            }

                            // now we have the hex file, we can compare versions and update the status/current version
                            ixrorixHexFile.compareVersions();

                            // Back to stage 1, so the next call, such as the retry button or the
                            // override toggle, starts with the metadata.
                            fileRetrieval = 1;
                        }
                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (D) Log.e(TAG, "Error: " + error.getMessage());

                // Any network or HTTP error in either stage ends up here; the stage resets and the
                // retry button appears.
                finishWorking(getResources().getString(R.string.server_connect_fail), "Check your internet connection and try again");

                fileRetrieval = 1;
                retryServerBtn.setVisibility(View.VISIBLE);

            }
        });

// Adding request to request queue
        AppSingleton.getInstance(getApplicationContext()).addToRequestQueue(strReq, REQUEST_TAG);

    }

    /**
     * Indeterminate work shows the spinning cog; otherwise the bar restarts at 0 and is shown.
     * Neither branch hides the other indicator, which is left to finishWorking.
     */
    public void startWorking(String task, String detail, boolean indeterminate) {

        workingTask.setText(task);
        workingDetail.setText(detail);

        if (indeterminate) {
            loadingImage.setVisibility(View.VISIBLE);

        } else {
            progressPercentage = 0;
            progressBar.setProgress(progressPercentage);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The parameter shadows the field. Only values above zero are stored and shown, so callers can
     * pass 0 to change just the detail text.
     */
    public void workingProgress(int progressPercentage, String detail) {

        // Set progress percentage
        if (progressPercentage > 0) {
            this.progressPercentage = progressPercentage;
            progressBar.setProgress(progressPercentage);
        }

        // Set currently running task
        workingDetail.setText(detail);

    }

    /**
     * Hides both indicators, shows the final text and copies it to the task log as "message,
     * detail".
     */
    public void finishWorking(String message, String messageDetail) {

        progressBar.setVisibility(View.INVISIBLE);
        loadingImage.setVisibility(View.INVISIBLE);

        workingTask.setText(message);
        workingDetail.setText(messageDetail);

        addLogLine(message + ", " + messageDetail);

    }


    /**
     * Lines look like "0: Receive: ..." and are numbered in call order. The log view is scrollable
     * and only becomes visible in admin mode.
     */
    public void addLogLine(String line) {
        // this assumes that the task log is already initiated
        taskLog.append(logLineCount + ": " + line + " \n");
        logLineCount++;
    }

    public synchronized void onPause() {
        super.onPause();
        if (D) Log.e(TAG, "- ON PAUSE -");
    }

    public void onStop() {
        super.onStop();
        if (D) Log.e(TAG, "-- ON STOP --");
    }

    /**
     * Detaches from the shared service, stops it and closes the A2DP proxy, so no callback reaches
     * this destroyed screen.
     */
    public void onDestroy() {
        super.onDestroy();
        if (D) Log.e(TAG, "--- ON DESTROY ---");

        if (mSppService != null) {
            mSppService.unregisterListener(sppListener);
            mSppService.stop();
            mSppService = null;
        }
        mHandler = null;
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, mBluetoothA2dp);
        }
    }

    /**
     * Asks the user to make the phone discoverable for 300 seconds, unless it already is.
     */
    private void ensureDiscoverable() {
        if (D) Log.d(TAG, "ensure discoverable");
        if (mBluetoothAdapter.getScanMode() !=
                BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
            startActivity(discoverableIntent);
        }
    }

    /**
     * Does nothing without a service or when not connected; otherwise it shows a busy state and
     * asks the service to disconnect.
     */
    public void disconnect_device() {
        if (mSppService != null) {
            // Only if the state is CONNECTED do we issue the disconnect command
            if (mSppService.getState() == SppService.ConnectionState.STATE_CONNECTED) {

                startWorking(getResources().getString(R.string.bt_disconnect_main), getResources().getString(R.string.bt_disconnect_detail), true);
                mSppService.disconnect();
            }
        }
    }

    /**
     * Requires an active connection and ignores empty strings. "~V" is tracked for resending, and
     * "~R3FE0" switches receiving into collection mode. Both are set up before the bytes are
     * written, so the first reply is already handled the right way.
     */
    public void sendMessage(String message) {
        // Check that we're actually connected before trying anything
        if (mSppService.getState() != SppService.ConnectionState.STATE_CONNECTED) {
            Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        // Check that there's actually something to send
        if (message.length() > 0) {

            // Store last commands and start a timer to check for replies (if we care about the reply)

            // only for firmware updates, don't watch for R3FE0 update
            if (message.equals("~V")) {
                // Three seconds later, if no data has cleared retrySend, the command is resent.
                // Each resend schedules another timer. Example: timeouts one and two resend, and
                // timeout three shows the reset instructions instead.
                retrySend = message;
                new WaitToActAsync().execute("retrySend-3");
            }

            addLogLine("SEND: " + message);
            // Get the message bytes and tell the SppService to write
            if (D) Log.d(TAG, "Sending message: " + message);

            if (message.equals("~R3FE0")) {
                // The helper is told which command is pending, and collection starts before the
                // reply can arrive.
                ixrorixHexFile.lastCall = IxrorixHexFile.LastCall.GET_VERSION;
                R3FE0Line = 1; // start line bigger than one for R3FO which spans multiple lines
            }

            // getBytes uses the platform default charset; the commands here are plain ASCII.
            byte[] send = message.getBytes();
            mSppService.send(send);
        }
    }

    /**
     * Handles the device picker result by connecting to the chosen address, and the
     * enable-Bluetooth result by setting up or leaving.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (D) Log.d(TAG, "onActivityResult " + resultCode);
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE:
                // When DeviceListActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    // turn off already running connections
                    disconnect_device();

                    // connect to the new one
                    connectDevice(data);
                }
                break;

            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now enabled, so set up a session

                    setupIxrorix();
                    // reconstruct the GUI
                    bluetoothConnection.setVisibility(View.VISIBLE);
                } else {
                    // User did not enable Bluetooth or an error occured
                    Log.d(TAG, "BT not enabled");
                    Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                    // Without Bluetooth the screen cannot work, so refusing to enable it closes
                    // the activity.
                    finish();
                }
        }

    }

    /**
     * Returns early while a connection is active or being made. Otherwise it reads the address
     * chosen in the picker, stores it for reconnects and connects, marking the connection as
     * opened by this app.
     */
    private void connectDevice(Intent data) {
        // Check we are not already connected
        if (mSppService.getState() == SppService.ConnectionState.STATE_CONNECTED ||
                mSppService.getState() == SppService.ConnectionState.STATE_CONNECTING) {
            return;
        }

        startWorking(getResources().getString(R.string.bt_connection_main), getResources().getString(R.string.bt_connection_detail), true);

        bluetoothConnection.setVisibility(View.INVISIBLE);

        // Get the device MAC address

        String address = data.getExtras()
                .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);

        // Get the BLuetoothDevice object
        if (BluetoothAdapter.checkBluetoothAddress(address)) {

            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            // Connect to the device - use the new bluetooth device to reconnect

            reConnectDeviceAddress = device.getAddress();
            explicitConnection = true;
            mSppService.connect(device);
        }
    }

    /**
     * Stores the address before the early return, so the reconnect timers keep a target even if a
     * connection is already in progress. The first call in the activity's life also schedules one
     * "reconnectRetry" three seconds later.
     */
    private void connectDeviceAddress(String address) {

        // store the address for future re-connects
        reConnectDeviceAddress = address;

        // Check we are not already connected
        if (mSppService.getState() == SppService.ConnectionState.STATE_CONNECTED ||
                mSppService.getState() == SppService.ConnectionState.STATE_CONNECTING) {
            return;
        }

        if (BluetoothAdapter.checkBluetoothAddress(address)) {

            // The retry timer only acts if the service is back to listening, so it does nothing
            // when this attempt succeeds.
            if (reconnectRetries < 1) {
                // retry reconnect once only
                reconnectRetries++;
                new WaitToActAsync().execute("reconnectRetry-3");
            }


            startWorking(getResources().getString(R.string.bt_connection_main), getResources().getString(R.string.bt_connection_detail), true);

            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            // Connect to the device - use the new bluetooth device to reconnect

            explicitConnection = true;
            mSppService.connect(device);
        } else {
            // An invalid address shows the failure text directly and offers the manual connect
            // button.
            workingTask.setText(getResources().getString(R.string.bt_fail_main));
            workingDetail.setText(getResources().getString(R.string.bt_fail_detail));
            bluetoothConnection.setText(getResources().getString(R.string.bt_btn_listening));
            bluetoothConnection.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inflates the admin menu but hides the action bar; admin mode shows it again.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        // set the title
        getActionBar().setTitle("");

        getActionBar().setIcon(android.R.color.transparent);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_main, menu);
        getActionBar().hide();

        return true;
    }

    /**
     * If the service still reports connected after the disconnect request, a toast is shown
     * instead of the picker.
     */
    private void launchDeviceList() {

        disconnect_device();

        if (mSppService.getState() == SppService.ConnectionState.STATE_CONNECTED) {
            Toast.makeText(this, "Already connected!", Toast.LENGTH_SHORT).show();
        } else {
            Intent serverIntent = new Intent(this, DeviceListActivity.class);

            serverIntent.putExtra("adminMode", adminMode);
            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
        }

    }

    /**
     * Admin menu actions. Most send raw commands or call the hex helper directly, outside the
     * normal flow.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.discoverable:
                // Ensure this device is discoverable by others
                ensureDiscoverable();
                return true;

            case R.id.connect_scan:
                // Launch the DeviceListActivity to see devices

                launchDeviceList();

                return true;

            case R.id.disconnect_device:
                disconnect_device();
                return true;

            // Toggles which server folder is used and fetches the hex file again through the
            // helper; the menu title shows the new state.
            case R.id.overrideHex:
                if (overrideHexFile) {
                    overrideHexFile = false;
                    ixrorixHexFile.getHexFileFromServer();
                    item.setTitle("Override Hex (off)");
                } else {
                    overrideHexFile = true;
                    ixrorixHexFile.getHexFileFromServer();
                    item.setTitle("Override Hex (on)");
                }

                return true;

            case R.id.sendInfo:
                // Triggers multi-line collection in sendMessage because of this exact command
                // string.
                sendMessage("~R3FE0"); // get the board version
                return true;
            case R.id.startUpdate:
                ixrorixHexFile.updateSpeaker(ixrorixHexFileString);
                return true;
            case R.id.sendW:
                sendMessage("W");
                return true;
            case R.id.sendV:
                sendMessage("~V");
                return true;
            case R.id.sendRun:
                sendMessage("~X");
                return true;
            case R.id.sendRow:
                ixrorixHexFile.sendRow();
                return true;
            default:
                return false; // unknown command
        }
    }

    /**
     * Taps on the image count toward admin mode. Only the sixteenth tap acts, because the check is
     * for equality, so later taps change nothing.
     */
    public void imageButtonOnClick(View v) {

        // count button clicks to trigger ADMIN mode

        adminModeCounter++;

        if (adminModeCounter == 16) {

            adminMode = true;
            getActionBar().show();

            taskLog.setVisibility(View.VISIBLE);

            // A non-null device name means a connection is open, so the version check is run again
            // and the finish button is hidden.
            if (mConnectedDeviceName != null) {

                finishBtn.setVisibility(View.INVISIBLE);

                // already connected to a device, trigger the re-run of the version determination
                ixrorixHexFile.compareVersions();
            }
        }
    }

    /**
     * Starts the update by sending the device into its update state and waiting for it to
     * reconnect. The six-second "reconnect" timer shows a countdown and then reconnects to the
     * stored address. flowStage is set before the commands go out, so the loss callback keeps the
     * stage and the next connect starts the upload.
     */
    public void startUpdateMode() {

        noDisconnectMessage = true;
        bluetoothConnection.setVisibility(View.INVISIBLE);
        startWorking(getResources().getString(R.string.reconnecting), getResources().getString(R.string.not_long), false);


        // Auto connect (well try anyway)
        new WaitToActAsync().execute("reconnect-6");

        flowStage = FlowStage.START_UPDATE_ON_RECONNECT;


        // start the update process

        if (Integer.parseInt(ixrorixHexFile.deviceVersion) <= 3) {

            sendMessage("W");
        } else {
            sendMessage("W");
            sendMessage("U");
        }
    }

    /**
     * Schedules a five-second check that shows the failure state if no connection has come through
     * by then.
     */
    private void connectTimeout() {

        new WaitToActAsync().execute("connectTimeout-5");
    }

    /**
     * Each call starts its own three-second task; a later call overwrites the row that every
     * pending task will read.
     */
    public void updateTimeout(int currentRow) {
        updateTimeoutRow = currentRow; // updates are just waiting for a timeout, there is no async LOCK on this.
        new WaitToActAsync().execute("updatetimeout-3");
    }

    /**
     * Sets up the A2DP proxy, then after 500 ms connects to the one matching connected audio
     * device. If none matches, it shows the warning and lets the user connect manually.
     */
    private void autoConnect() {
        // check for connected audio devices (paired over BT) - only try to auto connect to the right one
        Log.d(TAG, "--- autoConnect()");
        //waiting here ensures that all connectivity is reset as it should be prior to continuing and gives time for the profile
        //proxy listener to start up on the correct thread
        mHandler = new Handler(getApplicationContext().getMainLooper());

        registerProfileListener();

        attemptAutoConnect = new Runnable() {
            public void run() {
                Log.d(TAG, "attemptAutoConnect Runnable()");
                // A single connected device is accepted only if its address prefix matches, so the
                // address lookup that follows, which has no prefix check for one device, returns
                // the same device.
                if (getConnectedAudioDevice() != null) {
                    Log.d(TAG, "found connected device");
                    connectDeviceAddress(getConnectedAudioDeviceAddress());
                } else {
                    Log.d(TAG, "no connected device");


                    otherAppConnectionWarning();

                    // unlock allow manual connection
                    bluetoothConnection.setVisibility(View.VISIBLE);
                }
            }
        };

        mHandler.postDelayed(attemptAutoConnect, 500);

    }

    /**
     * True when the adapter reports any A2DP connection, without checking which device it is.
     */
    private boolean isConnectedForBluetooth() {

        // if the bluetooth adapter state for A2DP is connected - then there is an active connection

        return mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothA2dp.STATE_CONNECTED;
    }

    /**
     * Any earlier proxy is closed before a new one is requested; the listener stores the new proxy
     * when it arrives.
     */
    private void registerProfileListener() {

        mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, mBluetoothA2dp);

        mBluetoothAdapter.getProfileProxy(getApplicationContext(), mProfileListener, BluetoothProfile.A2DP);

    }

    /**
     * True when the given address exactly matches a connected A2DP device's address after
     * trimming; false while the proxy is null.
     */
    private boolean isAddressConnected(String address) {

        boolean connectedToMelody = false;

        if (mBluetoothA2dp != null) {
            List<BluetoothDevice> a2dpDevices = mBluetoothA2dp.getConnectedDevices();
            if (a2dpDevices.size() > 0) {
                for (BluetoothDevice dev : a2dpDevices) {

                    if (address.equals(dev.getAddress().trim())) connectedToMelody = true;

                }
            }
        }
        return connectedToMelody;

    }

    /**
     * Returns the only connected audio device's address without checking its prefix. With several
     * devices, it returns the address only when exactly one matches the prefix, and otherwise an
     * empty string. Example: three connected devices with two matches give "".
     */
    private String getConnectedAudioDeviceAddress() {

        String deviceAddress = "";

        // if we get a list of multiple devices, we try to connected to a Ixrorix - there should be just one

        if (mBluetoothA2dp != null) {
            List<BluetoothDevice> a2dpDevices = mBluetoothA2dp.getConnectedDevices();

            if (a2dpDevices.size() == 1) {
                for (BluetoothDevice dev : a2dpDevices) {
                    deviceAddress = dev.getAddress().trim();
                }
            } else if (a2dpDevices.size() > 1) {

                int ixrorixDeviceCount = 0;

                for (BluetoothDevice dev : a2dpDevices) {

                    if (isIxrorixAddress(dev.getAddress().trim())) {
                        deviceAddress = dev.getAddress().trim();
                        ixrorixDeviceCount++;
                    }
                }

                if (ixrorixDeviceCount != 1) deviceAddress = "";

            }
        }

        return deviceAddress;

    }

    /**
     * Same selection as the address lookup, except that a lone connected device must also match
     * the prefix; null means no unique match.
     */
    private BluetoothDevice getConnectedAudioDevice() {

        BluetoothDevice connectedDevice = null;

        // if we get a list of multiple devices, we try to connected to a Ixrorix - there should be just one

        if (mBluetoothA2dp != null) {

            List<BluetoothDevice> a2dpDevices = mBluetoothA2dp.getConnectedDevices();

            if (a2dpDevices.size() == 1) {
                for (BluetoothDevice dev : a2dpDevices) {
                    if (isIxrorixAddress(dev.getAddress().trim())) {
                        connectedDevice = dev;
                    }
                }
            } else if (a2dpDevices.size() > 1) {

                // narrow down the devices to match the ixrorix address

                int ixrorixDeviceCount = 0;

                for (BluetoothDevice dev : a2dpDevices) {

                    if (isIxrorixAddress(dev.getAddress().trim())) {
                        connectedDevice = dev;
                        ixrorixDeviceCount++;
                    }
                }


                if (ixrorixDeviceCount != 1) connectedDevice = null;
            }
        }

        return connectedDevice;

    }

    /**
     * Compares the first eight characters with the configured prefix; an address shorter than
     * eight characters makes substring throw.
     */
    private boolean isIxrorixAddress(String address) {

        String firstPartOfAddress = address.substring(0, 8);

        return firstPartOfAddress.equals(getResources().getString(R.string.auto_connectAddress));

    }

    /**
     * Timer task named by "name-seconds": the background thread sleeps about that long, and
     * onPostExecute then acts on the name on the UI thread. With the default serial executor,
     * tasks started by execute run one after another, so a timer's wait begins only after earlier
     * timers finish.
     */
    private class WaitToActAsync extends AsyncTask<String, int[], String> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(int[]... progress) {
            // progress[0][0] is the rounded-up percentage published by the "reconnect" countdown.
            super.onProgressUpdate(progress);
            // hard-code the detail to show that you can press to reconnect
            workingProgress(progress[0][0], "Use the button to manually reconnect if auto connect fails ");
        }


        @Override
        protected String doInBackground(String... params) {

            // The name must not contain "-". Example: "reconnect-6" gives the task "reconnect" and
            // 600 loops of 10 ms, about six seconds.
            String[] options = params[0].split("-");
            String task = options[0];
            int loops = Integer.parseInt(options[1]) * 100;

            for (int i = 0; i < loops; i++) {

                try {
                    Thread.sleep(10); // Sleep forces this thread to stop what it's doing

                    // display the countdown when reconnecting
                    if (task.equals("reconnect")) {

                        // Example: at i = 300 of 600 loops, the bar shows 50; the last step, i =
                        // 599, shows 100 after rounding up.
                        float progressCalculation = ((float) i / loops) * 100f;

                        int[] progressInfo = {(int) Math.ceil(progressCalculation), i, loops};
                        publishProgress(progressInfo);
                    }

                } catch (InterruptedException e) {
                    // Interrupted checks the interrupt flag and clears it; the loop carries on, so
                    // an interrupt does not end the wait early.
                    Thread.interrupted();
                }
            }

            return task;
        }

        @Override
        protected void onPostExecute(String result) {
            switch (result) {

                // Runs after the six-second countdown, hides the bar, lets disconnect messages
                // show again and reconnects to the stored address. connectDeviceAddress returns
                // early if a connection already exists.
                case "reconnect":
                    // Connection should already have been established by auto connect, but we'll give it a go anyway.
                    progressBar.setVisibility(View.INVISIBLE);
                    noDisconnectMessage = false;

                    connectDeviceAddress(reConnectDeviceAddress);
                    break;

                case "reconnectRetry":
                    // Reconnect to previously used device if still only listening
                    if (mSppService.getState() == SppService.ConnectionState.STATE_LISTEN) {
                        noDisconnectMessage = false;

                        progressBar.setVisibility(View.INVISIBLE);
                        connectDeviceAddress(reConnectDeviceAddress);
                    }

                    break;

                case "connectTimeout":
                    // The connection didn't come through, alert user and allow reconnection
                    if (mSppService.getState() != SppService.ConnectionState.STATE_CONNECTED) {
                        finishWorking(getResources().getString(R.string.bt_fail_main), getResources().getString(R.string.bt_fail_detail));
                        bluetoothConnection.setText(getResources().getString(R.string.bt_btn_listening));
                        bluetoothConnection.setVisibility(View.VISIBLE);

                    }
                    break;

                case "retrySend":
                    // If the last send wasn't confirmed by a receive -> resend it
                    retrySendCount++;
                    // Resends only while a command is still unconfirmed; received data empties
                    // retrySend and makes both branches do nothing.
                    if (retrySendCount < 3 && !retrySend.isEmpty()) {
                        sendMessage(retrySend);
                    } else if (retrySendCount >= 3 && !retrySend.isEmpty()) {

                        workingTask.setText("Ixrorix not responding, it may need resetting.");
                        workingDetail.setText("Turn your Ixrorix off, then hold the power button for 16 seconds.");
                        loadingImage.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.INVISIBLE);
                    }

                    break;
                case "retryInfo":

                    // Resends the info command only while the flow is still waiting for device
                    // info.
                    if (flowStage == FlowStage.GET_INFO) {
                        sendMessage(getResources().getString(R.string.cmd_info));
                    }
                    break;
                case "updatetimeout":

                    if (updateTimeoutRow >= ixrorixHexFile.rowToSend) {
                    }

                    break;
                default:
                    // do nothing
            }
        }
    }
}
