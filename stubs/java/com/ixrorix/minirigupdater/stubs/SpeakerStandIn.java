/*
 * Stand-in for the speaker (a Bluetooth device, not rebuilt here). It plugs into Robolectric's
 * Bluetooth shadows: SocketShadow hands each RFCOMM socket that the app connects to the stand-in
 * registered for that address, which then answers over the socket's pipes as the speaker does:
 * the info command, the last-row read ~R3FE0, ~V, W / U (reboot into the bootloader: the link
 * drops), and in the bootloader ~N, ~W rows (OK, or CSE! on a bad checksum) and ~X (back to
 * normal: the link drops); the bootloader answers nothing else. A dropped link reaches the app as
 * a failed read, because the thread that wrote to it ends (a Bluetooth socket never returns -1).
 */
package com.ixrorix.minirigupdater.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SpeakerStandIn {
    private static final Map<String, SpeakerStandIn> SPEAKERS = new ConcurrentHashMap<>();
    /** Length of a ~W row: ~W, 4 address digits, 64 data bytes and the checksum byte */
    private static final int ROW_LENGTH = 2 + 4 + 128 + 2;

    public final BluetoothDevice device;
    private final String infoCommand;
    private final String infoLine;
    private final String lastRow;
    private final String version;
    private volatile boolean bootloader;
    private volatile int rejectRows;
    /** Every ~W row accepted in the bootloader, in order */
    public final List<String> rows = Collections.synchronizedList(new ArrayList<>());
    /** Every command received */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final ConcurrentLinkedQueue<String> outbox = new ConcurrentLinkedQueue<>();
    /** When the link drops (System.currentTimeMillis()), 0 while it stays up */
    private volatile long dropAt;
    private volatile boolean switchedOff;

    /**
     * @param infoCommand the command that asks for the info line (the app's cmd_info)
     * @param infoLine    what the speaker answers to it, e.g. "ixrorix speaker 12_MRBT3 ready"
     * @param lastRow     the text held in its last flash row, e.g. "12_MRBT3"
     * @param version     its version line, the answer to ~V
     */
    public SpeakerStandIn(String address, String name, String infoCommand, String infoLine,
                          String lastRow, String version) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        this.infoCommand = infoCommand;
        this.infoLine = infoLine;
        this.lastRow = lastRow;
        this.version = version;
        SPEAKERS.put(address, this);
    }

    /** The phone's part: the speaker is paired and playing over A2DP. */
    public static void pairAndConnectAudio(SpeakerStandIn... speakers) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        Set<BluetoothDevice> bonded = new HashSet<>();
        for (SpeakerStandIn speaker : speakers) {
            bonded.add(speaker.device);
            shadowOf(a2dp).addDevice(speaker.device, BluetoothProfile.STATE_CONNECTED);
        }
        shadowOf(adapter).setBondedDevices(bonded);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
    }

    /** Answers CSE! to the next {@code count} rows, whatever their checksum. */
    public void rejectNextRows(int count) {
        rejectRows = count;
    }

    /** Sends unrequested data to the app over the open link. */
    public void send(String data) {
        outbox.add(data);
    }

    /** Drops the link, as a speaker switched off does. */
    public void dropLink() {
        dropAt = System.currentTimeMillis();
    }

    /** The speaker reboots: the link drops a moment later. */
    private void reboot() {
        if (dropAt == 0) dropAt = System.currentTimeMillis() + 100;
    }

    private boolean linkUp() {
        return dropAt == 0 || System.currentTimeMillis() < dropAt;
    }

    /** From now on a connection to the speaker fails. */
    public void switchOff() {
        switchedOff = true;
    }

    /** Puts the speaker in its bootloader (or out of it), as a speaker that starts there is. */
    public void setBootloader(boolean bootloader) {
        this.bootloader = bootloader;
    }

    private void serve(BluetoothSocket socket) {
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        dropAt = 0;
        outbox.clear();
        Thread session = new Thread(() -> {
            try (InputStream fromApp = shadow.getOutputStreamSink()) {
                OutputStream toApp = shadow.getInputStreamFeeder();
                StringBuilder pending = new StringBuilder();
                while (socket.isConnected() && linkUp()) {
                    // one packet at a time, with the gap a radio link leaves between packets
                    String out = outbox.poll();
                    if (out != null) {
                        toApp.write(out.getBytes(StandardCharsets.US_ASCII));
                        toApp.flush();
                    }
                    int available = fromApp.available();
                    if (available == 0) {
                        Thread.sleep(5);
                        continue;
                    }
                    byte[] buffer = new byte[available];
                    int count = fromApp.read(buffer);
                    pending.append(new String(buffer, 0, count, StandardCharsets.US_ASCII));
                    String command;
                    while ((command = nextCommand(pending)) != null) {
                        received.add(command);
                        answer(command);
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the app closed its end: the session ends
            }
        }, "SpeakerStandIn " + device.getAddress());
        session.start();
    }

    /** Takes one whole command off the front of what has arrived, or null while incomplete. */
    private static String nextCommand(StringBuilder pending) {
        if (pending.length() == 0) return null;
        int end;
        if (pending.charAt(0) != '~') {
            end = 1;
        } else if (pending.length() >= 2 && pending.charAt(1) == 'W') {
            if (pending.length() < ROW_LENGTH) return null;
            end = ROW_LENGTH;
        } else {
            end = pending.indexOf("~", 1);
            if (end < 0) end = pending.length();
        }
        String command = pending.substring(0, end);
        pending.delete(0, end);
        return command;
    }

    private void answer(String command) {
        if (bootloader) {
            if (command.startsWith("~N")) {
                send("OK");
            } else if (command.startsWith("~W")) {
                if (rejectRows > 0 || !checksumHolds(command)) {
                    if (rejectRows > 0) rejectRows--;
                    send("CSE!");
                } else {
                    rows.add(command);
                    send("OK");
                }
            } else if (command.equals("~X")) {
                bootloader = false;
                reboot();
            }
        } else if (command.equals(infoCommand)) {
            send(infoLine);
        } else if (command.equals("~R3FE0")) {
            String row = encodeLastRow();
            // the answer comes in two packets, as a long reply does over SPP
            send(row.substring(0, row.length() / 2));
            send(row.substring(row.length() / 2));
        } else if (command.equals("~V")) {
            send(version);
        } else if (command.equals("W") || command.equals("U")) {
            bootloader = true;
            reboot();
        }
    }

    /** Each character as "34" and its two hex digits, padded with "3400" to 128 characters. */
    private String encodeLastRow() {
        StringBuilder row = new StringBuilder();
        for (char c : lastRow.toCharArray()) {
            row.append(String.format("34%02X", (int) c));
        }
        while (row.length() < 128) {
            row.append("3400");
        }
        return row.toString();
    }

    /** The data bytes of a ~W row and its checksum byte sum to 0 modulo 256. */
    private static boolean checksumHolds(String row) {
        int sum = 0;
        for (int i = 6; i < row.length(); i += 2) {
            sum += Integer.parseInt(row.substring(i, i + 2), 16);
        }
        return (sum & 0xFF) == 0;
    }

    /**
     * Hands each RFCOMM socket that connects to the stand-in registered for its address; one to a
     * switched-off stand-in fails. Other addresses connect as Robolectric's sockets do.
     */
    @Implements(BluetoothSocket.class)
    public static class SocketShadow extends ShadowBluetoothSocket {
        @RealObject
        private BluetoothSocket realSocket;

        @Override
        @Implementation
        protected void connect() throws IOException {
            SpeakerStandIn speaker = SPEAKERS.get(realSocket.getRemoteDevice().getAddress());
            if (speaker != null && speaker.switchedOff) {
                close();
                throw new IOException("read failed, socket might closed or timeout");
            }
            super.connect();
            if (speaker != null) speaker.serve(realSocket);
        }
    }
}
