// Stand-in for the maker's NM 1.5 plug-in: its configuration, read from nm15plugin.properties.
package nm15plugin;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class Nm15Config {

    /** Number of the inlet temperature sensor; -1 when the SDR is to be searched. */
    public static int thermalSensorNum = -1;

    /**
     * Reads nm15plugin.properties from the working directory; a missing file or key leaves the
     * value as it is.
     */
    public static void readConfig() {
        Properties config = new Properties();
        try (FileInputStream in = new FileInputStream("nm15plugin.properties")) {
            config.load(in);
        } catch (IOException e) {
            return;
        }
        thermalSensorNum = Integer.parseInt(config.getProperty("thermalSensorNum", "" + thermalSensorNum));
    }
}
