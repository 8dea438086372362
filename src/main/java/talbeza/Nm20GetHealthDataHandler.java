/*
 * Gathers node health in two IPMI steps and reports it once. It first fetches per-component health
 * and derives an inferred SYSTEM entry, which is ERROR if any component is ERROR. It then asks for
 * system health through the RMM request and adds a SYSTEM entry decoded from the reply, or falls
 * back to the inferred entry. Only a failure in the first step reaches the caller as an error; a
 * failure in the second still returns the component data.
 */
package talbeza;

import com.intel.dcm.intf.plugin.helpers.Component;
import com.intel.dcm.intf.plugin.helpers.ComponentFaultHelper;
import com.intel.dcm.intf.plugin.helpers.EntityHealthData;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import java.util.ArrayList;

import ni.nmlib.Nm20Commands;

import nm15plugin.Nm15HandlerBase;

public class Nm20GetHealthDataHandler extends Nm15HandlerBase {

    /**
     * Entries accumulate across both phases and are sent as one array at the end.
     */
    private ArrayList<EntityHealthData> entityHealthDatas = new ArrayList<EntityHealthData>();
    private Nm20Commands nm20Commands;
    /**
     * Stays null when no component health comes back, and then no fallback SYSTEM entry can be
     * added.
     */
    private EntityHealthData inferredHealth=null;

    public Nm20GetHealthDataHandler(NodeCommEventHandler eventHandler, Nm20Commands commands) {
        super(eventHandler, commands);
        this.nm20Commands = commands;
    }

    @Override
    public int start() {
        phaseIndex = 0;
        // Get the component health.
        nm20Commands.getIpmiInstance().getMeasurement(NodeCapabilityType.MONITORING_HEALTH_CAPABILITY, this);
        return 0;
    }

    @Override
    public int handleEvent(Object evt, Throwable e) {
        switch (phaseIndex) {
            case 0: {  //Component health received, infer system health
                if (e != null) {
                    // Without component data the handler stops here and never sends the RMM
                    // request.
                    externalEventHandler.handleEvent(null, e);
                    return 0;
                }
                EntityHealthData[] componentHealth = (EntityHealthData[]) evt;
                // Statuses are compared by enum name. For example, components NORMAL and ERROR
                // give an inferred status of ERROR with "Not OK". A single pass copies each
                // component and lowers the inferred status.
                if (componentHealth.length > 0) {
                    inferredHealth = new EntityHealthData(Component.SYSTEM.name(), ComponentFaultHelper.HEALTHSTATUS.NORMAL.name(),"DESC: OK, SOURCE: INFERRED");
                    for (EntityHealthData data : componentHealth) {
                        entityHealthDatas.add(data);
                        if(data.getStatus().equals(ComponentFaultHelper.HEALTHSTATUS.ERROR.name())) {
                            inferredHealth.setStatus(ComponentFaultHelper.HEALTHSTATUS.ERROR.name());
                            inferredHealth.setDesc("DESC: Not OK, SOURCE: INFERRED");
                        }
                        
                    }
                }
                // The RMM request is sent even when the component list was empty.
                phaseIndex = 1;
                //Call IPMI request
                nm20Commands.getIpmiInstance().getRMMSystemHealth(this);
                break;
            }
            case 1: { // Call IPMI request
                if (e != null) {
                    //Add inferred result for error handling case
                    if(inferredHealth != null) {
                        // An RMM failure is not passed on. The caller gets the components plus the
                        // inferred entry, if there is one.
                        entityHealthDatas.add(inferredHealth);
                    }
                    //no System health in RMM
                    externalEventHandler.handleEvent(entityHealthDatas.toArray(new EntityHealthData[0]), null);
                    return 0;
                }
                
                byte[] data = (byte[]) evt;
                // A completion code of 0x00 in data[0] means success, and bits 2–3 of data[1] hold
                // the status. For example, 0x06 & 0x0C = 0x04 reports ERROR, and 0x0D & 0x0C =
                // 0x0C falls back to the inferred entry.
                if( data.length>1 && data[0] == 0x00) {
                    byte healthStatus = (byte) (data[1] & 0x0C);
                    if(entityHealthDatas==null) {
                        entityHealthDatas = new ArrayList<EntityHealthData>();
                    }
                    switch (healthStatus) {
                    case 0x00: //System Health OK
                        entityHealthDatas.add(new EntityHealthData(Component.SYSTEM.name(), ComponentFaultHelper.HEALTHSTATUS.NORMAL.name(),"DESC: OK, SOURCE: IPMI"));
                        break;
                    // 0x08 has no break and falls through to the 0x04 branch, so critical and
                    // minor errors both map to ERROR.
                    case 0x08:
                        //System Health Critical Error (AC loss sys power failure, fail to load OS)
                    case 0x04: {
                        //enter here 0x04 System Health Minor Error (Fan error)
                        entityHealthDatas.add(new EntityHealthData(Component.SYSTEM.name(), ComponentFaultHelper.HEALTHSTATUS.ERROR.name(),"DESC: Not OK, SOURCE: IPMI"));
                              break;
                    }      
                    case 0x0C:  
                        // System Health in post or BIOS watchdog error, report inferred status
                        if(inferredHealth != null) {
                            // During POST or a BIOS watchdog error, the IPMI value is not used;
                            // the inferred status is reported instead.
                            entityHealthDatas.add(inferredHealth);
                        }
                        break;
                        
                    default:
                        break;
                    }
                } else {
                    // A short reply or a non-zero completion code also falls back to the inferred
                    // entry.
                    if(inferredHealth != null) {
                        entityHealthDatas.add(inferredHealth);
                    }                   
               }
                // A single event carries all collected entries with no error, whichever branch
                // decided the SYSTEM status.
                externalEventHandler.handleEvent(entityHealthDatas.toArray(new EntityHealthData[0]), null);
                break;
            }
        }
        return 0;
    }
    
}
