// Stand-in for the maker's IPMI library: one request a call over UDP to the BMC (see standin.BmcStandin).
package ni.ipmilib;

import com.intel.dcm.intf.plugin.helpers.Component;
import com.intel.dcm.intf.plugin.helpers.ComponentFaultHelper.HEALTHSTATUS;
import com.intel.dcm.intf.plugin.helpers.EntityHealthData;
import com.intel.dcm.intf.plugin.helpers.FruData;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.SensorConfig;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import ni.ipmilib.utils.IpmiSdr;

public class IpmiCommands {

    /** The BMC's slave address. */
    public static final int BMC = 0x20;
    /** Intel OEM net function, and the RMM command numbers of the BMC stand-in. */
    public static final int OEM_NETFN = 0x30;
    public static final int RMM_INFO_COMMAND = 0x4A;
    public static final int RMM_HEALTH_COMMAND = 0x4B;

    private String address;
    private int port;
    private String user;
    private String password;
    private int timeoutSeconds;

    private byte[] firmwareVersion;
    private int manufacturerId;
    private int productId;
    private final Set<IpmiSdr> sdrs = new LinkedHashSet<IpmiSdr>();

    /**
     * One request and its decoding; what it returns or throws goes to the handler.
     */
    public interface Call {
        Object run() throws Exception;
    }

    public void setBmc(String address, int port, String user, String password, int timeoutSeconds) {
        this.address = address;
        this.port = port;
        this.user = user;
        this.password = password;
        this.timeoutSeconds = timeoutSeconds;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Runs the call and hands its result, or its exception, to the handler.
     */
    public void answer(NodeCommEventHandler handler, Call call) {
        Object result = null;
        Exception error = null;
        try {
            result = call.run();
        } catch (Exception e) {
            error = e;
        }
        handler.handleEvent(result, error);
    }

    /**
     * Sends one request datagram (target, netFn, command, data) and returns the answer,
     * completion code first.
     */
    public byte[] send(int target, int netFn, int command, byte[] data) throws PluginCommunicationException {
        // The datagram carries only target, netFn, command and data, with no RMCP or session
        // header, sequence number or checksums, unlike IPMI over LAN, which wraps every message in
        // them; only BmcStandin reads this layout.
        byte[] request = new byte[data.length + 3];
        request[0] = (byte) target;
        request[1] = (byte) netFn;
        request[2] = (byte) command;
        System.arraycopy(data, 0, request, 3, data.length);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(timeoutSeconds * 1000);
            socket.connect(new InetSocketAddress(address, port));
            socket.send(new DatagramPacket(request, request.length));
            DatagramPacket reply = new DatagramPacket(new byte[1024], 1024);
            socket.receive(reply);
            return Arrays.copyOf(reply.getData(), reply.getLength());
        } catch (IOException e) {
            throw new PluginCommunicationException("No answer from " + address + ":" + port + ": " + e);
        }
    }

    /**
     * Sends one request and returns the data after the completion code; a non-zero completion
     * code is an error.
     */
    public byte[] request(int target, int netFn, int command, byte[] data) throws Exception {
        byte[] answer = send(target, netFn, command, data);
        if (answer[0] != 0) {
            throw new PluginOperationFailedException(String.format("Completion code %02x", answer[0]));
        }
        return Arrays.copyOfRange(answer, 1, answer.length);
    }

    private byte[] request(int netFn, int command, int... data) throws Exception {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            bytes[i] = (byte) data[i];
        }
        return request(BMC, netFn, command, bytes);
    }

    /**
     * Opens the session, reads the device ID and all SDR records.
     */
    public void connect(NodeCommEventHandler handler) {
        answer(handler, () -> {
            // The session is set up by one request carrying the user, a zero byte and the password
            // in clear text, unlike IPMI, which first asks for a challenge and then activates the
            // session with an authentication code; no session ID is kept, and later requests carry
            // none.
            request(BMC, 0x06, 0x3A, (user + "\0" + password).getBytes(StandardCharsets.ISO_8859_1));
            byte[] id = request(0x06, 0x01);
            firmwareVersion = new byte[] {(byte) (id[2] & 0x7F), (byte) ((id[3] >> 4 & 0x0F) * 10 + (id[3] & 0x0F))};
            manufacturerId = (id[6] & 0xFF) | (id[7] & 0xFF) << 8 | (id[8] & 0xFF) << 16;
            productId = (id[9] & 0xFF) | (id[10] & 0xFF) << 8;
            sdrs.clear();
            for (int next = 0; next != 0xFFFF;) {
                byte[] sdr = request(0x0A, 0x23, 0, 0, next & 0xFF, next >> 8, 0, 0xFF);
                next = (sdr[0] & 0xFF) | (sdr[1] & 0xFF) << 8;
                sdrs.add(new IpmiSdr(Arrays.copyOfRange(sdr, 2, sdr.length)));
            }
            return true;
        });
    }

    public void disconnect(NodeCommEventHandler handler) {
        // Nothing is sent and the handler always gets true, so no session is ended, unlike IPMI,
        // where ending a session is its own Close Session request.
        answer(handler, () -> true);
    }

    /** The capability a sensor's name tells of, or null. */
    private static NodeCapabilityType capabilityOf(String sensorName) {
        return sensorName.contains("Inlet") ? NodeCapabilityType.THERMAL
                : sensorName.contains("Outlet") ? NodeCapabilityType.OUTLET_THERMAL
                : sensorName.contains("Airflow") ? NodeCapabilityType.AIRFLOW
                : sensorName.contains("Input Power") ? NodeCapabilityType.PSU_POWER : null;
    }

    /** The component a sensor type watches, or null. */
    private static Component componentOf(int sensorType) {
        switch (sensorType) {
            case 0x04: return Component.FAN;
            case 0x07: return Component.PROCESSOR;
            case 0x08: return Component.POWER_SUPPLY;
            case 0x0C: return Component.MEMORY;
            default: return null;
        }
    }

    public void getNodeCapabilities(NodeCommEventHandler handler) {
        answer(handler, () -> {
            NodeCapabilities caps = new NodeCapabilities();
            for (SensorConfig sensor : sensors()) {
                if (capabilityOf(sensor.name) != null) {
                    caps.addCapability(capabilityOf(sensor.name));
                }
            }
            return caps;
        });
    }

    public SensorConfig[] getSensorConfigList(String pluginName, String model, int manufacturer, int product) {
        List<SensorConfig> sensors = new ArrayList<SensorConfig>();
        for (IpmiSdr sdr : sdrs) {
            if (sdr.isSensor()) {
                sensors.add(new SensorConfig(sdr.getSensorNumber(), sdr.getSensorType(), sdr.getDeviceString()));
            }
        }
        return sensors.toArray(new SensorConfig[0]);
    }

    private SensorConfig[] sensors() {
        return getSensorConfigList(null, null, manufacturerId, productId);
    }

    public boolean isSensorExisting(NodeCapabilityType type, SensorConfig[] sensors) {
        return Arrays.stream(sensors).anyMatch(s -> type == NodeCapabilityType.MONITORING_SENSOR || capabilityOf(s.name) == type);
    }

    public boolean isSensorExisting(NodeCapabilityType type) {
        return isSensorExisting(type, sensors());
    }

    public boolean initTempHealthMonitor() {
        return Arrays.stream(sensors()).anyMatch(s -> s.type == 0x01);
    }

    public boolean initFanFailureMonitor() {
        return Arrays.stream(sensors()).anyMatch(s -> s.type == 0x04);
    }

    public boolean initComponentHealthMonitor(String model) {
        return Arrays.stream(sensors()).anyMatch(s -> componentOf(s.type) != null);
    }

    /**
     * Component health: an EntityHealthData for each component sensor, ERROR when its reading
     * has a critical or non-recoverable threshold state.
     */
    public void getMeasurement(NodeCapabilityType type, NodeCommEventHandler handler) {
        answer(handler, () -> {
            List<EntityHealthData> health = new ArrayList<EntityHealthData>();
            for (SensorConfig sensor : sensors()) {
                Component component = componentOf(sensor.type);
                if (component != null) {
                    byte[] reading = request(0x04, 0x2D, sensor.number);
                    boolean error = reading.length > 2 && (reading[2] & 0x36) != 0;
                    health.add(new EntityHealthData(component.name(), (error ? HEALTHSTATUS.ERROR : HEALTHSTATUS.NORMAL).name(),
                            "DESC: " + sensor.name + ", SOURCE: IPMI"));
                }
            }
            return health.toArray(new EntityHealthData[0]);
        });
    }

    public void getSensorReading(int number, NodeCommEventHandler handler) {
        answer(handler, () -> {
            byte[] reading = request(0x04, 0x2D, number);
            if ((reading[1] & 0x20) != 0) {
                throw new PluginOperationFailedException("Reading of sensor " + number + " unavailable");
            }
            return reading[0] & 0xFF;
        });
    }

    public byte[] getFirmwareVersion() {
        return firmwareVersion;
    }

    public int getManufacturerId() {
        return manufacturerId;
    }

    public int getProductId() {
        return productId;
    }

    public Set<IpmiSdr> getSdrHashSet() {
        return sdrs;
    }

    /** LAN configuration parameter 5 of channel 1. */
    public void getMacAddress(NodeCommEventHandler handler) {
        answer(handler, () -> HexFormat.ofDelimiter(":").formatHex(request(0x0C, 0x02, 1, 5, 0, 0), 1, 7));
    }

    public void getSystemGuid(NodeCommEventHandler handler) {
        answer(handler, () -> {
            ByteBuffer guid = ByteBuffer.wrap(request(0x06, 0x37));
            return new UUID(guid.getLong(), guid.getLong()).toString();
        });
    }

    /**
     * Reads a FRU's whole inventory area and decodes its product area.
     */
    private FruData fru(int id) throws Exception {
        byte[] info = request(0x0A, 0x10, id);
        byte[] area = request(0x0A, 0x11, id, 0, 0, (info[0] & 0xFF) | (info[1] & 0xFF) << 8);
        int at = 1 + (area[1 + 4] & 0xFF) * 8 + 3;
        String[] fields = new String[6];
        for (int i = 0; i < fields.length; i++) {
            int length = area[at] & 0x3F;
            // Each field is read as plain bytes of the 6-bit length in its type/length byte, and
            // the type bits are ignored, so BCD or packed 6-bit ASCII fields, which the IPMI FRU
            // format also allows, are not decoded.
            fields[i] = new String(area, at + 1, length, StandardCharsets.ISO_8859_1);
            at += length + 1;
        }
        FruData fru = new FruData();
        fru.manufacturer = fields[0];
        fru.productName = fields[1];
        fru.serialNumber = fields[4];
        fru.assetTag = fields[5];
        return fru;
    }

    public void getDeviceModel(NodeCommEventHandler handler) {
        answer(handler, () -> fru(0).productName);
    }

    public void getProductSerialNumber(NodeCommEventHandler handler) {
        answer(handler, () -> fru(0).serialNumber);
    }

    public void getFruProductAssetTag(NodeCommEventHandler handler) {
        answer(handler, () -> fru(0).assetTag);
    }

    public void getFruData(int id, NodeCommEventHandler handler) {
        answer(handler, () -> fru(id));
    }

    /** The raw answer, completion code first. */
    public void getRMMInfo(NodeCommEventHandler handler) {
        answer(handler, () -> send(BMC, OEM_NETFN, RMM_INFO_COMMAND, new byte[0]));
    }

    /** The raw answer, completion code first. */
    public void getRMMSystemHealth(NodeCommEventHandler handler) {
        answer(handler, () -> send(BMC, OEM_NETFN, RMM_HEALTH_COMMAND, new byte[0]));
    }
}
