// Stand-in for the maker's NM 1.5 plug-in: the base of the handlers' state machines.
package nm15plugin;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.ipmilib.IpmiCommands;
import ni.nmlib.Nm15Commands;

public abstract class Nm15HandlerBase implements NodeCommEventHandler {

    /** Length of the IANA ID that starts every NM reply. */
    protected static final int ianaIdBytesLen = 3;

    protected int phaseIndex;
    protected final IpmiCommands ipmiInterface;
    protected final Nm15Commands nm15Commands;
    protected final NodeCommEventHandler externalEventHandler;

    public Nm15HandlerBase(NodeCommEventHandler eventHandler, Nm15Commands commands) {
        this.externalEventHandler = eventHandler;
        this.nm15Commands = commands;
        this.ipmiInterface = commands.getIpmiInstance();
    }

    /**
     * Sends the first request; the replies reach handleEvent.
     */
    public abstract int start();

    protected void debugPrint(String msg) {
        PluginLogger.debug(msg);
    }
}
