/*
 * create only looks up the audio service. start saves the mode, speaker and microphone state,
 * requests transient voice-call focus, switches to communication mode and reports the chosen
 * output along with the outputs found. stop writes the saved state back and gives up focus. The
 * running flag turns repeated start or stop calls into no-ops, so the saved state is always the
 * one from the start that followed the last stop.
 */
package com.torridex.app.wsvideo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.util.Log;

import java.util.EnumSet;
import java.util.Set;

/**
 * Puts the phone's audio into communication mode for a call and picks the output: a wired headset
 * when one is plugged in, otherwise the speaker phone. stop() gives back the state found at start.
 */
public class AppRTCAudioManager {
    private static final String TAG = "AppRTCAudioManager";

    public enum AudioDevice { SPEAKER_PHONE, WIRED_HEADSET, EARPIECE }

    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final Context context;
    private final AudioManager audioManager;
    private final AudioManager.OnAudioFocusChangeListener focusListener =
            focusChange -> Log.d(TAG, "audio focus change " + focusChange);
    private boolean running;
    /**
     * These are saved by start and written back by stop.
     */
    private int savedMode;
    private boolean savedSpeakerphoneOn;
    private boolean savedMicrophoneMute;

    private AppRTCAudioManager(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static AppRTCAudioManager create(Context context) {
        return new AppRTCAudioManager(context);
    }

    public void start(AudioManagerEvents events) {
        if (running) {
            return;
        }
        running = true;
        savedMode = audioManager.getMode();
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        savedMicrophoneMute = audioManager.isMicrophoneMute();
        // The focus listener only logs changes, so nothing pauses when focus is lost.
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setMicrophoneMute(false);

        // The speaker is always listed, the earpiece only on devices with telephony and the
        // headset only when one is plugged in; the selection below never picks the earpiece.
        Set<AudioDevice> available = EnumSet.of(AudioDevice.SPEAKER_PHONE);
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            available.add(AudioDevice.EARPIECE);
        }
        boolean headset = audioManager.isWiredHeadsetOn();
        if (headset) {
            available.add(AudioDevice.WIRED_HEADSET);
        }
        AudioDevice selected = headset ? AudioDevice.WIRED_HEADSET : AudioDevice.SPEAKER_PHONE;
        // The speaker is on only when no headset is plugged in.
        audioManager.setSpeakerphoneOn(selected == AudioDevice.SPEAKER_PHONE);
        if (events != null) {
            events.onAudioDeviceChanged(selected, available);
        }
    }

    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        audioManager.setSpeakerphoneOn(savedSpeakerphoneOn);
        audioManager.setMicrophoneMute(savedMicrophoneMute);
        // Restores in the reverse order of start, and gives up focus last.
        audioManager.setMode(savedMode);
        audioManager.abandonAudioFocus(focusListener);
    }
}
