/*
 * Ties Percy captures to the driver registered for the current thread. autoCapturePercy shoots
 * immediately, deferPercyCapture queues a name in the driver's PercyCaptureSession, and
 * performPercyCapture, reached through tryPercyScreenshot for DOM-changing method names, drains
 * that queue. Both paths name shots "class-method-count" and pick the app or web helper by whether
 * the app options contain "app".
 */
package com.browserstack.percy;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.BrowserStackDriverMap;
import com.browserstack.utils.SeleniumMethodUtils;

import org.slf4j.Logger;
import org.testng.Reporter;

public class PercyUtils {
  private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(PercyUtils.class);

  public static void tryPercyScreenshot(String methodName) {
    if (Constants.DOM_CHANGING_METHODS_SET.contains(methodName)) {
      PercyUtils.performPercyCapture();
    }
  }

  public static void autoCapturePercy(String methodName) {
    try {
      BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
      // The thread id is narrowed to int to match the driver map's key.
      int threadId = (int) Thread.currentThread().getId();
      TestNgCurrentRemoteWebdriver testngDriver = BrowserStackDriverMap.getTestNGCucumberStaticDriver(threadId);
      String className = SeleniumMethodUtils.getCurrentRunningSessionName();
      PercyCaptureSession percySession = testngDriver.getPercySession();
      int count = percySession.getPercyCaptureCount(className, methodName);
      String screenshotName = className + "-" + methodName + "-" + count;
      // For cucumber frameworks a shot is skipped when no session name is known or this method was
      // already captured under that name, giving one shot per method per session name; the skip
      // returns before the count is incremented.
      if (browserStackConfig.getFramework() != null
          && browserStackConfig.getFramework().contains("cucumber") && (className==null || count >0))  {
        return;
      } else if (browserStackConfig.getAppOptions() != null && browserStackConfig.getAppOptions().containsKey("app")) {
        PercyAppiumUtils.screenshot(testngDriver, screenshotName);
      } else {
        PercySeleniumUtils.screenshot(testngDriver, screenshotName);
      }
      percySession.incrementCapture(className, methodName);
    } catch (Throwable t) {
      LOGGER.debug(String.format("Error in autoCapturePercy : %s", t));
    }
  }

  public static void deferPercyCapture(String methodName) {
    int threadId = (int) Thread.currentThread().getId();
    TestNgCurrentRemoteWebdriver testngDriver = BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap()
        .get(threadId);
    PercyCaptureSession percySession = testngDriver.getPercySession();
    String className = SeleniumMethodUtils.getCurrentRunningSessionName();
    if (className == null && Reporter.getCurrentTestResult() != null) {
      // TestNG runs name no session: the capture is named after the running test
      className = Reporter.getCurrentTestResult().getName();
    }
    // Queuing with the current count and incrementing afterwards yields the same names
    // autoCapturePercy would give for the same order of calls.
    percySession.deferCapture(className, methodName);
    percySession.incrementCapture(className, methodName);
  }

  public static void performPercyCapture() {
    int threadId = (int) Thread.currentThread().getId();
    TestNgCurrentRemoteWebdriver testngDriver = BrowserStackDriverMap
        .getTestNgCurrentRemoteWebdriverHashMap()
        .get(threadId);

    if (testngDriver == null) {
      return;
    }
    PercyCaptureSession percySession = testngDriver.getPercySession();
    // A call that arrives while the queue is being drained returns at once instead of draining it
    // again; the lock is released only after the queue is empty.
    if (percySession.isCaptureLock()) {
      return;
    } else {
      percySession.lockCapture();
    }
    // Entries are shot in the order they were deferred; the helpers catch their own errors, so one
    // failed shot does not stop the rest.
    while (!percySession.isCaptureEmpty()) {
      String screenshotName = percySession.consumeCapture();
      BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
      if (browserStackConfig.getAppOptions() != null && browserStackConfig.getAppOptions().containsKey("app")) {
        PercyAppiumUtils.screenshot(testngDriver, screenshotName);
      } else {
        PercySeleniumUtils.screenshot(testngDriver, screenshotName);
      }
    }
    percySession.unlockCapture();
  }
}
