/*
 * Feeds speaker info replies to IxrorixHexFile and checks which task, detail and buttons the
 * activity shows, with AppTestBase's update server supplying version files and release notes. Most
 * tests call onDataReceived directly instead of going through a speaker, and
 * serverErrorsOfferTheRetryButton stops and restarts the server to reach both failure and success
 * through the retry button.
 */
package com.ixrorix.minirigupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.ixrorix.minirigupdater.stubs.SpeakerStandIn;
import com.ixrorix.minirigupdater.stubs.UpdateServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** Device info, update retrieval, version comparison. */
public class InfoTest extends AppTestBase {
    private static final String WOULD_YOU = "Would you like to update your Ixrorix?";

    /** The launched app, told as on a connection that the next reply is the speaker's info. */
    private IxrorixHexFile connectedApp() {
        launch();
        activity.explicitConnection = true;
        return hexFile();
    }

    @Test
    public void readsAnMrSpeakerThroughItsLastRowAndOffersTheUpdate() {
        SpeakerStandIn speaker = playingSpeaker("MR speaker", "12_MRBT3");
        launch();
        waitForTask(WOULD_YOU);
        // An "MR speaker" reply makes the app ask for row 3FE0 after the info command, and the
        // version comes from that row's reply.
        assertEquals(List.of(res.getString(R.string.cmd_info), "~R3FE0"), speaker.received);
        // The speaker's 12 against the server's 13 is what makes the app offer the update.
        assertEquals("Current version: 12\n Latest version: 13", text(R.id.WorkingDetail));
        assertTrue(visible(R.id.Update) && visible(R.id.DontUpdate));
        assertTrue(text(R.id.TaskLog).contains("R3FE0 decoded: 12_MRBT3"));
        // The dialog shows the release notes fetched from the server as bullet lines.
        assertEquals("• Longer battery life\n• Clearer sound at high volume\n• Faster pairing\n",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void infoRepliesTakeTheirBranches() {
        IxrorixHexFile hexFile = connectedApp();
        hexFile.onDataReceived("ixrorix 1.0");
        assertEquals("Your Ixrorix is too old", text(R.id.WorkingTask));
        hexFile.onDataReceived("a phone");
        assertEquals("Device not recognised", text(R.id.WorkingTask));
        hexFile.onDataReceived("ixrorix speaker 11_MRBT ready");
        // A reply of "11_MRBT ready" is read as type MRBT2 at version 11.
        assertEquals("MRBT2", hexFile.deviceType);
        assertEquals("11", hexFile.deviceVersion);
        // the server has no MRBT2 folder
        waitForTask(res.getString(R.string.server_connect_fail));
        // A boot reply sets the version to "Update required", which shows the forced update
        // button.
        hexFile.onDataReceived("MRBT3 boot");
        assertEquals("Update required", hexFile.deviceVersion);
        waitForTask("Update required");
        assertTrue(visible(R.id.updateForcedBtn));
    }

    @Test
    public void theSameVersionIsUpToDate() {
        connectedApp().onDataReceived("ixrorix speaker 13_MRBT3 ready");
        waitForTask("Don't worry, you are up to date");
        assertTrue(visible(R.id.Finish));
    }

    @Test
    public void serverErrorsOfferTheRetryButton() {
        IxrorixHexFile hexFile = connectedApp();
        // An MRM reply has no file on the server, so the fetch fails and the retry button is
        // offered.
        hexFile.onDataReceived("MRM speaker");
        waitForTask(res.getString(R.string.get_file_fail));
        assertEquals("No update is available for this model yet", text(R.id.WorkingDetail));
        assertTrue(visible(R.id.RetryServer));

        // The type is set to one the server has, then the server is stopped, so the retry fails to
        // connect rather than finding no file.
        hexFile.deviceType = "MRBT3";
        server.stop(0);
        activity.findViewById(R.id.RetryServer).performClick();
        waitForTask(res.getString(R.string.server_connect_fail));
        assertTrue(visible(R.id.RetryServer));

        // Restarting the server lets the same retry download the file, whose text must start with
        // ":10000000".
        server = UpdateServer.start(res.getString(R.string.update_file_url));
        activity.findViewById(R.id.RetryServer).performClick();
        waitForTask("Update required");
        assertTrue(activity.ixrorixHexFileString.startsWith(":10000000"));
    }
}
