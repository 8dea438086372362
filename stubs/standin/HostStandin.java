// Stand-in for the server-management host: loads the bundle in Felix and runs each job on one node.
package standin;

import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.NodeMonitoring;
import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

public class HostStandin {

    /**
     * The host's and the maker's packages, which the bundle imports from the class path.
     */
    static final String SYSTEM_PACKAGES = "com.intel.dcm.core,com.intel.dcm.intf.plugin,com.intel.dcm.intf.plugin.helpers,"
            + "com.intel.dcm.intf.plugin.helpers.pluginexceptions,ni.ipmilib,ni.ipmilib.utils,ni.nmlib,ni.ssh2lib,nm15plugin,"
            + "com.jcraft.jsch;version=2.28.8";

    /**
     * main(bundleJar, nodeProperties)
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> config = new HashMap<String, String>();
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, SYSTEM_PACKAGES);
        config.put(Constants.FRAMEWORK_STORAGE, new File(System.getProperty("java.io.tmpdir"), "talbeza-felix").getPath());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        Felix felix = new Felix(config);
        felix.start();
        BundleContext context = felix.getBundleContext();
        Bundle bundle = context.installBundle(new File(args[0]).toURI().toString());
        bundle.start();

        PluginMgmt mgmt = context.getService(context.getServiceReference(PluginMgmt.class));
        System.out.println("properties: " + Arrays.toString(mgmt.getPluginProperties()));
        System.out.println("capabilities: " + mgmt.getPluginCapabilities());
        Properties nodeProperties = new Properties();
        try (FileInputStream in = new FileInputStream(args[1])) {
            nodeProperties.load(in);
        }
        NodeMgmt node = mgmt.getNodeMgmtInstance(nodeProperties, new ConcurrentHashMap<>());
        node.connect(print("connect"));
        node.getNodeCapabilities(print("node capabilities"));
        node.getNodeSysInfo(print("system info"));
        ((NodeMonitoring) node).getHealthData(print("health"));

        bundle.stop();
        felix.stop();
        felix.waitForStop(0);
    }

    private static NodeCommEventHandler print(String job) {
        return (result, error) -> {
            System.out.println(job + ": " + (error != null ? "failed: " + error
                    : result instanceof Object[] ? Arrays.toString((Object[]) result) : result));
            return 0;
        };
    }
}
