/*
 * Runs one shell command per call over SSH with password login and returns its standard output
 * decoded as UTF-8. Each call opens and disconnects its own session, so an instance holds only
 * connection settings and can run any number of commands. run lets connection and read errors
 * escape. executeCommand wraps run for callback use: it calls the listener on the caller's thread
 * after the command ends, with either the output, or an empty string and the error in the context.
 */
package talbeza;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import ni.ssh2lib.SSH2ResponseListener;
import ni.ssh2lib.SSH2TransmitCtx;

/**
 * Runs commands on a host's SSH command line.
 */
public class HuaweiServerSSHCommand {

    public final String address;
    private final int port;
    private final String user;
    private final String password;

    public HuaweiServerSSHCommand(String address, int port, String user, String password) {
        this.address = address;
        this.port = port;
        this.user = user;
        this.password = password;
    }

    /**
     * Runs one command and returns its standard output.
     */
    public String run(String cmd) throws Exception {
        Session session = new JSch().getSession(user, address, port);
        session.setPassword(password);
        // Any host key is accepted, so no known-hosts entry is needed before the first login.
        session.setConfig("StrictHostKeyChecking", "no");
        try {
            session.connect(10000);
            ChannelExec channel = (ChannelExec) session.openChannel("exec");
            channel.setCommand(cmd);
            InputStream out = channel.getInputStream();
            channel.connect();
            return new String(out.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            session.disconnect();
        }
    }

    /**
     * Runs one command and hands its output to the listener; when it fails, the context holds
     * the error and the output is empty.
     */
    public void executeCommand(String cmd, SSH2ResponseListener listener, Object userObj) {
        SSH2TransmitCtx ctx = new SSH2TransmitCtx();
        ctx.userObj = userObj;
        String output = "";
        try {
            output = run(cmd);
        } catch (Exception e) {
            ctx.error = e;
        }
        listener.onResponse(output, ctx);
    }
}
