// Stand-in for Poolakey's connection states (see Payment).
package ir.cafebazaar.poolakey;

public abstract class ConnectionState {

    public static final class Connected extends ConnectionState { }

    public static final class Disconnected extends ConnectionState { }
}
