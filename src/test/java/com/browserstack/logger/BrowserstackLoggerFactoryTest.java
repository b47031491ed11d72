/*
 * Gets one logger by class and one by name, and checks that setLoggingLevel raises and lowers both
 * of them. At debug, debug output is enabled. At error, warn and info are disabled while error
 * stays on.
 */
package com.browserstack.logger;

import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

import com.browserstack.percy.Percy;

import org.slf4j.Logger;
import org.testng.annotations.Test;

public class BrowserstackLoggerFactoryTest {

    @Test
    public void setLoggingLevelChangesTheInternalLoggers() {
        Logger internal = BrowserstackLoggerFactory.getLogger(Percy.class);
        Logger printer = BrowserstackLoggerFactory.getLogger("stdoutPrinter");
        // The starting level is above debug.
        assertFalse(internal.isDebugEnabled());

        BrowserstackLoggerFactory.setLoggingLevel("debug");
        assertTrue(internal.isDebugEnabled());
        assertTrue(printer.isDebugEnabled());

        BrowserstackLoggerFactory.setLoggingLevel("error");
        // At error level warn is off too, since warn ranks below error.
        assertFalse(internal.isWarnEnabled());
        assertFalse(printer.isInfoEnabled());
        assertTrue(printer.isErrorEnabled());
    }
}
