/*
 * Checks how launch goes for each Bluetooth state, using Robolectric's Bluetooth shadows. With
 * Bluetooth on, the screen is styled and the SppService singleton listens. With it off, the
 * activity starts an enable request, and the test answers it: a refusal finishes the activity with
 * a toast, and consent sets up the screen. With no adapter at all, the activity finishes straight
 * away.
 */
package com.ixrorix.minirigupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ixmezo.melody.SppService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

/** Launch and the Bluetooth state. */
public class LaunchTest extends AppTestBase {

    @Test
    public void bluetoothOnSetsUpTheScreenAndListens() {
        launch();
        assertNotNull(((Button) activity.findViewById(R.id.Update)).getTypeface());
        ImageView cog = activity.findViewById(R.id.loading_animation);
        // The cast fails with ClassCastException unless the cog's drawable is an
        // AnimationDrawable, so this checks both its type and that it runs.
        assertTrue(((AnimationDrawable) cog.getDrawable()).isRunning());
        assertTrue(((ProgressBar) activity.findViewById(R.id.ProgressBar)).getProgressDrawable() instanceof LayerDrawable);
        assertEquals(SppService.ConnectionState.STATE_LISTEN, SppService.getInstance().getState());
    }

    /** Launches with Bluetooth off and returns the enable request that the app started. */
    private Intent launchWithBluetoothOff() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        launch();
        // receiveResult needs this same intent so that the result reaches the request that started
        // it.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        return request;
    }

    @Test
    public void bluetoothOffAsksToEnableItAndLeavesWhenRefused() {
        Intent request = launchWithBluetoothOff();
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals(res.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bluetoothEnabledOnRequestSetsUpTheScreen() {
        Intent request = launchWithBluetoothOff();
        // The adapter is switched on before the result arrives, so the app sees Bluetooth on when
        // it handles RESULT_OK.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        assertTrue(visible(R.id.BluetoothConnection));
        // A pause and resume cycle must leave the service listening again.
        controller.pause().resume();
        assertEquals(SppService.ConnectionState.STATE_LISTEN, SppService.getInstance().getState());
    }

    @Test
    public void noBluetoothAdapterLeaves() {
        // With Bluetooth unsupported, getDefaultAdapter returns null.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // This builds a second activity through its whole lifecycle with setup(), so the adapter
        // check runs at creation.
        IxrorixActivity noBluetooth = Robolectric.buildActivity(IxrorixActivity.class).setup().get();
        assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
        assertTrue(noBluetooth.isFinishing());
    }
}
