// Stand-in written for this project for libsuperuser (eu.chainfire.libsuperuser), a library no
// registry here serves. It keeps the real class and member names and holds only what the player calls.
package eu.chainfire.libsuperuser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** Runs commands in one sh or su process and returns its stdout lines, or null when the shell could not be run. */
public class Shell {

    private static List<String> run(String shell, String[] commands) {
        try {
            Process process = Runtime.getRuntime().exec(shell);
            final InputStream stderr = process.getErrorStream();
            Thread drain = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        byte[] buffer = new byte[4096];
                        while (stderr.read(buffer) != -1) {
                            // discard
                        }
                    } catch (IOException e) {
                        // process ended
                    }
                }
            });
            drain.start();

            OutputStream stdin = process.getOutputStream();
            for (String command : commands) {
                stdin.write((command + "\n").getBytes("UTF-8"));
            }
            stdin.write("exit\n".getBytes("UTF-8"));
            stdin.close();

            List<String> lines = new ArrayList<>();
            BufferedReader stdout = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
            String line;
            while ((line = stdout.readLine()) != null) {
                lines.add(line);
            }
            stdout.close();
            process.waitFor();
            drain.join();
            return lines;
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    public static class SH {
        public static List<String> run(String command) {
            return Shell.run("sh", new String[] { command });
        }

        public static List<String> run(String[] commands) {
            return Shell.run("sh", commands);
        }
    }

    public static class SU {
        public static List<String> run(String command) {
            return Shell.run("su", new String[] { command });
        }

        public static List<String> run(String[] commands) {
            return Shell.run("su", commands);
        }

        /** True when su can be run and its shell reports uid 0. */
        public static boolean available() {
            List<String> result = run("id");
            if (result == null) {
                return false;
            }
            for (String line : result) {
                if (line.contains("uid=0")) {
                    return true;
                }
            }
            return false;
        }
    }
}
