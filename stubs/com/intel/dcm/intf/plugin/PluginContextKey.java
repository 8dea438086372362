// Stand-in for the host's plug-in API: keys of the context the host hands a node.
package com.intel.dcm.intf.plugin;

public enum PluginContextKey {
}
