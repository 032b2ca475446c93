// Stand-in for the host's (Vuze) plugin API: only what UpdateOsm4GarminPlugin calls.
package org.gudy.azureus2.plugins.ui;

import org.gudy.azureus2.plugins.logging.LoggerChannel;
import org.gudy.azureus2.plugins.ui.menus.MenuManager;
import org.gudy.azureus2.plugins.ui.model.BasicPluginConfigModel;
import org.gudy.azureus2.plugins.ui.model.BasicPluginViewModel;

public interface UIManager {

    BasicPluginViewModel createLoggingViewModel(LoggerChannel channel, boolean useDefaultIndicators);

    MenuManager getMenuManager();

    void showConfigSection(String sectionId);

    BasicPluginConfigModel createBasicPluginConfigModel(String sectionName);
}
