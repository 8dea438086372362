/*
 * Connects to a node as a callback-driven state machine, and succeeds only if the node reports a
 * Node Manager version code of 0x03 or 0x04. Each asynchronous call passes this handler as its
 * callback, so handleEvent runs again with phaseIndex already advanced. Phase 0 follows the
 * connect, phase 1 stores the IPMI capabilities and issues a version query, and phase 2 checks the
 * reply. Phase 3 runs after a disconnect and reports the saved failure. The caller receives true
 * or false through externalEventHandler.
 */
package talbeza;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailureReason;

import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15Commands;

import nm15plugin.Nm15HandlerBase;

/**
 ************************************************
 * Connect handler that sets the IPMI capabilities and checks the real
 * Node Manager version of the node.
 * 
 * 
 ************************************************
 */
public class Nm20ConnectHandler extends Nm15HandlerBase {

    /**
     * Set in phase 2 before a disconnect starts, and read in phase 3 when the disconnect
     * completes.
     */
    protected Throwable failedException;

    public Nm20ConnectHandler(NodeCommEventHandler eventHandler, Nm15Commands commands) {
        super(eventHandler, commands);
    }

   
    @Override
    public int start() {

        // Resetting the phase lets the same handler be started again from the beginning.
        phaseIndex = 0;

        /*
         * Connect to the node.
         */
        ipmiInterface.connect(this);
        return 0;
    }

    @Override
    public int handleEvent(Object evt, Throwable e) {
        switch (phaseIndex) {
            case 0: { // Connected, get IPMI capabilities.
                // A failed connect is reported straight away with the original error; no
                // disconnect is attempted.
                if (e != null) {
                    externalEventHandler.handleEvent(false, e);
                    return 0;
                }
                phaseIndex++;

                nm15Commands.getIpmiInstance().getNodeCapabilities(this);
                break;
            }
            case 1: { // Scan SDR and request the Node Manager version.
                if (e != null) {
                    // A capability failure is only logged. The handler still stores evt as the
                    // capabilities and goes on to the version query.
                    PluginLogger.error("Get IPMI Capabilities failed with error: " + e.toString());
                }
                NodeCapabilities ipmiNodeCapabilities = (NodeCapabilities) evt;
                nm15Commands.setIpmiNodeCapabilities(ipmiNodeCapabilities);

                phaseIndex++;
                // If the SDR scan returns false, the ME configuration request is sent; otherwise
                // the version request is sent. Both replies are parsed the same way in phase 2.
                if (!nm15Commands.scanNmSdr()) {
                    nm15Commands.getNmMEConfig(this);
                }
                else {
                    nm15Commands.getNodeManagerVersion(this);
                }
                break;
            }
            case 2: { //Check Node Manager version, set connection state
                if (e != null) {
                    // A failed version query is wrapped as an operation failure. The handler
                    // disconnects first and reports in phase 3.
                    failedException = new PluginOperationFailedException(e.getMessage());
                    phaseIndex = 3;
                    ipmiInterface.disconnect(this);
                    break;
                }
                IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) evt;
                byte[] data = ipmiPayloadRes.getAddData();
                // The reply must be the IANA id followed by exactly 5 bytes, and the version code
                // is the first byte after the id. With a 3-byte id, for example, the length must
                // be 8 and the code is data[3].
                if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen + 5) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    failedException = new PluginOperationFailedException("Additional data result unexpected!");
                    phaseIndex = 3;
                    ipmiInterface.disconnect(this);
                    break;
                }
                byte nmVersionCode = data[ianaIdBytesLen];
                
                // Only version codes 0x03 and 0x04 are accepted.
                if((0x03 != nmVersionCode) && (0x04 != nmVersionCode)) {
                    // This moves from phase 2 to phase 3, just as the explicit assignments above
                    // do. Here the disconnect goes through the IPMI instance from the commands
                    // object.
                    phaseIndex++;
                    failedException = new PluginOperationFailedException("This is not an Intel(R) Node Manager V2.0 Platform.", PluginOperationFailureReason.WRONG_VERSION);
                    nm15Commands.getIpmiInstance().disconnect(this);
                    break;
                }

                // The version and connection state are recorded before the caller is told of
                // success, so they are already set when the success event arrives.
                nm15Commands.setNmVersion("2.0");
                nm15Commands.setConnectionState(true);
                externalEventHandler.handleEvent(true, null);
                break;
            }
            case 3: { //Disconnect in case of failure
                // Reached only when a disconnect started in phase 2 completes. Any error from the
                // disconnect itself is ignored in favour of the saved cause.
                externalEventHandler.handleEvent(false, failedException);
                break;
            }
        }
        return 0;
    }   
}
