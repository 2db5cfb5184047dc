/*
 * Starts sh with stderr merged into stdout, writes the commands to its stdin and closes it, drains
 * the output, and returns sh's exit code. It returns -1 if starting, writing, reading or waiting
 * fails.
 */
package shell;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Runs commands in a shell, fed on its standard input, and waits for it to end.
 */
public class ShellCommand {
    public static int execute(String commands) {
        try {
            Process process = new ProcessBuilder("sh").redirectErrorStream(true).start();
            // Closing stdin gives sh end of input, which lets it exit after the last command;
            // without it waitFor would block.
            try (OutputStream input = process.getOutputStream()) {
                // The string is encoded with the platform's default charset.
                input.write(commands.getBytes());
            }
            try (InputStream output = process.getInputStream()) {
                byte[] buffer = new byte[8192];
                while (output.read(buffer) != -1) {
                    // discard output so the child never blocks on a full pipe
                }
            }
            return process.waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            return -1;
        }
    }
}
