/*
 * Casts the TestNG thread's driver to AppiumDriver and hands it to AppPercySDK.screenshot, logging
 * any Throwable at debug level instead of propagating it.
 */
package com.browserstack.percy;

import com.browserstack.AppPercySDK;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.UtilityMethods;

import io.appium.java_client.AppiumDriver;

import org.slf4j.Logger;

public class PercyAppiumUtils {
  private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(PercyAppiumUtils.class);

  public static void screenshot(TestNgCurrentRemoteWebdriver testngDriver, String screenshotName) {
    try {
      // A driver that is not an AppiumDriver fails this cast and lands in the catch below.
      AppiumDriver appiumDriver = (AppiumDriver) testngDriver.getRemoteWebDriver();
      AppPercySDK.screenshot(appiumDriver, screenshotName);
    } catch (Throwable t) {
      LOGGER.debug(String.format("Error in taking Percy App Screenshot : %s", UtilityMethods.getStackTraceAsString(t)));
    }
  }
}
