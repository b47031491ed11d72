/*
 * Connects Cucumber step results to the remote browser session and renames reporter output files.
 * The step listeners look up the current thread's TestNgCurrentRemoteWebdriver in
 * BrowserStackDriverMap and annotate the session when patching is enabled. A failed step always
 * sets the status to "failed", while "passed" is set only when no status exists yet, so a failure
 * is kept. The reporter helpers give file names a per-thread or per-platform suffix and record the
 * original and renamed names in UtilityMethods' reporters map. deleteCucumberJSONReports later
 * removes every recorded name except the first, and testStepStartedListener renames the session
 * when the scenario name changes.
 */
package com.browserstack.utils;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.config.JavaProperties;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.logger.BrowserstackLoggerFactory;

import io.cucumber.plugin.Plugin;
import io.cucumber.plugin.event.PickleStepTestStep;
import io.cucumber.plugin.event.TestStepFinished;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.io.FilenameUtils;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.slf4j.Logger;

/**
 * @hidden
 */
public class CucumberUtilityMethods {
    private final static Logger logger = BrowserstackLoggerFactory.getLogger(CucumberUtilityMethods.class);

    /* Annotates the session with the result of a finished step event */
    public static void testStepFinishedListener(TestStepFinished event) {
        // Nothing happens until the driver map exists; the driver is looked up by the current
        // thread id cast to int.
        if (BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap() != null) {
            TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver = BrowserStackDriverMap.getTestNGCucumberStaticDriver(((int) Thread.currentThread().getId()));
            if (testNgCurrentRemoteWebdriver != null) {
                if (event.getTestStep() instanceof PickleStepTestStep) {
                    RemoteWebDriver remoteWebDriver = testNgCurrentRemoteWebdriver.getRemoteWebDriver();
                    PickleStepTestStep testStep = (PickleStepTestStep) event.getTestStep();
                    try {

                        // Only FAILED and PASSED results act; every other status is ignored. When
                        // the error has no message, its toString is used, and newlines are
                        // flattened so the annotation stays on one line.
                        if (event.getResult().getStatus().toString().equals("FAILED") && remoteWebDriver != null && testStep != null) {

                            String errorMessage = Objects.toString(event.getResult().getError().getMessage(), event.getResult().getError().toString()).replaceAll("\n", " ");
                            String step = testStep.getStep().getText() + " - " + errorMessage;
                            if (BrowserStackConfig.getInstance().shouldPatch()) {
                                SeleniumMethodUtils.annotateTest(step, "error", remoteWebDriver);
                            }
                            testNgCurrentRemoteWebdriver.addSessionErrorMessage(errorMessage);
                            // Set without checking, so a failure overrides a "passed" recorded by
                            // an earlier step.
                            testNgCurrentRemoteWebdriver.setSessionStatus("failed");

                        } else if (event.getResult().getStatus().toString().equals("PASSED") && remoteWebDriver != null && testStep != null) {

                            String step = testStep.getStep().getText() + " - Passed";
                            if (BrowserStackConfig.getInstance().shouldPatch()) {
                                SeleniumMethodUtils.annotateTest(step, "info", remoteWebDriver);
                            }
                            // Only fills an empty status, so an earlier "failed" is never turned
                            // back to passed.
                            if (testNgCurrentRemoteWebdriver.getSessionStatus() == null)
                                testNgCurrentRemoteWebdriver.setSessionStatus("passed");

                        }
                    } catch (Throwable t) {

                    }
                }
            }
        }
    }
    
    /* Annotates the session with the result of a finished step given as plain values */
    public static void testStepFinishedListener(String status, String errorMessage, String stepText) {
        if (BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap() != null) {
            TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver = BrowserStackDriverMap.getTestNGCucumberStaticDriver(((int) Thread.currentThread().getId()));

            if (testNgCurrentRemoteWebdriver != null) {
                RemoteWebDriver remoteWebDriver = testNgCurrentRemoteWebdriver.getRemoteWebDriver();
                try {

                    // Status is compared ignoring case. A failed step with a null errorMessage
                    // matches neither branch and changes nothing.
                    if (status.equalsIgnoreCase("Failed") && remoteWebDriver != null && errorMessage != null && stepText != null) {

                        errorMessage = errorMessage.replaceAll("\n", " ");
                        String step = stepText + " - " + errorMessage;
                        if (BrowserStackConfig.getInstance().shouldPatch()) {
                            SeleniumMethodUtils.annotateTest(step, "error", remoteWebDriver);
                        }
                        testNgCurrentRemoteWebdriver.addSessionErrorMessage(errorMessage);
                        testNgCurrentRemoteWebdriver.setSessionStatus("failed");

                    } else if (status.equalsIgnoreCase("Passed") && remoteWebDriver != null && stepText != null) {

                        String step = stepText + " - Passed";
                        if (BrowserStackConfig.getInstance().shouldPatch()) {
                            SeleniumMethodUtils.annotateTest(step, "info", remoteWebDriver);
                        }
                        if (testNgCurrentRemoteWebdriver.getSessionStatus() == null)
                            testNgCurrentRemoteWebdriver.setSessionStatus("passed");

                    }
                } catch (Throwable t) {

                }

            }
        }
    }

    /**
     * Common function to update reporter file name
     * @param argument reporter file name
     * @param reporterFormat reporter format
     * @param concurrencyEnabled checks for parallel execution
     * @return updated reporter file name
     */
    public static String getUpdatedFileName(String argument, String reporterFormat, boolean concurrencyEnabled) {
        // Falls back to the original argument if anything throws.
        String modifiedArgument = argument;
        try {
            String extension = FilenameUtils.getExtension(argument);
            String fileNameWithoutExtension = UtilityMethods.getFileName(argument, extension);
            String newFileName;
            // Example: "target/report.json" becomes "target/report-<threadId>-<threadName>.json"
            // when concurrency is on, and "target/report-<platformIndex>.json" when it is off.
            if (concurrencyEnabled) {
                newFileName = fileNameWithoutExtension + "-" + Thread.currentThread().getId() + "-" + Thread.currentThread().getName();
            } else {
                newFileName = fileNameWithoutExtension + "-" + UtilityMethods.getRunningPlatformIndex();
            }
            // Replaces every occurrence of "name.ext" in the argument, which also covers paths
            // that include directories.
            modifiedArgument = argument.replace(String.join(".", fileNameWithoutExtension, extension), String.join(".", newFileName, extension));
            // Locks on UtilityMethods.class so parallel threads do not each create the first list
            // for a format. The first entry of each list is the unmodified argument, and
            // deleteCucumberJSONReports keeps it.
            synchronized (UtilityMethods.class) {
                if (UtilityMethods.getReportersMap().get(reporterFormat) == null) {
                    ArrayList<String> reporters = new ArrayList<String>();
                    reporters.add(argument);
                    UtilityMethods.getReportersMap().put(reporterFormat, reporters);
                }
                UtilityMethods.getReportersMap().get(reporterFormat).add(modifiedArgument);
            }
        } catch (Throwable t) {
            logger.debug("Error in getting updated cucumber reporter file name {}", t.toString());
        }
        return modifiedArgument;
    }

    /**
     * Creates/updates reporter file name (in case parallel execution is enabled) along with saving them also in the reporters map for post processing
     * @param format cucumber plugin class
     * @param argument reporter file name
     * @return updated reporter file name
     */
    public static String updateReporterFile(Class<? extends Plugin> format, String argument) {
        // Formats are matched by simple class name, ignoring case, and all of them use the
        // per-thread suffix. Null inputs and other formats are returned unchanged.
        if (argument != null && format != null) {
            if (format.getSimpleName().equalsIgnoreCase("JsonFormatter")) {
                return getUpdatedFileName(argument, "json", true);
            } else if (format.getSimpleName().equalsIgnoreCase("PrettyFormatter")) {
                return getUpdatedFileName(argument, "pretty", true);
            } else if (format.getSimpleName().equalsIgnoreCase("HtmlFormatter")) {
                try {
                    String classpath = JavaProperties.getClassPath();
                    String currentVersion = UtilityMethods.getJarVersion(classpath, "cucumber-core");
                    // The HTML file name is left as given when isComparableVersionSmall returns
                    // true for the cucumber-core jar version against "5.7.0". An error while
                    // reading the version falls through to renaming.
                    if (UtilityMethods.isComparableVersionSmall(currentVersion, "5.7.0")) return argument;
                }
                catch (Throwable t) {
                    // return original argument for HtmlFormatter
                    logger.debug("Error in returning original argument for HtmlFormatter {}", t.toString());
                }
                return getUpdatedFileName(argument, "html", true);
            } else if (format.getSimpleName().equalsIgnoreCase("RerunFormatter")) {
                return getUpdatedFileName(argument, "rerun", true);
            } else if (format.getSimpleName().equalsIgnoreCase("MessageFormatter")) {
                return getUpdatedFileName(argument, "message", true);
            }
            else return argument;
        }
        return argument;
    }

    /**
     * Updates reporter name for other non-plugin reporters in cucumber framework (non-parallel execution)
     * @param argument reporter argument
     * @return updated reporter file name, or the argument itself if it has no extension
     */
    public static String updateReporterFile(String argument) {
        String extension = FilenameUtils.getExtension(argument);
        // Arguments with no extension are returned unchanged.
        if (extension == null || extension.isEmpty()) return argument;
        // A one-element array is used because the lambda can only change a value through an
        // effectively final holder. Its emptiness check means the first matching formatter prefix
        // wins, and that match uses the per-platform suffix.
        String[] modifiedArgument = new String[]{""};
        Arrays.stream(Constants.CUCUMBER_REPORTER_LIST).forEach((formatter -> {
            if (argument.startsWith(formatter) && modifiedArgument[0].isEmpty()) {
                modifiedArgument[0] = getUpdatedFileName(argument, formatter, false);
            }
        }));
        return modifiedArgument[0].isEmpty() ? argument : modifiedArgument[0];
    }

    public static void testStepStartedListener(String sessionName) {
        try {
            TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver = BrowserStackDriverMap.getTestNGCucumberStaticDriver(((int) Thread.currentThread().getId()));
            if (testNgCurrentRemoteWebdriver != null) {
                // Renames only when no name is set yet or the name differs ignoring case, and only
                // when a remote driver exists and patching is enabled; errors are swallowed.
                if (testNgCurrentRemoteWebdriver.getSessionName() == null || !testNgCurrentRemoteWebdriver.getSessionName().equalsIgnoreCase(sessionName)) {
                    if (testNgCurrentRemoteWebdriver.getRemoteWebDriver() != null && BrowserStackConfig.getInstance().shouldPatch()) testNgCurrentRemoteWebdriver.updateSessionName(sessionName);
                }
            }
        } catch (Throwable t) {

        }
    }

    /**
     * Deletes created cucumber json reports before ending the test execution
     * @param filenameArray report file names; the first entry is kept
     */
    public static void deleteCucumberJSONReports(ArrayList<String> filenameArray) {
        try {
            // Returns early unless the framework is "cucumber-testng"; when there is no config
            // instance, deletion goes ahead.
            if (BrowserStackConfig.getInstance() != null && !BrowserStackConfig.getInstance().getFramework().equals("cucumber-testng")) return;
            if (!UtilityMethods.isNullOrEmpty(filenameArray)) {
                // Starts at index 1 to keep the first entry, which getUpdatedFileName records as
                // the original file name.
                for (int i=1; i<filenameArray.size(); i++) {
                    Path path = Paths.get(filenameArray.get(i));
                    File f = new File(filenameArray.get(i));
                    if (f.exists()) {
                        Files.deleteIfExists(path);
                    }
                }
            }
        } catch (Throwable t) {
            // The catch wraps the whole loop, so an error on one file skips the files after it.
            logger.debug("Error in deleting cucumber json reports in shutdown hook - {}", t.toString());
        }
    }
}
