// Stand-in for the host's plug-in API: one managed node.
package com.intel.dcm.intf.plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import java.util.Properties;

public interface NodeMgmt {

    void setNodeProperties(Properties nodeProperties);

    void connect(NodeCommEventHandler handler);

    void getNodeCapabilities(NodeCommEventHandler handler);

    void getNodeSysInfo(NodeCommEventHandler handler);
}
