/*
 * With a two-platform settings file, the single Login test runs twice, as Login-0 and Login-1.
 * Each run gets its own platform parameter and index and a thread count of 2.
 */
package com.browserstack.testNgListeners;

import static org.testng.Assert.assertEquals;

import java.util.Arrays;

import org.testng.annotations.Test;

public class XMLSuiteClassListenerTest {
    static {
        System.setProperty("browserstack.config", "src/test/resources/platforms-settings.yml");
    }

    @Test
    public void eachTestRunsOncePerPlatform() {
        assertEquals(SuiteRuns.run("Login"), Arrays.asList(
                "Login-0 platform=0 index=0 threads=2",
                "Login-1 platform=1 index=1 threads=2"));
    }
}
