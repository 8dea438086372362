/*
 * Keeps plug-in settings in static fields that every node shares; readConfig overwrites them from
 * a properties file. bmcSshPort is read when a node's properties are set, so a later change
 * reaches only nodes set up afterwards.
 */
package talbeza;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 ************************************************
 * Node Manager 2.0 plug-in configuration.
 ************************************************
 */
public class Nm20Config {

    /**
     * Added to the NM policy IDs of every node; handed on as a byte.
     */
    public static int policyIdShift;

    /**
     * Port of the BMC's SSH command line.
     */
    public static int bmcSshPort = 22;

    /**
     * Reads name.properties from the working directory; a missing file or key leaves the value
     * as it is.
     */
    public static void readConfig(String name) {
        Properties config = new Properties();
        try (FileInputStream in = new FileInputStream(name + ".properties")) {
            config.load(in);
        } catch (IOException e) {
            return;
        }
        // A key holding a non-number throws NumberFormatException out of readConfig. Because
        // policyIdShift is parsed first, a bad bmcSshPort still leaves the new shift in place.
        policyIdShift = Integer.parseInt(config.getProperty("policyIdShift", "" + policyIdShift));
        bmcSshPort = Integer.parseInt(config.getProperty("bmcSshPort", "" + bmcSshPort));
    }
}
