/*
 * Loads settings without credentials and asks for an accessibility session while the stubs run. No
 * token must be stored, the config must not count as an accessibility automation session, and no
 * accessibility call may reach the stubs.
 */
package com.browserstack.utils;

import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;

import com.browserstack.StubServices;
import com.browserstack.config.BrowserStackConfig;

import java.util.List;

import org.testng.annotations.Test;

public class AccessibilityMissingCredentialsTest {
    static {
        System.setProperty("browserstack.config", "src/test/resources/no-credentials-settings.yml");
    }

    @Test
    public void noRunIsCreatedWithoutCredentials() throws Exception {
        try (StubServices stubs = new StubServices()) {
            BrowserStackConfig config = BrowserStackConfig.getInstance();
            AccessibilityUtilityMethods.createAccessibilitySession(config);
            // Index 1 of the auth data is where the token is read, as AccessibilityServiceTest
            // also reads it.
            assertNull(AccessibilityUtilityMethods.getAccessibilityAuthData().get(1));
            assertFalse(AccessibilityUtilityMethods.isAccessibilityAutomationSession(config));
            // An empty accessibility list means no request reached the stubs at all.
            assertTrue(((List<?>) stubs.received().get("accessibility")).isEmpty());
        }
    }
}
