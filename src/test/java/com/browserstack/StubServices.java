/*
 * Launches the Python stub server as a child process and reads the port from the first line the
 * server prints. Three service-address system properties are pointed at that local URL. Tests
 * build remote drivers against its /wd/hub path and fetch, as JSON, everything the stubs have
 * recorded. close ends the process.
 */
package com.browserstack;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

/** Starts stubs/services.py for a test and points the project's service addresses at it. */
public class StubServices implements AutoCloseable {
    private final Process process;
    public final String url;

    public StubServices() throws Exception {
        // stderr is merged into stdout, so the first line read comes from whichever stream writes
        // first.
        process = new ProcessBuilder("python3", "stubs/services.py", "--user", "alice", "--key", "secret-key",
                "--grids", "src/test/resources/grids.json").redirectErrorStream(true).start();
        // Blocks until the stub prints a line. The second space-separated word of that line is
        // taken as the port, so the line must contain at least two words.
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        url = "http://127.0.0.1:" + line.split(" ")[1];
        // Only the accessibility address gets the /api/ suffix; the other two use the bare URL.
        System.setProperty("browserstack.accessibility.url", url + "/api/");
        System.setProperty("browserstack.api.url", url);
        System.setProperty("browserstack.testops.url", url);
    }

    public String hub() {
        return url + "/wd/hub";
    }

    public RemoteWebDriver driver(String platformName, String browserName, String browserVersion) throws Exception {
        Map<String, Object> caps = new HashMap<String, Object>();
        caps.put("platformName", platformName);
        caps.put("browserName", browserName);
        caps.put("browserVersion", browserVersion);
        // Every driver built here carries buildName nightly under bstack:options.
        caps.put("bstack:options", java.util.Collections.singletonMap("buildName", "nightly"));
        return new RemoteWebDriver(new URL(hub()), new MutableCapabilities(caps));
    }

    /**
     * Each call fetches a fresh JSON view of everything the stubs have recorded so far.
     */
    public JSONObject received() throws Exception {
        try (java.io.InputStream in = new URL(url + "/stub/received").openStream()) {
            return (JSONObject) new JSONParser().parse(new InputStreamReader(in, "UTF-8"));
        }
    }

    @Override
    public void close() {
        // destroy asks the process to stop and does not wait for it to exit.
        process.destroy();
    }
}
