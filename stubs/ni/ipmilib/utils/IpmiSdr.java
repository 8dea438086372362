// Stand-in for the maker's IPMI library: one SDR record.
package ni.ipmilib.utils;

import java.nio.charset.StandardCharsets;

public class IpmiSdr {

    private final byte[] record;

    public IpmiSdr(byte[] record) {
        this.record = record;
    }

    public int getByte(int offset) {
        return record[offset] & 0xFF;
    }

    public int getRecordType() {
        return getByte(3);
    }

    /** True for full (01) and compact (02) sensor records. */
    public boolean isSensor() {
        return getRecordType() == 0x01 || getRecordType() == 0x02;
    }

    public int getSensorNumber() {
        return getByte(7);
    }

    public int getSensorType() {
        return getByte(12);
    }

    public byte getFruDeviceId() {
        return record[6];
    }

    /** The ID string of a full or compact sensor record or of a FRU locator. */
    public String getDeviceString() {
        int at = getRecordType() == 0x01 ? 47 : getRecordType() == 0x02 ? 31 : 15;
        // Only the 6-bit length of the type/length byte is used, and its type bits are ignored, so
        // packed or BCD ID strings that IPMI allows are not decoded.
        return new String(record, at + 1, getByte(at) & 0x3F, StandardCharsets.ISO_8859_1);
    }
}
