/*
 * Per-thread slots for the running Cucumber scenario and for TestNG results. Threads started from
 * a test thread copy the values their parent holds at that moment.
 */
package com.browserstack.utils;

import org.testng.ITestResult;

/**
 * @hidden
 */
public class CurrentCucumberDataMap {
    public static final ThreadLocal<CucumberContainer> currentCucumberTestData   = new InheritableThreadLocal<CucumberContainer>();
    public static final ThreadLocal<ITestResult> cucumberBeforeTests             = new InheritableThreadLocal<ITestResult>();
    public static final ThreadLocal<ITestResult> a11yCucumberBeforeTests         = new InheritableThreadLocal<ITestResult>();
}
