package com.browserstack.config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Constants {
    public static final String JAVAAGENT_VERSION = "1.0.0";

    /** Loggers whose level setLoggingLevel changes: every class logger under com.browserstack, and the console printer. */
    public static final String[] SDK_INTERNAL_LOGGERS = {"com.browserstack", "stdoutPrinter"};

    /** Driver and element methods after which the page may have changed (or is gone), so deferred Percy captures are taken before them. */
    public static final Set<String> DOM_CHANGING_METHODS_SET = new HashSet<String>(Arrays.asList(
            "get", "click", "sendKeys", "submit", "clear", "back", "forward", "refresh", "close", "quit"));

    /** Cucumber plugin names whose output file is renamed per platform. */
    public static final String[] CUCUMBER_REPORTER_LIST = {"json", "html", "junit", "rerun", "pretty", "message", "testng"};

    public static final String[] CUCUMBER_JAVA_STEP_KEYWORDS = {"Given", "When", "Then", "And", "But", "*"};
}
