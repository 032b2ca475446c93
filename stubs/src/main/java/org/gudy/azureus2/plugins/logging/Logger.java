// Stand-in for the host's (Vuze) plugin API: only what UpdateOsm4GarminPlugin calls.
package org.gudy.azureus2.plugins.logging;

public interface Logger {

    LoggerChannel getTimeStampedChannel(String name);
}
