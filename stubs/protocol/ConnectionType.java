// Stand-in for the printer SDK's port type (a device SDK that can't be had). The code also names
// it printing.ConnectionType and printsdk.PortType; they point here.
package protocol;

public enum ConnectionType {
    BLUETOOTH,
    BLE_BLUETOOTH,
    USB
}
