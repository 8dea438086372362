// Stand-in for the host's plug-in logger: writes through java.util.logging.
package com.intel.dcm.core;

import java.util.logging.Logger;

public class PluginLogger {

    private static final Logger LOG = Logger.getLogger("talbeza");

    public static void trace(String msg) {
        LOG.finer(msg);
    }

    public static void debug(String msg) {
        LOG.fine(msg);
    }

    public static void info(String msg) {
        LOG.info(msg);
    }

    public static void warn(String msg) {
        LOG.warning(msg);
    }

    public static void error(String msg) {
        LOG.severe(msg);
    }
}
