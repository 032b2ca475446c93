// Stand-in for the host's (Vuze) plugin API: only what UpdateOsm4GarminPlugin calls.
package org.gudy.azureus2.plugins.ui.menus;

public interface MenuManager {

    MenuItem addMenuItem(String menuId, String resourceKey);
}
