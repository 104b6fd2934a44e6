/*
 * The start: launches the app as a phone does, with the speaker stand-in and the update server
 * replacement. It does the phone's part only: Bluetooth on, the stand-in speaker paired and
 * playing over A2DP, IxrorixActivity launched through Robolectric and its main looper run in step
 * with real time. Each time the screen changes it prints what it shows; the button ids given in
 * -Dclick (comma-separated) are clicked in order as each one shows. It ends once the screen has
 * settled. -Dinfo and -DlastRow set the speaker's info line and last flash row. It asserts
 * nothing; the README's start command runs it.
 */
package com.ixrorix.minirigupdater.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrorix.minirigupdater.IxrorixActivity;
import com.ixrorix.minirigupdater.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeakerStandIn.SocketShadow.class)
public class AppStart {
    private static final long STEP_MS = 50;
    private static final long SETTLED_MS = 12_000;
    private static final long MAX_MS = 180_000;
    private static final String[] BUTTONS =
            {"BluetoothConnection", "Update", "DontUpdate", "updateForcedBtn", "RetryServer", "Finish"};

    @Test
    public void start() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        HttpServer server = UpdateServer.start(res.getString(R.string.update_file_url));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SpeakerStandIn speaker = new SpeakerStandIn(res.getString(R.string.auto_connectAddress) + ":10:20:30",
                "Ixrorix speaker", res.getString(R.string.cmd_info),
                property("info", "ixrorix speaker 12_MRBT3 ready"), property("lastRow", "12_MRBT3"), "V12");
        SpeakerStandIn.pairAndConnectAudio(speaker);
        List<String> clicks = new ArrayList<>(Arrays.asList(property("click", "").split(",")));
        clicks.remove("");

        Activity activity = Robolectric.buildActivity(IxrorixActivity.class).setup().get();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long started = System.currentTimeMillis();
        long lastChange = started;
        String shown = "";
        Toast toast = null;
        while (!activity.isFinishing()) {
            Thread.sleep(STEP_MS);
            looper.idleFor(Duration.ofMillis(STEP_MS));
            long now = System.currentTimeMillis();
            if (ShadowToast.getLatestToast() != toast) {
                toast = ShadowToast.getLatestToast();
                print(now - started, "toast: " + ShadowToast.getTextOfLatestToast());
            }
            String screen = screen(activity);
            if (!screen.equals(shown)) {
                shown = screen;
                lastChange = now;
                print(now - started, screen);
            }
            if (!clicks.isEmpty()) {
                View button = activity.findViewById(res.getIdentifier(clicks.get(0), "id", activity.getPackageName()));
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    print(now - started, "click " + clicks.remove(0));
                    button.performClick();
                    lastChange = now;
                }
            }
            if (now - lastChange > SETTLED_MS || now - started > MAX_MS) break;
        }
        print(System.currentTimeMillis() - started, activity.isFinishing() ? "the app closed" : "settled");
        server.stop(0);
    }

    private static String property(String name, String fallback) {
        String value = System.getProperty(name, "");
        return value.isEmpty() ? fallback : value;
    }

    private static String screen(Activity activity) {
        StringBuilder screen = new StringBuilder();
        screen.append(((TextView) activity.findViewById(R.id.WorkingTask)).getText()).append(" | ")
                .append(((TextView) activity.findViewById(R.id.WorkingDetail)).getText()).append(" | buttons:");
        for (String name : BUTTONS) {
            View button = activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
            if (button.getVisibility() == View.VISIBLE) screen.append(' ').append(name);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            screen.append(" | dialog: ").append(shadowOf(dialog).getTitle()).append(": ")
                    .append(shadowOf(dialog).getMessage());
        }
        return screen.toString().replace('\n', ' ');
    }

    private static void print(long millis, String line) {
        System.out.printf("[%5.1fs] %s%n", millis / 1000.0, line);
    }
}
