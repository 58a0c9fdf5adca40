// Stand-in for the Flutter engine's io.flutter.embedding.engine.plugins.PluginRegistry: where an
// app adds its plug-ins to the engine.
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {

    void add(FlutterPlugin plugin);

    /** The added plug-in of this class, or null. */
    FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass);
}
