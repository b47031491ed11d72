/*
 * Loads rerun settings and runs a two-test suite. Only Second is expected to run, with no platform
 * parameter, index 0 and a thread count of 5.
 */
package com.browserstack.testNgListeners;

import static org.testng.Assert.assertEquals;

import java.util.Arrays;

import org.testng.annotations.Test;

public class RerunTestsTest {
    static {
        System.setProperty("browserstack.config", "src/test/resources/rerun-settings.yml");
    }

    @Test
    public void onlyTheTestsToRerunAreKept() {
        assertEquals(SuiteRuns.run("First", "Second"), Arrays.asList("Second platform=null index=0 threads=5"));
    }
}
