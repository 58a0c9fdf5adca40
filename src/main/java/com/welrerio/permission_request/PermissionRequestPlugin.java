/*
 * Exposes a Flutter method channel named "permission_request" that reports the Android version and
 * opens this app's system details settings screen. For "goSetting", onMethodCall stores the
 * pending Result and launches the settings screen through the attached activity. onActivityResult,
 * registered while an activity is attached, completes that Result with true when the screen
 * returns. An activity binding must be attached before "goSetting" is called.
 */
package com.welrerio.permission_request;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry;

public class PermissionRequestPlugin implements FlutterPlugin, MethodCallHandler, ActivityAware, PluginRegistry.ActivityResultListener {

  /**
   * Request code that tags the settings launch, so onActivityResult can tell its return apart from
   * other results routed to this listener.
   */
  private static final int REQUEST_CODE_PERMISSION = 1000;

  private MethodChannel channel;
  private ActivityPluginBinding activityBinding;
  /**
   * Result of the pending "goSetting" call, held until the settings screen returns; a second call
   * made before then replaces it.
   */
  private Result mResult;

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "permission_request");
    channel.setMethodCallHandler(this);
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    if (call.method.equals("getPlatformVersion")) {
      result.success("Android " + Build.VERSION.RELEASE);
    } else if (call.method.equals("goSetting")) {
      mResult = result;
      // The "package:" URI names this app, so the settings screen opens on this app's own details
      // page.
      Uri packageURI = Uri.parse("package:" + activityBinding.getActivity().getPackageName());
      Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
      // The Dart call is not answered here; onActivityResult completes it once the screen closes.
      activityBinding.getActivity().startActivityForResult(intent, REQUEST_CODE_PERMISSION);
    } else {
      result.notImplemented();
    }
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    channel.setMethodCallHandler(null);
  }

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    activityBinding = binding;
    binding.addActivityResultListener(this);
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    // A configuration change is treated as a full detach followed by a reattach, so the listener
    // is removed and then added again on the new binding.
    onDetachedFromActivity();
  }

  @Override
  public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
    onAttachedToActivity(binding);
  }

  @Override
  public void onDetachedFromActivity() {
    activityBinding.removeActivityResultListener(this);
    activityBinding = null;
  }

  @Override
  public boolean onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    // The result code is ignored and true is always sent, since the settings screen returns no
    // outcome; returning true marks the event as consumed.
    if (requestCode == REQUEST_CODE_PERMISSION) {
      mResult.success(true);
      mResult = null;
      return true;
    }
    return false;
  }
}
