/*
 * Keeps one MediaRecorder and one MediaPlayer in static fields that every caller shares. Recording
 * runs prepareRecord, then startRecord, then stopRecord. Playback runs preparePlay, optionally
 * setPlayVolume, then startPlay. Each prepare first tears down the previous object. A failed
 * prepare leaves its field null, so the later start and volume calls do nothing.
 */
package com.netease.g90na;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * Voice messages: records the microphone to a file with MediaRecorder and plays a file back with
 * MediaPlayer. One recording and one playback at a time; a new one ends the previous.
 */
public class GameVoiceUtils {
    private static final String TAG = "GameVoiceUtils";

    // Set by Client before each call.
    public static Context context;

    private static MediaRecorder s_recorder;
    /**
     * True only between a start that returned and stopRecord. stopRecord uses it to skip
     * MediaRecorder.stop on a recorder that was prepared but never started.
     */
    private static boolean s_recording = false;
    private static MediaPlayer s_player;

    public static void prepareRecord(String filename) {
        // Any earlier recording is stopped and released first, so a second prepare does not leave
        // the old recorder unreleased.
        stopRecord();
        s_recorder = new MediaRecorder();
        try {
            s_recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // The AMR narrow-band container and encoder go together, and the output file must be
            // set before prepare.
            s_recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            s_recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            s_recorder.setOutputFile(filename);
            s_recorder.prepare();
        } catch (Exception e) {
            Log.e(TAG, "prepareRecord failed: " + e);
            // Releasing and nulling here makes startRecord a no-op after a failed prepare.
            s_recorder.release();
            s_recorder = null;
        }
    }

    public static void startRecord() {
        if (s_recorder == null)
            return;
        try {
            s_recorder.start();
            // Set only after start returns, so a start that throws leaves s_recording false and
            // stopRecord just releases.
            s_recording = true;
        } catch (Exception e) {
            Log.e(TAG, "startRecord failed: " + e);
        }
    }

    public static void stopRecord() {
        if (s_recorder == null)
            return;
        try {
            if (s_recording)
                s_recorder.stop();
        } catch (Exception e) {
            Log.e(TAG, "stopRecord failed: " + e);
        }
        // Release runs even when stop threw, so the recorder is always freed and the flag reset.
        s_recorder.release();
        s_recorder = null;
        s_recording = false;
    }

    public static boolean isRecording() {
        return s_recording;
    }

    public static void preparePlay(String path, int id) {
        stopPlay();
        s_player = new MediaPlayer();
        try {
            s_player.setDataSource(path);
            s_player.prepare();
        } catch (Exception e) {
            // The id is used only to label this log line.
            Log.e(TAG, "preparePlay " + id + " failed: " + e);
            s_player.release();
            s_player = null;
        }
    }

    public static void setPlayVolume(float volume) {
        if (s_player != null)
            s_player.setVolume(volume, volume);
    }

    public static void startPlay() {
        if (s_player == null)
            return;
        // On completion the player frees itself through stopPlay. A later setPlayVolume or
        // startPlay then does nothing until the next preparePlay.
        s_player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopPlay();
            }
        });
        s_player.start();
    }

    public static void stopPlay() {
        if (s_player == null)
            return;
        s_player.release();
        s_player = null;
    }
}
