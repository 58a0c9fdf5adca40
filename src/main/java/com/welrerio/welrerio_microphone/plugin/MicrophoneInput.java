/*
 * start spawns a thread running run, which creates the AudioRecord, reads full buffers into one
 * reused array and passes each one to the listener on that thread. stop halts the recorder, clears
 * the running flag and waits for the thread to finish. release also frees a recorder that is left
 * over. The volatile mRunning is the only signal shared between the calling thread and the
 * recorder thread.
 */
package com.welrerio.welrerio_microphone.plugin;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.Visualizer;
import android.util.Log;

/**
 * Reads 16-bit PCM from the microphone on its own thread. It hands the whole buffer to the
 * listener after every full read until stopped.
 */
public class MicrophoneInput implements Runnable {

    private static final String TAG = "Welrerio";

    /**
     * 44.1 kHz mono 16-bit, so each sample takes two bytes, which matches the listener's
     * little-endian decoding.
     */
    private static final int RECORDER_SAMPLERATE = 44100;
    private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    private AudioRecord recorder = null;
    private int bufferSize = 0;


    /**
     * Written by start, stop and a failing run, and read by the loop on the recorder thread.
     */
    private volatile boolean mRunning;
    /**
     * Adds the byte count of each full read; it is touched only by the recorder thread and by
     * setTotalSamples.
     */
    int mTotalSamples = 0;

    private final MicrophoneInputListener mListener;
    private Thread mThread;

    private Visualizer mVisualizer;

    public boolean isRunning() {
        return mRunning;
    }

    public MicrophoneInput(MicrophoneInputListener mListener) {
        this.mListener = mListener;
        // minimum buffer size for the recorder settings
        bufferSize = AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE,
                RECORDER_CHANNELS,
                RECORDER_AUDIO_ENCODING);
    }


    public void start() {
        // A start while already running does nothing; callers that want a restart must stop first.
        if (!mRunning) {
            mRunning = true;
            mThread = new Thread(this);
            mThread.start();
        }
    }

    public void stop() {

        Log.i(TAG, "stop: ");

        try {

            if (mVisualizer != null) {
                mVisualizer.release();
            }

            // The recorder is stopped before waiting, which ends the pending read and lets the
            // loop reach its flag check.
            if (recorder != null && recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                recorder.stop();
            }

            // Blocks the calling thread until run leaves its loop and releases the recorder.
            if (mRunning) {
                mRunning = false;
                mThread.join();
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        }


    }


    @SuppressLint("MissingPermission")
    @Override
    public void run() {

        // One array serves every read, so a listener that keeps a frame beyond the call must copy
        // it.
        byte[] buffer = new byte[bufferSize];
        try {
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    RECORDER_SAMPLERATE,
                    RECORDER_CHANNELS,
                    RECORDER_AUDIO_ENCODING,
                    bufferSize);

            recorder.startRecording();

            while (mRunning) {
                int n = recorder.read(buffer, 0, buffer.length);
                // An error code or a short read, as when stop halts the recorder, is no frame.
                if (n < buffer.length) continue;
                mTotalSamples += n;
                mListener.processAudioFrame(buffer);
            }

            // Reached only after the flag is cleared; the recorder is released and nulled here, so
            // release finds nothing left.
            recorder.stop();
            recorder.release();
            recorder = null;

        } catch (Throwable e) {
            // A recorder that fails to start or read ends the recording, so start can run again.
            Log.e(TAG, "run: ", e);
            mRunning = false;
        }
    }


    public int totalSamples() {
        return mTotalSamples;
    }


    public void setTotalSamples(int value) {
        mTotalSamples = value;
    }

    /**
     * Frees the recorder only if run never reached its own release, as when it failed partway
     * through.
     */
    public void release() {
        stop();
        if (recorder != null) {
            recorder.release();
        }
    }


    public interface MicrophoneInputListener {
        void processAudioFrame(byte[] audioFrame);
    }

}
