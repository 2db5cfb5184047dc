/*
 * Wraps a whole-array writeChunks call as a Callable so write can run it on an executor, with a
 * limit of one millisecond per byte.
 */
package printer.link;

import java.util.concurrent.Callable;

public class WriteDataTask implements Callable {
    public final BleClient client;
    public final byte[] data;

    public WriteDataTask(BleClient client, byte[] data){
        this.client = client;
        this.data = data;
    }

    public Integer performWrite(){
        return BleClient.writeData(this.client, this.data, 0, data.length);
    }

    @Override
    public Object call(){
        return performWrite();
    }
}
