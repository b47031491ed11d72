/*
 * Manages an accessibility test run through HTTP calls to the accessibility API.
 * createAccessibilitySession posts the run details with Basic credentials. It stores the returned
 * scanner version, token and run id as JVM system properties, and getAccessibilityAuthData reads
 * them back. isAccessibilityAutomationSession and stopAccessibilitySession rely on that stored
 * token, so the run must be created first. Stopping sends a Bearer-authenticated PUT.
 * shouldScanTestForAccessibility decides per test from include and exclude tag lists in the
 * configuration, and every request goes through requestToAccessibility on one shared client.
 */
package com.browserstack.utils;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.logger.BrowserstackLoggerFactory;

import java.net.URL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Optional;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.testng.ITestResult;

public class AccessibilityUtilityMethods {
  /**
   * Built once when the class loads, from the proxy settings the config singleton holds at that
   * moment; it is never reassigned, so later proxy changes do not reach it.
   */
  private static OkHttpClient httpClient = FunnelInstrumentation.getHttpClient(BrowserStackConfig.getInstance().getProxySettings());
  private static final Logger stdoutLogger;
  private static final Logger logger;
  
  static {
    stdoutLogger = BrowserstackLoggerFactory.getLogger("stdoutPrinter");
    logger = BrowserstackLoggerFactory.getLogger(AccessibilityUtilityMethods.class);
  }
  
  /**
   * Expects the order scanner version, token, run id; a list with fewer than three entries throws
   * IndexOutOfBoundsException. As system properties, the values are visible to any code in the
   * same JVM.
   */
  public static void setAccessibilityAuthData(ArrayList<String> authData) {
    System.setProperty("ACCESSIBILITY_SCANNER_VERSION", authData.get(0));
    System.setProperty("ACCESSIBILITY_JWT_TOKEN", authData.get(1));
    System.setProperty("ACCESSIBILITY_TEST_RUN_ID", authData.get(2));
  }
  
  /**
   * Always returns three entries in the setter's order; an entry is null when its property was
   * never set, for example before a run was created.
   */
  public static ArrayList<String> getAccessibilityAuthData() {
    ArrayList<String> authData = new ArrayList<String>();
    authData.add(System.getProperty("ACCESSIBILITY_SCANNER_VERSION"));
    authData.add(System.getProperty("ACCESSIBILITY_JWT_TOKEN"));
    authData.add(System.getProperty("ACCESSIBILITY_TEST_RUN_ID"));
    return authData;
  }
  
  /**
   * True only when patching is enabled, accessibility is on and a non-empty token has been stored;
   * any exception is logged at debug and treated as false.
   */
  public static boolean isAccessibilityAutomationSession(BrowserStackConfig config) {
    try {
      if (!config.shouldPatch() || !config.isAccessibilitySession()) {
        return false;
      }
      String authToken = getAccessibilityAuthData().get(1);
      return !UtilityMethods.isNullOrEmpty(authToken);
    } catch (Throwable e) {
      logger.debug(String.format("Exception finding out if the session is an Accessibility session. Error: %s",
        e));
      return false;
    } 
  }
  
  /**
   * Sets BROWSERSTACK_TEST_ACCESSIBILITY_PLATFORM to "true" when any platform has an
   * "accessibility" capability equal to true. The returns only end the lambda call for the current
   * map entry, so iteration goes on. This method never sets the property back to false. A
   * non-Boolean value throws ClassCastException, which stops the loop and is logged at debug.
   */
  public static void checkAccessibilityPlatform(BrowserStackConfig config) {
    try {
      if (config.getPlatforms() != null && !config.getPlatforms().isEmpty()) {
        config.getPlatforms().forEach(platform -> platform.getCapabilities().forEach((key, value) -> {
              if (key.equals("accessibility")) {
                if ((Boolean)value) {
                  System.setProperty("BROWSERSTACK_TEST_ACCESSIBILITY_PLATFORM", "true");
                  return;
                } 
                return;
              } 
            }));
      }
    } catch (Throwable e) {
      logger.debug(String.format("Exception in checking if accessibility capability is specified for the platform. Error: %s", e));
    } 
  }
  
  public static void stopAccessibilitySession() {
    try {
      JSONObject endRun = new JSONObject();
      // Instant.toString gives ISO-8601 UTC text, and the epoch-millisecond round trip drops any
      // precision below milliseconds.
      endRun.put("endTime",
          Instant.ofEpochMilli(Instant.now().toEpochMilli()).toString());
      String authToken = getAccessibilityAuthData().get(1);
      // authToken is the full Authorization header value, so the "Bearer " scheme is prefixed
      // here; any HTTP or parse failure is logged below and not rethrown.
      requestToAccessibility("PUT", "Bearer " + authToken, 
          "test_runs/stop", endRun.toJSONString());
    } catch (Throwable e) {
      stdoutLogger.error("Exception while marking completion of BrowserStack Accessibility Automation Test Run", e);
    } 
  }
  
  /**
   * Does nothing but log an error unless both the username and the access key are non-null.
   */
  public static void createAccessibilitySession(BrowserStackConfig config) {
    String username = config.getUserName();
    String accessKey = config.getAccessKey();
    if (username != null && accessKey != null) {
      JSONObject testRun = new JSONObject();
      // A failure while building the payload is logged, and the partly filled payload is still
      // posted by the next block.
      try {
        // projectName and description become JSON null when capabilities are absent or lack the
        // key.
        testRun.put("projectName", (config.getCapabilities() != null && config.getCapabilities().get("projectName") != null) ? config.getCapabilities().get("projectName").toString() : null);
        testRun.put("buildName", UtilityMethods.getStaticBuildName(config));
        testRun.put("startTime", Instant.ofEpochMilli(Instant.now().toEpochMilli()).toString());
        testRun.put("description", (config.getCapabilities() != null && config.getCapabilities().get("buildDescription") != null) ? config.getCapabilities().get("buildDescription").toString() : null);
        JSONObject source = new JSONObject();
        String fwString = (config.getFramework() != null) ? config.getFramework() : "";
        String fw = "";
        // Known names get fixed casing; for example, "cucumber-testng" becomes "Cucumber-TestNG".
        switch (fwString.toLowerCase()) {
          case "testng":
            fw = "TestNG";
            break;
          case "cucumber-testng":
            fw = "Cucumber-TestNG";
            break;
          default:
            // Capitalises the first letter, e.g. "junit" becomes "Junit"; an empty framework stays empty.
            fw = fwString.isEmpty() ? fwString : fwString.substring(0, 1).toUpperCase() + fwString.substring(1);
            break;
        } 
        source.put("frameworkName", fw);
        source.put("frameworkVersion", config.getTestNGVersion());
        source.put("sdkVersion", Constants.JAVAAGENT_VERSION);
        testRun.put("source", source);
        HashMap<Object, Object> settingsData = new HashMap<Object, Object>();
        // The accessibility configuration is copied first, so a tag entry with the same key
        // overwrites it.
        settingsData.putAll(config.getAccessibilityConfiguration());
        settingsData.putAll(config.getAccessibilityTags());
        testRun.put("settings", settingsData);
        // An empty git or CI object, which prints as {}, is sent as null; each helper is called
        // twice here.
        testRun.put("versionControl", UtilityMethods.getGitInfo().toString().equals("{}") ? null : UtilityMethods.getGitInfo());
        testRun.put("ciInfo", UtilityMethods.getCiInfo().toString().equals("{}") ? null : UtilityMethods.getCiInfo());
        JSONObject hostInfo = new JSONObject();
        hostInfo.put("hostname", UtilityMethods.getHostName());
        hostInfo.put("platform", System.getProperty("os.name"));
        // os.type is not among the standard JVM properties, so it is null unless something else
        // sets it.
        hostInfo.put("type", System.getProperty("os.type"));
        hostInfo.put("version", System.getProperty("os.version"));
        hostInfo.put("arch", System.getProperty("os.arch"));
        testRun.put("hostInfo", hostInfo);
        testRun.put("browserstackAutomation", config.shouldPatch());
      } catch (Throwable e) {
        stdoutLogger.error(String.format("Exception while creating test run for BrowserStack Accessibility Automation: %s", e.toString()));
      } 
      try {
        // Basic auth encodes "username:accessKey" in Base64, taking the bytes in the platform
        // default charset.
        String responseBody = requestToAccessibility("POST", 
            "Basic " + Base64.getEncoder().encodeToString((username + ':' + accessKey).getBytes()), 
            "test_runs", testRun.toJSONString());
        JSONParser parser = new JSONParser();
        JSONObject json = (JSONObject)parser.parse(responseBody);
        ArrayList<String> authData = new ArrayList<String>();
        // authData reaches size 3 only when success is true and all three fields are present. A
        // success that lacks a field stores nothing and logs nothing. A missing success key makes
        // the Boolean unboxing throw NullPointerException, which the catch below logs.
        if ((Boolean)json.get("success")) {
          JSONObject data = (JSONObject)json.get("data");
          if (data.get("scannerVersion") != null)
            authData.add(data.get("scannerVersion").toString()); 
          if (data.get("accessibilityToken") != null)
            authData.add(data.get("accessibilityToken").toString()); 
          if (data.get("id") != null)
            authData.add(data.get("id").toString()); 
        } 
        if (authData.size() == 3) {
          setAccessibilityAuthData(authData);
        } else if (!(Boolean)json.get("success")) {
          stdoutLogger.error(String.format("Exception while creating test run for BrowserStack Accessibility Automation: %s", json.get("message")));
          // Only this exact message also prints the server's errors detail.
          if (json.get("message").equals("Invalid configuration passed."))
            stdoutLogger.error(String.valueOf(json.get("errors"))); 
        } 
      } catch (Throwable e) {
        stdoutLogger.error(String.format("Exception while creating test run for BrowserStack Accessibility Automation: Error: %s", e.toString()));
      } 
      // This runs even after a failed request, so these options get whatever auth values were
      // stored earlier, possibly null.
      config.accessibilityOptions.put("authToken", getAccessibilityAuthData().get(1));
      config.accessibilityOptions.put("scannerVersion", getAccessibilityAuthData().get(0));
    } else {
      stdoutLogger.error("Exception while creating test run for BrowserStack Accessibility Automation: Missing BrowserStack credentials.");
    } 
  }
  
  /**
   * Only POST and PUT attach the body; any other method leaves OkHttp's default GET. The base URL
   * can be overridden through browserstack.accessibility.url, and path is appended directly, so
   * the base must end with a slash. The raw body is returned whatever the HTTP status.
   */
  public static String requestToAccessibility(String method, String authToken, String path, String data) throws Exception {
    if (UtilityMethods.isNullOrEmpty(authToken))
      throw new Exception("Missing authentication token"); 
    RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), data);
    Request.Builder builder = new Request.Builder()
      .url(System.getProperty("browserstack.accessibility.url", "https://accessibility.browserstack.com/api/") + path)
      .addHeader("Content-Type", "application/json")
      .addHeader("Authorization",authToken)
      .addHeader("Accept", "application/json");
    if (method.equals("POST")) {
      builder = builder.post(body);
    } else if (method.equals("PUT")) {
      builder = builder.put(body);
    } 
    Request request = builder.build();
    Response response = httpClient.newCall(request).execute();
    return response.body().string();
  }
  
  /**
   * Returns false for a null result, for any exception, and for a test outside the tag scope. Tags
   * start as the TestNG groups and are wholly replaced by the Cucumber tags when the current
   * thread has Cucumber data.
   */
  public static Boolean shouldScanTestForAccessibility(BrowserStackConfig config, ITestResult result) {
    Boolean defaultValue = false;
    try {
      if (result == null)
        return defaultValue; 
      ArrayList<String> testTags = new ArrayList<String>(Arrays.asList(result.getMethod().getGroups()));
      CucumberContainer cucumberData = CurrentCucumberDataMap.currentCucumberTestData.get();
      if (cucumberData != null) {
        testTags = cucumberData.getTags();
      } 
      ArrayList<String> includeTagsInTestingScope = Optional.<ArrayList>ofNullable(
          (ArrayList)config.getAccessibilityTags().get("includeTagsInTestingScope"))
        .orElse(new ArrayList());
      ArrayList<String> excludeTagsInTestingScope = (ArrayList<String>)config.getAccessibilityTags().get("excludeTagsInTestingScope");
      // An empty include list lets every test through; otherwise a test needs at least one
      // included tag. Exclusion is checked next, so a tag in both lists excludes. Example: tags
      // [smoke] with include [smoke] and exclude [slow] gives true, and tags [smoke, slow] give
      // false.
      if (!includeTagsInTestingScope.isEmpty() && Collections.disjoint(testTags, includeTagsInTestingScope))
        return false; 
      if (excludeTagsInTestingScope != null && !Collections.disjoint(testTags, excludeTagsInTestingScope))
        return false;
      return true;
    } catch (Throwable e) {
      stdoutLogger.debug(String.format("Error while validating test case for accessibility before scanning. Error: %s", e.toString()));
      return defaultValue;
    } 
  }
  
  /**
   * Requires both a URL the parser accepts and valid URI syntax. Null, an unknown protocol or an
   * illegal character such as a space gives false.
   */
  public static boolean isValidURL(String urlString) {
    try {
      URL url = new URL(urlString);
      url.toURI();
      return true;
    } catch (Exception e) {
      return false;
    } 
  }
}
