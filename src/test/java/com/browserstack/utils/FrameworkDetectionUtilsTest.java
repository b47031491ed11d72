package com.browserstack.utils;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import org.testng.annotations.Test;

public class FrameworkDetectionUtilsTest {

    @Test
    public void detectsTheFrameworkOnTheRunsClassPath() {
        String testngVersion = FrameworkDetectionUtils.getTestngVersion();
        assertTrue(testngVersion.matches("\\d+\\.\\d+\\.\\d+"), testngVersion);

        // as an agent sees it: the JVM started from Surefire's manifest-only jar
        String plain = System.getProperty("java.class.path");
        String booter = System.getProperty("surefire.real.class.path");
        assertTrue(booter.contains("surefirebooter"), booter);
        try {
            System.setProperty("java.class.path", booter);
            assertEquals(FrameworkDetectionUtils.getTestngVersion(), testngVersion);
            // serenity-core (for SerenityIT) is on the test class path: Serenity is the framework
            assertEquals(FrameworkDetectionUtils.getAutoDetectedFramework(), "serenity");
        } finally {
            System.setProperty("java.class.path", plain);
        }
    }
}
