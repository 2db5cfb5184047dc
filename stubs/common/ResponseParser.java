// Stand-in for the printer SDK's status-reply parser (a device SDK that can't be had). Each
// language's status query is answered with a status byte first; this gives that byte, or -1 when
// nothing came back.
package common;

public class ResponseParser {
    public static int parse(byte[] reply, PrintLanguage language) {
        if (reply == null || reply.length == 0) {
            return -1;
        }
        return reply[0] & 0xFF;
    }

    public static int parseStatus(byte[] reply, PrintLanguage language) {
        return parse(reply, language);
    }
}
