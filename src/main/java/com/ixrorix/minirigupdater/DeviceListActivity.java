package com.ixrorix.minirigupdater;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * This Activity lists the Ixrorix devices detected in the area after
 * discovery. When a device is chosen by the user, the MAC address of the
 * device is sent back to the parent Activity in the result Intent.
 */
public class DeviceListActivity extends Activity {
	// Debugging
    private static final String TAG = "DeviceListActivity";
    private static final boolean D = false;

    // Return Intent extra
    public static String EXTRA_DEVICE_ADDRESS = "device_address";

    // Member fields
    private BluetoothAdapter mBtAdapter;
    private ArrayAdapter<String> mNewDevicesArrayAdapter;
    ProgressBar scanProgress;
    
    // map from selection index to mac address
    private Map<Integer, String> availableDevices = new HashMap<Integer, String>();
    private boolean adminMode = false;
    
    /**
     * Launching Intents must carry extras, because getExtras() would return null and onCreate
     * would throw. adminMode is false when the key is absent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("");

        Bundle extras = getIntent().getExtras();

        adminMode = extras.getBoolean("adminMode");
        Log.d(TAG, "ixrorixActivity am??? " + adminMode);

        // Setup the window
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.device_list);

        // Progress bar shown while discovery is running
        scanProgress = (ProgressBar) findViewById(R.id.ScanProgress);
        
        // Set result CANCELED in case the user backs out
        setResult(Activity.RESULT_CANCELED);

        // Initialize the button to perform device discovery
        Button scanButton = (Button) findViewById(R.id.button_scan);
        scanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doDiscovery();
            }
        });

        // Initialize array adapter for newly discovered devices
        mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);

        // Find and set up the ListView for newly discovered devices
        ListView newDevicesListView = (ListView) findViewById(R.id.available_devices);
        newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
        newDevicesListView.setOnItemClickListener(mDeviceClickListener);

        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // The same receiver is registered for two actions, and the single unregisterReceiver in
        // onDestroy removes both.
        this.registerReceiver(mReceiver, filter);

        // Register for broadcasts when discovery has finished
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        this.registerReceiver(mReceiver, filter);

        // Get the local Bluetooth adapter
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 1;
        // Android 6 and later only deliver ACTION_FOUND results when location permission is
        // granted, so discovery finds nothing until the user allows it. The request code is not
        // checked anywhere in this class.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	Log.d(TAG, "--- onResume()");
    }

    
    
    @Override
	protected void onStart() {
		super.onStart();
		
		// Discovery restarts every time the Activity becomes visible, and doDiscovery empties the
		// list, so returning to this screen rescans from scratch.
		doDiscovery();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		Log.d(TAG, "onPause()");
	}

	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Make sure we're not doing discovery anymore
        if (mBtAdapter != null) {
            mBtAdapter.cancelDiscovery();
        }

        // Unregister broadcast listeners
        try {
            // Throws IllegalArgumentException if the receiver is not registered, which is logged
            // rather than rethrown.
            this.unregisterReceiver(mReceiver);    
        } catch (IllegalArgumentException e) {
            Log.d (TAG, "Failed to unregister Audio listener: " + e.getMessage());
        }

    }

    /**
     * Start device discover with the BluetoothAdapter
     */
    private void doDiscovery() {
        // Indicate scanning in the title
        setProgressBarIndeterminateVisibility(true);

        // If we're already discovering, stop it
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }

        // The list and the map are cleared together so the numbering restarts at 1 and the labels
        // stay in step with the map keys.
        mNewDevicesArrayAdapter.clear();
        availableDevices.clear();
        scanProgress.setVisibility(View.VISIBLE);
        mBtAdapter.startDiscovery();
        
    }

    // The on-click listener for all devices in the ListViews
    private final AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        // The map key is the number written in the label, not the 0-based list position, so the
        // label text is parsed instead of using position.
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            // Cancel discovery because it's costly and we're about to connect
            mBtAdapter.cancelDiscovery();

            // The list entry starts with the selection index, e.g. "1 - name"
            String[] uiName = ((TextView) v).getText().toString().split("-");
            // Only the part before the first '-' is used, so a device name containing '-' still
            // works. MAC addresses use ':' and do not interfere with the admin second line. A
            // number missing from the map returns a null address.
            int selection = Integer.parseInt(uiName[0].trim());
            String ret = availableDevices.get(selection);

            Log.e(TAG, "DeviceListActivity address to connect: " + ret);

            // Create the result Intent and include the MAC address
            Intent intent = new Intent();
            intent.putExtra(EXTRA_DEVICE_ADDRESS, ret);

            // Set result and finish this Activity
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    // The BroadcastReceiver that listens for discovered devices and
    // hides the progress indicators when discovery is finished
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String strNoDev = getResources().getText(R.string.none_found).toString();

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                scanProgress.setVisibility(View.VISIBLE);
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                boolean rigFromAddress = isIxrorixAddress(device.getAddress());
                boolean rigFromName    = isIxrorixName(device.getName());
                if (rigFromAddress || rigFromName) {
                    String devicename = device.getName();
                    // Labels are numbered from 1, so the third listed device becomes "3 - name". A
                    // device with no name shows as "3 - null".
                    int counter = mNewDevicesArrayAdapter.getCount() + 1;
                    String ret = counter + " - " + device.getName();

                    if (adminMode) {
                        ret += "\n" + device.getAddress();
                    }

                    // ACTION_FOUND can fire more than once for the same device, so repeats are
                    // dropped by address. The counter is only used as a key when the device is
                    // new.
                    if (!availableDevices.containsValue(device.getAddress())) {
                        availableDevices.put(counter, device.getAddress());
                        mNewDevicesArrayAdapter.add(ret);
                    }
                }
            // When discovery is finished, hide the progress indicators
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            	setProgressBarIndeterminateVisibility(false);
                if (mNewDevicesArrayAdapter.getCount() == 0) {
                }
                scanProgress.setVisibility(View.INVISIBLE);

            }
        }
    };

    private boolean isIxrorixAddress(String address) {
        // Compares the first 8 characters, "AA:BB:CC" of "AA:BB:CC:DD:EE:FF". The match is
        // case-sensitive against the resource string.
        String ixrorixID = address.substring(0, 8);
        return ixrorixID.equals(getResources().getString(R.string.auto_connectAddress));
    }

    private boolean isIxrorixName(String name) {
        boolean result = false;
        // Names can be null when not yet resolved, and those devices only match by address. The
        // checks are case-insensitive substring matches.
        if (name != null) {
            if (name.toLowerCase().contains("bcf9")) {
                result = true;
            } else if (name.toLowerCase().contains("ixrorix")) {
                result = true;
            } else if (name.toLowerCase().contains("mrm")) {
                result = true;
            } else if (name.toLowerCase().contains("mrb")) {
                result = true;
            }

        }
        return result;
    }

}
