// Stand-in for the host's (Vuze) plugin API: only what UpdateOsm4GarminPlugin calls.
package org.gudy.azureus2.plugins;

public interface Plugin {

    void initialize(PluginInterface pluginInterface) throws PluginException;
}
