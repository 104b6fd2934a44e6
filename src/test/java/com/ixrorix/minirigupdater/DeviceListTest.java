/*
 * Checks DeviceListActivity opened with the adminMode extra: each found device's row gets its
 * address on a second line, the discovery-finished broadcast hides the scan progress, and the scan
 * button empties the list and shows the progress again. Found-device broadcasts are delivered with
 * the ConnectTest helpers, which also idle the main looper.
 */
package com.ixrorix.minirigupdater;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device list's rules: admin mode shows addresses, a rescan starts from an empty list. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

    @Test
    public void adminModeShowsAddressesAndRescanStartsOver() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        String prefix = RuntimeEnvironment.getApplication().getString(R.string.auto_connectAddress);
        Intent intent = new Intent().putExtra("adminMode", true);
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, intent).setup().get();
        ListView rows = list.findViewById(R.id.available_devices);

        // A device with no name but an address starting with the auto-connect prefix is still
        // listed, its row reading "null" in place of the name.
        ConnectTest.found(ConnectTest.device(prefix + ":00:00:01", null));
        ConnectTest.found(ConnectTest.device("11:22:33:44:55:66", "MRB speaker"));
        assertEquals("1 - null\n" + prefix + ":00:00:01", rows.getAdapter().getItem(0));
        assertEquals("2 - MRB speaker\n11:22:33:44:55:66", rows.getAdapter().getItem(1));

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The finished broadcast must hide the progress indicator, so the rescan below can show it
        // again.
        assertEquals(View.INVISIBLE, list.findViewById(R.id.ScanProgress).getVisibility());

        list.findViewById(R.id.button_scan).performClick();
        // Rescanning clears the rows, so the same device found again is numbered 1 once more.
        assertEquals(0, rows.getAdapter().getCount());
        assertEquals(View.VISIBLE, list.findViewById(R.id.ScanProgress).getVisibility());
        ConnectTest.found(ConnectTest.device("11:22:33:44:55:66", "MRB speaker"));
        assertEquals("1 - MRB speaker\n11:22:33:44:55:66", rows.getAdapter().getItem(0));
    }
}
