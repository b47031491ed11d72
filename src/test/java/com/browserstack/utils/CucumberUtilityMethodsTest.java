/*
 * Checks how CucumberUtilityMethods renames reporter targets, records them, and deletes report
 * files. The config path is set before the test runs. One test first checks index-based renaming
 * and the "json" entry in the reporters map of UtilityMethods. It then checks that inputs without
 * an extension, and the usage plugin, come back unchanged. Finally it checks per-thread renaming
 * for a formatter class and the removal of all but the first report in a list.
 */
package com.browserstack.utils;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

import io.cucumber.core.plugin.JsonFormatter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.testng.annotations.Test;

public class CucumberUtilityMethodsTest {
    static {
        // A static initializer sets the property when the class loads, so it is in place before
        // the test method calls into the utilities.
        System.setProperty("browserstack.config", "src/test/resources/cucumber-settings.yml");
    }

    @Test
    public void reporterFilesAreRenamedRecordedAndCleanedUp() throws Exception {
        String renamed = CucumberUtilityMethods.updateReporterFile("json:target/reports/cucumber.json");
        // "-0" goes in before ".json", so this is index 0 for the first renamed reporter.
        assertEquals(renamed, "json:target/reports/cucumber-0.json");
        // The map keeps the original target first and the renamed one second, under the plugin
        // name before the colon.
        assertEquals(UtilityMethods.getReportersMap().get("json"),
                Arrays.asList("json:target/reports/cucumber.json", "json:target/reports/cucumber-0.json"));
        assertEquals(CucumberUtilityMethods.updateReporterFile("no-extension"), "no-extension");
        assertEquals(CucumberUtilityMethods.updateReporterFile("usage:target/usage.txt"), "usage:target/usage.txt");

        Thread current = Thread.currentThread();
        String parallel = CucumberUtilityMethods.updateReporterFile(JsonFormatter.class, "target/reports/run.json");
        // The thread id and name go in before the extension; thread 1 named "main" gives
        // "run-1-main.json".
        assertEquals(parallel, "target/reports/run-" + current.getId() + "-" + current.getName() + ".json");

        File folder = Files.createTempDirectory("reports").toFile();
        ArrayList<String> reports = new ArrayList<String>();
        for (String name : new String[]{"first.json", "second.json", "third.json"}) {
            File report = new File(folder, name);
            assertTrue(report.createNewFile());
            reports.add(report.getPath());
        }
        CucumberUtilityMethods.deleteCucumberJSONReports(reports);
        // The first listed report survives while every later one is deleted.
        assertTrue(new File(reports.get(0)).exists());
        assertFalse(new File(reports.get(1)).exists());
        assertFalse(new File(reports.get(2)).exists());
    }
}
