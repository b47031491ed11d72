/*
 * Finds which test frameworks are on the classpath and reduces them to one framework label.
 * getAllFWDependencies looks for Cucumber, Serenity, Selenide and JBehave jars, trying a
 * slash-separated group path first and a dotted one second, and adds TestNG and JUnit from the
 * versions BrowserStackConfig reports. The list is built once and cached. getAutoDetectedFramework
 * chooses a runner (junit5, then junit4, then testng) and an engine (serenity, then selenide, then
 * jbehave, then cucumber) and combines them into one label.
 */
package com.browserstack.utils;

import com.browserstack.BrowserStackJavaAgent;
import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.JavaProperties;
import com.browserstack.logger.BrowserstackLoggerFactory;

import java.util.ArrayList;

import org.slf4j.Logger;

/**
 * @hidden
 */
public class FrameworkDetectionUtils {
    private final static Logger logger = BrowserstackLoggerFactory.getLogger(FrameworkDetectionUtils.class);
    /**
     * Null means the list has not been built; after the first call the same list is returned.
     */
    private static ArrayList<String> allFWDependencies = null;

    public static ArrayList<String> getAllFWDependencies() {
        if (allFWDependencies != null) return allFWDependencies;
        // Assigned before any probing, so if a probe throws, the partial list stays cached and is
        // returned by later calls.
        allFWDependencies = new ArrayList<String>();
        try {
            String classPath = JavaProperties.getClassPath();
            String dependencyVersion;

            dependencyVersion = BrowserStackJavaAgent.getDependencyJarVersion(classPath, UtilityMethods.getSystemIndependentPath("io", "cucumber", "cucumber-java"), "io/cucumber/cucumber-java");
            // An empty result from the slash-separated lookup triggers the dotted group form; a
            // non-empty version from either adds the framework.
            if (dependencyVersion.isEmpty()) {
                dependencyVersion = BrowserStackJavaAgent.getDependencyJarVersion(classPath, UtilityMethods.getSystemIndependentPath("io.cucumber", "cucumber-java"), "io.cucumber/cucumber-java");
            }
            if (!UtilityMethods.isNullOrEmpty(dependencyVersion)) {
                allFWDependencies.add("cucumber");
            }

            dependencyVersion = BrowserStackJavaAgent.getDependencyJarVersion(classPath, UtilityMethods.getSystemIndependentPath("net", "serenity-bdd", "serenity-core"), "net/serenity-bdd/serenity-core");
            if (dependencyVersion.isEmpty()) {
                dependencyVersion = BrowserStackJavaAgent.getDependencyJarVersion(classPath, UtilityMethods.getSystemIndependentPath("net.serenity-bdd", "serenity-core"), "net.serenity-bdd/serenity-core");
            }
            if (!UtilityMethods.isNullOrEmpty(dependencyVersion)) {
                allFWDependencies.add("serenity");
            }

            dependencyVersion = BrowserStackJavaAgent.getDependencyJarVersion(classPath, UtilityMethods.getSystemIndependentPath("com", "codeborne", "selenide"), "com/codeborne/selenide");
            if (dependencyVersion.isEmpty()) {
                dependencyVersion = BrowserStackJavaAgent.getDependencyJarVersion(classPath, UtilityMethods.getSystemIndependentPath("com.codeborne", "selenide"), "com.codeborne/selenide");
            }
            if (!UtilityMethods.isNullOrEmpty(dependencyVersion)) {
                allFWDependencies.add("selenide");
            }

            dependencyVersion = BrowserStackJavaAgent.getDependencyJarVersion(classPath, UtilityMethods.getSystemIndependentPath("org", "jbehave", "jbehave-core"), "org/jbehave/jbehave-core");
            if (dependencyVersion.isEmpty()) {
                dependencyVersion = BrowserStackJavaAgent.getDependencyJarVersion(classPath, UtilityMethods.getSystemIndependentPath("org.jbehave", "jbehave-core"), "org.jbehave/jbehave-core");
            }
            if (!UtilityMethods.isNullOrEmpty(dependencyVersion)) {
                allFWDependencies.add("jbehave");
            }

            String testngVersion = BrowserStackConfig.getInstance().getTestNGVersion();
            if (!UtilityMethods.isNullOrEmpty(testngVersion)) {
                allFWDependencies.add("testng");
            }

            String junit4Version = BrowserStackConfig.getInstance().getJunit4Version();
            if (!UtilityMethods.isNullOrEmpty(junit4Version)) {
                allFWDependencies.add("junit4");
            }

            String junit5Version = BrowserStackConfig.getInstance().getJunit5Version();
            if (!UtilityMethods.isNullOrEmpty(junit5Version)) {
                allFWDependencies.add("junit5");
            }


        } catch (Exception e) {
            logger.debug("Couldn't get dependencies: {}", e.toString());
        }
        return allFWDependencies;
    }

    /**
     * Returns null only when an error is thrown; otherwise it returns whatever version string the
     * lookups produced, which can be empty.
     */
    public static String getTestngVersion() {
        String testngVersionFromJar = null;
        try {
            String classPath = JavaProperties.getClassPath();
            String fileSeparator = System.getProperty("file.separator");

            String testngVersion;

            // Uses the platform file separator unless the classpath contains "surefirebooter",
            // where forward slashes are used instead.
            if ((fileSeparator != null) && !classPath.contains("surefirebooter")) {
                testngVersion = BrowserStackJavaAgent.getDependencyJarVersion(classPath, "org" + fileSeparator + "testng" + fileSeparator, "org/testng/");
            } else {
                testngVersion = BrowserStackJavaAgent.getDependencyJarVersion(classPath, "org/testng/", "org/testng/");
            }

            if (testngVersion.isEmpty()) {
                testngVersion = BrowserStackJavaAgent.getDependencyJarVersion(classPath, UtilityMethods.getSystemIndependentPath("", "org.testng", ""), "org/testng/");
            }
            testngVersionFromJar = testngVersion;
        } catch (Throwable t) {
            logger.error(String.format("Framework Detection failed - %s", t));
        }
        return testngVersionFromJar;
    }

    /**
     * Returns auto-detected framework
     */
    public static String getAutoDetectedFramework() {
        String finalFramework = "none";
        String runnerFramework = "none";
        String engineFramework = "none", automateFramework;

        // Both values start as "none", so detection from dependencies always runs.
        if (finalFramework.equalsIgnoreCase("none") || runnerFramework.equalsIgnoreCase("none")) {
            ArrayList<String> allDependencies = getAllFWDependencies();
            if (runnerFramework.equalsIgnoreCase("none")) {
                if (allDependencies.contains("junit5")) runnerFramework = "junit5";
                else if (allDependencies.contains("junit4")) runnerFramework = "junit4";
                else if (allDependencies.contains("testng")) runnerFramework = "testng";
            }

            if (engineFramework.equalsIgnoreCase("none")) {
                if (allDependencies.contains("serenity")) engineFramework = "serenity";
                else if (allDependencies.contains("selenide")) engineFramework = "selenide";
                else if (allDependencies.contains("jbehave")) engineFramework = "jbehave";
                else if (allDependencies.contains("cucumber")) engineFramework = "cucumber";
            }
            logger.debug("Runner: {}, Engine: {} from dependencies", runnerFramework, engineFramework);
        }

        // Examples: [cucumber, testng] gives "cucumber-testng", [serenity, junit4] gives
        // "serenity", and [selenide] alone gives "java", because an engine without a runner is
        // dropped.
        if (engineFramework.equalsIgnoreCase("serenity")) {
            return "serenity";
        } else if (!runnerFramework.equalsIgnoreCase("none")) {
            automateFramework = runnerFramework;
            if (!engineFramework.equalsIgnoreCase("none")) {
                automateFramework = engineFramework + "-" + automateFramework;
            }
            finalFramework = automateFramework;
        }
        logger.debug("Detected final framework as: {}", finalFramework);

        if (finalFramework.equalsIgnoreCase("none")) {
            finalFramework = "java";
        }

        return finalFramework;
    }
}
