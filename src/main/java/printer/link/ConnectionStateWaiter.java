/*
 * Spins without sleeping until the shared BLE connection state leaves 0, then returns it. connect2
 * runs it on an executor and limits the wait to 2000 ms.
 */
package printer.link;

import java.util.concurrent.Callable;

public class ConnectionStateWaiter implements Callable {
    public final BleClient client;

    public ConnectionStateWaiter(BleClient client){
        this.client = client;
    }

    // busy-waits until the GATT callback reports a connection state
    public Integer awaitConnectionState(){
        while(BleClient.getConnectionState() == 0){
        }
        return BleClient.getConnectionState();
    }

    @Override
    public Object call(){
        return awaitConnectionState();
    }
}
