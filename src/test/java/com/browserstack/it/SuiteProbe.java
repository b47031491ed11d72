/*
 * Each run of probe appends one line describing its TestNG test to a static list, which suite
 * helpers read after the run.
 */
package com.browserstack.it;

import com.browserstack.utils.UtilityMethods;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.testng.ITestContext;
import org.testng.annotations.Test;

/** Run by the suite tests: records the TestNG test it ran in. */
public class SuiteProbe {
    /**
     * A copy-on-write list, so tests on parallel threads can append at the same time. Callers
     * clear it before each run.
     */
    public static final List<String> runs = new CopyOnWriteArrayList<String>();

    @Test
    public void probe(ITestContext context) {
        // Example line: "Login-0 platform=0 index=0 threads=2". It holds the test name, its
        // platform parameter (null when unset), the running platform index and the test's thread
        // count.
        runs.add(context.getCurrentXmlTest().getName() + " platform=" + context.getCurrentXmlTest().getParameter("platform")
                + " index=" + UtilityMethods.getRunningPlatformIndex() + " threads=" + context.getCurrentXmlTest().getThreadCount());
    }
}
