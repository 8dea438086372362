// Stand-in for a node's BMC (a device): answers IPMI requests over UDP and runs SSH commands, as its node files say.
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.command.AbstractCommandSupport;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

/**
 * A request datagram is target address, netFn, command, data; the answer is completion code,
 * data. Node file lines: "user = NAME", "password = WORD", "hex request prefix = hex answer"
 * (the longest matching prefix answers, none: c1) and "ssh COMMAND = OUTPUT" (\n for a line
 * break); a later line replaces an earlier one with the same key.
 */
public class BmcStandin {

    private final Map<String, String> ipmi = new ConcurrentHashMap<String, String>();
    private final Map<String, String> text = new ConcurrentHashMap<String, String>();
    private final DatagramSocket socket;
    private final SshServer sshd = SshServer.setUpDefaultServer();
    public final int ipmiPort;
    public final int sshPort;

    public BmcStandin(int ipmiPort, int sshPort, String... nodeFiles) throws IOException {
        for (String file : nodeFiles) {
            Files.readAllLines(Paths.get(file)).forEach(this::put);
        }
        socket = new DatagramSocket(ipmiPort, InetAddress.getLoopbackAddress());
        this.ipmiPort = socket.getLocalPort();
        new Thread(this::serve).start();

        sshd.setHost("127.0.0.1");
        sshd.setPort(sshPort);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((user, password, session) ->
                user.equals(text.get("user")) && password.equals(text.get("password")));
        sshd.setCommandFactory((channel, command) -> new AbstractCommandSupport(command, null) {
            @Override
            public void run() {
                String output = text.get("ssh " + command);
                try {
                    if (output != null) {
                        getOutputStream().write(output.replace("\\n", "\n").getBytes(StandardCharsets.UTF_8));
                        getOutputStream().flush();
                    }
                    onExit(output == null ? 127 : 0);
                } catch (IOException e) {
                    onExit(1, e.toString());
                }
            }
        });
        sshd.start();
        this.sshPort = sshd.getPort();
    }

    /**
     * Takes one node file line.
     */
    public void put(String line) {
        int eq = line.indexOf('=');
        if (line.startsWith("#") || eq < 0) {
            return;
        }
        String key = line.substring(0, eq).trim();
        String value = line.substring(eq + 1).trim();
        if (key.equals("user") || key.equals("password") || key.startsWith("ssh ")) {
            text.put(key, value);
        } else {
            ipmi.put(key.replace(" ", "").toLowerCase(), value.replace(" ", ""));
        }
    }

    private void serve() {
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
                socket.receive(packet);
                byte[] answer = answer(Arrays.copyOf(packet.getData(), packet.getLength()));
                socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            } catch (IOException e) {
                // closed
            }
        }
    }

    private byte[] answer(byte[] request) {
        String hex = HexFormat.of().formatHex(request);
        // The session request succeeds only with exactly the user, a zero byte and the password,
        // but no session is tracked, so every other request is answered whether or not one was
        // opened, unlike a BMC.
        if (hex.startsWith("20063a")) { // session request: user, 0, password
            byte[] credentials = (text.get("user") + "\0" + text.get("password")).getBytes(StandardCharsets.ISO_8859_1);
            return new byte[] {(byte) (Arrays.equals(credentials, Arrays.copyOfRange(request, 3, request.length)) ? 0x00 : 0xD4)};
        }
        String best = "";
        for (String prefix : ipmi.keySet()) {
            if (hex.startsWith(prefix) && prefix.length() > best.length()) {
                best = prefix;
            }
        }
        // Answers come only from the node files, so sensor readings never change between requests
        // as a BMC's would; a request that matches no prefix gets c1.
        return HexFormat.of().parseHex(ipmi.getOrDefault(best, "c1"));
    }

    public void close() {
        socket.close();
        try {
            sshd.stop(true);
        } catch (IOException e) {
            // stopping anyway
        }
    }

    /**
     * main(ipmiPort, sshPort, nodeFile...)
     */
    public static void main(String[] args) throws IOException {
        BmcStandin bmc = new BmcStandin(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
                Arrays.copyOfRange(args, 2, args.length));
        System.out.println("BMC stand-in: IPMI on udp/" + bmc.ipmiPort + ", SSH on tcp/" + bmc.sshPort);
    }
}
