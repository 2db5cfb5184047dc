// Stand-in for the Wi-Fi printer SDK's settings command (a vendor device SDK, renamed here). The
// vendor's own command bytes can't be had: this stand-in sends the network's SSID and password as
// UTF-8, each ended by a zero byte, and counts the setting made once they are written.
package wificonfig;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import connection.PrinterConnection;

public class WifiConfigurator {
    private PrinterConnection connection;

    public void setConnection(PrinterConnection connection) {
        this.connection = connection;
    }

    public boolean configure(String ssid, String password) {
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        for (String part : new String[]{ssid, password}) {
            byte[] bytes = part.getBytes(StandardCharsets.UTF_8);
            command.write(bytes, 0, bytes.length);
            command.write(0);
        }
        return connection.write(command.toByteArray());
    }
}
