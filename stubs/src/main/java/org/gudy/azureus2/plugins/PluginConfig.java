// Stand-in for the host's (Vuze) plugin API: only what UpdateOsm4GarminPlugin calls.
package org.gudy.azureus2.plugins;

public interface PluginConfig {

    boolean getPluginBooleanParameter(String key, boolean defaultValue);

    void setPluginParameter(String key, boolean value);

    String getCoreStringParameter(String key);
}
