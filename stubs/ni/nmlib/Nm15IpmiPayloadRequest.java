// Stand-in for the maker's NM library: NM policy trigger types.
package ni.nmlib;

public class Nm15IpmiPayloadRequest {

    public static final byte noPolicyTrigger = 0;
    public static final byte inletThermalTrigger = 1;
}
