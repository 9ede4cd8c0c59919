/*
 * send plays one call through the activity's Messenger on channel jefury/bluetooth, prints the
 * answer and waits for it by idling the main looper. run first prepares a granted permission, a
 * radio that is on and one bonded device. It then sends the calls in order, each finishing before
 * the next starts.
 */
package com.jefury.pet;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.ChannelCall;
import unnamed.ChannelResult;

/**
 * Starts the app and plays the UI side of channel jefury/bluetooth: run it with
 * {@code mvn -q test -Dtest=ChannelExample}. Robolectric's Bluetooth shadows stand in for the
 * phone's radio and the remote device.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelExample {

    MainActivity activity;

    @Test
    public void run() {
        // setup() drives onCreate, which creates the Messenger and BluetoothChannel that send
        // relies on.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the user grants the permission, turns Bluetooth on and has paired one device
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        final BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // The device is known by this address string, which the connect call below repeats.
        final BluetoothDevice collar = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(collar).setName("Collar");
        shadowOf(collar).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(java.util.Set.of(collar));

        send("enabled", Map.of());
        send("bonded", Map.of());
        // Plain Integer timings work because MethodCallTask reads them as Number; the strategies
        // are listed in the order they are to be tried.
        send("connect", Map.of("address", "00:11:22:33:44:55", "strategies", List.of("insecure", "secure"),
                "timeoutMs", 5000, "firstSettleMs", 200, "settleMs", 400));
        // With chunk 4, the 7 bytes of "FEED 2\n" go out as chunks of 4 and 3 bytes, with one 20
        // ms gap between them.
        send("write", Map.of("data", "FEED 2\n".getBytes(StandardCharsets.US_ASCII), "chunk", 4, "gapMs", 20, "timeoutMs", 3000));
        send("disconnect", Map.of());
    }

    void send(final String method, final Map<String, Object> arguments) {
        // Set by either callback; MethodCallTask posts answers to the main looper, so the loop
        // below idles that looper until this flips.
        final AtomicBoolean answered = new AtomicBoolean();
        // Messenger.send throws IllegalArgumentException if no channel is registered under this
        // name.
        activity.messenger.send("jefury/bluetooth", new ChannelCall(method, arguments), new ChannelResult() {
            @Override
            public void success(final Object result) {
                System.out.println(method + " -> " + result);
                answered.set(true);
            }

            @Override
            public void error(final String code, final String message, final Object details) {
                System.out.println(method + " -> error " + code + ": " + message);
                answered.set(true);
            }
        });
        while (!answered.get()) shadowOf(Looper.getMainLooper()).idle();
    }
}
