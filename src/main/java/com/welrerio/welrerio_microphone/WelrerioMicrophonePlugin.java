/*
 * Bridges Flutter calls to the device microphone. Start and stop requests from the LedWifiMicApi
 * channels drive a MicrophoneInput, whose recorder thread passes each PCM frame to
 * processAudioFrame. Each frame becomes two things: a loudness value scaled within the quietest
 * and loudest levels seen since the last reset, and either a per-sample byte curve or the raw
 * frame. Both are posted to the main looper and sent through WifiFlutterMicApi. Start and stop are
 * also reported as player states, and while recording the host activity's start and stop are sent
 * as app life changes. onAttachedToEngine must run before any call that sends, since it creates
 * flutterMicApi.
 */
package com.welrerio.welrerio_microphone;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.welrerio.welrerio_microphone.plugin.Messages;
import com.welrerio.welrerio_microphone.plugin.MicrophoneInput;
import com.welrerio.welrerio_microphone.plugin.utils.NetUtils;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

public class WelrerioMicrophonePlugin implements FlutterPlugin, Messages.LedWifiMicApi, MicrophoneInput.MicrophoneInputListener, ActivityAware, DefaultLifecycleObserver {


    private static final String TAG = "FlutterMicPlugin";

    private FlutterPlugin.FlutterPluginBinding mBinding;
    private Messages.WifiFlutterMicApi flutterMicApi;
    private Activity activity;
    /**
     * Set by whichever start call was made; read on the main thread when each frame is sent, to
     * send the raw frame instead of the byte curve.
     */
    private boolean needOriginFft = false;
    Handler handler;
    MicrophoneInput microphoneInput;
    int sensitivityRate;


    float minLevel;
    float maxLevel;

    static final float DEFAULT_MIN_LEVEL = -0.3F;
    static final float DEFAULT_MAX_LEVEL = 1.2F;


    public WelrerioMicrophonePlugin() {
        handler = new Handler(Looper.getMainLooper());
        // The bounds start inverted, with min at the top clamp and max at the bottom, so the first
        // frame's value replaces both.
        minLevel = DEFAULT_MAX_LEVEL;
        maxLevel = DEFAULT_MIN_LEVEL;
        microphoneInput = new MicrophoneInput(this);
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        mBinding = flutterPluginBinding;
        flutterMicApi = new Messages.WifiFlutterMicApi(flutterPluginBinding.getBinaryMessenger());
        Messages.LedWifiMicApi.setup(flutterPluginBinding.getBinaryMessenger(), this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Drops frames that were posted but not yet sent before the recorder thread is stopped and
        // the recorder freed.
        handler.removeCallbacksAndMessages(null);
        microphoneInput.release();
    }

    @Override
    public void start() {
        needOriginFft = false;
        startRecord();
    }

    @Override
    public void startForOriginFft() {
        needOriginFft = true;
        startRecord();
    }

    private void startRecord() {
        // A second start call, such as switching to raw frames, restarts recording instead of
        // being ignored by MicrophoneInput.start.
        if (microphoneInput.isRunning()) {
            microphoneInput.stop();
        }
        sendStateChange(Messages.PlayerState.start);
        microphoneInput.start();
    }

    @Override
    public void stop() {
        sendStateChange(Messages.PlayerState.stop);
        microphoneInput.stop();
        // This runs after microphoneInput.stop has joined the recorder thread, so no new frames
        // can be posted. Clearing the queue keeps a late frame from arriving after the empty,
        // light-0 frame sent next.
        handler.removeCallbacksAndMessages(null);
        Messages.MicData micData = new Messages.MicData();
        micData.setFft(new byte[]{});
        micData.setLight(Long.valueOf(0));
        flutterMicApi.onMicDataUpdate(micData, v -> {

        });
    }

    private void sendServiceChanged(Messages.LifeState lifeState) {
        Messages.AppLifeStateMessage lifeStateMessage = new Messages.AppLifeStateMessage();
        lifeStateMessage.setLifeState(lifeState);
        flutterMicApi.onAppLifeChanged(lifeStateMessage, v -> {

        });
    }


    private void sendStateChange(Messages.PlayerState state) {
        Messages.PlayerStateMessage stateMessage = new Messages.PlayerStateMessage();
        stateMessage.setMicState(state);
        flutterMicApi.onMicStateChanged(stateMessage, v -> {

        });
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        if (microphoneInput.isRunning()) {
            sendServiceChanged(Messages.LifeState.start);
        }
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        if (microphoneInput.isRunning()) {
            sendServiceChanged(Messages.LifeState.stop);
        }
    }

    @Override
    public void setSensitivityRate(Messages.SensitivityRate rate) {
        // A new rate shifts the decibel scale, so the learned range is reset and rebuilt from the
        // frames that follow.
        minLevel = DEFAULT_MAX_LEVEL;
        maxLevel = DEFAULT_MIN_LEVEL;
        // The Long is narrowed through its text. A missing value, or one outside int range,
        // throws, and the channel handler returns that as an error reply.
        sensitivityRate = Integer.parseInt(rate.getValue().toString());
    }

    /**
     * Pairs bytes low byte first into signed 16-bit samples, e.g. 0x34, 0x12 gives 0x1234. An odd
     * trailing byte is dropped.
     */
    private short[] toShorts(byte[] data) {
        // NOTE: little endian encoding
        int len = data.length >> 1;
        short[] shorts = new short[len];
        for (int i = 0, j = 0; j < len; i = j * 2) {
            shorts[j] = (short) ((data[i] & 0xFF) | ((data[i + 1] & 0xFF) << 8));
            j++;
        }
        return shorts;
    }

    @Override
    public void processAudioFrame(byte[] audioFrame) {
        short[] samples = toShorts(audioFrame);
        double sum = 0;
        byte[] fft = new byte[samples.length];
        for (int i = 0; i < samples.length; i++) {
            sum += (samples[i] * samples[i]);
            // Shifts each sample into 0..65535 and scales it to 0..255, kept as a byte's bit
            // pattern: -32768 gives 0, 0 gives 127, and 32767 gives 255, which reads back as -1.
            fft[i] = (byte) ((samples[i] + 32768) / 65535f * 255);
        }

        int attenuation = 90 - sensitivityRate;
        float reference = 2500;
        // Frame RMS, attenuated, in decibels plus 10. For example, rate 90 (attenuation 0) with
        // RMS 1000 gives 20*log10(2500/31623*1000)+10 ≈ 48 dB, so voice ≈ 0.80. Rate 0 attenuates
        // by 90 dB and gives about -42 dB.
        double db = 20 * Math.log10(reference / Math.pow(10, 4.5) * Math.pow(10, (-attenuation / 20.0)) * Math.sqrt(sum / samples.length)) + 10; //db值
        float voice = (float) (db / 60);
        // An all-zero frame gives log10(0), which is negative infinity, and this clamp raises it
        // to the floor.
        if (voice < DEFAULT_MIN_LEVEL) {
            voice = DEFAULT_MIN_LEVEL;
        }
        if (voice > DEFAULT_MAX_LEVEL) {
            voice = DEFAULT_MAX_LEVEL;
        }

        if (minLevel > voice) {
            minLevel = voice;
        }
        if (maxLevel < voice) {
            maxLevel = voice;
        }
        // Copied because the recorder thread reuses its buffer for the next read before the posted
        // send runs.
        byte[] originFft = audioFrame.clone();
        int voiceValue = Math.round(NetUtils.countValueFromRangeMin(minLevel, maxLevel, 0, 1, voice) * 100);
        // Platform channel sends must run on the main thread, so the computed values are captured
        // and the send is posted there.
        handler.post(() -> {
            Messages.MicData micData = new Messages.MicData();
            if (needOriginFft) {
                micData.setFft(originFft);
            } else {
                micData.setFft(fft);
            }
            micData.setLight(Long.valueOf(voiceValue));
            flutterMicApi.onMicDataUpdate(micData, v -> {

            });
        });

    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        activity = binding.getActivity();
        // Only a LifecycleOwner activity delivers onStart and onStop here; with any other
        // activity, no life changes are sent.
        if (activity instanceof LifecycleOwner) {
            ((LifecycleOwner) activity).getLifecycle().addObserver(this);
        }
    }

    @Override
    public void onDetachedFromActivity() {
        if (activity instanceof LifecycleOwner) {
            ((LifecycleOwner) activity).getLifecycle().removeObserver(this);
        }
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding activityPluginBinding) {
        onAttachedToActivity(activityPluginBinding);
    }

}
