package com.alnoro.btswitch.stubs;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothA2dp;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the headset side of Bluetooth audio, which Robolectric's ShadowBluetoothA2dp lacks:
 * the hidden connect and disconnect (reached by SwitchJobService through reflection) change the
 * device's connection state and send the A2DP connection-state broadcast as the system does, and
 * isA2dpPlaying answers from a per-device playing state that the caller sets.
 */
@Implements(BluetoothA2dp.class)
public class ShadowA2dpHeadsets extends ShadowBluetoothA2dp {

    private static final Set<String> playing = new HashSet<>();

    /** Marks the headset as playing audio or not; a disconnect stops it. */
    public static void setPlaying(BluetoothDevice device, boolean isPlaying) {
        if (isPlaying) {
            playing.add(device.getAddress());
        } else {
            playing.remove(device.getAddress());
        }
    }

    @Implementation
    protected boolean connect(BluetoothDevice device) {
        return changeState(device, BluetoothProfile.STATE_CONNECTED);
    }

    @Implementation
    protected boolean disconnect(BluetoothDevice device) {
        setPlaying(device, false);
        return changeState(device, BluetoothProfile.STATE_DISCONNECTED);
    }

    @Implementation
    protected boolean isA2dpPlaying(BluetoothDevice device) {
        return getConnectionState(device) == BluetoothProfile.STATE_CONNECTED
                && playing.contains(device.getAddress());
    }

    private boolean changeState(BluetoothDevice device, int state) {
        int previous = getConnectionState(device);
        addDevice(device, state);
        Intent intent = new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        intent.putExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, previous);
        intent.putExtra(BluetoothProfile.EXTRA_STATE, state);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        return true;
    }

    /** Forgets every playing state, as a fresh process does. */
    public static void reset() {
        playing.clear();
    }
}
