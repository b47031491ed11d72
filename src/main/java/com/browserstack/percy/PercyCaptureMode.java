package com.browserstack.percy;

/** When Percy snapshots are taken: on the driver's and elements' DOM-changing calls, on screenshots, on clicks, or once per test case. */
public enum PercyCaptureMode {
    AUTO, SCREENSHOT, CLICK, TESTCASE
}
