package com.browserstack.it;

import io.cucumber.testng.AbstractTestNGCucumberTests;
import io.cucumber.testng.CucumberOptions;

/** The cucumber-testng runner CucumberIT runs under the agent. */
@CucumberOptions(features = "src/test/resources/features", glue = "com.browserstack.it.steps",
        plugin = "com.browserstack.cucumberListeners.BrowserStackCucumberPlugin")
public class ShopRunner extends AbstractTestNGCucumberTests {
}
