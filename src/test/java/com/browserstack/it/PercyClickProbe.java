package com.browserstack.it;

import org.openqa.selenium.By;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.annotations.Test;

/** Run under the agent by PercyClickIT: a click on a page's button, then the driver quits. */
public class PercyClickProbe {

    @Test
    public void clickTheButton() throws Exception {
        RemoteWebDriver driver = HubDrivers.windowsChrome();
        driver.get("data:text/html,<button id='go'>Go</button>");
        driver.findElement(By.id("go")).click();
        driver.quit();
    }
}
