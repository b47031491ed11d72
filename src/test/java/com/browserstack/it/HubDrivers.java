package com.browserstack.it;

import java.net.URL;

import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

/** Drivers of the runs under the agent: a Windows Chrome 120 session of the hub stand-in (hub.url), on the hub's page. */
public class HubDrivers {
    public static RemoteWebDriver windowsChrome() throws Exception {
        MutableCapabilities caps = new MutableCapabilities();
        caps.setCapability("browserName", "chrome");
        caps.setCapability("browserVersion", "120");
        caps.setCapability("platformName", "windows");
        RemoteWebDriver driver = new RemoteWebDriver(new URL(System.getProperty("hub.url")), caps);
        driver.get(System.getProperty("hub.url"));
        return driver;
    }
}
