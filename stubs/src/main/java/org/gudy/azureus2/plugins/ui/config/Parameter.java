// Stand-in for the host's (Vuze) plugin API: only what UpdateOsm4GarminPlugin calls.
package org.gudy.azureus2.plugins.ui.config;

public interface Parameter {

    void setEnabled(boolean enabled);

    void setVisible(boolean visible);

    void setLabelKey(String resourceKey);

    void addListener(ParameterListener listener);
}
