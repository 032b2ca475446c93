// Stand-in for the host's (Vuze) plugin API: only what UpdateOsm4GarminPlugin calls.
package org.gudy.azureus2.plugins.logging;

public interface LoggerChannel {

    int LT_ERROR = 3;

    void log(String message);

    void log(String message, Throwable error);

    void log(int logType, String message);

    void log(Throwable error);
}
