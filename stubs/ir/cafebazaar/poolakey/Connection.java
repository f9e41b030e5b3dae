// Stand-in for Poolakey's billing connection (see Payment).
package ir.cafebazaar.poolakey;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class Connection {

    private final Function0<Unit> disconnected;
    private ConnectionState state = new ConnectionState.Connected();

    Connection(Function0<Unit> disconnected) { this.disconnected = disconnected; }

    public ConnectionState getState() { return state; }

    public void disconnect() {
        state = new ConnectionState.Disconnected();
        disconnected.invoke();
    }
}
