package shell;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Runs commands in a shell, fed on its standard input, and waits for it to end.
 */
public class ShellCommand {
    public static int execute(String commands) {
        try {
            Process process = Runtime.getRuntime().exec("sh");
            try (OutputStream input = process.getOutputStream()) {
                input.write(commands.getBytes());
            }
            return process.waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            return -1;
        }
    }
}
