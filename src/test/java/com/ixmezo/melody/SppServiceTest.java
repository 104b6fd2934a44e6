/*
 * Drives the shared SppService singleton under Robolectric, with SpeakerStandIn's socket shadow
 * answering commands, and checks listening, incoming and outgoing links, failed connects,
 * disconnect, stop and listeners that act from inside callbacks. A listener registered before each
 * test turns every callback into a string in a list, which tests poll with waitFor because
 * callbacks arrive on the service's own threads. After each test the listener is removed and the
 * service stopped, joining the connected reader thread so its late loss callback cannot reach the
 * next test. Because the service is one instance for all tests, each test connects to a different
 * address.
 */
package com.ixmezo.melody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import com.ixrorix.minirigupdater.AppTestBase;
import com.ixrorix.minirigupdater.stubs.SpeakerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** SppService for any caller. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeakerStandIn.SocketShadow.class)
public class SppServiceTest {
    private final SppService service = SppService.getInstance();
    /**
     * A copy-on-write list, because the service's threads add to it while the test thread reads it
     * with contains, indexOf and lastIndexOf.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private final SppService.Listener listener = new SppService.Listener() {
        public void onRemoteDeviceConnected(String deviceName) { heard.add("connected " + deviceName); }
        public void onConnectionLost() { heard.add("lost"); }
        public void onDataReceived(byte[] buffer, int bytes) { heard.add("data " + new String(buffer, 0, bytes)); }
        public void onConnectionFailed() { heard.add("failed"); }
        // State changes are recorded by name, so a test can assert their exact order among the
        // other callbacks.
        public void onStateChanged(SppService.ConnectionState state) { heard.add(state.name()); }
    };

    @Before
    public void register() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        service.registerListener(listener);
    }

    @After
    public void unregister() throws InterruptedException {
        service.unregisterListener(listener);
        // The reader thread is read by reflection before stopping, so stopService can join it
        // after the stop.
        AppTestBase.stopService(ReflectionHelpers.getField(service, "mConnectedThread"));
    }

    /** A listener that does nothing but what a test overrides. */
    private static class Quiet implements SppService.Listener {
        public void onRemoteDeviceConnected(String deviceName) { }
        public void onConnectionLost() { }
        public void onDataReceived(byte[] buffer, int bytes) { }
        public void onConnectionFailed() { }
        public void onStateChanged(SppService.ConnectionState state) { }
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for at most 500 tries, about five seconds, then checks once more so a
        // condition that turns true on the last sleep still passes.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(10);
        if (!condition.getAsBoolean()) fail("timed out waiting for " + what);
    }

    private SpeakerStandIn speaker(String address) {
        return new SpeakerStandIn(address, "Speaker", "~I", "info line", "", "V7");
    }

    /**
     * A speaker that the service has connected out to and heard from: a stand-in link drops only
     * once the speaker has written.
     */
    private SpeakerStandIn connectedSpeaker(String address) throws InterruptedException {
        SpeakerStandIn speaker = speaker(address);
        service.connect(speaker.device);
        waitFor("the connection", () -> heard.contains("connected Speaker"));
        service.send("~I".getBytes());
        waitFor("the answer", () -> heard.contains("data info line"));
        return speaker;
    }

    @Test
    public void listensAndTakesAnIncomingConnection() throws Exception {
        UUID uuid = UUID.fromString("12345678-0000-1000-8000-00805F9B34FB");
        UUID serial = service.getUuid();
        // The custom UUID is set only around start, so the accept thread's server socket listens
        // on it; restoring the old UUID keeps it from leaking into later tests on the shared
        // service.
        service.setUuid(uuid);
        service.start();
        service.setUuid(serial);
        assertEquals(SppService.ConnectionState.STATE_LISTEN, service.getState());
        // Reaches through the accept thread, its server socket and that socket's inner socket by
        // reflection to read the UUID actually listened on.
        Object acceptThread = ReflectionHelpers.getField(service, "mSecureAcceptThread");
        BluetoothServerSocket server = ReflectionHelpers.getField(acceptThread, "mServerSocket");
        BluetoothSocket listening = ReflectionHelpers.getField(server, "mSocket");
        assertEquals(uuid, ((ParcelUuid) ReflectionHelpers.getField(listening, "mUuid")).getUuid());
        ShadowBluetoothServerSocket serverShadow = shadowOf(server);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Peer");
        // deviceConnected hands back the peer's end of the socket the service accepts.
        BluetoothSocket peer = serverShadow.deviceConnected(device);

        waitFor("the connection", () -> heard.contains("connected Peer"));
        assertEquals(SppService.ConnectionState.STATE_CONNECTED, service.getState());
        // The state change is reported before the device name callback, and nothing else is heard
        // in between.
        assertEquals(List.of("STATE_LISTEN", "STATE_CONNECTED", "connected Peer"), heard);

        // Bytes written to this feeder become input on the service's side, so they arrive as
        // onDataReceived.
        OutputStream fromPeer = shadowOf(peer).getInputStreamFeeder();
        Thread peerWrites = new Thread(() -> {
            try {
                fromPeer.write("hi".getBytes());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        peerWrites.start();
        // Joining makes sure the write has finished before the data is waited for.
        peerWrites.join();
        waitFor("the data", () -> heard.contains("data hi"));
        // the peer's writer is gone: its link is lost and the service listens again
        waitFor("the loss", () -> heard.contains("lost"));
        waitFor("listening", () -> service.getState() == SppService.ConnectionState.STATE_LISTEN);
    }

    @Test
    public void connectsOutSendsAndReceives() throws Exception {
        SpeakerStandIn speaker = connectedSpeaker("00:11:22:33:44:56");
        assertEquals(SppService.ConnectionState.STATE_CONNECTED, service.getState());

        service.send("~V".getBytes());
        waitFor("the answer", () -> heard.contains("data V7"));
        assertEquals(List.of("~I", "~V"), speaker.received);
    }

    @Test
    public void aFailedConnectionIsToldAndTheServiceListensAgain() throws Exception {
        SpeakerStandIn speaker = speaker("00:11:22:33:44:57");
        // A switched-off speaker makes the outgoing connect fail, which the service reports before
        // it listens again.
        speaker.switchOff();
        service.connect(speaker.device);
        waitFor("the failure", () -> heard.contains("failed"));
        waitFor("listening", () -> service.getState() == SppService.ConnectionState.STATE_LISTEN);
    }

    @Test
    public void disconnectEndsTheLinkAndListensAgain() throws Exception {
        SpeakerStandIn speaker = connectedSpeaker("00:11:22:33:44:58");
        service.disconnect();
        // STATE_NONE is checked without waiting, so disconnect must report it before returning;
        // the loss comes later from the reader thread.
        assertTrue(heard.contains("STATE_NONE"));
        waitFor("the loss", () -> heard.contains("lost"));
        waitFor("listening", () -> service.getState() == SppService.ConnectionState.STATE_LISTEN);
        service.send("~V".getBytes());
        // A send after the disconnect must not reach the speaker, which still holds only the first
        // command.
        assertEquals(List.of("~I"), speaker.received);

        service.stop();
        // Unlike disconnect, stop leaves the service in STATE_NONE instead of listening.
        assertEquals(SppService.ConnectionState.STATE_NONE, service.getState());
    }

    @Test
    public void stopEndsTheLinkForGood() throws Exception {
        connectedSpeaker("00:11:22:33:44:59");
        // The reader is taken before stop so the test can prove it ends within five seconds.
        Thread reader = ReflectionHelpers.getField(service, "mConnectedThread");
        service.stop();
        reader.join(5000);
        assertFalse(reader.isAlive());
        assertEquals(SppService.ConnectionState.STATE_NONE, service.getState());
    }

    @Test
    public void aListenerMayUnregisterWhileDataArrives() throws Exception {
        connectedSpeaker("00:11:22:33:44:5A");
        // This listener removes itself from inside onDataReceived while the service is still
        // dispatching to the recording listener.
        service.registerListener(new Quiet() {
            public void onDataReceived(byte[] buffer, int bytes) { service.unregisterListener(this); }
        });
        service.send("~V".getBytes());
        waitFor("the answer", () -> heard.contains("data V7"));
        service.send("~V".getBytes());
        // The later index exceeding the first means "data V7" was heard twice, so dispatch kept
        // working after the listener removed itself.
        waitFor("the next answer", () -> heard.lastIndexOf("data V7") > heard.indexOf("data V7"));
    }

    @Test
    public void aListenerMaySendWhenTheLinkIsLost() throws Exception {
        SpeakerStandIn speaker = connectedSpeaker("00:11:22:33:44:5B");
        SppService.Listener sender = new Quiet() {
            // Sends from inside onConnectionLost; the test only needs the service to get back to
            // listening afterwards.
            public void onConnectionLost() { service.send("~V".getBytes()); }
        };
        service.registerListener(sender);
        speaker.dropLink();
        try {
            waitFor("listening", () -> service.getState() == SppService.ConnectionState.STATE_LISTEN);
        } finally {
            // Removed in finally so this listener cannot act in later tests even when the wait
            // times out.
            service.unregisterListener(sender);
        }
    }
}
