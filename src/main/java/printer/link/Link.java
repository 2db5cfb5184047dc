/*
 * Transport contract implemented by the Bluetooth, file and serial links for connecting, writing,
 * reading and listing.
 */
package printer.link;

public interface Link {

    int write(byte[] buffer);

    int read(byte[] buffer, int len, int time);

    void close();

    void onEvent(int nevent, String sob);

    int connect2();

    boolean isBle();

    String[] listDevices(boolean only_name);
}
