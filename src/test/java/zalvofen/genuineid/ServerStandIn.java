package zalvofen.genuineid;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/** Starts the verification server's stand-in (stubs/server) on a free loopback port, once per test run. */
public final class ServerStandIn {

    private static String url;

    private ServerStandIn() {
    }

    /** @return the server URL as the app's "serverurl" setting takes it, e.g. http://127.0.0.1:41234/ */
    public static synchronized String url() throws IOException {
        if (url == null) {
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            Process process = new ProcessBuilder(java, "stubs/server/VerificationServer.java", "0")
                    .redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
            if (line == null || !line.startsWith("listening on ")) {
                throw new IOException("server stand-in did not start: " + line);
            }
            url = "http://" + line.substring("listening on ".length()).trim() + "/";
        }
        return url;
    }
}
