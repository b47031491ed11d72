package com.browserstack.utils;

import org.json.simple.JSONObject;
import org.openqa.selenium.remote.RemoteWebDriver;

public class SeleniumMethodUtils {

    /** Adds an annotation at the given level to the remote session through the grid. */
    @SuppressWarnings("unchecked")
    public static void annotateTest(String text, String level, RemoteWebDriver driver) {
        JSONObject arguments = new JSONObject();
        arguments.put("data", text);
        arguments.put("level", level);
        JSONObject command = new JSONObject();
        command.put("action", "annotate");
        command.put("arguments", arguments);
        driver.executeScript("browserstack_executor: " + command.toJSONString());
    }

    /** The session name recorded for this thread, or null. */
    public static String getCurrentRunningSessionName() {
        return BrowserStackDriverMap.getSessionName((int) Thread.currentThread().getId());
    }
}
