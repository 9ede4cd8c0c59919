package com.jefury.pet;

import android.app.Activity;
import android.os.Bundle;

import unnamed.BluetoothChannel;
import unnamed.Messenger;

/** The app's start: the UI side reaches the native channels through {@link #messenger}. */
public class MainActivity extends Activity {

    public Messenger messenger;
    public BluetoothChannel bluetoothChannel;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messenger = new Messenger();
        bluetoothChannel = new BluetoothChannel(this, messenger);
    }

    @Override
    protected void onDestroy() {
        // Later calls are refused with BT_NATIVE once the executor is shut down.
        bluetoothChannel.disconnect();
        bluetoothChannel.executor.shutdown();
        bluetoothChannel.scheduler.shutdown();
        super.onDestroy();
    }
}
