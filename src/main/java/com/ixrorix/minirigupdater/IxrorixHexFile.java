/*
 * Runs the firmware update conversation with a device through the owning IxrorixActivity, reading
 * each text reply according to the request last sent. lastCall selects the handling in
 * onDataReceived: GET_INFO and GET_VERSION work out the device model and version and then fetch
 * the update file, and UPDATING steps through the write commands. updateSpeaker turns the fetched
 * hex text into "~W" write commands, sends the row count, and then sends one row for each "OK"
 * reply, with rowToSend as the cursor. The class reads and writes the activity's flowStage, flags
 * and views directly, so it must be used from the code that owns those views.
 */
package com.ixrorix.minirigupdater;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Handler of the communication with the Ixrorix
 */
public class IxrorixHexFile {
    /**
     * Selects how onDataReceived reads the next reply, so it must be set before the matching
     * request is sent.
     */
    public LastCall lastCall = LastCall.GET_INFO;
    public enum LastCall {NONE, GET_INFO, GET_VERSION, UPDATING}

    /**
     * Index of the next entry of ixrorixHexRows to send; sendRow advances it after each send.
     */
    public int rowToSend = 0;
    /**
     * Counts consecutive "CSE!" replies; any "OK" resets it.
     */
    private int cseRetries = 0;
    public String deviceType; // e.g. MRBT2, MRBT3 or MRM
    public String deviceVersion;
    private String fileVersion;
    public List<String> ixrorixHexRows = new ArrayList<>();
    IxrorixActivity ixrorixActivity;

    public IxrorixHexFile(IxrorixActivity context) {
        ixrorixActivity = context;
        lastCall = LastCall.GET_INFO;
        rowToSend = 0;
        cseRetries = 0;
        ixrorixHexRows = new ArrayList<>();
    }
    /**
     * Only sets GET_INFO and shows the working screen; the reply is then handled by the GET_INFO
     * branch of onDataReceived.
     */
    public void getDeviceInfo() {
        lastCall = LastCall.GET_INFO;
        ixrorixActivity.startWorking(ixrorixActivity.getResources().getString(R.string.get_device_info_main),
                ixrorixActivity.getResources().getString(R.string.get_device_info_main),
                true);

    }

    /**
     * Each reply is read according to lastCall; replies that arrive while explicitConnection is
     * false are ignored in the GET_INFO stage.
     */
    public void onDataReceived(String data) {
        switch (lastCall) {
            case GET_INFO:
                if (ixrorixActivity.explicitConnection) {
                    ixrorixActivity.loadingImage.setVisibility(View.INVISIBLE);
                    // Short replies of 20 characters or fewer that contain "ixrorix" mean the
                    // device cannot be updated. Longer ones carry a version_type token.
                    if (data.contains("ixrorix") && data.length() <= 20) {

                        ixrorixActivity.flowStage = IxrorixActivity.FlowStage.RETRIVED_INFO;
                        ixrorixActivity.workingTask.setText("Your Ixrorix is too old");
                        ixrorixActivity.workingDetail.setText("Sorry but your speaker cannot be updated.");
                    } else if (data.contains("ixrorix")) {
                        // A longer reply is split into tokens such as "123_MRBT3", giving version
                        // "123" and type "MRBT3", and the type names the server folder to fetch
                        // from.
                        if (versionInfoFromFilename(data, true)) {
                            ixrorixActivity.addLogLine("Current version: " + deviceVersion + "\n");
                            ixrorixActivity.flowStage = IxrorixActivity.FlowStage.RETRIVED_INFO;
                            ixrorixActivity.twoStageFileRetrieval(ixrorixActivity.getResources().getString(R.string.update_file_url) + deviceType + "/");
                        }
                    } else if (data.contains("MR")) {
                        // MRBT3 is checked before MRBT because "MRBT3" also contains "MRBT". A
                        // reply with a bare model name has no version, so the version is set to
                        // "Update required" and compareVersions then offers a forced update.
                        if (data.contains("MRBT3")) {
                            deviceVersion = "Update required";

                            deviceType = "MRBT3";
                            ixrorixActivity.addLogLine("Current version: " + deviceVersion);
                            ixrorixActivity.flowStage = IxrorixActivity.FlowStage.RETRIVED_INFO;
                            ixrorixActivity.twoStageFileRetrieval(ixrorixActivity.getResources().getString(R.string.update_file_url) + deviceType + "/");
                        }
                        else if (data.contains("MRBT") || data.contains("MRBT2")) {
                            deviceVersion = "Update required";
                            deviceType = "MRBT2";
                            ixrorixActivity.addLogLine("Current version: " + deviceVersion);
                            ixrorixActivity.flowStage = IxrorixActivity.FlowStage.RETRIVED_INFO;
                            ixrorixActivity.twoStageFileRetrieval(ixrorixActivity.getResources().getString(R.string.update_file_url) + deviceType + "/");
                        }
                        else if (data.contains("MRM") || data.contains("MRM")) {
                            deviceVersion = "Update required";
                            deviceType = "MRM";
                            ixrorixActivity.addLogLine("Current version: " + deviceVersion);
                            ixrorixActivity.flowStage = IxrorixActivity.FlowStage.RETRIVED_INFO;
                            ixrorixActivity.twoStageFileRetrieval(ixrorixActivity.getResources().getString(R.string.update_file_url) + deviceType + "/");
                        } else {
                            // An unknown MR model gets no type from this reply, so the last row is
                            // requested and that answer is handled by the GET_VERSION branch.
                            lastCall = LastCall.GET_VERSION;

                            ixrorixActivity.sendMessage(ixrorixActivity.getResources().getString(R.string.cmd_last_row));
                        }
                    } else {
                        ixrorixActivity.flowStage = IxrorixActivity.FlowStage.RETRIVED_INFO;
                        ixrorixActivity.workingTask.setText("Device not recognised");
                        ixrorixActivity.workingDetail.setText("Make sure you are connected to a Ixrorix");
                    }
                }
                break;
            case GET_VERSION:
                // Replies shorter than 128 characters are ignored and the stage stays at
                // GET_VERSION.
                if (data.length() >= 128) {
                    String device = strip34sFromR3FE0(data);
                    device = hexToASCII(device);

                    // An empty result becomes "00", which has no "MR" and so falls through to the
                    // unexpected-format log line.
                    if (device.equals("")) {
                        device = "00";
                    }

                    ixrorixActivity.addLogLine("R3FE0 decoded: " + device);
                    if (device.contains("MR")) {
                        if (versionInfoFromFilename(device, true)) {
                            ixrorixActivity.flowStage = IxrorixActivity.FlowStage.RETRIVED_INFO;
                            getHexFileFromServer();
                        }
                    } else {
                        ixrorixActivity.addLogLine("Last row is in an unexpexted format");
                    }
                }
                break;
            case UPDATING:
                // "RUN" replies are ignored. After the "~N" header an "OK" sends row 0, and each
                // later "OK" sends the next row.
                if (!data.equals("RUN"))
                {
                    if (data.equals("OK")) {
                        // rowToSend equals the size only after the last row has been sent, so this
                        // "OK" confirms the final write; "~X" then closes the update.
                        if (rowToSend == ixrorixHexRows.size()) {
                            rowToSend = 0;
                            ixrorixActivity.flowStage = IxrorixActivity.FlowStage.UPDATE_SUCCESS;
                            ixrorixActivity.finishWorking("Ixrorix updated successfully", "Now running software version " + ixrorixActivity.latestFileVersion);
                            ixrorixActivity.finishBtn.setVisibility(View.VISIBLE);
                            ixrorixActivity.sendMessage("~X");

                        } else {
                            sendRow();
                        }
                        cseRetries = 0;

                    } else if (data.equals("CSE!")) {
                        if (cseRetries < 3) {
                            // sendRow has already advanced the cursor past the rejected row, so
                            // stepping back one resends that same row.
                            rowToSend--;

                            sendRow();
                            cseRetries++;
                        } else {
                            // After three resends of a row fail, the whole file is converted and
                            // sent again from the "~N" header.
                            rowToSend = 0;
                            updateSpeaker(ixrorixActivity.ixrorixHexFileString);
                        }
                    } else if (data.equals("~") || data.length() == 1) {
                        ixrorixActivity.disconnect_device();
                    }
                }
                break;
        }

    }
    /**
     * Marks fileRetrieval as 1 and builds the server folder from the model; without a model there
     * is nothing to fetch, so the device is disconnected.
     */
    public void getHexFileFromServer() {
        ixrorixActivity.fileRetrieval = 1;
        if (deviceType == null || deviceType.isEmpty()) {
            ixrorixActivity.disconnect_device();
        } else {
            String modelFolder = deviceType;
            // In override mode the file is fetched from a parallel folder, for example
            // "MRM_override/".
            if (ixrorixActivity.overrideHexFile) {
                modelFolder = deviceType + "_override";
            }
            ixrorixActivity.twoStageFileRetrieval(ixrorixActivity.getResources().getString(R.string.update_file_url) + modelFolder + "/");
        }
    }

    // Keeps every second byte while the bytes in between are "34"
    private String strip34sFromR3FE0(String device) {
        // Reads the hex as byte pairs. Odd positions must be "34", even positions are kept, and
        // reading stops at the first odd pair that is not "34". Example: "344D3452" gives "4D52".
        String strippedDevice = "";
        String[] asciis = splitStringEvery(device, 2);
        int pos = 1;
        for (String ascii : asciis) {
            if ((pos & 0x1) == 0) {
                strippedDevice += ascii;
            } else if (!ascii.equals("34")) {
                break;
            }
            pos++;
        }

        return strippedDevice;
    }

    /**
     * Also clears explicitConnection, so later GET_INFO replies are ignored. The numeric
     * comparison needs deviceVersion and fileVersion to be integer strings, and fileVersion is
     * only set by versionInfoFromFilename with forDevice false.
     */
    public void compareVersions() {
        ixrorixActivity.explicitConnection = false;
        if (deviceVersion == null || deviceVersion.isEmpty()) {
            ixrorixActivity.workingTask.setText("Update required");
            ixrorixActivity.workingDetail.setText("Start the update");
            ixrorixActivity.updateForcedBtn.setVisibility(View.VISIBLE);
        } else if (deviceVersion.equals("Update required")) {
            ixrorixActivity.workingTask.setText("Update required");
            ixrorixActivity.workingDetail.setText("Start the update");
            ixrorixActivity.updateForcedBtn.setVisibility(View.VISIBLE);
        } else if (ixrorixActivity.adminMode) {
            ixrorixActivity.workingTask.setText("Would you like to update your Ixrorix?");
            ixrorixActivity.workingDetail.setText("Current version: " + deviceVersion + "\n Latest version: " + fileVersion);
            ixrorixActivity.updateBtn.setVisibility(View.VISIBLE);
            ixrorixActivity.dontUpdateBtn.setVisibility(View.VISIBLE);
            ixrorixActivity.showImprovementsList();
        } else if (Integer.parseInt(deviceVersion) < Integer.parseInt(fileVersion)) {
            ixrorixActivity.workingTask.setText("Would you like to update your Ixrorix?");
            ixrorixActivity.workingDetail.setText("Current version: " + deviceVersion + "\n Latest version: " + fileVersion);
            ixrorixActivity.updateBtn.setVisibility(View.VISIBLE);
            ixrorixActivity.dontUpdateBtn.setVisibility(View.VISIBLE);
            ixrorixActivity.showImprovementsList();
        } else {
            ixrorixActivity.workingTask.setText("Don't worry, you are up to date");
            ixrorixActivity.workingDetail.setText("Running version "+deviceVersion);
            ixrorixActivity.updateForcedBtn.setVisibility(View.INVISIBLE);
            ixrorixActivity.finishBtn.setVisibility(View.VISIBLE);
        }


    }
    /**
     * Fills the fields from every space-separated token that contains "MR", in the form
     * version_type, and the last such token wins. The fields are not cleared first, so values from
     * an earlier call stay when no token matches.
     */
    public boolean versionInfoFromFilename(String line, boolean forDevice) {
        String[] splitted = line.split(" ");
        for (String token : splitted) {
            if (token.contains("MR")) {
                String[] headerLine = token.split("_");
                if (forDevice) {
                    deviceVersion = headerLine[0];
                    deviceType = headerLine[1];
                } else {
                    fileVersion = headerLine[0];
                }
            }
        }
        if (forDevice) {
            if (deviceType == null || deviceVersion == null) {
                ixrorixActivity.addLogLine("Failed to parse device version and model");
                return false;
            }
            if (deviceType.equals("MRBT")) {
                deviceType = "MRBT2"; // MRBT devices use the MRBT2 update files
            }
        } else {
            if (fileVersion == null) {
                ixrorixActivity.addLogLine("Failed to parse update version");
                return false;
            }
        }


        return true;
    }

    /**
     * Resets the cursor before conversion; if conversion fails, the file is fetched again and no
     * update starts.
     */
    public void updateSpeaker(String rigHexFileString) {
        rowToSend = 0;
        if (convertHexFile(rigHexFileString)) {
            lastCall = LastCall.UPDATING;
            ixrorixActivity.flowStage = IxrorixActivity.FlowStage.UPDATING;
            // The header gives the index of the last row, so 40 commands send "~N39".
            int maxRow = ixrorixHexRows.size() - 1;

            ixrorixActivity.startWorking("Updating Ixrorix...", "Sending data row 1/" + ixrorixHexRows.size(), false);
            ixrorixActivity.sendMessage("~N" + maxRow);
        }
    }


    /**
     * Progress is worked out from the index before it is advanced. With 10 rows, sending index 3
     * shows 30%, and the first row shows 0%.
     */
    public void sendRow() {
        ixrorixActivity.sendMessage(ixrorixHexRows.get(rowToSend));
        {
            float percProg = ((float) rowToSend / ixrorixHexRows.size()) * 100;
            int perc = (int) Math.ceil(percProg);

            if (ixrorixActivity.adminMode) {
                ixrorixActivity.workingProgress(perc, "Sending data row " + rowToSend + "/" + ixrorixHexRows.size());
            } else {
                ixrorixActivity.workingProgress(perc, perc + "%");
            }
        }
        rowToSend++;
    }

    /**
     * Turns hex records separated by ':' into write commands in ixrorixHexRows. Fewer than ten
     * pieces counts as a bad file, so the file is fetched again and false is returned.
     */
    private boolean convertHexFile(String rigHexFileString) {
        ixrorixHexRows.clear();
        String[] splitRows = rigHexFileString.split(":");
        if (splitRows.length < 10) {
            ixrorixActivity.flowStage = IxrorixActivity.FlowStage.RETRIVED_INFO;
            getHexFileFromServer();
            return false;
        } else {
            String startAdr = "";
            String data = "";
            int rowSubStringCount = 0;
            for (String row : splitRows) {
                row = row.trim();
                if (!row.isEmpty()) {
                    if (row.length() < 40 && !row.startsWith("00", 6)) { // short and not a data record (type 00), e.g. the end record 00000001FF
                        if (!row.equals("00000001FF")) {
                        }
                    } else { //valid FW rows, like 4:00000019AE50200E2D0A000000000002AF

                        // Records are grouped four at a time, and the first record of each group
                        // gives the write address.
                        rowSubStringCount++;

                        if (rowSubStringCount == 1) { //byte 3 - 6
                            String adrHex = row.substring(2, 6);
                            // Record address "0040" is byte 64, which becomes word 32, hex "20",
                            // padded to "0020".
                            int adrint = Integer.parseInt(adrHex, 16);
                            //Convert to word instead of byte address
                            int wordadr = adrint / 2;
                            startAdr = Integer.toHexString(wordadr);
                            if (startAdr.length() == 3) {
                                startAdr = "0" + startAdr;
                            }
                            if (startAdr.length() == 2) {
                                startAdr = "00" + startAdr;
                            }
                            if (startAdr.length() == 1) {
                                startAdr = "000" + startAdr;
                            }
                        }
                        // From character 8 come the data bytes, then the record's checksum. A
                        // record with fewer than 16 bytes is padded with FF (erased flash), so
                        // four records give 128 hex characters per write.
                        data = data + String.format("%-32.32s", row.substring(8, row.length() - 2)).replace(' ', 'F');

                        // Four hex lines make one write command
                        if (rowSubStringCount == 4) {

                            //calculate checksum
                            String chk = checkSum(data);

                            // The command is "~W", the 4-digit word address, the data and a
                            // 2-digit checksum.
                            data = "~W" + startAdr + data + chk;
                            // Commands are stored upper-case, but the checksum was computed on the
                            // text before upper-casing.
                            ixrorixHexRows.add(data.toUpperCase());
                            startAdr = "";
                            data = "";
                            rowSubStringCount = 0;

                        }
                    }
                }
            }
            // A last group of fewer than four records is padded with FF and written too
            if (rowSubStringCount > 0) {
                // The remaining data is padded with F up to 128 hex characters, the same length as
                // a full group, and then gets its own checksum.
                data = String.format("%-128s", data).replace(' ', 'F');
                ixrorixHexRows.add(("~W" + startAdr + data + checkSum(data)).toUpperCase());
            }

            return true;
        }
    }

    /**
     * Returns the two's complement of the byte sum modulo 256, as two lower-case hex digits.
     * Example: bytes summing to 0x10 give ~0x10 & 0xFF = 0xEF, plus 1 = "f0". A sum of 0 gives
     * 256, which wraps to "00".
     */
    private String checkSum(String hexData) {
        String chk;
        int tot = 0;
        int highNibble = 0;
        int lowNibble = 0;
        String[] asciis = splitStringEvery(hexData, 2);
        for (String ascii : asciis) {
            // Each hex pair is rebuilt into a byte through its character codes: "A3" becomes
            // "4133", then 65 and 51, then nibbles 10 and 3, then 0xA3. This expects upper-case
            // hex digits.
            String[] splitted = splitStringEvery(asciiToHex(ascii), 2);
            highNibble = Integer.parseInt(splitted[0], 16);
            lowNibble = Integer.parseInt(splitted[1], 16);
            highNibble = convertAsciiToDecimal(highNibble);
            lowNibble = convertAsciiToDecimal(lowNibble);
            int newValue = (highNibble << 4) + lowNibble;
            tot = tot + newValue;
            if (tot > 255) {
                tot = tot - 256;
            }
        }

        tot = ((~tot) & 0xFF) + 1;
        if (tot > 255) {
            tot = tot - 256; // make it byte range
        }
        chk = Integer.toHexString(tot);
        if (chk.length() == 1) {
            chk = "0" + chk;
        }
        return chk;
    }

    /**
     * Turns a character code into its hex digit value. It is only correct for '0'..'9' and
     * 'A'..'F'.
     */
    private int convertAsciiToDecimal(int dec) {
        if (dec < 60) { //numbers, '0' is 48, '9' is 57
            dec = dec - 48;
        } else {
            dec = dec - 55; //letters, 'A' is 65, 65 - 55 = 10
        }
        return dec;
    }

    /**
     * Returns ceil(length/interval) pieces, and the last piece holds any shorter remainder. At
     * least one character is needed, since the last slot is always written.
     */
    private String[] splitStringEvery(String s, int interval) {
        int arrayLength = (int) Math.ceil(s.length() / (double) interval);
        String[] result = new String[arrayLength];

        int j = 0;
        int lastIndex = result.length - 1;
        for (int i = 0; i < lastIndex; i++) {
            result[i] = s.substring(j, j + interval);
            j += interval;
        } //Add the last bit
        result[lastIndex] = s.substring(j);

        return result;
    }

    /**
     * Turns hex pairs into characters, dropping "00" pairs. The length must be even, because each
     * step reads two characters.
     */
    private static String hexToASCII(String hexValue) {
        StringBuilder output = new StringBuilder();
        for (int i = 0; i < hexValue.length(); i += 2) {
            String str = hexValue.substring(i, i + 2);
            if (!str.trim().equals("00") && !str.trim().equals("0")) {
                output.append((char) Integer.parseInt(str, 16));
            }
        }
        return output.toString();
    }

    /**
     * Writes each character's code in hex with no padding, so "A3" gives "4133".
     */
    private static String asciiToHex(String asciiValue) {
        char[] chars = asciiValue.toCharArray();
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < chars.length; i++) {
            hex.append(Integer.toHexString(chars[i]));
        }
        return hex.toString();
    }


}
