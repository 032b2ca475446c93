// Stand-in for the host's (Vuze) plugin API: only what UpdateOsm4GarminPlugin calls.
package org.gudy.azureus2.plugins.ui.model;

import org.gudy.azureus2.plugins.ui.config.ActionParameter;
import org.gudy.azureus2.plugins.ui.config.BooleanParameter;
import org.gudy.azureus2.plugins.ui.config.DirectoryParameter;
import org.gudy.azureus2.plugins.ui.config.LabelParameter;
import org.gudy.azureus2.plugins.ui.config.Parameter;
import org.gudy.azureus2.plugins.ui.config.StringParameter;

public interface BasicPluginConfigModel {

    String getSection();

    Parameter addHyperlinkParameter2(String resourceKey, String url);

    DirectoryParameter addDirectoryParameter2(String key, String resourceKey, String defaultValue);

    BooleanParameter addBooleanParameter2(String key, String resourceKey, boolean defaultValue);

    StringParameter addStringParameter2(String key, String resourceKey, String defaultValue);

    LabelParameter addLabelParameter2(String resourceKey);

    ActionParameter addActionParameter2(String labelResourceKey, String actionResourceKey);
}
