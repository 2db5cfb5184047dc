package bluetooth;

import android.app.Application;

/**
 * The app's Bluetooth entry: App hands it the application once the user has agreed. Only
 * init is called; the scale code itself reaches Bluetooth through BluetoothScale.
 */
public class BluetoothClient {
    public static final BluetoothClient instance = new BluetoothClient();
    public Application application;

    public static BluetoothClient getInstance() {
        return instance;
    }

    public void init(Application application) {
        this.application = application;
    }
}
