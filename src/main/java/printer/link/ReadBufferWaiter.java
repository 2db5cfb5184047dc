/*
 * Spins until the GATT callback stores a notification in the shared read buffer, then returns that
 * payload's length. readFromBuffer runs it with a 1000 ms limit and resets the buffer to null
 * afterwards.
 */
package printer.link;

import java.util.concurrent.Callable;

public class ReadBufferWaiter implements Callable {
    public final BleClient client;

    public ReadBufferWaiter(BleClient client){
        this.client = client;
    }

    // busy-waits until a notification has filled the read buffer
    public Integer awaitReadBufferLength(){
        while(BleClient.getReadBuffer() == null){
        }
        return BleClient.getReadBuffer().length;
    }

    @Override
    public Object call(){
        return awaitReadBufferLength();
    }
}
