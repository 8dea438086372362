/*
 * Reports a node's overall system health by running a health query over SSH and scanning the text
 * reply. getHealthData sends the command through the SSH command object given to the constructor
 * and passes a context that carries the owning node; the listener reads the node back from that
 * context for its log messages. The outcome reaches the caller asynchronously through the
 * NodeCommEventHandler: an error on the transport, a single SYSTEM health entry, an empty reply,
 * an exception while parsing, or an exception while sending.
 */
package talbeza;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.NodeMonitoring;
import com.intel.dcm.intf.plugin.helpers.Component;
import com.intel.dcm.intf.plugin.helpers.ComponentFaultHelper;
import com.intel.dcm.intf.plugin.helpers.EntityHealthData;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ni.ssh2lib.SSH2ResponseListener;
import ni.ssh2lib.SSH2TransmitCtx;

public class HuaweiServerSSHSystemHealth implements NodeMonitoring {
    /**
     * The same context object goes with every request as the transmit user object; only its node
     * field is set.
     */
    private HuaweiServerSSHCtx context = new HuaweiServerSSHCtx();
    private final HuaweiServerSSHCommand hwSSH;

    

    public HuaweiServerSSHSystemHealth(PluginNm20Impl node, HuaweiServerSSHCommand hw) {
        
        this.context.node=node;
        // The command object is owned by the caller and may be shared with the node.
        this.hwSSH = hw;
    }

    @Override
    public void getHealthData(final NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        try {
            String cmd = "ipmcget -d health";
            hwSSH.executeCommand(cmd, new SSH2ResponseListener() {

                @Override
                public void onResponse(String response, SSH2TransmitCtx ctx) {
                    // The listener takes the node from ctx.userObj rather than from the outer
                    // field; this local deliberately shadows the field name.
                    HuaweiServerSSHCtx context = (HuaweiServerSSHCtx)ctx.userObj;
                    PluginNm20Impl node=(PluginNm20Impl) context.node; 
                    // A transport error is reported as a communication failure and the reply text
                    // is not examined.
                    if (ctx.error != null){
                        PluginLogger.error("Node address:["+node.hwSSH.address+"], Error occurs"+ctx.error.getMessage());
                        nceh.handleEvent(null, new PluginCommunicationException(ctx.error.getMessage()));
                        return;
                    }
                    
                    try {
                        if (response.length() > 0) {    
                            ArrayList<EntityHealthData> status = new ArrayList<EntityHealthData>();
                            // Matches "major" or "critical" followed by whitespace and "events" in
                            // the lower-cased reply. For example "2 Critical  Events" becomes "2
                            // critical  events" and yields ERROR. Any other non-empty text yields
                            // NORMAL, and exactly one SYSTEM entry is reported either way.
                            Pattern pt = Pattern.compile("(major|critical)\\s+events");
                            Matcher m = pt.matcher(response.toLowerCase());
                            if(m.find()){
                                status.add(new EntityHealthData(Component.SYSTEM.name(), ComponentFaultHelper.HEALTHSTATUS.ERROR.name(),"DESC: Not OK, SOURCE: SSH"));                                
                            } else {
                                status.add(new EntityHealthData(Component.SYSTEM.name(), ComponentFaultHelper.HEALTHSTATUS.NORMAL.name(),"DESC: OK, SOURCE: SSH"));
                            }
                            nceh.handleEvent(status.toArray(new EntityHealthData[0]), null);
                        } else {
                            // An empty reply cannot be judged, so it is reported as an operation
                            // failure rather than as a health status.
                            PluginLogger.error("Node address:["+node.hwSSH.address+"], MM910 system health response data:"+ response);
                            nceh.handleEvent(null, new PluginOperationFailedException("Can not get system health data, unknow reason"));
                        }
                    } catch (Exception e) {
                        // Any exception while matching or building the result is logged with the
                        // node address and reported as an operation failure.
                        PluginLogger.error("Node address:["+node.hwSSH.address+"], Can not get system health data, unknow reason, " + e.getClass() + ", " + e.getMessage());
                        nceh.handleEvent(null, new PluginOperationFailedException("Can not get system health data, unknow reason, " + e.getClass() + ", " + e.getMessage()));
                    }
                }
            }, context);
            
        } catch (Exception e) {
            // Exceptions thrown while sending the command are reported here as a communication
            // failure.
            nceh.handleEvent(null, new PluginCommunicationException(e.getMessage()));
        } 
        
    }

}
