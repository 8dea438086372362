// Stand-in for the maker's SSH library: the caller's object and the error of one command.
package ni.ssh2lib;

public class SSH2TransmitCtx {

    public Object userObj;
    public Exception error;
}
