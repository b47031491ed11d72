/*
 * Keeps per-key registries of drivers, remote server URLs, session names and static-driver flags.
 * Cucumber fallbacks are stored under the running platform index. When the configured framework
 * name contains "cucumber", each added driver is also stored under that index, and the cucumber
 * getters use that entry when the key has none.
 */
package com.browserstack.utils;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;

import java.util.HashMap;

import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * Static maps keyed by Integer and shared by all callers. Getters return the live maps, and
 * setters replace them outright. Entries are added, removed and looked up under one lock: parallel
 * tests change them on many threads at once.
 */
public class BrowserStackDriverMap {
  /**
   * Read once when the class loads; the framework checks in both add methods use this instance.
   */
  private static BrowserStackConfig config = BrowserStackConfig.getInstance();
  
  private static HashMap<Integer, RemoteWebDriver> driverMap = new HashMap<Integer, RemoteWebDriver>();
  
  private static HashMap<Integer, RemoteWebDriver> cucumberDriverMap = new HashMap<Integer, RemoteWebDriver>();
  
  private static HashMap<Integer, String> remoteServerUrlMap = new HashMap<Integer, String>();
  
  private static HashMap<Integer, TestNgCurrentRemoteWebdriver> testNgDriverMap = new HashMap<Integer, TestNgCurrentRemoteWebdriver>();
  
  private static HashMap<Integer, TestNgCurrentRemoteWebdriver> testNgCucumberDriverMap = new HashMap<Integer, TestNgCurrentRemoteWebdriver>();
  
  private static HashMap<Integer, String> sessionNameMap = new HashMap<Integer, String>();
  
  private static HashMap<Integer, String> staticWebDriverFlags = new HashMap<Integer, String>();
  
  public static HashMap<Integer, TestNgCurrentRemoteWebdriver> getTestNgCurrentRemoteWebdriverHashMap() {
    return testNgDriverMap;
  }
  
  /**
   * The given map becomes the live map itself, so later changes the caller makes to it show
   * through here.
   */
  public static void setTestNgCurrentRemoteWebdriverHashMap(HashMap<Integer, TestNgCurrentRemoteWebdriver> hashMap) {
    testNgDriverMap = hashMap;
  }
  
  public static synchronized void addToTestNgCurrentRemoteWebdriverHashMap(Integer key, TestNgCurrentRemoteWebdriver driver) {
    testNgDriverMap.put(key, driver);
    // Needs a non-null framework name, or contains throws NullPointerException. Each later add on
    // the same platform overwrites the platform-index entry.
    if (config.getFramework().contains("cucumber"))
      testNgCucumberDriverMap.put(UtilityMethods.getRunningPlatformIndex(), driver); 
  }
  
  public static synchronized void removeFromTestNgCurrentRemoteWebdriverHashMap(Integer key) {
    // Removes only the key entry; the platform-index fallback keeps the driver, so
    // getTestNGCucumberStaticDriver can still return it.
    testNgDriverMap.remove(key);
  }
  
  public static HashMap<Integer, RemoteWebDriver> getBrowserStackDriverMap() {
    return driverMap;
  }
  
  public static void setBrowserStackDriverMap(HashMap<Integer, RemoteWebDriver> hashMap) {
    driverMap = hashMap;
  }
  
  public static synchronized void addToBrowserStackDriverMap(Integer key, RemoteWebDriver driver) {
    driverMap.put(key, driver);
    // Every added driver is also handed to ObservabilitySeleniumUtilityMethods, whatever the
    // framework.
    ObservabilitySeleniumUtilityMethods.addToSerenity4DriverMap(driver);
    if (config.getFramework().contains("cucumber"))
      cucumberDriverMap.put(UtilityMethods.getRunningPlatformIndex(), driver); 
  }
  
  /**
   * Looks up by key first; if that is absent, returns the driver last added for the current
   * platform index, or null.
   */
  public static synchronized RemoteWebDriver getCucumberStaticDriver(Integer key) {
    RemoteWebDriver driver = driverMap.get(key);
    if (driver == null)
      driver = cucumberDriverMap.get(UtilityMethods.getRunningPlatformIndex()); 
    return driver;
  }
  
  public static synchronized TestNgCurrentRemoteWebdriver getTestNGCucumberStaticDriver(Integer key) {
    TestNgCurrentRemoteWebdriver driver = testNgDriverMap.get(key);
    if (driver == null)
      driver = testNgCucumberDriverMap.get(UtilityMethods.getRunningPlatformIndex()); 
    return driver;
  }
  
  public static synchronized void addToRemoteServerURLMap(Integer threadId, String remoteServerUrl) {
    remoteServerUrlMap.put(threadId, remoteServerUrl);
  }
  
  public static synchronized void removeFromRemoteServerURLMap(Integer threadId) {
    remoteServerUrlMap.remove(threadId);
  }
  
  public static synchronized String getRemoteServerURL(Integer threadId) {
    return remoteServerUrlMap.get(threadId);
  }
  
  public static synchronized void removeFromBrowserStackDriverMap(Integer key) {
    // The cucumber platform-index entry is left in place, so getCucumberStaticDriver can still
    // fall back to this driver.
    driverMap.remove(key);
  }
  
  public static synchronized void addToSessionNameMap(Integer key, String name) {
    sessionNameMap.put(key, name);
  }
  
  public static synchronized void removeFromSessionNameMap(Integer key) {
    sessionNameMap.remove(key);
  }
  
  public static synchronized String getSessionName(Integer key) {
    return sessionNameMap.get(key);
  }
  
  /**
   * Unknown keys default to "true", so only disableStaticWebDriver turns the flag off; the flags
   * are strings, not booleans.
   */
  public static synchronized String getStaticWebDriver(Integer key) {
    if (staticWebDriverFlags.get(key) != null)
      return staticWebDriverFlags.get(key); 
    return "true";
  }
  
  public static synchronized void enableStaticWebDriver(Integer key) {
    staticWebDriverFlags.put(key, "true");
  }
  
  public static synchronized void disableStaticWebDriver(Integer key) {
    staticWebDriverFlags.put(key, "false");
  }
}
