/*
 * Bridges the Messages API to a single Android MediaPlayer. Dart calls setDataSource, play, pause,
 * seekTo, getCurrentPosition, release and getMusics, and the plugin pushes events back through
 * WifiFlutterMusicApi. Events are opt-in: three register calls set flags. These gate state
 * messages, a 500 ms position loop driven by mHandler, and a Visualizer that play attaches to the
 * player's audio session. play, getCurrentPosition and seekTo use mMediaPlayer without a null
 * check, so setDataSource must succeed first. Attaching to an activity registers the plugin as a
 * lifecycle observer, so start and stop reach Dart while audio is playing.
 */
package com.welrerio.welrerio_audio_player;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.gson.JsonObject;
import com.welrerio.welrerio_audio_player.plugin.Messages;
import com.welrerio.welrerio_audio_player.plugin.bean.Music;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.util.ArrayList;

/**
 * WelrerioAudioPlayerPlugin
 */
public class WelrerioAudioPlayerPlugin implements FlutterPlugin, Messages.LedWifiMusicApi, ActivityAware, DefaultLifecycleObserver {

  private static final String TAG = "WelrerioAudioPlayerPlugin";
  private Visualizer mVisualizer;
  private MediaPlayer mMediaPlayer;
  private Messages.WifiFlutterMusicApi mFlutterMusicApi;
  private Messages.MediaDataSource mDataSource;
  private FlutterPluginBinding pluginBinding;
  /**
   * Set on each setDataSource; decides whether the visualizer also captures FFT data.
   */
  private boolean enableFft = false;
  private Activity activity;

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    Log.d("TAG", "audio player onAttachedToEngine");
    pluginBinding = flutterPluginBinding;
    // Outbound channel for events to Dart; setup registers this object as the handler for incoming
    // calls.
    mFlutterMusicApi = new Messages.WifiFlutterMusicApi(flutterPluginBinding.getBinaryMessenger());
    Messages.LedWifiMusicApi.setup(flutterPluginBinding.getBinaryMessenger(), this);
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    Messages.LedWifiMusicApi.setup(binding.getBinaryMessenger(), null);
    release();
  }

  @Override
  public void setDataSource(@NonNull Messages.MediaDataSource dataSource, @NonNull Messages.Result<Messages.SetDataResult> result) {
    enableFft = dataSource.getEnableFft();
    if (mMediaPlayer == null) {
      mMediaPlayer = new MediaPlayer();
      // The completion listener is attached only when the player is created and state events are
      // already registered; registering later does not add it to an existing player.
      if (isRegisterStateChanged) {
        mMediaPlayer.setOnCompletionListener(mediaPlayer -> {
          if (isRegisterPosition) {
            // Stops the position loop and sends a final position of 0 with the full duration.
            mHandler.removeMessages(4);
            mFlutterMusicApi.onMusicPositionUpdate(createPositionResponse(0, mMediaPlayer.getDuration()), reply -> {

            });
          }
          // The URL comes from mDataSource, which is set only after a successful prepare.
          sendStateChange(Messages.AudioState.complete, mDataSource.getUrl());
        });
      }
    } else {
      if (isRegisterVisualizer) {
        releaseVisualizer();
      }
      // The old visualizer is dropped before reset, because play builds a new one on the player's
      // session; reset returns the player to idle, so a new source can be set.
      mMediaPlayer.reset();
    }

    try {
      Uri uri = Uri.parse(dataSource.getUrl());
      if (uri.getScheme() != null && uri.getScheme().equals("content")) {
        // content URIs, such as those returned by getMusics, are opened through the
        // ContentResolver as a file descriptor instead of being passed as a path. The player keeps
        // its own copy, so the descriptor is closed once it is set.
        try (ParcelFileDescriptor descriptor = pluginBinding.getApplicationContext().getContentResolver().openFileDescriptor(Uri.parse(dataSource.getUrl()), "r")) {
          mMediaPlayer.setDataSource(descriptor.getFileDescriptor());
        }
      } else {
        mMediaPlayer.setDataSource(dataSource.getUrl());
      }
      // prepare is synchronous; any failure in opening, setting or preparing the source lands in
      // the catch.
      mMediaPlayer.prepare();
      // Stored only on success, so a failed load keeps the previous source.
      mDataSource = dataSource;
      result.success(createSetDataResult(true));
    } catch (Exception e) {
      e.printStackTrace();
      // Failure is reported as a normal result with isSuccess false, not as an error.
      result.success(createSetDataResult(false));
    }
  }

  @Override
  public void pause() {
    if (isRegisterVisualizer) {
      releaseVisualizer();
    }
    // Pause is reported even when the player was not playing, or not yet made.
    sendStateChange(Messages.AudioState.pause, "");
    if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
      mMediaPlayer.pause();
      if (isRegisterPosition) {
        mHandler.removeMessages(4);
      }
    }
  }

  @Override
  public void play() {
    sendStateChange(Messages.AudioState.play, "");
    if (isRegisterVisualizer) {
      setVisualizer(mMediaPlayer.getAudioSessionId(), enableFft);
      mVisualizer.setEnabled(true);
    }
    // start is skipped when already playing, but the play state and a position update are still
    // sent.
    if (!mMediaPlayer.isPlaying()) {
      mMediaPlayer.start();
    }

    if (isRegisterPosition) {
      sendPositionImmediate();
    }
  }

  @Override
  public void onStart(@NonNull LifecycleOwner owner) {
    sendServiceChanged(Messages.LifeState.start);
  }

  @Override
  public void onStop(@NonNull LifecycleOwner owner) {
    sendServiceChanged(Messages.LifeState.stop);
  }

  private void sendServiceChanged(Messages.LifeState state) {
    // Lifecycle events are forwarded only while audio is playing.
    if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
      Messages.AudioAppLifeStateMessage msg = new Messages.AudioAppLifeStateMessage();
      msg.setLifeState(state);
      mFlutterMusicApi.onAppLifeChanged(msg, reply -> {

      });
    }
  }

  private void sendStateChange(Messages.AudioState audioState, String url) {
    if (isRegisterStateChanged) {
      Messages.AudioPlayerStateMessage msg = new Messages.AudioPlayerStateMessage();
      msg.setAudioState(audioState);
      msg.setUrl(url);
      mFlutterMusicApi.onPlayerStateChanged(msg, reply -> {

      });
    }
  }

  private void setVisualizer(final int mediaPlayerId, boolean enableFft) {
    releaseVisualizer();
    Log.i(TAG, "setVisualizer enableFft: " + enableFft);
    mVisualizer = new Visualizer(mediaPlayerId);
    //采样精度
    mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
    // Captures at half the maximum rate; waveform capture is always on, and FFT capture only when
    // enableFft is set.
    mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {

      int lastValue = -1;

      @Override
      public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
        // Sums the squares of the first two samples, keeps the low 8 bits and scales the result to
        // 0..100. For example, samples 3 and 4 give 25, and 25 / 255 * 100 truncates to 9.
        int bytesTotal = waveform[0] * waveform[0] + waveform[1] * waveform[1];
        bytesTotal &= 0xff;
        int value = (int) (bytesTotal / 255f * 100f);
        // Changes smaller than 10 points are dropped; because lastValue starts at -1, the first
        // value is sent only if it is 9 or more.
        if (Math.abs(value - lastValue) < 10) return;
        lastValue = value;
        mFlutterMusicApi.onVisualizerChange(createVisualizerValue(value), reply -> {

        });
      }

      @Override
      public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
        Messages.MusicFFTData data = new Messages.MusicFFTData();
        data.setFft(fft);
        mFlutterMusicApi.onVisualizerFftChange(data, reply -> {

        });
      }
    }, Visualizer.getMaxCaptureRate() / 2, true, enableFft);
  }

  /**
   * Pairs bytes little-endian into 16-bit samples; for example, {0x34, 0x12} becomes 0x1234, and
   * an odd trailing byte is dropped.
   */
  private short[] toShorts(byte[] bytes) {
    int shortsLen = bytes.length >> 1;
    short [] shorts = new short[shortsLen];
    for (int i = 0; i < shortsLen; i++) {
      shorts[i] = (short) (((bytes[i << 1] & 0xFF)) | (((bytes[(i << 1) + 1] & 0xFF) << 8)));
    }
    return shorts;
  }

  private boolean isRegisterPosition = false;

  @Override
  public Messages.MusicPosition getCurrentPosition() {
    return createPositionResponse(mMediaPlayer.getCurrentPosition(), mMediaPlayer.getDuration());
  }

  @Override
  public void seekTo(@NonNull Messages.MusicPosition position) {
    // The position is converted to an int through its string form; a value outside int range makes
    // parseInt throw NumberFormatException.
    mMediaPlayer.seekTo(Integer.parseInt(position.getPosition().toString()));
    if (isRegisterPosition) {
      sendPositionImmediate();
    }

  }

  @Override
  public void registerPositionListener() {
    // Nothing in this class resets the three register flags once they are set.
    isRegisterPosition = true;
  }

  private boolean isRegisterVisualizer = false;

  @Override
  public void registerVisualizerListener() {
    isRegisterVisualizer = true;
  }

  private boolean isRegisterStateChanged = false;

  @Override
  public void registerStateChangedListener() {
    isRegisterStateChanged = true;
  }

  @Override
  public void getMusics(@NonNull Messages.Result<Messages.PlatformMusicsResponse> result) {
    ArrayList<Music> musics = MusicDataManager.getMusicData(pluginBinding.getApplicationContext());
    ArrayList<Object> musicStrList = new ArrayList<>();
    for (Music music : musics) {
      // Entries with zero duration are skipped; each remaining entry becomes a JSON string holding
      // singer, url, name and duration in milliseconds.
      if (music.getTime() == 0) continue;
      JsonObject json = new JsonObject();
      json.addProperty("singer", music.getSinger());
      json.addProperty("url", music.getUrl());
      json.addProperty("name", music.getName());
      json.addProperty("duration", music.getTime());
      musicStrList.add(json.toString());
    }
    Messages.PlatformMusicsResponse response = new Messages.PlatformMusicsResponse();
    response.setMusicsJson(musicStrList);
    result.success(response);
  }

  private static Messages.MusicPosition createPositionResponse(long current, long duration) {
    Messages.MusicPosition response = new Messages.MusicPosition();
    response.setPosition(current);
    response.setDuration(duration);
    return response;
  }

  private static Messages.SetDataResult createSetDataResult(boolean isSuccess) {
    Messages.SetDataResult response = new Messages.SetDataResult();
    response.setIsSuccess(isSuccess);
    return response;
  }

  private static Messages.VisualizerValue createVisualizerValue(int value) {
    Messages.VisualizerValue response = new Messages.VisualizerValue();
    response.setValue((long) value);
    return response;
  }

  @Override
  public void release() {
    // Pending position ticks are removed first, so the loop stops along with the player.
    mHandler.removeCallbacksAndMessages(null);
    releaseVisualizer();
    if (mMediaPlayer != null) {
      mMediaPlayer.release();
      mMediaPlayer = null;
    }
    sendStateChange(Messages.AudioState.release, "");
  }

  private synchronized void releaseVisualizer() {
    if (mVisualizer != null) {
      // The capture listener is detached before release, so no further capture callbacks arrive
      // for this visualizer.
      mVisualizer.setDataCaptureListener(null, Visualizer.getMaxCaptureRate() / 2, false, false);
      mVisualizer.release();
      mVisualizer = null;
    }
  }

  private void sendPositionImmediate() {
    // Removing before sending keeps at most one tick chain pending, so repeated calls do not start
    // parallel loops.
    mHandler.removeMessages(4);
    mHandler.sendEmptyMessage(4);
  }

  /**
   * Message 4 is the position tick. Each handled tick sends the current position and schedules the
   * next one 500 ms later, until removeMessages(4) is called or the player becomes null.
   */
  private Handler mHandler = new Handler() {
    @Override
    public void handleMessage(@NonNull Message msg) {
      if (msg.what == 4 && mMediaPlayer != null) {
        mFlutterMusicApi.onMusicPositionUpdate(createPositionResponse(mMediaPlayer.getCurrentPosition(), mMediaPlayer.getDuration()), reply -> {

        });
        sendEmptyMessageDelayed(4, 500);
      }
    }
  };

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    // Only activities that are LifecycleOwners are observed; for any other activity, onStart and
    // onStop never fire.
    activity = binding.getActivity();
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
  public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
    onAttachedToActivity(binding);
  }
}
