/*
 * Drives firmware updates against SpeakerStandIn and checks the outcome. The checks cover the ~W
 * rows the speaker accepted, the commands it received in order, the retry and restart after
 * rejected rows, the padding of a short last record, a disconnect on a one-character answer and
 * the fetching again of a hex file that is too short. Expected rows are rebuilt from the hex files
 * that the stub server serves.
 */
package com.ixrorix.minirigupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixmezo.melody.SppService;
import com.ixrorix.minirigupdater.stubs.SpeakerStandIn;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

/** The firmware update. */
public class UpdateTest extends AppTestBase {

    /** The rows the speaker must get: four records' data a row, at word addresses. */
    private static void assertRowsOf(String hexFile, List<String> rows) throws Exception {
        // The path is relative to the working directory.
        List<String> records = Files.readAllLines(Path.of("stubs/server/updates/MRBT3/files", hexFile));
        // Integer division drops the trailing end-of-file record, so 4n+1 lines give n rows.
        assertEquals(records.size() / 4, rows.size());
        for (int row = 0; row < rows.size(); row++) {
            StringBuilder data = new StringBuilder();
            for (int record = 4 * row; record < 4 * row + 4; record++) {
                /**
                 * In Intel HEX, characters 0 to 8 are ':', the length, the address and the type,
                 * so 9 to 41 is the 32 hex digits of a 16-byte record.
                 */
                data.append(records.get(record), 9, 41);
            }
            // Each row holds 64 bytes, which is 32 words, so row 2 starts "~W0040". The first 134
            // characters leave out the row's trailing checksum.
            assertEquals(String.format("~W%04X", row * 32) + data, rows.get(row).substring(0, 134));
        }
    }

    private SpeakerStandIn legacySpeakerInItsBootloader() {
        SpeakerStandIn speaker = playingSpeaker("MRBT3 boot", "");
        launch();
        waitForTask("Update required");
        speaker.setBootloader(true);
        return speaker;
    }

    @Test
    public void updatesTheSpeakerRowByRow() throws Exception {
        SpeakerStandIn speaker = playingSpeaker("ixrorix speaker 12_MRBT3 ready", "");
        launch();
        waitForTask("Would you like to update your Ixrorix?");
        activity.findViewById(R.id.Update).performClick();
        waitForTask("Ixrorix updated successfully");

        assertEquals("Now running software version 13", text(R.id.WorkingDetail));
        assertTrue(visible(R.id.Finish));
        assertRowsOf("13_MRBT3.hex", speaker.rows);
        // ~X comes after the last row, so the test waits for it before checking the order.
        waitFor("~X", () -> speaker.received.contains("~X"));
        assertEquals(List.of("~I", "W", "U", "~N15"), speaker.received.subList(0, 4));
    }

    @Test
    public void theForcedUpdateSendsRowsAndRejectedRowsAreSentAgain() throws Exception {
        SpeakerStandIn speaker = legacySpeakerInItsBootloader();
        // three rejections are retried; the fourth starts the update over
        speaker.rejectNextRows(4);
        activity.findViewById(R.id.updateForcedBtn).performClick();
        waitForTask("Ixrorix updated successfully");

        // Rejected rows never enter speaker.rows, so after the restart the list matches the file
        // exactly.
        assertEquals(2, Collections.frequency(speaker.received, "~N15"));
        assertRowsOf("13_MRBT3.hex", speaker.rows);
    }

    @Test
    public void aLastShortRecordIsPaddedAndSent() throws Exception {
        SpeakerStandIn speaker = legacySpeakerInItsBootloader();
        List<String> records = Files.readAllLines(Path.of("stubs/server/updates/MRBT3/files/13_MRBT3.hex"));
        // eight whole records make two rows; a ninth of 8 bytes makes a third
        hexFile().updateSpeaker(String.join("\n", records.subList(0, 8))
                + "\n:08008000010203040506070854\n:00000001FF\n");
        waitForTask("Ixrorix updated successfully");

        assertEquals(3, speaker.rows.size());
        // The ninth record's byte address 0x80 is word 0x40. Its 8 data bytes are followed by FF
        // fill.
        assertTrue(speaker.rows.get(2).startsWith("~W00400102030405060708FFFFFFFF"));
    }

    @Test
    public void aOneCharacterAnswerDisconnects() {
        SpeakerStandIn speaker = legacySpeakerInItsBootloader();
        // The app is put in the updating state before the bare "~" arrives.
        hexFile().lastCall = IxrorixHexFile.LastCall.UPDATING;
        speaker.send("~");
        waitFor("listening", () -> SppService.getInstance().getState() == SppService.ConnectionState.STATE_LISTEN);
    }

    @Test
    public void aShortHexFileIsFetchedAgain() {
        launch();
        IxrorixHexFile hexFile = hexFile();
        hexFile.deviceType = "MRBT3";
        // A file holding only the end-of-file record counts as too short.
        hexFile.updateSpeaker(":00000001FF");
        assertEquals(res.getString(R.string.get_file_main), text(R.id.WorkingTask));
        waitForTask("Update required");
        // ":10000000" is the first data record: 16 bytes at address 0.
        assertTrue(activity.ixrorixHexFileString.startsWith(":10000000"));
    }
}
