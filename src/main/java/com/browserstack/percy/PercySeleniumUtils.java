/*
 * Passes the TestNG thread's remote WebDriver to PercySDK.screenshot and logs any Throwable at
 * debug level, so a capture error never reaches the caller.
 */
package com.browserstack.percy;

import com.browserstack.PercySDK;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.UtilityMethods;

import org.slf4j.Logger;

public class PercySeleniumUtils {
  private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(PercySeleniumUtils.class);

  public static void screenshot(TestNgCurrentRemoteWebdriver testngDriver, String screenshotName) {
    try {
      PercySDK.screenshot(testngDriver.getRemoteWebDriver(), screenshotName);
    } catch (Throwable t) {
      // The full stack trace is logged, not just the message.
      LOGGER.debug(String.format("Error in taking Percy Screenshot : %s", UtilityMethods.getStackTraceAsString(t)));
    }
  }
}
