// Stand-in for the host's (Vuze) plugin API: only what UpdateOsm4GarminPlugin calls.
package org.gudy.azureus2.plugins.ui.menus;

public interface MenuItemListener {

    void selected(MenuItem menu, Object target);
}
