/*
 * Exposes a Bluetooth Serial Port Profile link to callers over a named call channel. onMethodCall
 * answers the "enabled" query on the calling thread, and runs every other method as a task on a
 * single-thread executor once the permission and shutdown checks pass, so those calls are handled
 * one at a time. connect tries socket-creation strategies in order, guarding each blocking connect
 * with a watchdog on a separate scheduler thread, and keeps the first socket that stays connected
 * in the shared socket and strategyName fields. write sends bytes over that socket in chunks under
 * one overall watchdog and drops the connection on any failure. Results come back as maps with ok
 * and error keys; only a SecurityException escapes, wrapped as a BluetoothException.
 */
package unnamed;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Log;

import com.jefury.pet.MainActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

/** Канал Bluetooth SPP, зарегистрированный под именем `jefury/bluetooth`. */
public final class BluetoothChannel implements CallHandler {

    private static final String TAG = "jefury";

    /**
     * Keys shared by the result maps that connect and write return.
     */
    private static final String K_ERROR = "error";
    private static final String K_OK = "ok";
    private static final String K_MS = "ms";
    private static final String K_DEVICE = "device";

    /**
     * Strategy names understood by createSocket; any other name makes it log and return null.
     */
    private static final String STRATEGY_INSECURE = "insecure";
    private static final String STRATEGY_SECURE = "secure";
    private static final String STRATEGY_CHANNEL1 = "channel1";

    /**
     * Socket factory methods looked up by reflection for the channel1 strategy, insecure first.
     */
    private static final String METHOD_CREATE_INSECURE_RFCOMM_SOCKET = "createInsecureRfcommSocket";
    private static final String METHOD_CREATE_RFCOMM_SOCKET = "createRfcommSocket";

    /**
     * Standard Serial Port Profile UUID, used both for the service-record strategies and for the
     * spp check in connect.
     */
    public static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public final Context context;
    public final ExecutorService executor;
    public final ScheduledExecutorService scheduler;
    public final Handler mainHandler;
    public final CallChannel channel;

    /**
     * Current connection and the strategy that opened it, set together by connect and cleared
     * together by disconnect; volatile so a value stored on one thread is seen by the others,
     * including the scheduler thread whose tasks receive this object.
     */
    public volatile BluetoothSocket socket;
    public volatile String strategyName;

    /**
     * Keeps the application context rather than the activity, registers itself as the handler for
     * the jefury/bluetooth channel, and creates the single-thread worker and watchdog executors
     * plus a main-looper handler.
     */
    public BluetoothChannel(final MainActivity activity, final Messenger messenger) {
        context = activity.getApplicationContext();
        channel = new CallChannel(messenger, "jefury/bluetooth");
        channel.setHandler(this);

        executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(0));
        scheduler = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(1));
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * "enabled" отвечает сразу, остальные вызовы выполняются в потоке {@link #executor}.
     */
    @Override
    public void onMethodCall(final ChannelCall call, final ChannelResult result) {

        final String method = call.method;

        // Answered on the calling thread without the permission check below; a missing manager or
        // adapter reads as disabled.
        if (method.equals("enabled")) {
            final BluetoothManager bluetoothManager = context.getSystemService(BluetoothManager.class);
            final BluetoothAdapter adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
            result.success(adapter != null && adapter.isEnabled());

            return;
        }

        // на API 31+ без BLUETOOTH_CONNECT работать с устройствами нельзя
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            result.error("PERMISSION_DENIED", "BLUETOOTH_CONNECT not granted", null);

            return;
        }

        // Once the executor has been shut down, execute would reject the task, so the caller gets
        // an error instead.
        if (executor.isShutdown()) {
            result.error("BT_NATIVE", "Bluetooth channel closed", null);

            return;
        }

        // The single-thread executor runs these tasks one after another, so two calls handled here
        // never run at the same time.
        executor.execute(new MethodCallTask(call, this, result));
    }

    // region connect
    public Map connect(final String address, final List strategies, final long timeout, final long firstSettle, final long settle) throws BluetoothException {
        // Any previous connection is closed first, so even an early failure return below leaves
        // the channel disconnected.
        disconnect();

        final BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        final BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        // Adapter and address problems are reported as an ok=false map rather than thrown.
        if (adapter == null)
            return MapBuilder.build(new KeyValue(K_OK, false), new KeyValue(K_ERROR, "no Bluetooth adapter"));
        if (!adapter.isEnabled())
            return MapBuilder.build(new KeyValue(K_OK, false), new KeyValue(K_ERROR, "Bluetooth is off"));
        // checkBluetoothAddress accepts only the uppercase colon-separated form, so a lowercase
        // address such as 00:11:22:aa:bb:cc is rejected here.
        if (!BluetoothAdapter.checkBluetoothAddress(address))
            return MapBuilder.build(new KeyValue(K_OK, false), new KeyValue(K_ERROR, "invalid address"));

        final BluetoothDevice device = adapter.getRemoteDevice(address);

        final String type;
        // Type, bond state and SPP presence are turned into labels only for the diagnostic info
        // string.
        final int typeCode = device.getType();
        if (typeCode == BluetoothDevice.DEVICE_TYPE_CLASSIC) type = "CLASSIC";
        else if (typeCode == BluetoothDevice.DEVICE_TYPE_LE) type = "LE";
        else if (typeCode == BluetoothDevice.DEVICE_TYPE_DUAL) type = "DUAL";
        else type = "UNKNOWN";

        final String bond;
        final int bondState = device.getBondState();
        if (bondState == BluetoothDevice.BOND_BONDED) bond = "BONDED";
        else if (bondState == BluetoothDevice.BOND_BONDING) bond = "BONDING";
        else bond = "NONE";

        final String spp;
        // getUuids returns the cached service list and may be null, giving spp=?; otherwise spp is
        // yes if the SPP UUID appears, or no with the list size, e.g. three UUIDs without SPP give
        // no(3).
        final ParcelUuid[] uuids = device.getUuids();
        if (uuids != null) {
            String hasSpp = "no(" + uuids.length + ")";
            for (final ParcelUuid parcelUuid : uuids) {
                if (sppUuid.equals(parcelUuid.getUuid())) {
                    hasSpp = "yes";
                    break;
                }
            }

            spp = hasSpp;
        } else {
            spp = "?";
        }

        // For example type=CLASSIC bond=BONDED spp=yes sdk=33; it is returned under the device key
        // on both success and failure.
        final String info = "type=" + type + " bond=" + bond + " spp=" + spp + " sdk=" + Build.VERSION.SDK_INT;

        // On API 31+ cancelDiscovery needs BLUETOOTH_SCAN, so it is only attempted when that is
        // granted; below API 31 it is always attempted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
            try {
                adapter.cancelDiscovery();
            } catch (final SecurityException ignored) {
                // best effort
            }
        }

        // Strategies are tried in list order and the first that connects and survives the settle
        // wait wins; each failed attempt adds one entry to errors. Entries must be Strings, since
        // the cast below sits outside any try.
        final ArrayList<String> errors = new ArrayList<>();
        int attempts = 0;
        for (final Object elem : strategies) {
            attempts++;
            final String strategy = (String) elem;
            // A 300 ms pause separates attempts, never before the first.
            if (attempts > 1)
                SystemClock.sleep(300);

            // Timed per attempt, so the ms returned covers only the winning attempt, settle wait
            // included.
            final long t0 = SystemClock.elapsedRealtime();
            final BluetoothSocket candidate;
            try {
                candidate = createSocket(device, strategy);
            } catch (final SecurityException ex) {
                throw new BluetoothException(ex.getMessage(), ex);
            } catch (final Throwable t) {
                errors.add(strategy + ": create " + describeError(t));
                continue;
            }

            final AtomicBoolean timedOut = new AtomicBoolean(false);
            // connect() blocks, so a watchdog task sharing the timedOut flag and the candidate is
            // scheduled on the scheduler thread after timeout ms; every exit path after connect
            // cancels it without interrupting a run already in progress.
            final Future watchdog = scheduler.schedule(new TimeoutTask(timedOut, this, candidate, 1), timeout, TimeUnit.MILLISECONDS);
            try {
                candidate.connect();
                watchdog.cancel(false);

                if (!candidate.isConnected()) {
                    try {
                        candidate.close();
                    } catch (final Throwable ignored) {
                    }

                    errors.add(strategy + ": not connected after connect()");
                    continue;
                }

                // пауза после connect(), чтобы соединение устоялось
                final long settleWait = attempts == 1 ? firstSettle : Math.max(firstSettle, settle);
                if (settleWait > 0)
                    SystemClock.sleep(settleWait);

                // Checked again to catch a link that dropped during the settle wait.
                if (!candidate.isConnected()) {
                    try {
                        candidate.close();
                    } catch (final Throwable ignored) {
                    }
                    errors.add(strategy + ": dropped right after connect");

                    continue;
                }

                // Published only after both connection checks pass.
                socket = candidate;
                strategyName = strategy;

                // error lists the failures of earlier strategies even on success, and is null when
                // the first strategy worked.
                return MapBuilder.build(new KeyValue(K_OK, true), new KeyValue("strategy", strategy), new KeyValue(K_MS, SystemClock.elapsedRealtime() - t0), new KeyValue("settleMs", settleWait), new KeyValue(K_DEVICE, info), new KeyValue(K_ERROR, errors.isEmpty() ? null : String.join("; ", errors)));
            } catch (final SecurityException ex) {
                watchdog.cancel(false);
                try {
                    candidate.close();
                } catch (final Throwable ignored) {
                }

                throw new BluetoothException(ex.getMessage(), ex);
            } catch (final Throwable t) {
                watchdog.cancel(false);
                try {
                    candidate.close();
                } catch (final Throwable ignored) {
                }

                // If the watchdog flag is set, the failure is reported as a timeout rather than
                // with the exception's own text.
                errors.add(timedOut.get() ? strategy + ": timeout " + timeout + " ms" : strategy + ": " + describeError(t));
            }
        }

        final String text = String.join("; ", errors);

        // Every failed attempt adds an error, so empty text means the strategy list was empty.
        return MapBuilder.build(new KeyValue(K_OK, false), new KeyValue(K_DEVICE, info), new KeyValue(K_ERROR, text.length() != 0 ? text : "no strategy"));
    }
    // endregion connect

    public ArrayList listBondedDevices() {
        // A missing manager, adapter or bonded set yields an empty list; each entry maps name and
        // mac, with the address standing in for a null name.
        final BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        final BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        final Set<BluetoothDevice> bonded = adapter != null ? adapter.getBondedDevices() : null;
        final Collection<BluetoothDevice> deviceEntries;
        if (bonded != null) deviceEntries = bonded;
        else deviceEntries = Collections.emptySet();

        final ArrayList result = new ArrayList(deviceEntries.size());
        for (final BluetoothDevice device : deviceEntries) {
            String name = device.getName();
            if (name == null) name = device.getAddress();
            result.add(MapBuilder.build(new KeyValue("name", name), new KeyValue("mac", device.getAddress())));
        }

        return result;
    }

    /**
     * Sends data in pieces of at most chunk bytes, flushing each and sleeping gap ms between
     * pieces but not after the last: 100 bytes with chunk 40 go out as 40, 40 and 20 with two
     * gaps.
     */
    public Map write(final byte[] data, final int chunk, final long gap, final long timeout) {
        final BluetoothSocket local = socket;
        // Without a live socket nothing is sent and written is 0.
        if (local == null || !local.isConnected()) {
            return MapBuilder.build(new KeyValue(K_OK, false), new KeyValue("written", 0), new KeyValue("total", data.length), new KeyValue("strategy", strategyName), new KeyValue(K_ERROR, "not connected"));
        }

        final AtomicBoolean timedOut = new AtomicBoolean(false);
        // One watchdog covers the whole transfer, gaps included, not each piece.
        final Future watchdog = scheduler.schedule(new TimeoutTask(timedOut, this, local, 0), timeout, TimeUnit.MILLISECONDS);
        int written = 0;
        try {
            final OutputStream os = local.getOutputStream();
            while (written < data.length) {
                final int n = Math.min(chunk, data.length - written);
                os.write(data, written, n);
                os.flush();
                written += n;

                if (gap > 0 && written < data.length)
                    SystemClock.sleep(gap);
            }

            watchdog.cancel(false);

            return MapBuilder.build(new KeyValue(K_OK, true), new KeyValue("written", written), new KeyValue("total", data.length), new KeyValue("strategy", strategyName));
        } catch (final Throwable t) {
            // Any failure drops the connection, so later writes report not connected until connect
            // succeeds again; the strategy name is read before disconnect clears it, and written
            // reports how many bytes went out before the failure.
            watchdog.cancel(false);

            final String strategy = strategyName;
            disconnect();

            final String error = timedOut.get() ? "write timeout " + timeout + " ms" : describeError(t);
            return MapBuilder.build(
                    new KeyValue(K_OK, false),
                    new KeyValue("written", written),
                    new KeyValue("total", data.length),
                    new KeyValue("strategy", strategy),
                    new KeyValue(K_ERROR, error)
            );
        }
    }

    public void disconnect() {
        // The volatile field is read once so the null check and close act on the same socket;
        // close errors are ignored and both fields are cleared regardless.
        final BluetoothSocket local = socket;

        if (local != null) try {
            local.close();
        } catch (final Throwable ignored) {
        }

        socket = null;
        strategyName = null;
    }

    /**
     * Builds an unconnected socket for the named strategy, or logs and returns null for an unknown
     * name. channel1 calls the hidden socket factory by reflection on fixed RFCOMM channel 1,
     * skipping the service lookup, and falls back to the secure variant when the insecure method
     * is missing.
     */
    public static BluetoothSocket createSocket(final BluetoothDevice device, final String strategy) throws IOException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        final int channel = 1;
        final BluetoothSocket socket;
        switch (strategy) {
            case STRATEGY_CHANNEL1: {
                Method createRfcommSocket;
                try {
                    // noinspection JavaReflectionMemberAccess
                    createRfcommSocket = device.getClass().getMethod(METHOD_CREATE_INSECURE_RFCOMM_SOCKET, int.class);
                } catch (final NoSuchMethodException ex) {
                    // noinspection JavaReflectionMemberAccess
                    createRfcommSocket = device.getClass().getMethod(METHOD_CREATE_RFCOMM_SOCKET, int.class);
                }

                // Failures inside the invoked method arrive wrapped in InvocationTargetException,
                // which describeError unwraps.
                socket = (BluetoothSocket) createRfcommSocket.invoke(device, channel);
                break;
            }
            case STRATEGY_INSECURE: {
                // Both service-record strategies let the system find the RFCOMM channel for the
                // SPP UUID; the insecure one does not require an authenticated link.
                socket = device.createInsecureRfcommSocketToServiceRecord(sppUuid);
                break;
            }
            case STRATEGY_SECURE: {
                socket = device.createRfcommSocketToServiceRecord(sppUuid);
                break;
            }
            default: {
                Log.d(TAG, "unknown strategy " + strategy);
                return null;
            }
        }

        return socket;
    }

    /** Краткое описание ошибки: имя класса и сообщение без MAC-адресов. */
    public static String describeError(final Throwable t) {
        // Unwraps a reflection wrapper first. An IOException with the message connect to
        // 00:11:22:AA:BB:CC failed becomes IOException: connect to <mac> failed; a null or blank
        // message leaves only the class name.
        final Throwable t0 = t instanceof InvocationTargetException && t.getCause() != null ? t.getCause() : t;
        final String message = t0.getMessage();
        final String msg = message != null ? message.strip() : "";

        // Matches six colon-separated hex pairs in either letter case.
        final Pattern pattern = Pattern.compile("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}");
        final String masked = pattern.matcher(msg).replaceAll("<mac>");
        final String simpleName = t0.getClass().getSimpleName();
        return masked.length() == 0 ? simpleName : simpleName + ": " + masked;
    }
}
