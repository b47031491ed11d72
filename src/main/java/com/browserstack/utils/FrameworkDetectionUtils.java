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
    private static ArrayList<String> allFWDependencies = null;

    public static ArrayList<String> getAllFWDependencies() {
        if (allFWDependencies != null) return allFWDependencies;
        allFWDependencies = new ArrayList<String>();
        try {
            String classPath = JavaProperties.getClassPath();
            String dependencyVersion;

            dependencyVersion = BrowserStackJavaAgent.getDependencyJarVersion(classPath, UtilityMethods.getSystemIndependentPath("io", "cucumber", "cucumber-java"), "io/cucumber/cucumber-java");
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

        public static String getTestngVersion() {
        String testngVersionFromJar = null;
        try {
            String classPath = JavaProperties.getClassPath();
            String fileSeparator = System.getProperty("file.separator");

            String testngVersion;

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
        String finalFrameworkVersion = "none";
        String runnerFrameworkVersion = "none";
        String engineFrameworkVersion = "none", finalFrameworkVersion4Automate;

        if (finalFrameworkVersion.equalsIgnoreCase("none") || runnerFrameworkVersion.equalsIgnoreCase("none")) {
            ArrayList<String> allDependencies = getAllFWDependencies();
            if (runnerFrameworkVersion.equalsIgnoreCase("none")) {
                if (allDependencies.contains("junit5")) runnerFrameworkVersion = "junit5";
                else if (allDependencies.contains("junit4")) runnerFrameworkVersion = "junit4";
                else if (allDependencies.contains("testng")) runnerFrameworkVersion = "testng";
            }

            if (engineFrameworkVersion.equalsIgnoreCase("none")) {
                if (allDependencies.contains("serenity")) engineFrameworkVersion = "serenity";
                else if (allDependencies.contains("selenide")) engineFrameworkVersion = "selenide";
                else if (allDependencies.contains("jbehave")) engineFrameworkVersion = "jbehave";
                else if (allDependencies.contains("cucumber")) engineFrameworkVersion = "cucumber";
            }
            logger.debug("Runner: {}, Engine: {} from dependencies", runnerFrameworkVersion, engineFrameworkVersion);
        }

        if (engineFrameworkVersion.equalsIgnoreCase("serenity")) {
            return "serenity";
        } else if (!runnerFrameworkVersion.equalsIgnoreCase("none")) {
            finalFrameworkVersion4Automate = runnerFrameworkVersion;
            if (!engineFrameworkVersion.equalsIgnoreCase("none")) {
                finalFrameworkVersion4Automate = engineFrameworkVersion + "-" + finalFrameworkVersion4Automate;
            }
            finalFrameworkVersion = finalFrameworkVersion4Automate;
        }
        logger.debug("Detected final framework as: {}", finalFrameworkVersion);

        if (finalFrameworkVersion.equalsIgnoreCase("none")) {
            finalFrameworkVersion = "java";
        }

        return finalFrameworkVersion;
    }
}
