// Stand-in for the host's plug-in API: the service a plug-in registers.
package com.intel.dcm.intf.plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;

import java.util.Properties;
import java.util.concurrent.ConcurrentMap;

public interface PluginMgmt {

    PropertyEx[] getPluginProperties();

    NodeCapabilities getPluginCapabilities();

    NodeMgmt getNodeMgmtInstance(Properties nodeProperties)
            throws PluginIllegalArgumentException, PluginInitializationException;

    NodeMgmt getNodeMgmtInstance(Properties nodeProperties, ConcurrentMap<PluginContextKey, Object> context)
            throws PluginIllegalArgumentException, PluginInitializationException;

    ServerMgmt getServerMgmtInstance(Properties serverProperties)
            throws PluginIllegalArgumentException, PluginInitializationException;
}
