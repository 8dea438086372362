// Stand-in for the maker's SSH library: receives the output of one command.
package ni.ssh2lib;

public interface SSH2ResponseListener {

    void onResponse(String response, SSH2TransmitCtx ctx);
}
