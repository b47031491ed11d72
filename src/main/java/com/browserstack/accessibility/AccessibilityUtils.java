/*
 * Fetches accessibility scan results and a results summary from the page under test during a
 * BrowserStack Accessibility Automation session. Each public getter first checks the shared config
 * and the driver, then runs a script built by a private helper through JavascriptExecutor. The
 * script asks the page for data by dispatching a custom window event and resolves with whatever
 * arrives on a matching response event. A failed check or a WebDriverException yields an empty
 * collection rather than an exception.
 */
package com.browserstack.accessibility;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.AccessibilitySeleniumUtilityMethods;
import com.browserstack.utils.AccessibilityUtilityMethods;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.slf4j.Logger;

public class AccessibilityUtils {

    /**
     * Shared config that both getters consult to decide whether the current run is an
     * Accessibility Automation session.
     */
    private static BrowserStackConfig config = BrowserStackConfig.getInstance();
    private static final Logger logger = BrowserstackLoggerFactory.getLogger("stdoutPrinter");

    /**
     * @param driver WebDriver reference
     * @return ArrayList&lt;Map&lt;String, Object&gt;&gt; of accessibility results, empty if none are available
     */
    public static ArrayList<Map<String, Object>> getResults(WebDriver driver) {
        // Both the session check and the driver compatibility check must pass; if either fails, an
        // empty list is returned instead of running the script.
        if (!AccessibilityUtilityMethods.isAccessibilityAutomationSession(config)
                || !AccessibilitySeleniumUtilityMethods.isDriverCompatibleForAccessibility((RemoteWebDriver) driver, Boolean.FALSE))
        {
            logger.warn("Not an Accessibility Automation session, cannot retrieve Accessibility results.");
            return new ArrayList<>();
        }

        try {
            // The script returns a Promise, and executeScript waits for its resolved value; the
            // unchecked cast relies on the page sending back a list of maps.
            return (ArrayList<Map<String, Object>>) ((JavascriptExecutor) driver).executeScript(getResultsScript());
        } catch (WebDriverException e) {
            logger.error("No accessibility results was found.");
            return new ArrayList<>();
        }
    }

    /**
     * @param driver WebDriver reference
     * @return Map&lt;String, Object&gt; accessibility results summary, empty if none is available
     */
    public static Map<String, Object> getResultsSummary(WebDriver driver) {
        if (!AccessibilityUtilityMethods.isAccessibilityAutomationSession(config)
                || !AccessibilitySeleniumUtilityMethods.isDriverCompatibleForAccessibility((RemoteWebDriver) driver, Boolean.FALSE)) {
            logger.warn("Not an Accessibility Automation session, cannot retrieve Accessibility results summary.");
            return new HashMap<>();
        }

        try {
            return (Map<String, Object>) ((JavascriptExecutor) driver).executeScript(getSummaryScript());
        } catch (WebDriverException e) {
            logger.error("No accessibility summary was found.");
            return new HashMap<>();
        }
    }

    /**
     * Builds a script that sends a request event and resolves with the detail.data of the response
     * event.
     */
    private static String getResultsScript() {
        final StringBuilder sb = new StringBuilder();
        sb.append("return new Promise(function (resolve, reject) {\n");
        sb.append("try {\n");
        sb.append("const event = new CustomEvent('%s');\n");
        sb.append("const fn = function (event) {\n");
        sb.append("window.removeEventListener('%s', fn);\n");
        sb.append("resolve(event.detail.data);\n};\n");
        // The listener is registered before the event is dispatched, so a response sent
        // synchronously during dispatch is still caught; it removes itself on first use so
        // repeated calls do not stack handlers.
        sb.append("window.addEventListener('%s', fn);\n");
        sb.append("window.dispatchEvent(event);\n");
        sb.append("} catch {\n");
        // A rejected Promise surfaces in Java as a WebDriverException, which the caller turns into
        // an empty result.
        sb.append("reject();\n");
        sb.append("}\n");
        sb.append("});\n");

        // The placeholders are filled in order: the request event name, then the response event
        // name twice, once for removeEventListener and once for addEventListener.
        return String.format(sb.toString(), "A11Y_TAP_GET_RESULTS", "A11Y_RESULTS_RESPONSE", "A11Y_RESULTS_RESPONSE");
    }

    private static String getSummaryScript() {
        final StringBuilder sb = new StringBuilder();
        sb.append("return new Promise(function (resolve, reject) {\n");
        sb.append("try {\n");
        sb.append("const event = new CustomEvent('%s');\n");
        sb.append("const fn = function (event) {\n");
        sb.append("window.removeEventListener('%s', fn);\n");
        // Same handshake as the results script, but it resolves with the summary field instead of
        // the data field.
        sb.append("resolve(event.detail.summary);\n");
        sb.append("};\n");
        sb.append("window.addEventListener('%s', fn);\n");
        sb.append("window.dispatchEvent(event);\n");
        sb.append("} catch {\n");
        sb.append("reject();\n");
        sb.append("}\n");
        sb.append("});");

        return String.format(sb.toString(), "A11Y_TAP_GET_RESULTS_SUMMARY", "A11Y_RESULTS_SUMMARY_RESPONSE", "A11Y_RESULTS_SUMMARY_RESPONSE");
    }


}
