/*
 * Checks the updater activity's admin mode against a speaker already found up to date: sixteen
 * taps on the logo reveal the action bar and task log and start a new comparison, and each admin
 * menu item is driven through onOptionsItemSelected. Results are read from the task and detail
 * views, the task log, toasts, started activities and the commands the speaker has received.
 */
package com.ixrorix.minirigupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;

import com.ixrorix.minirigupdater.stubs.SpeakerStandIn;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** Admin mode, its menu and the task log. */
public class AdminTest extends AppTestBase {
    private SpeakerStandIn speaker;

    private void upToDateSpeakerInAdminMode() {
        // The speaker reports version 13 on MRBT3, the same as the server's file, so the app
        // settles on up to date before the taps start.
        speaker = playingSpeaker("ixrorix speaker 13_MRBT3 ready", "13_MRBT3");
        launch();
        waitForTask("Don't worry, you are up to date");
        View logo = activity.findViewById(R.id.logo);
        // Fifteen taps leave the action bar and the log hidden, so the sixteenth tap below is the
        // one that enables admin mode.
        for (int tap = 0; tap < 15; tap++) logo.performClick();
        assertFalse(activity.getActionBar().isShowing());
        assertFalse(visible(R.id.TaskLog));
        logo.performClick();
    }

    private boolean menu(int id) {
        return activity.onOptionsItemSelected(new RoboMenuItem(id));
    }

    @Test
    public void sixteenTapsShowTheMenuAndTheLogAndCompareAgain() {
        upToDateSpeakerInAdminMode();
        waitFor("the action bar", () -> activity.getActionBar().isShowing());
        assertTrue(text(R.id.TaskLog).contains("SEND: ~I"));
        assertTrue(text(R.id.TaskLog).contains("Receive: ixrorix speaker 13_MRBT3 ready"));
        // Even though the versions match, admin mode offers the update.
        assertEquals("Would you like to update your Ixrorix?", text(R.id.WorkingTask));
        assertTrue(visible(R.id.Update));
        assertFalse(visible(R.id.Finish));
    }

    @Test
    public void menuItemsDoTheirJobs() {
        upToDateSpeakerInAdminMode();
        RoboMenuItem override = new RoboMenuItem(R.id.overrideHex);
        activity.onOptionsItemSelected(override);
        // Switching the override on loads a file reporting version 14; switching it off goes back
        // to the version 13 file.
        assertEquals("Override Hex (on)", override.getTitle());
        waitFor("the override file", () -> text(R.id.WorkingDetail).endsWith("Latest version: 14"));
        activity.onOptionsItemSelected(override);
        assertEquals("Override Hex (off)", override.getTitle());
        waitFor("the file again", () -> text(R.id.WorkingDetail).endsWith("Latest version: 13"));

        // split gives the number of download lines plus one, so a larger count later proves the
        // info request led to a fresh download.
        int fetched = text(R.id.TaskLog).split("Update downloaded,").length;
        menu(R.id.sendInfo);
        waitFor("the last row", () -> text(R.id.TaskLog).contains("R3FE0 decoded: 13_MRBT3"));
        waitFor("the file for it", () -> text(R.id.TaskLog).split("Update downloaded,").length > fetched);

        menu(R.id.startUpdate);
        menu(R.id.sendRow);
        menu(R.id.sendRun);
        waitFor("the rows", () -> speaker.received.contains("~X"));
        // The last three commands must be ~N15, a row starting ~W0000 and then ~X.
        assertEquals("~N15", speaker.received.get(speaker.received.size() - 3));
        assertTrue(speaker.received.get(speaker.received.size() - 2).startsWith("~W0000"));

        menu(R.id.discoverable);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(activity).getNextStartedActivity().getAction());

        menu(R.id.disconnect_device);
        waitFor("the disconnection", () -> "Connection Lost".equals(ShadowToast.getTextOfLatestToast()));
        menu(R.id.sendW);
        // Once the link is down, sendW only shows the not-connected toast and sends nothing to the
        // speaker.
        assertEquals(res.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
        assertFalse(speaker.received.contains("W"));

        menu(R.id.connect_scan);
        Intent list = shadowOf(activity).getNextStartedActivityForResult().intent;
        // In admin mode the device list is opened with adminMode set, which is what makes it show
        // addresses.
        assertTrue(list.getBooleanExtra("adminMode", false));
    }

    @Test
    public void anUnansweredVersionRequestIsSentThreeTimes() {
        upToDateSpeakerInAdminMode();
        // In bootloader mode the speaker leaves ~V unanswered, so the app sends it three times in
        // all before reporting it is not responding.
        speaker.setBootloader(true);
        menu(R.id.sendV);
        waitForTask("Ixrorix not responding, it may need resetting.");
        assertEquals(3, Collections.frequency(speaker.received, "~V"));
    }
}
