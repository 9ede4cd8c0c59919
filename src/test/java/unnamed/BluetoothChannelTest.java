/*
 * Drives a real MainActivity through Robolectric and checks each Bluetooth channel call by its
 * answer. call packs key-value pairs into arguments, sends them through the Messenger and idles
 * the main looper until the answer arrives. It flattens errors to one string. setUp leaves the
 * permission granted, the radio on and a device at MAC. The connect and write helpers target that
 * device with short timeouts, while shadow sockets and device settings steer each test's outcome.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;

import com.jefury.pet.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BluetoothChannelTest {

    static final String MAC = "00:11:22:AA:BB:CC";

    ActivityController<MainActivity> controller;
    BluetoothAdapter adapter;
    BluetoothDevice device;

    @Before
    public void setUp() {
        // setup() runs onCreate, so each test gets a fresh Messenger and BluetoothChannel; the
        // controller is kept so a test can destroy the activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        final Application app = controller.get().getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(MAC);
    }

    /** What a call was answered with: the value, or "error CODE: message". */
    Object call(final String method, final Object... keyValues) {
        final Map<String, Object> args = new HashMap<>();
        // keyValues alternate key and value, so they must come in pairs; with an odd count the
        // last key has no value to read.
        for (int i = 0; i < keyValues.length; i += 2) args.put((String) keyValues[i], keyValues[i + 1]);
        // One-element arrays let the anonymous callbacks hand the answer back to this method.
        final Object[] answer = new Object[1];
        final boolean[] done = new boolean[1];
        controller.get().messenger.send("jefury/bluetooth", new ChannelCall(method, args), new ChannelResult() {
            @Override
            public void success(final Object result) {
                answer[0] = result;
                done[0] = true;
            }

            @Override
            public void error(final String code, final String message, final Object details) {
                answer[0] = "error " + code + ": " + message;
                done[0] = true;
            }
        });
        // The answer is posted from the executor thread to the main looper, so the loop idles the
        // looper and yields until it lands. It gives up after 5 s, so a lost answer fails the
        // assertion below instead of hanging the test.
        final long end = System.currentTimeMillis() + 5000;
        while (!done[0] && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertTrue("answered " + method, done[0]);
        return answer[0];
    }

    Map connect(final String... strategies) {
        // Integer and Long timings are mixed on purpose, checking that both are read; the 300 ms
        // timeout keeps blocked connects short.
        return (Map) call("connect", "address", MAC, "strategies", Arrays.asList(strategies), "timeoutMs", 300, "firstSettleMs", 20L, "settleMs", 50);
    }

    Map write(final byte[] data) {
        // With chunk 40 and a 1000 ms gap, 100 bytes go as 40, 40 and 20, so exactly two gaps,
        // 2000 ms, pass on the shadow clock.
        return (Map) call("write", "data", data, "chunk", 40, "gapMs", 1000L, "timeoutMs", 2000);
    }

    @Test
    public void enabledFollowsTheRadioWithoutPermission() {
        // Even with BLUETOOTH_CONNECT denied, enabled still answers from the radio state, unlike
        // bonded in the permission test below.
        shadowOf(controller.get().getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals(true, call("enabled"));
        shadowOf(adapter).setEnabled(false);
        assertEquals(false, call("enabled"));
    }

    @Test
    public void bondedListsNameAndMacUnderTheAddressWhenUnnamed() {
        final BluetoothDevice other = adapter.getRemoteDevice("01:02:03:04:05:06");
        shadowOf(device).setName("Collar");
        // A set has no fixed order, so the entries are checked with contains rather than by
        // position.
        shadowOf(adapter).setBondedDevices(Set.of(device, other));
        final List bonded = (List) call("bonded");
        assertEquals(2, bonded.size());
        assertTrue(bonded.contains(Map.of("name", "Collar", "mac", MAC)));
        assertTrue(bonded.contains(Map.of("name", "01:02:03:04:05:06", "mac", "01:02:03:04:05:06")));
    }

    @Test
    public void connectRecordsAnUnknownStrategyAndTriesTheNext() {
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // Listing sppUuid among the device's UUIDs is what makes the summary below read spp=yes.
        shadowOf(device).setUuids(new ParcelUuid[]{new ParcelUuid(BluetoothChannel.sppUuid)});
        // Strategies are tried in order: bogus fails and its error is kept, then secure connects
        // and is reported as the strategy.
        final Map answer = connect("bogus", "secure");
        assertEquals(true, answer.get("ok"));
        assertEquals("secure", answer.get("strategy"));
        // the second attempt settles for max(firstSettleMs, settleMs), all of it inside ms
        assertEquals(50L, answer.get("settleMs"));
        assertEquals(50L, answer.get("ms"));
        // The device summary follows the shadow settings above: type, bond state and the UUID
        // check.
        assertEquals("type=CLASSIC bond=BONDED spp=yes sdk=35", answer.get("device"));
        assertTrue((String) answer.get("error"), ((String) answer.get("error")).startsWith("bogus: NullPointerException"));
        // The connected socket stays on the channel, where later writes and disconnect find it.
        assertTrue(controller.get().bluetoothChannel.socket.isConnected());
    }

    @Test
    public void connectFailuresAnswerOkFalseWithEveryFailure() throws IOException {
        // the watchdog closes a connect() that blocks past timeoutMs; the socket then stays closed
        final BluetoothSocket secure = device.createRfcommSocketToServiceRecord(BluetoothChannel.sppUuid);
        // The blocked connect() can only end through the 300 ms watchdog, which gives the timeout
        // error below.
        shadowOf(secure).blockConnect();
        Map answer = connect("secure");
        assertEquals(false, answer.get("ok"));
        assertEquals("secure: timeout 300 ms", answer.get("error"));
        // No type, bond or UUIDs were set on this device, so the summary shows UNKNOWN, NONE and
        // spp=?.
        assertEquals("type=UNKNOWN bond=NONE spp=? sdk=35", answer.get("device"));

        // Setting UUIDs changes only the spp part of the summary; both secure attempts then fail
        // on the closed socket, and each failure is joined with "; ".
        shadowOf(device).setUuids(new ParcelUuid[]{ParcelUuid.fromString("0000110a-0000-1000-8000-00805f9b34fb")});
        answer = connect("secure", "secure");
        assertEquals("secure: IOException: socket closed; secure: IOException: socket closed", answer.get("error"));
        assertEquals("type=UNKNOWN bond=NONE spp=no(1) sdk=35", answer.get("device"));
        // With no strategies at all nothing is attempted, and the answer says so.
        assertEquals("no strategy", connect().get("error"));
    }

    @Test
    public void connectRefusesAnInvalidAddressAndARadioThatIsOff() {
        // Both refusals answer with only ok and error, without a device summary.
        assertEquals(Map.of("ok", false, "error", "invalid address"),
                call("connect", "address", "nope", "strategies", List.of("secure"), "timeoutMs", 300, "firstSettleMs", 0, "settleMs", 0));
        shadowOf(adapter).setEnabled(false);
        assertEquals(Map.of("ok", false, "error", "Bluetooth is off"), connect("secure"));
    }

    @Test
    public void writeSendsChunksWithGapsBetweenThem() throws IOException {
        // Without a connection none of the 3 bytes is written; comparing values() as a list relies
        // on the answer map keeping its keys in a fixed order.
        assertEquals(Arrays.asList(false, 0, 3, null, "not connected"), new ArrayList<>(write(new byte[3]).values()));

        // channel1 is another accepted strategy name, and the write answer reports it back.
        connect("channel1");
        final byte[] data = new byte[100];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        final long before = SystemClock.elapsedRealtime();
        final Map answer = write(data);
        // 40, 40 and 20 bytes: a gap after each chunk but the last
        assertEquals(2000, SystemClock.elapsedRealtime() - before);
        assertEquals(Map.of("ok", true, "written", 100, "total", 100, "strategy", "channel1"), answer);
        final byte[] sent = new byte[100];
        // The shadow socket's output sink holds what was written, so the bytes are checked one by
        // one against data.
        new DataInputStream(shadowOf(controller.get().bluetoothChannel.socket).getOutputStreamSink()).readFully(sent);
        assertArrayEquals(data, sent);
    }

    @Test
    public void disconnectClosesTheSocketAndLaterWritesAreRefused() {
        connect("insecure");
        // Kept before disconnect, so its state can still be checked once the channel lets go of
        // it.
        final BluetoothSocket socket = controller.get().bluetoothChannel.socket;
        // disconnect answers null, since MethodCallTask returns null for it.
        assertNull(call("disconnect"));
        assertFalse(socket.isConnected());
        assertEquals("not connected", write(new byte[1]).get("error"));
    }

    @Test
    public void callsAreRefusedWithoutPermissionOrOnceClosedAndUnknownOnesFail() {
        // An unknown method reaches MethodCallTask's default case; its IllegalArgumentException
        // becomes a BT_NATIVE error with the exception's class name.
        assertEquals("error BT_NATIVE: IllegalArgumentException: unknown method scan", call("scan"));
        shadowOf(controller.get().getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Without BLUETOOTH_CONNECT, bonded is refused with PERMISSION_DENIED instead of running.
        assertEquals("error PERMISSION_DENIED: BLUETOOTH_CONNECT not granted", call("bonded"));
        shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // The permission is granted again first, so the closed channel and not the permission
        // check produces the error after destroy.
        controller.destroy();
        assertEquals("error BT_NATIVE: Bluetooth channel closed", call("bonded"));
    }

    @Test
    public void describeErrorMasksMacsAndUnwrapsInvocationTargets() {
        // The cause of an InvocationTargetException is described, with its message trimmed and the
        // MAC replaced by <mac>.
        assertEquals("IOException: read failed, <mac> gone",
                BluetoothChannel.describeError(new InvocationTargetException(new IOException("  read failed, " + MAC + " gone "))));
        // A null message leaves just the exception's simple class name.
        assertEquals("IllegalStateException", BluetoothChannel.describeError(new IllegalStateException()));
    }
}
