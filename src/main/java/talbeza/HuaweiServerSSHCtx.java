/*
 * The one field is untyped, so a reader must cast node back to whatever type was stored.
 */
package talbeza;

/**
 * The user object of an SSH command: the node it runs for.
 */
public class HuaweiServerSSHCtx {

    public Object node;
}
