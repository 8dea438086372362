// Stand-in for the maker's IPMI library: the base of a node instance, holding the host's context.
package ni.ipmilib;

import com.intel.dcm.intf.plugin.PluginContextKey;

import java.util.concurrent.ConcurrentMap;

public abstract class BasePlugin {

    public ConcurrentMap<PluginContextKey, Object> context;

    public void setContext(ConcurrentMap<PluginContextKey, Object> context) {
        this.context = context;
    }
}
