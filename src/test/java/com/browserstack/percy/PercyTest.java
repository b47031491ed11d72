/*
 * Drives Percy against the stubs and a CLI at stubs/percy. After start, a driver registered for
 * the current thread and given a session name becomes the capture target. A deferred click capture
 * must take no snapshot on another command and exactly one on the click. A start without a token
 * must throw PercyException. A CLI whose version output has a two-digit patch number must be kept
 * at its path.
 */
package com.browserstack.percy;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

import com.browserstack.StubServices;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.utils.BrowserStackDriverMap;

import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.annotations.Test;

public class PercyTest {
    static {
        System.setProperty("browserstack.config", "src/test/resources/stub-settings.yml");
    }

    @Test
    public void percyCliTakesTheDeferredSnapshot() throws Exception {
        Percy percy = new Percy();
        try (StubServices stubs = new StubServices()) {
            Map<String, Object> options = new HashMap<String, Object>();
            options.put("token", "percy-token");
            options.put("app", false);
            options.put("binarypath", "stubs/percy");
            percy.start(options);
            assertTrue(percy.isRunning());

            RemoteWebDriver driver = stubs.driver("windows", "chrome", "120");
            TestNgCurrentRemoteWebdriver tracked = new TestNgCurrentRemoteWebdriver(driver);
            // The map is keyed by the current thread id cast to int, which is how the capture
            // finds this driver on this thread.
            BrowserStackDriverMap.addToTestNgCurrentRemoteWebdriverHashMap((int) Thread.currentThread().getId(), tracked);
            // The session name becomes the snapshot name's prefix. It is also sent to the session
            // as a setSessionName executor call, checked at the end.
            tracked.updateSessionName("checkout");
            PercyUtils.deferPercyCapture("click");
            // With click deferred, a findElement command must take no snapshot.
            PercyUtils.tryPercyScreenshot("findElement");
            assertTrue(snapshots().isEmpty());
            PercyUtils.tryPercyScreenshot("click");

            JSONArray taken = snapshots();
            assertEquals(taken.size(), 1);
            // Traced name: session name checkout, command click and index 0 give checkout-click-0.
            assertEquals(((JSONObject) taken.get(0)).get("name"), "checkout-click-0");
            assertEquals(((JSONObject) taken.get(0)).get("sessionId"), driver.getSessionId().toString());
            JSONObject session = (JSONObject) ((JSONObject) stubs.received().get("sessions")).get(driver.getSessionId().toString());
            assertEquals(((JSONObject) ((List<?>) session.get("executor")).get(0)).get("action"), "setSessionName");
        } finally {
            // try-with-resources closes the stubs before this finally runs, so Percy stops after
            // the stub process and even after a failing assertion.
            percy.stop();
        }
        assertFalse(percy.isRunning());
    }

    @Test(expectedExceptions = PercyException.class)
    public void startWithoutATokenFails() throws Exception {
        Map<String, Object> options = new HashMap<String, Object>();
        options.put("app", false);
        options.put("binarypath", "stubs/percy");
        // The options hold no token, so start throws the expected PercyException.
        new Percy().start(options);
    }

    @Test
    public void cliWithATwoDigitPatchVersionIsKept() throws Exception {
        File cli = Files.createTempDirectory("percy-cli").resolve("percy").toFile();
        // The script only prints a version line with a two-digit patch number, 1.30.12.
        Files.write(cli.toPath(), "#!/bin/sh\necho '@percy/cli 1.30.12'\n".getBytes("UTF-8"));
        assertTrue(cli.setExecutable(true));
        // getBinaryPath must return the given path unchanged, and the file must still exist
        // afterwards.
        assertEquals(new PercyBinary(cli.getPath()).getBinaryPath(), cli.getPath());
        assertTrue(cli.exists());
    }

    private static JSONArray snapshots() throws Exception {
        // The list is fetched from the fixed port 5338 on localhost, not from the StubServices
        // URL.
        try (java.io.InputStream in = new URL("http://localhost:5338/stub/snapshots").openStream()) {
            return (JSONArray) new JSONParser().parse(new InputStreamReader(in, "UTF-8"));
        }
    }
}
