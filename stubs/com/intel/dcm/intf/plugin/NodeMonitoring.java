// Stand-in for the host's plug-in API: health monitoring of a node.
package com.intel.dcm.intf.plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;

public interface NodeMonitoring {

    void getHealthData(NodeCommEventHandler handler) throws PluginIllegalArgumentException;
}
