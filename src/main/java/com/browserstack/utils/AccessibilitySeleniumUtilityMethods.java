/*
 * Drives Selenium accessibility scans by dispatching custom browser events through JavaScript.
 * onAccessibilityScanStart checks the driver's platform using isDriverCompatibleForAccessibility
 * and fetchPlatformDetails. It then forces the in-page scan to start or stop and records an
 * "accessibilityScanStarted" attribute on the TestNG result. onAccessibilityScanEnd later reads
 * that attribute, or the Cucumber container's state, sends the test details to the page and waits
 * for results when they are to be saved. For Cucumber the start hook runs twice: first to store
 * the result, then through startA11yScanForCucumber to scan with that result and the thread's
 * driver.
 */
package com.browserstack.utils;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;
import org.openqa.selenium.Capabilities;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.slf4j.Logger;
import org.testng.ITestResult;

@SuppressWarnings("unchecked")
public class AccessibilitySeleniumUtilityMethods {

  private static final Logger logger = BrowserstackLoggerFactory.getLogger(AccessibilitySeleniumUtilityMethods.class);
  private static final Logger stdoutLogger = BrowserstackLoggerFactory.getLogger("stdoutPrinter");

  private static String fileSeparator = File.separator;

  public static Boolean isDriverCompatibleForAccessibility(RemoteWebDriver driver) {
    return isDriverCompatibleForAccessibility(driver, true);
  }

  /**
   * Only desktop Chrome above version 94 on OS X or Windows passes; any exception, such as a
   * missing or non-numeric version, yields false.
   */
  public static Boolean isDriverCompatibleForAccessibility(RemoteWebDriver driver, Boolean printWarnings) {
    try {
      List<String> platforms = Arrays.asList("OS X", "WINDOWS");
      List<String> browsers = Arrays.asList("chrome");

      JSONObject platformMap = fetchPlatformDetails(driver);

      // String.valueOf turns a missing capability into "null", so any present deviceName marks a
      // mobile session, which is rejected.
      if (!platforms.contains(String.valueOf(platformMap.get("os_name")).toUpperCase()) || !String.valueOf(driver.getCapabilities().getCapability("deviceName")).equals("null")) {
        if (printWarnings) {
          stdoutLogger.warn("Accessibility Automation will run only on Desktop browsers.");
        }
        return false;
      }

      if (!browsers.contains(String.valueOf(platformMap.get("browser_name")))) {
        if (printWarnings) {
          stdoutLogger.warn("Accessibility Automation will run only on Chrome browsers.");
        }
        return false;
      }

      String browserVersion = String.valueOf(platformMap.get("browser_version"));
      // Pattern.quote keeps the dot literal in the regex split, e.g. "120.0.6099.71" gives major
      // version 120.
      Integer browserVersionInt = Integer.parseInt(browserVersion.split(Pattern.quote("."))[0]);
      if (browserVersionInt <= 94) {
        if (printWarnings) {
          stdoutLogger.warn("Accessibility Automation will run only on Chrome browser version greater than 94.");
        }
        return false;
      }
      return true;
    } catch (Throwable e) {
      return false;
    }
  }

  /**
   * On an exception this returns the fields filled so far, possibly none, and the compatibility
   * check then rejects the driver.
   */
  public static JSONObject fetchPlatformDetails(RemoteWebDriver driver){
    JSONObject platformDetails = new JSONObject();
    try {
      Capabilities capabilities = driver.getCapabilities();
      String os = String.valueOf(capabilities.getCapability("platformName"));
      if(!os.equals("null")){
        if (os.equalsIgnoreCase("MAC") || os.equalsIgnoreCase("mac os x")) {
          os = "OS X";
        } else if (os.equals("LINUX")) {
          Object desiredCaps = capabilities.getCapability("desired");
          if (desiredCaps != null) {
            String newOs = "" + (new ObjectMapper().convertValue(desiredCaps, Map.class)).get("platformName");
            if(!newOs.equals("null")) {
              os = newOs;
            }
          }
        }
        // A Mac session with a deviceName reports the device instead, and any iPhone is collapsed
        // to "iOS".
        if (os.equals("OS X") && !String.valueOf(capabilities.getCapability("deviceName")).equals("null")) {
          os = String.valueOf(capabilities.getCapability("deviceName"));
          if(os.contains("iPhone")) {
            os = "iOS";
          }
        }
      }
      platformDetails.put("os_name", os);
      platformDetails.put("os_version", capabilities.getCapability("platformVersion"));
      platformDetails.put("browser_name", String.valueOf(capabilities.getBrowserName()));
      platformDetails.put("browser_version", capabilities.getCapability("browserVersion"));
    } catch(Throwable exception){
      logger.debug(String.format("Exception in fetching platform details for the Accessibility session with error: %s", exception.toString()));
    }
    return platformDetails;
  }

  /**
   * Returns without sending anything when the scan never started, the Cucumber scan already
   * completed, or the driver is incompatible; errors are logged rather than thrown.
   */
  public static void onAccessibilityScanEnd(BrowserStackConfig config, ITestResult result, RemoteWebDriver driver) {
    if (config == null || !AccessibilityUtilityMethods.isAccessibilityAutomationSession(config)) return;
    try {
      CucumberContainer currentCucumberContainer = CurrentCucumberDataMap.currentCucumberTestData.get();
      if(currentCucumberContainer != null) {
        // The completed flag makes a second end call for the same scenario do nothing.
        if(currentCucumberContainer.isA11yScanCompleted()) {
          return;
        }
        if(result == null) {
          // Falls back to the result stored by the first Cucumber call to
          // onAccessibilityScanStart.
          result = CurrentCucumberDataMap.a11yCucumberBeforeTests.get();
        }
      }
      if(result == null && currentCucumberContainer == null) {
        return;
      }
      Boolean isAccessibilityScanStarted = result != null && UtilityMethods.castNullToBoolean((Boolean) result.getAttribute("accessibilityScanStarted"));
      // For Cucumber the container's own flag decides, not the result attribute.
      if(currentCucumberContainer != null) {
        isAccessibilityScanStarted = currentCucumberContainer.isA11yScanStarted();
      }
      if(!isAccessibilityScanStarted) return;

      Boolean isSessionAvailable = (driver != null && driver.getSessionId() != null);

      if(isSessionAvailable) {
        if(!isDriverCompatibleForAccessibility(driver)) {
          return;
        }
      }

      Boolean saveAccessibilityResults = AccessibilityUtilityMethods.shouldScanTestForAccessibility(config, result);

      // With no session the start hook leaves the attribute true; if results should be saved, this
      // throws so that the catch logs a missing driver.
      if(!isSessionAvailable) {
        if(!saveAccessibilityResults) {
          return;
        } else {
          throw new RuntimeException("Driver is not available.");
        }
      }

      if(saveAccessibilityResults) {
        stdoutLogger.info("Automate test case execution has ended. Processing for accessibility testing is underway.");
      }
      JSONObject argsObject = new JSONObject();
      argsObject.put("saveResults", saveAccessibilityResults);

      List<String> scopeList = new ArrayList<>(Arrays.asList(result.getTestClass().getName()));

      // The path is made relative to the parent of the working directory and the leading separator
      // is dropped, e.g. /work/proj/src/a/B.java with working directory /work/proj becomes
      // proj/src/a/B.java.
      String filePath = UtilityMethods.findFileMatcher(Paths.get(".").toAbsolutePath().normalize().toString(), result.getMethod().getTestClass().getName().replace(".", fileSeparator));
      String baseDir = Paths.get("../").toAbsolutePath().normalize().toString();
      filePath = filePath.replace(baseDir, "");
      filePath = filePath.substring(1);

      HashMap<String, Object> testDataMap = new HashMap<>();
      testDataMap.put("name", result.getMethod().getMethodName());
      testDataMap.put("testRunId", AccessibilityUtilityMethods.getAccessibilityAuthData().get(2));
      testDataMap.put("filePath", filePath);
      testDataMap.put("scopeList", scopeList);

      argsObject.put("testDetails", testDataMap);

      if(currentCucumberContainer != null) {
        // The scan is marked completed before the script runs, so a later call returns early even
        // if sending fails.
        currentCucumberContainer.completeA11yScan();
        // Cucumber replaces the TestNG details with the scenario name including examples, the
        // feature file name resolved against the git config path, and the feature name as the
        // scope.
        JSONObject filePathObject = currentCucumberContainer.getFeatureFile(UtilityMethods.findGitConfigPath(Paths.get(".").toAbsolutePath().normalize().toString()));
        testDataMap.put("name", currentCucumberContainer.getNameWithExamples());
        testDataMap.put("testRunId", AccessibilityUtilityMethods.getAccessibilityAuthData().get(2));
        testDataMap.put("filePath", filePathObject.get("file_name"));
        testDataMap.put("scopeList", new ArrayList<>(Arrays.asList(currentCucumberContainer.getFeatureName())));
        argsObject.put("testDetails", testDataMap);
      }

      argsObject.put("platform", fetchPlatformDetails(driver));

      // The listener is added before A11Y_TEST_END is dispatched so the reply is not missed; with
      // saveResults the async call completes only when the page sends A11Y_TAP_TRANSPORTER,
      // otherwise the callback fires at once.
      String payloadScript = "const callback = arguments[arguments.length - 1];" +
          "this.res = null;" +
          "if (arguments[0].saveResults) {" +
          "window.addEventListener('A11Y_TAP_TRANSPORTER', (event) => {" +
          "window.tapTransporterData = event.detail;" +
          "this.res = window.tapTransporterData;" +
          "callback(this.res);" +
          "});" +
          "}" +
          "const e = new CustomEvent('A11Y_TEST_END', {detail: arguments[0]});" +
          "window.dispatchEvent(e);" +
          "if (arguments[0].saveResults !== true ) {" +
          "callback();" +
          "}";
      driver.executeAsyncScript(payloadScript, argsObject);

      if(saveAccessibilityResults) {
        stdoutLogger.info("Accessibility testing for this test case has ended.");
      }

    } catch (Throwable error) {
      stdoutLogger.error(String.format("Accessibility results could not be processed for the test case. Error: %s", error.toString()));
    }
  }

  /**
   * Returns true only when the force-start script ran to completion; onAccessibilityScanEnd reads
   * the result attribute, not this return value.
   */
  public static Boolean onAccessibilityScanStart(ITestResult result, RemoteWebDriver driver, BrowserStackConfig config) {
    if(config == null) {
      config = BrowserStackConfig.getInstance();
    }
    // For Cucumber, a passed-in result is only stored; the scan starts later at scenario level
    Boolean isAccessibilityScanStarted = Boolean.FALSE;
    if(config != null && config.getFramework().contains("cucumber")) {
      if(result != null) {
        CurrentCucumberDataMap.a11yCucumberBeforeTests.set(result);
        return isAccessibilityScanStarted;
      }
    }

    // The second Cucumber call arrives with nulls, so it picks up the stored result and the driver
    // kept for this thread's id.
    if(config != null && config.getFramework().contains("cucumber")) {
      if(result == null) {
        result = CurrentCucumberDataMap.a11yCucumberBeforeTests.get();
      }
      if(driver == null) {
        driver = BrowserStackDriverMap.getCucumberStaticDriver((int) Thread.currentThread().getId());
      }
    }

    try {
      if(result != null && config != null && AccessibilityUtilityMethods.isAccessibilityAutomationSession(config)) {
        // Set to true before the driver checks and left true when no session exists, so the end
        // hook can report the missing driver.
        result.setAttribute("accessibilityScanStarted", true);
        Boolean isSessionAvailable = (driver != null && driver.getSessionId() != null);
        Boolean isDriverCompatible = false;

        if(isSessionAvailable) {
          isDriverCompatible = isDriverCompatibleForAccessibility(driver);

          if(isDriverCompatible && AccessibilityUtilityMethods.isValidURL(driver.getCurrentUrl())) {
            JavascriptExecutor jse = (JavascriptExecutor) driver;
            Boolean shouldScanTestForAccessibility = AccessibilityUtilityMethods.shouldScanTestForAccessibility(config, result);

            if(shouldScanTestForAccessibility) {
              stdoutLogger.info("Setup for Accessibility testing has started. Automate test case execution will begin momentarily.");
              // Dispatches A11Y_FORCE_START and, through executeAsyncScript, waits until the page
              // answers with A11Y_TAP_STARTED.
              String testingScript = "const callback = arguments[arguments.length - 1]; const fn = () => { window.addEventListener('A11Y_TAP_STARTED', fn2); const e = new CustomEvent('A11Y_FORCE_START'); window.dispatchEvent(e); }; const fn2 = () => { window.removeEventListener('A11Y_TAP_STARTED', fn2); callback(); }; fn();";
              jse.executeAsyncScript(testingScript);
              isAccessibilityScanStarted = true;
            } else {
              String stopAccessibilityScript = "const e = new CustomEvent('A11Y_FORCE_STOP'); window.dispatchEvent(e);";
              jse.executeScript(stopAccessibilityScript);
            }
            isDriverCompatible = shouldScanTestForAccessibility;
          }
          // This is false for an incompatible driver, the scan decision when the URL is valid, and
          // true for a compatible driver on an invalid URL.
          result.setAttribute("accessibilityScanStarted", isDriverCompatible);
        }
      }
    } catch(Throwable error) {
      stdoutLogger.error(String.format("Exception in starting accessibility automation scan for this test case. Error: %s", error.toString()));
    }
    return isAccessibilityScanStarted;
  }

  /**
   * Passing nulls routes the call through the Cucumber branch of onAccessibilityScanStart; the
   * container is marked started only on success, which onAccessibilityScanEnd checks later.
   */
  public static void startA11yScanForCucumber(CucumberContainer currentCucumberTestData) {
    if(onAccessibilityScanStart(null, null, null)) {
      currentCucumberTestData.startA11yScan();
    }
  }

}
