/*
 * Looks up a TurboScale grid by name with HTTP Basic auth, turns its details into WebDriver and
 * Playwright hub URLs, and switches on Local for trial grids as a side effect.
 * getTurboScaleHubUrls drives that flow in order: resolve the name, fetch the details, update the
 * Local options, then read the url and playwrightUrl fields. getTurboScaleBuildDetails separately
 * fetches the builds list and reports the first entry's id and dashboard link. Each request builds
 * its own client from the config singleton's proxy settings and credentials.
 */
package com.browserstack.utils;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;

/**
 * Helpers for TurboScale grids and builds on api.browserstack.com (the system property
 * browserstack.api.url points them elsewhere).
 */
public class AtsUtilityMethods {
  private static final Logger logger;
  private static final Logger stdoutLogger;
  
  static {
    logger = BrowserstackLoggerFactory.getLogger(AtsUtilityMethods.class);
    stdoutLogger = BrowserstackLoggerFactory.getLogger("stdoutPrinter");
  }
  
  /**
   * Returns the parsed JSON object, or an empty one when the body is empty. Any network, parse or
   * cast failure is logged at debug and rethrown wrapped in a RuntimeException, so callers see an
   * unchecked exception. gridName goes in as a single path segment, so OkHttp percent-encodes
   * characters such as '/' inside it.
   */
  public static JSONObject getTurboScaleGridDetails(String gridName) {
    BrowserStackConfig config = BrowserStackConfig.getInstance();
    OkHttpClient client = FunnelInstrumentation.getHttpClient(config.getProxySettings());
    String credentials = Credentials.basic(config.getUserName(), config.getAccessKey());
    HttpUrl url = HttpUrl.get(System.getProperty("browserstack.api.url", "https://api.browserstack.com")).newBuilder()
      .addPathSegment("automate-turboscale")
      .addPathSegment("v1")
      .addPathSegment("grids")
      .addPathSegment(gridName)
      .build();
    Request request = new Request.Builder()
      .url(url)
      .addHeader("Authorization", credentials)
      .addHeader("method", "GET")
      .build();
    try {
      Response response = client.newCall(request).execute();
      // The nested try closes the response on every path and attaches any close failure to the
      // original error as suppressed, as try-with-resources would.
      try {
        String responseBody = response.body().string();
        if (!responseBody.equals("")) {
          JSONParser parser = new JSONParser();
          JSONObject jsonObject = (JSONObject)parser.parse(responseBody);
          if (response != null)
            response.close(); 
          return jsonObject;
        } 
      } catch (Throwable throwable) {
        if (response != null)
          try {
            response.close();
          } catch (Throwable throwable1) {
            throwable.addSuppressed(throwable1);
          }  
        throw throwable;
      } 
      if (response != null)
        response.close(); 
    } catch (Throwable e) {
      logger.debug(String.format("ATS unable to get grid details - %s", e));
      throw new RuntimeException(e);
    } 
    return new JSONObject();
  }
  
  /**
   * Precedence: the BROWSERSTACK_TURBOSCALE_GRID_NAME system property first, then the gridName
   * option, then the fixed name NO_GRID_NAME_PASSED. A null gridOptions throws
   * NullPointerException once the property is absent.
   */
  public static String getTurboScaleGridName(HashMap<String, Object> gridOptions) {
    if (System.getProperty("BROWSERSTACK_TURBOSCALE_GRID_NAME") != null)
      return System.getProperty("BROWSERSTACK_TURBOSCALE_GRID_NAME"); 
    if (gridOptions.get("gridName") != null)
      return gridOptions.get("gridName").toString(); 
    return "NO_GRID_NAME_PASSED";
  }
  
  /**
   * A trial grid ("isTrialGrid": true) turns Local on, through its "customRepeaters" when it has them.
   */
  public static void updateLocalIfNeeded(JSONObject gridDetails) {
    // Boolean.TRUE.equals gives false for a missing key, for the string "true" and for any other
    // non-Boolean value.
    if (Boolean.TRUE.equals(gridDetails.get("isTrialGrid"))) {
      BrowserStackConfig config = BrowserStackConfig.getInstance();
      config.setBrowserstackLocal(true);
      HashMap<Object, Object> localRegionArguments = config.getBrowserStackLocalOptions();
      if (localRegionArguments == null)
        localRegionArguments = new HashMap<Object, Object>(); 
      HashMap<Object, Object> localOpts = new HashMap<Object, Object>();
      // These keys overwrite same-named entries in the existing Local options, and other existing
      // options are kept.
      localOpts.put("localIdentifier", "ats-repeater");
      localOpts.put("forceLocal", "true");
      JSONArray customRepeaters = (JSONArray)gridDetails.get("customRepeaters");
      StringBuilder joinedRepeaters = new StringBuilder();
      // Joins the repeaters with commas; for example, [a, b] becomes "a,b". A missing or empty
      // array gives an empty string.
      for (int i = 0; customRepeaters != null && i < customRepeaters.size(); i++) {
        joinedRepeaters.append(customRepeaters.get(i));
        if (i < customRepeaters.size() - 1)
          joinedRepeaters.append(","); 
      } 
      localOpts.put("custom-repeater", joinedRepeaters.toString());
      localRegionArguments.putAll(localOpts);
      logger.debug("ATS localOpts for trialGrid: " + localRegionArguments.toString());
      config.setBrowserStackLocalOptions(localRegionArguments);
    } 
  }
  
  /**
   * Missing fields become empty strings, and the Playwright value always gets "?caps=" appended;
   * an empty playwrightUrl, for example, yields just "?caps=". An exception inside the try,
   * including the wrapped one from the details lookup, is logged, and the map comes back empty.
   */
  public static HashMap<String, String> getTurboScaleHubUrls(HashMap<String, Object> gridOptions) {
    HashMap<String, String> turboScaleHubUrls = new HashMap<String, String>();
    String gridName = getTurboScaleGridName(gridOptions);
    try {
      String webDriverUrl, playwrightHubUrl;
      JSONObject gridDetails = getTurboScaleGridDetails(gridName);
      updateLocalIfNeeded(gridDetails);
      if (gridDetails.get("url") == null) {
        webDriverUrl = "";
      } else {
        webDriverUrl = gridDetails.get("url").toString();
      } 
      if (gridDetails.get("playwrightUrl") == null) {
        playwrightHubUrl = "";
      } else {
        playwrightHubUrl = gridDetails.get("playwrightUrl").toString();
      } 
      turboScaleHubUrls.put("atsHubUrl", webDriverUrl);
      turboScaleHubUrls.put("atsPlaywrightHubUrl", playwrightHubUrl.concat("?caps="));
    } catch (Exception e) {
      logger.error(String.format("ATS error in getting hub url", e));
      e.printStackTrace();
    } 
    return turboScaleHubUrls;
  }
  
  /**
   * Returns [hashedId, dashboardUrl] for the first entry of the builds array. It returns an empty
   * list when the config is null, the body is empty, builds is missing or empty, or any error
   * occurs; errors are logged at debug and not rethrown.
   */
  public static ArrayList<String> getTurboScaleBuildDetails() {
    ArrayList<String> buildDetails = new ArrayList<String>();
    BrowserStackConfig config = BrowserStackConfig.getInstance();
    if (config != null) {
      OkHttpClient client = FunnelInstrumentation.getHttpClient(config.getProxySettings());
      String credentials = Credentials.basic(config.getUserName(), config.getAccessKey());
      HttpUrl url = HttpUrl.get(System.getProperty("browserstack.api.url", "https://api.browserstack.com")).newBuilder()
        .addPathSegment("automate-turboscale")
        .addPathSegment("v1")
        .addPathSegment("builds.json")
        .build();
      Request request = new Request.Builder()
        .url(url)
        .addHeader("Authorization", credentials)
        .addHeader("Content-Type", "application/json")
        .addHeader("method", "GET")
        .build();
      try {
        Response response = client.newCall(request).execute();
        try {
          String responseBody = response.body().string();
          if (!responseBody.equals("")) {
            JSONParser parser = new JSONParser();
            JSONObject jsonObject = (JSONObject)parser.parse(responseBody);
            Object buildsValue = jsonObject.get("builds");
            // json-simple's JSONArray extends ArrayList and its JSONObject extends HashMap, so
            // parsed arrays and objects pass these checks and casts.
            if (buildsValue instanceof ArrayList && !((ArrayList)buildsValue).isEmpty()) {
              ArrayList<HashMap> builds = (ArrayList)buildsValue;
              HashMap build = builds.get(0);
              String buildHashedId = (String)build.get("hashed_id");
              // The dashboard link uses a fixed host and does not follow browserstack.api.url.
              String buildUrl = String.format("https://grid.browserstack.com/dashboard/builds/%s", buildHashedId);
              logger.info(String.format("View build on BrowserStack dashboard: %s", buildUrl));
              buildDetails.add(buildHashedId);
              buildDetails.add(buildUrl);
            } 
          } 
          if (response != null)
            response.close(); 
          return buildDetails;
        } catch (Throwable throwable) {
          if (response != null)
            try {
              response.close();
            } catch (Throwable throwable1) {
              throwable.addSuppressed(throwable1);
            }  
          throw throwable;
        } 
      } catch (Throwable e) {
        logger.debug(String.format("ATS unable to get build details - %s", e));
        return buildDetails;
      } 
    } 
    return buildDetails;
  }
}
