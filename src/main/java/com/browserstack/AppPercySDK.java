package com.browserstack;

import io.appium.java_client.AppiumDriver;

/** Percy snapshots of app sessions: the Percy CLI takes them through the same session endpoint. */
public class AppPercySDK {

    public static void screenshot(AppiumDriver driver, String name) throws Exception {
        PercySDK.screenshot(driver, name);
    }
}
