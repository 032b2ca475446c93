// Stand-in for the host's (Vuze) plugin API: only what UpdateOsm4GarminPlugin calls.
package org.gudy.azureus2.plugins.ui.config;

public interface LabelParameter extends Parameter {

    void setLabelText(String text);
}
