/*
 * Tracks which audio outputs are present and switches playout among them through AudioManager.
 * create builds an instance from a Context. start stores the listener, scans the outputs and
 * registers a device callback; stop unregisters it and drops the listener. Every scan and every
 * selection ends in notifyAudioDeviceChanged. That method reports the selected device and a
 * read-only view of the available set, but only while a listener is set.
 */
package com.pribelia.voiceengine;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import com.pribelia.utils.LogUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Knows the audio output devices and routes playout to one of them. The devices come from
 * AudioManager's outputs and are kept current from start to stop; the events hear of each change.
 */
public class VoAudioManager {
    private static final String TAG = "VoAudioManager";

    public enum AudioDevice {
        SPEAKER_PHONE,
        WIRED_HEADSET,
        EARPIECE,
        BLUETOOTH
    }

    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final AudioManager audioManager;
    private AudioManagerEvents audioManagerEvents;
    private AudioDevice selectedAudioDevice;
    /**
     * Each scan replaces this set rather than changing it, so a view returned earlier by
     * getAudioDevices keeps showing the old set.
     */
    private Set<AudioDevice> audioDevices = new HashSet<>();
    /**
     * Any addition or removal triggers a full rescan; the device arrays passed in are ignored.
     */
    private final AudioDeviceCallback audioDeviceCallback = new AudioDeviceCallback() {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
            updateAudioDevices();
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
            updateAudioDevices();
        }
    };

    public static VoAudioManager create(Context context) {
        return new VoAudioManager(context);
    }

    private VoAudioManager(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void start(AudioManagerEvents audioManagerEvents) {
        this.audioManagerEvents = audioManagerEvents;
        // The scan runs before the callback is registered, so the listener hears of the present
        // devices at once. With a null handler, the callbacks are delivered on the main looper.
        updateAudioDevices();
        audioManager.registerAudioDeviceCallback(audioDeviceCallback, null);
    }

    /**
     * After stop, selectAudioDevice still changes the routing, but no listener is told about it.
     */
    public void stop() {
        audioManager.unregisterAudioDeviceCallback(audioDeviceCallback);
        audioManagerEvents = null;
    }

    public Set<AudioDevice> getAudioDevices() {
        return Collections.unmodifiableSet(audioDevices);
    }

    /**
     * The speakerphone is on only for SPEAKER_PHONE, and Bluetooth SCO only for BLUETOOTH.
     */
    public void selectAudioDevice(AudioDevice device) {
        LogUtil.d(TAG, "selectAudioDevice: " + device);
        // For example, selecting EARPIECE turns the speakerphone off, and if SCO is on it turns
        // SCO off and stops it.
        audioManager.setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
        if (device == AudioDevice.BLUETOOTH) {
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
        } else if (audioManager.isBluetoothScoOn()) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
        // This field is null until the first selection, so earlier notifications report null as
        // the selection. The device is stored even when it is not in the available set.
        selectedAudioDevice = device;
        notifyAudioDeviceChanged();
    }

    /**
     * Output types not listed below are dropped. Several outputs of one kind, such as a wired
     * headset plus USB headset, collapse into a single WIRED_HEADSET entry. An empty device list
     * yields an empty set.
     */
    private void updateAudioDevices() {
        Set<AudioDevice> devices = new HashSet<>();
        for (AudioDeviceInfo info : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            switch (info.getType()) {
                case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                    devices.add(AudioDevice.SPEAKER_PHONE);
                    break;
                case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                    devices.add(AudioDevice.EARPIECE);
                    break;
                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                case AudioDeviceInfo.TYPE_USB_HEADSET:
                    devices.add(AudioDevice.WIRED_HEADSET);
                    break;
                case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                    devices.add(AudioDevice.BLUETOOTH);
                    break;
                default:
                    break;
            }
        }
        audioDevices = devices;
        LogUtil.d(TAG, "Audio devices: " + audioDevices);
        notifyAudioDeviceChanged();
    }

    private void notifyAudioDeviceChanged() {
        if (audioManagerEvents != null) {
            audioManagerEvents.onAudioDeviceChanged(selectedAudioDevice, getAudioDevices());
        }
    }
}
