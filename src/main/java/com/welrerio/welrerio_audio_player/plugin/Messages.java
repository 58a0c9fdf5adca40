/*
 * Defines the message types and channel glue for the audio player bridge. Each data class converts
 * to or from the map form that StandardMessageCodec carries, with enums sent as their index.
 * LedWifiMusicApi.setup registers one BasicMessageChannel handler per method. Each handler decodes
 * its argument, calls the api and replies with a map holding either "result" or "error", the error
 * built by wrapError. WifiFlutterMusicApi works in the other direction: it sends each event map on
 * its own channel and answers its callback with null once Dart replies.
 */
package com.welrerio.welrerio_audio_player.plugin;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pigeon-style messages of the audio player: LedWifiMusicApi carries Dart's calls to Java,
 * WifiFlutterMusicApi the player's events to Dart, one channel per method.
 */
public class Messages {

  /**
   * The index is what crosses the channel, so declaration order must match the indices.
   */
  public enum AudioState {
    play(0),
    pause(1),
    complete(2),
    release(3);

    /**
     * Private, but the enclosing class reads it directly in toMap, which is how the state crosses
     * the channel.
     */
    private int index;

    AudioState(final int index) {
      this.index = index;
    }
  }

  /**
   * Sent to Dart as its index by AudioAppLifeStateMessage.toMap, so start goes as 0 and stop as 1.
   */
  public enum LifeState {
    start(0),
    stop(1);

    private int index;

    LifeState(final int index) {
      this.index = index;
    }
  }


  /**
   * Generated class from Pigeon that represents data sent in messages.
   */
  public static class MediaDataSource {
    private String url;

    public String getUrl() {
      return url;
    }

    public void setUrl(String setterArg) {
      this.url = setterArg;
    }

    /**
     * Boxed, so it stays null when Dart omits the key.
     */
    private Boolean enableFft;

    public Boolean getEnableFft() {
      return enableFft;
    }

    public void setEnableFft(Boolean setterArg) {
      this.enableFft = setterArg;
    }

    /**
     * The map must be non-null. Missing keys become null, and a value of the wrong type throws
     * ClassCastException, which the setDataSource handler turns into an error reply.
     */
    static MediaDataSource fromMap(Map<String, Object> map) {
      MediaDataSource fromMapResult = new MediaDataSource();
      Object url = map.get("url");
      fromMapResult.url = (String) url;
      Object enableFft = map.get("enableFft");
      fromMapResult.enableFft = (Boolean) enableFft;
      return fromMapResult;
    }
  }

  /**
   * Generated class from Pigeon that represents data sent in messages.
   */
  public static class SetDataResult {
    private Boolean isSuccess;

    public Boolean getIsSuccess() {
      return isSuccess;
    }

    public void setIsSuccess(Boolean setterArg) {
      this.isSuccess = setterArg;
    }

    /**
     * A null isSuccess is sent as null rather than false.
     */
    Map<String, Object> toMap() {
      Map<String, Object> toMapResult = new HashMap<>();
      toMapResult.put("isSuccess", isSuccess);
      return toMapResult;
    }
  }

  /**
   * Generated class from Pigeon that represents data sent in messages.
   */
  public static class MusicPosition {
    private Long position;

    public Long getPosition() {
      return position;
    }

    public void setPosition(Long setterArg) {
      this.position = setterArg;
    }

    private Long duration;

    public Long getDuration() {
      return duration;
    }

    public void setDuration(Long setterArg) {
      this.duration = setterArg;
    }

    Map<String, Object> toMap() {
      Map<String, Object> toMapResult = new HashMap<>();
      toMapResult.put("position", position);
      toMapResult.put("duration", duration);
      return toMapResult;
    }

    static MusicPosition fromMap(Map<String, Object> map) {
      MusicPosition fromMapResult = new MusicPosition();
      Object position = map.get("position");
      // StandardMessageCodec decodes a Dart int that fits in 32 bits as Integer and a larger one
      // as Long, so both are accepted. For example, 90000 arrives as Integer and becomes 90000L.
      // An absent key stays null.
      fromMapResult.position = position == null ? null : Long.valueOf(position instanceof Integer ? (Integer) position : (Long) position);
      Object duration = map.get("duration");
      fromMapResult.duration = duration == null ? null : Long.valueOf(duration instanceof Integer ? (Integer) duration : (Long) duration);
      return fromMapResult;
    }
  }

  /**
   * Generated class from Pigeon that represents data sent in messages.
   */
  public static class VisualizerValue {
    private Long value;

    public Long getValue() {
      return value;
    }

    public void setValue(Long setterArg) {
      this.value = setterArg;
    }

    Map<String, Object> toMap() {
      Map<String, Object> toMapResult = new HashMap<>();
      toMapResult.put("value", value);
      return toMapResult;
    }
  }

  /**
   * Generated class from Pigeon that represents data sent in messages.
   */
  public static class MusicFFTData {
    /**
     * The codec sends a byte[] to Dart as a Uint8List.
     */
    private byte[] fft;

    public byte[] getFft() {
      return fft;
    }

    public void setFft(byte[] setterArg) {
      this.fft = setterArg;
    }

    Map<String, Object> toMap() {
      Map<String, Object> toMapResult = new HashMap<>();
      toMapResult.put("fft", fft);
      return toMapResult;
    }
  }

  /**
   * Generated class from Pigeon that represents data sent in messages.
   */
  public static class PlatformMusicsResponse {
    /**
     * Passed as is, so every element must itself be a type the codec can encode.
     */
    private List<Object> musicsJson;

    public List<Object> getMusicsJson() {
      return musicsJson;
    }

    public void setMusicsJson(List<Object> setterArg) {
      this.musicsJson = setterArg;
    }

    Map<String, Object> toMap() {
      Map<String, Object> toMapResult = new HashMap<>();
      toMapResult.put("musicsJson", musicsJson);
      return toMapResult;
    }
  }

  /**
   * Generated class from Pigeon that represents data sent in messages.
   */
  public static class AudioPlayerStateMessage {
    private AudioState audioState;

    public AudioState getAudioState() {
      return audioState;
    }

    public void setAudioState(AudioState setterArg) {
      this.audioState = setterArg;
    }

    private String url;

    public String getUrl() {
      return url;
    }

    public void setUrl(String setterArg) {
      this.url = setterArg;
    }

    Map<String, Object> toMap() {
      Map<String, Object> toMapResult = new HashMap<>();
      // audioState must be set before sending, because its index is read here and a null would
      // throw before anything is sent.
      toMapResult.put("audioState", audioState.index);
      toMapResult.put("url", url);
      return toMapResult;
    }
  }

  /**
   * Generated class from Pigeon that represents data sent in messages.
   */
  public static class AudioAppLifeStateMessage {
    private LifeState lifeState;

    public LifeState getLifeState() {
      return lifeState;
    }

    public void setLifeState(LifeState setterArg) {
      this.lifeState = setterArg;
    }

    Map<String, Object> toMap() {
      Map<String, Object> toMapResult = new HashMap<>();
      // lifeState must be non-null for the same reason, since its index is read directly.
      toMapResult.put("lifeState", lifeState.index);
      return toMapResult;
    }
  }

  /** Answers an asynchronous call once its work is done. */
  public interface Result<T> {
    /**
     * Each call to either method sends a reply, so an implementation should call exactly one of
     * them, once.
     */
    void success(T result);

    void error(Throwable error);
  }

  /**
   * Builds the error map that Dart reads. For example, IllegalStateException("x") gives message
   * "java.lang.IllegalStateException: x", code "IllegalStateException" and null details.
   */
  private static Map<String, Object> wrapError(Throwable exception) {
    Map<String, Object> errorMap = new HashMap<>();
    errorMap.put("message", exception.toString());
    errorMap.put("code", exception.getClass().getSimpleName());
    errorMap.put("details", null);
    return errorMap;
  }

  /**
   * Generated interface from Pigeon that represents a handler of messages from Flutter.
   */
  public interface LedWifiMusicApi {
    /**
     * Answers through result rather than a return value, so the Dart call stays pending until
     * success or error is called.
     */
    void setDataSource(MediaDataSource dataSource, Result<SetDataResult> result);

    void play();

    void pause();

    void seekTo(MusicPosition position);

    /**
     * Must return non-null, because the handler calls toMap on the result; a null becomes an error
     * reply.
     */
    MusicPosition getCurrentPosition();

    void registerPositionListener();

    void registerVisualizerListener();

    void registerStateChangedListener();

    void getMusics(Result<PlatformMusicsResponse> result);

    void release();

    /** Sets up an instance of `LedWifiMusicApi` to handle messages through the `binaryMessenger`. A null api removes the handlers. */
    static void setup(BinaryMessenger binaryMessenger, LedWifiMusicApi api) {
      {
        // The name must match the one the Dart side uses for this method.
        BasicMessageChannel<Object> channel =
            new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.LedWifiMusicApi.setDataSource", new StandardMessageCodec());
        if (api != null) {
          channel.setMessageHandler(
              (message, reply) -> {
                // Shared with the callback below, which fills and sends it later, possibly after
                // this handler has returned.
                Map<String, Object> wrapped = new HashMap<>();
                try {
                  @SuppressWarnings("unchecked")
                  MediaDataSource dataSource = MediaDataSource.fromMap((Map<String, Object>) message);
                  Result<SetDataResult> resultCallback = new Result<SetDataResult>() {
                    public void success(SetDataResult result) {
                      // The result must be non-null, because toMap is called on it.
                      wrapped.put("result", result.toMap());
                      reply.reply(wrapped);
                    }
                  
                    public void error(Throwable error) {
                      wrapped.put("error", wrapError(error));
                      reply.reply(wrapped);
                    }
                  };
                  api.setDataSource(dataSource, resultCallback);
                } catch (Error | RuntimeException exception) {
                  wrapped.put("error", wrapError(exception));
                  reply.reply(wrapped);
                }
              });
        } else {
          channel.setMessageHandler(null);
        }
      }
      {
        BasicMessageChannel<Object> channel =
            new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.LedWifiMusicApi.play", new StandardMessageCodec());
        if (api != null) {
          channel.setMessageHandler(
              (message, reply) -> {
                Map<String, Object> wrapped = new HashMap<>();
                try {
                  api.play();
                  // A void method still replies with a null result, so that the Dart future
                  // completes.
                  wrapped.put("result", null);
                } catch (Error | RuntimeException exception) {
                  wrapped.put("error", wrapError(exception));
                }
                reply.reply(wrapped);
              });
        } else {
          channel.setMessageHandler(null);
        }
      }
      {
        BasicMessageChannel<Object> channel =
            new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.LedWifiMusicApi.pause", new StandardMessageCodec());
        if (api != null) {
          channel.setMessageHandler(
              (message, reply) -> {
                Map<String, Object> wrapped = new HashMap<>();
                try {
                  api.pause();
                  wrapped.put("result", null);
                } catch (Error | RuntimeException exception) {
                  wrapped.put("error", wrapError(exception));
                }
                reply.reply(wrapped);
              });
        } else {
          channel.setMessageHandler(null);
        }
      }
      {
        BasicMessageChannel<Object> channel =
            new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.LedWifiMusicApi.seekTo", new StandardMessageCodec());
        if (api != null) {
          channel.setMessageHandler(
              (message, reply) -> {
                Map<String, Object> wrapped = new HashMap<>();
                try {
                  @SuppressWarnings("unchecked")
                  MusicPosition position = MusicPosition.fromMap((Map<String, Object>) message);
                  // The position comes from MusicPosition.fromMap, so null fields reach the api as
                  // null.
                  api.seekTo(position);
                  wrapped.put("result", null);
                } catch (Error | RuntimeException exception) {
                  wrapped.put("error", wrapError(exception));
                }
                reply.reply(wrapped);
              });
        } else {
          channel.setMessageHandler(null);
        }
      }
      {
        BasicMessageChannel<Object> channel =
            new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.LedWifiMusicApi.getCurrentPosition", new StandardMessageCodec());
        if (api != null) {
          channel.setMessageHandler(
              (message, reply) -> {
                Map<String, Object> wrapped = new HashMap<>();
                try {
                  MusicPosition output = api.getCurrentPosition();
                  // A null position throws here, and the catch turns it into an error reply.
                  wrapped.put("result", output.toMap());
                } catch (Error | RuntimeException exception) {
                  wrapped.put("error", wrapError(exception));
                }
                reply.reply(wrapped);
              });
        } else {
          channel.setMessageHandler(null);
        }
      }
      {
        BasicMessageChannel<Object> channel =
            new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.LedWifiMusicApi.registerPositionListener", new StandardMessageCodec());
        if (api != null) {
          channel.setMessageHandler(
              (message, reply) -> {
                Map<String, Object> wrapped = new HashMap<>();
                try {
                  api.registerPositionListener();
                  wrapped.put("result", null);
                } catch (Error | RuntimeException exception) {
                  wrapped.put("error", wrapError(exception));
                }
                reply.reply(wrapped);
              });
        } else {
          channel.setMessageHandler(null);
        }
      }
      {
        BasicMessageChannel<Object> channel =
            new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.LedWifiMusicApi.registerVisualizerListener", new StandardMessageCodec());
        if (api != null) {
          channel.setMessageHandler(
              (message, reply) -> {
                Map<String, Object> wrapped = new HashMap<>();
                try {
                  api.registerVisualizerListener();
                  wrapped.put("result", null);
                } catch (Error | RuntimeException exception) {
                  wrapped.put("error", wrapError(exception));
                }
                reply.reply(wrapped);
              });
        } else {
          channel.setMessageHandler(null);
        }
      }
      {
        BasicMessageChannel<Object> channel =
            new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.LedWifiMusicApi.registerStateChangedListener", new StandardMessageCodec());
        if (api != null) {
          channel.setMessageHandler(
              (message, reply) -> {
                Map<String, Object> wrapped = new HashMap<>();
                try {
                  api.registerStateChangedListener();
                  wrapped.put("result", null);
                } catch (Error | RuntimeException exception) {
                  wrapped.put("error", wrapError(exception));
                }
                reply.reply(wrapped);
              });
        } else {
          channel.setMessageHandler(null);
        }
      }
      {
        BasicMessageChannel<Object> channel =
            new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.LedWifiMusicApi.getMusics", new StandardMessageCodec());
        if (api != null) {
          channel.setMessageHandler(
              (message, reply) -> {
                Map<String, Object> wrapped = new HashMap<>();
                try {
                  // Same deferred pattern as setDataSource: the reply waits for the api to call
                  // the callback.
                  Result<PlatformMusicsResponse> resultCallback = new Result<PlatformMusicsResponse>() {
                    public void success(PlatformMusicsResponse result) {
                      wrapped.put("result", result.toMap());
                      reply.reply(wrapped);
                    }
                  
                    public void error(Throwable error) {
                      wrapped.put("error", wrapError(error));
                      reply.reply(wrapped);
                    }
                  };
                  // Any exception thrown synchronously is answered by the catch below, without
                  // waiting for the callback.
                  api.getMusics(resultCallback);
                } catch (Error | RuntimeException exception) {
                  wrapped.put("error", wrapError(exception));
                  reply.reply(wrapped);
                }
              });
        } else {
          channel.setMessageHandler(null);
        }
      }
      {
        BasicMessageChannel<Object> channel =
            new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.LedWifiMusicApi.release", new StandardMessageCodec());
        if (api != null) {
          channel.setMessageHandler(
              (message, reply) -> {
                Map<String, Object> wrapped = new HashMap<>();
                try {
                  // Like the other void calls, replies with a null result once release returns.
                  api.release();
                  wrapped.put("result", null);
                } catch (Error | RuntimeException exception) {
                  wrapped.put("error", wrapError(exception));
                }
                reply.reply(wrapped);
              });
        } else {
          channel.setMessageHandler(null);
        }
      }
    }
  }

  /**
   * Generated class from Pigeon that represents Flutter messages that can be called from Java.
   */
  public static class WifiFlutterMusicApi {
    /**
     * All event sends share this messenger, each on a new channel object for its method name.
     */
    private final BinaryMessenger binaryMessenger;

    public WifiFlutterMusicApi(BinaryMessenger argBinaryMessenger) {
      this.binaryMessenger = argBinaryMessenger;
    }

    /** Public interface for sending reply. */
    public interface Reply<T> {
      void reply(T reply);
    }

    public void onPlayerStateChanged(AudioPlayerStateMessage arg, Reply<Void> callback) {
      BasicMessageChannel<Object> channel =
          new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.WifiFlutterMusicApi.onPlayerStateChanged", new StandardMessageCodec());
      // Dart's reply content is ignored. The callback, which must be non-null, always gets null
      // once Dart answers.
      channel.send(arg.toMap(), channelReply -> callback.reply(null));
    }

    public void onMusicPositionUpdate(MusicPosition arg, Reply<Void> callback) {
      BasicMessageChannel<Object> channel =
          new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.WifiFlutterMusicApi.onMusicPositionUpdate", new StandardMessageCodec());
      // The position and duration are sent as given, including nulls.
      channel.send(arg.toMap(), channelReply -> callback.reply(null));
    }

    public void onVisualizerChange(VisualizerValue arg, Reply<Void> callback) {
      BasicMessageChannel<Object> channel =
          new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.WifiFlutterMusicApi.onVisualizerChange", new StandardMessageCodec());
      // The value is sent as a boxed Long, which may be null.
      channel.send(arg.toMap(), channelReply -> callback.reply(null));
    }

    public void onVisualizerFftChange(MusicFFTData arg, Reply<Void> callback) {
      BasicMessageChannel<Object> channel =
          new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.WifiFlutterMusicApi.onVisualizerFftChange", new StandardMessageCodec());
      // The FFT bytes reach Dart as a Uint8List.
      channel.send(arg.toMap(), channelReply -> callback.reply(null));
    }

    public void onAppLifeChanged(AudioAppLifeStateMessage arg, Reply<Void> callback) {
      BasicMessageChannel<Object> channel =
          new BasicMessageChannel<>(binaryMessenger, "dev.flutter.pigeon.WifiFlutterMusicApi.onAppLifeChanged", new StandardMessageCodec());
      // lifeState must be non-null, because arg.toMap reads its index before sending.
      channel.send(arg.toMap(), channelReply -> callback.reply(null));
    }
  }
}
