// Stand-in for the Flutter engine's io.flutter.plugin.common.PluginRegistry: only the activity
// result listener that plug-ins register on their ActivityPluginBinding.
package io.flutter.plugin.common;

import android.content.Intent;

public interface PluginRegistry {

    interface ActivityResultListener {
        /** True when the listener handled the result. */
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
