package com.ixrorix.minirigupdater;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ixmezo.melody.SppService;
import com.ixrorix.minirigupdater.stubs.SpeakerStandIn;
import com.ixrorix.minirigupdater.stubs.UpdateServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** The phone's part for the app's tests: Bluetooth on, the update server replacement, the start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeakerStandIn.SocketShadow.class)
public abstract class AppTestBase {
    protected Resources res;
    protected HttpServer server;
    protected ActivityController<IxrorixActivity> controller;
    protected IxrorixActivity activity;

    /** The app's timers (AsyncTasks) run one at a time, as on a phone, counted here. */
    private final ExecutorService timerThread = Executors.newSingleThreadExecutor();
    private final AtomicInteger timersPending = new AtomicInteger();

    @Before
    public void startPhone() {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            timersPending.incrementAndGet();
            timerThread.execute(() -> {
                try {
                    task.run();
                } finally {
                    timersPending.decrementAndGet();
                }
            });
        });
        res = RuntimeEnvironment.getApplication().getResources();
        server = UpdateServer.start(res.getString(R.string.update_file_url));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void stopPhone() throws InterruptedException {
        Thread connected = ReflectionHelpers.getField(SppService.getInstance(), "mConnectedThread");
        try {
            // the app's timers end on the activity that started them, before it goes
            waitForTimers();
            connected = ReflectionHelpers.getField(SppService.getInstance(), "mConnectedThread");
            if (controller != null) controller.pause().stop().destroy();
        } finally {
            stopService(connected);
            if (server != null) server.stop(0);
            timerThread.shutdown();
        }
    }

    /**
     * Stops the service for the next test. The stopped link's reader still fails as a lost link
     * a moment later, so that is waited for.
     */
    public static void stopService(Thread connected) throws InterruptedException {
        SppService.getInstance().stop();
        if (connected != null) connected.join(5000);
    }

    protected String address(int n) {
        return res.getString(R.string.auto_connectAddress) + ":10:20:3" + n;
    }

    /** A speaker that answers the info command with infoLine, paired and playing over A2DP. */
    protected SpeakerStandIn playingSpeaker(String infoLine, String lastRow) {
        SpeakerStandIn speaker = new SpeakerStandIn(address(1), "Ixrorix speaker",
                res.getString(R.string.cmd_info), infoLine, lastRow, "V12");
        SpeakerStandIn.pairAndConnectAudio(speaker);
        return speaker;
    }

    protected IxrorixActivity launch() {
        controller = Robolectric.buildActivity(IxrorixActivity.class).setup();
        return activity = controller.get();
    }

    protected IxrorixHexFile hexFile() {
        return ReflectionHelpers.getField(activity, "ixrorixHexFile");
    }

    /** Runs the main looper in step with real time until the condition holds. */
    protected void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Waits until the app's timers have run out and their work is done. */
    protected void waitForTimers() {
        waitFor("the app's timers", () -> timersPending.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
    }

    protected void waitForTask(String task) {
        waitFor(task, () -> task.equals(text(R.id.WorkingTask)));
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
