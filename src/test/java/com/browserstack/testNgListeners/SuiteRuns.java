/*
 * Builds one XmlSuite with an XmlTest per given name, each holding the SuiteProbe class. It runs
 * that suite with a new TestNG and returns the lines SuiteProbe recorded, sorted.
 */
package com.browserstack.testNgListeners;

import com.browserstack.it.SuiteProbe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.testng.TestNG;
import org.testng.xml.XmlClass;
import org.testng.xml.XmlSuite;
import org.testng.xml.XmlTest;

/** Runs a TestNG suite of SuiteProbe tests with these names, as TestNG runs a user's suite. */
class SuiteRuns {
    static List<String> run(String... testNames) {
        XmlSuite suite = new XmlSuite();
        suite.setName("suite");
        for (String name : testNames) {
            XmlTest test = new XmlTest(suite);
            test.setName(name);
            test.setXmlClasses(Arrays.asList(new XmlClass(SuiteProbe.class)));
        }
        // Clears the shared list first so lines from earlier runs in the same JVM are not
        // returned.
        SuiteProbe.runs.clear();
        // false turns off TestNG's default listeners, so no reports are written.
        TestNG testng = new TestNG(false);
        testng.setXmlSuites(Collections.singletonList(suite));
        testng.run();
        List<String> runs = new ArrayList<String>(SuiteProbe.runs);
        // Sorted because tests on parallel threads may record their lines in any order.
        Collections.sort(runs);
        return runs;
    }
}
