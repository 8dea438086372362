// Stand-in for the maker's IPMI library: the data of a reply after its completion code.
package ni.ipmilib.utils;

import java.util.HexFormat;

public class IpmiPayloadResponse {

    private final byte[] addData;

    public IpmiPayloadResponse(byte[] addData) {
        this.addData = addData;
    }

    public byte[] getAddData() {
        return addData;
    }

    public int getAddDataLength() {
        return addData.length;
    }

    @Override
    public String toString() {
        return HexFormat.ofDelimiter(" ").formatHex(addData);
    }
}
