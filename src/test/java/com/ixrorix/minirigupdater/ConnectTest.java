/*
 * Exercises how the updater activity finds and connects to a speaker through SppService:
 * auto-connect to a single paired speaker playing audio, a notice when there are two, picking one
 * from DeviceListActivity, and what is shown on disconnect, loss and failure. Connections are
 * observed through the latest toast and the service state, polled with AppTestBase's waitFor,
 * which also runs the main looper. The static helpers found and device build and deliver discovery
 * broadcasts and are also used by DeviceListTest.
 */
package com.ixrorix.minirigupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.ixmezo.melody.SppService;
import com.ixrorix.minirigupdater.stubs.SpeakerStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Auto-connect, the device list, disconnect, lost and failed links. */
public class ConnectTest extends AppTestBase {

    private SppService.ConnectionState state() {
        return SppService.getInstance().getState();
    }

    private void waitForConnection() {
        // The success toast names the speaker, so this matches only the "Ixrorix speaker" used by
        // these tests.
        waitFor("the connection", () -> ("Connection to Ixrorix speaker Successful").equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(SppService.ConnectionState.STATE_CONNECTED, state());
    }

    /** An auto-connected speaker that has sent data, once the app's timers have run out. */
    private SpeakerStandIn connectedSpeakerThatHasSpoken() {
        SpeakerStandIn speaker = playingSpeaker("hello", "");
        launch();
        waitForConnection();
        speaker.send("hello");
        // The "hello" info reply is not one the app recognises, which gives this task text.
        waitForTask("Device not recognised");
        // past the app's reconnect retry, which would connect again
        waitForTimers();
        return speaker;
    }

    static void found(BluetoothDevice device) {
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        RuntimeEnvironment.getApplication().sendBroadcast(found);
        // Idling the main looper lets the registered receiver handle the broadcast before the test
        // reads the list.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void autoConnectsToTheOneSpeakerPlaying() {
        playingSpeaker("hello", "");
        launch();
        waitForConnection();
        // After a successful auto-connect the connect button is hidden.
        assertFalse(visible(R.id.BluetoothConnection));
    }

    @Test
    public void autoConnectNeedsExactlyOneSpeaker() {
        // Two speakers are paired and playing, so auto-connect cannot choose one and shows the
        // notice instead.
        SpeakerStandIn.pairAndConnectAudio(
                new SpeakerStandIn(address(1), "one", "~I", "", "", ""),
                new SpeakerStandIn(address(2), "two", "~I", "", "", ""));
        launch();
        waitFor("the notice", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Notice", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(visible(R.id.BluetoothConnection));
        // With no speaker picked, the service is only listening.
        assertEquals(SppService.ConnectionState.STATE_LISTEN, state());
    }

    @Test
    public void connectsToTheSpeakerPickedFromTheDeviceList() {
        SpeakerStandIn speaker = new SpeakerStandIn(address(1), "Ixrorix speaker", "~I", "", "", "");
        launch();
        activity.findViewById(R.id.BluetoothConnection).performClick();
        // Tapping the button first asks for permission in a dialog; only accepting it starts the
        // device list for a result.
        AlertDialog permission = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permission", shadowOf(permission).getTitle());
        permission.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        ShadowActivity phone = shadowOf(activity);
        Intent listIntent = phone.getNextStartedActivityForResult().intent;
        assertEquals(DeviceListActivity.class.getName(), listIntent.getComponent().getClassName());
        // The list is built from the intent the activity started, so it gets the same extras.
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, listIntent).setup().get();
        found(speaker.device);
        found(device("11:22:33:44:55:66", "Old MRM speaker"));
        found(device("22:33:44:55:66:77", "Someone's phone"));
        found(device("33:44:55:66:77:88", "BCF9 module"));
        found(speaker.device);
        ListView rows = list.findViewById(R.id.available_devices);
        // The speaker found twice appears once and the phone is left out, leaving three rows
        // numbered in the order found.
        assertEquals(3, rows.getAdapter().getCount());
        assertEquals("1 - Ixrorix speaker", rows.getAdapter().getItem(0));
        assertEquals("2 - Old MRM speaker", rows.getAdapter().getItem(1));
        assertEquals("3 - BCF9 module", rows.getAdapter().getItem(2));

        shadowOf(rows).performItemClick(0);
        ShadowActivity listPhone = shadowOf(list);
        assertEquals(Activity.RESULT_OK, listPhone.getResultCode());
        // Picking a row finishes the list with RESULT_OK and the picked address as an extra.
        assertEquals(address(1), listPhone.getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));

        // Handing the list's result back to the main activity is what starts the connection.
        phone.receiveResult(listIntent, Activity.RESULT_OK, listPhone.getResultIntent());
        waitForConnection();
    }

    @Test
    public void theButtonDisconnectsAndTheServiceListensAgain() {
        connectedSpeakerThatHasSpoken();
        activity.findViewById(R.id.BluetoothConnection).performClick();
        // Tapping the button while connected shows the disconnect task, and the service then goes
        // back to listening.
        assertEquals(res.getString(R.string.bt_disconnect_main), text(R.id.WorkingTask));
        waitFor("listening", () -> state() == SppService.ConnectionState.STATE_LISTEN);
    }

    @Test
    public void aLostConnectionShowsItAndOffersTheButton() {
        SpeakerStandIn speaker = connectedSpeakerThatHasSpoken();
        speaker.dropLink();
        waitForTask(res.getString(R.string.bt_lost_connection_main));
        assertEquals("Connection Lost", ShadowToast.getTextOfLatestToast());
        assertTrue(visible(R.id.BluetoothConnection));
        // After a loss the button is shown again, labelled with the listening text.
        assertEquals(res.getString(R.string.bt_btn_listening), text(R.id.BluetoothConnection));
        waitFor("listening", () -> state() == SppService.ConnectionState.STATE_LISTEN);
    }

    @Test
    public void aFailedConnectionShowsItAndOffersTheButton() {
        // Switching the speaker off makes the connection attempt fail.
        new SpeakerStandIn(address(1), "Ixrorix speaker", "~I", "", "", "").switchOff();
        launch();
        Intent picked = new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, address(1));
        // The picked address is delivered straight to onActivityResult with request code 1,
        // skipping the device list.
        activity.onActivityResult(1, Activity.RESULT_OK, picked);
        waitForTask(res.getString(R.string.bt_fail_main));
        assertEquals("Connection Failed", ShadowToast.getTextOfLatestToast());
        assertTrue(visible(R.id.BluetoothConnection));
        // After the failure the service is already listening again.
        assertEquals(SppService.ConnectionState.STATE_LISTEN, state());
    }
}
