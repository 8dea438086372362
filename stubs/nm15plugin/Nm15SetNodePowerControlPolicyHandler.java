// Stand-in for the maker's NM 1.5 plug-in: only the timer its handlers share.
package nm15plugin;

import java.util.Timer;

public class Nm15SetNodePowerControlPolicyHandler {

    public static Timer timer;
}
