/*
 * Wraps one RemoteWebDriver as the agent's patched constructor registers it for a thread. It holds
 * that driver's Percy capture session and the name, status and error messages of its remote
 * session. Setting the name sends a browserstack_executor script through the driver and also
 * writes the per-thread session-name map.
 */
package com.browserstack.config;

import com.browserstack.percy.PercyCaptureSession;
import com.browserstack.utils.BrowserStackDriverMap;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;
import org.openqa.selenium.remote.RemoteWebDriver;

/** One driver created in the run, with its Percy captures and the remote session's name and status. */
public class TestNgCurrentRemoteWebdriver {
    private final RemoteWebDriver remoteWebDriver;
    /**
     * One capture session per driver, created together with the wrapper.
     */
    private final PercyCaptureSession percySession = new PercyCaptureSession();
    private final List<String> sessionErrorMessages = new ArrayList<String>();
    private String sessionName;
    private String sessionStatus;

    public TestNgCurrentRemoteWebdriver(RemoteWebDriver remoteWebDriver) {
        this.remoteWebDriver = remoteWebDriver;
    }

    public RemoteWebDriver getRemoteWebDriver() {
        return remoteWebDriver;
    }

    public PercyCaptureSession getPercySession() {
        return percySession;
    }

    public String getSessionName() {
        return sessionName;
    }

    /** Names the remote session through the grid and remembers the name for this thread. */
    @SuppressWarnings("unchecked")
    public void updateSessionName(String name) {
        JSONObject arguments = new JSONObject();
        arguments.put("name", name);
        JSONObject command = new JSONObject();
        command.put("action", "setSessionName");
        command.put("arguments", arguments);
        // If the script throws, neither the field nor the thread's map entry is changed.
        remoteWebDriver.executeScript("browserstack_executor: " + command.toJSONString());
        sessionName = name;
        // Keyed by the calling thread, which need not be the thread that created the driver.
        BrowserStackDriverMap.addToSessionNameMap((int) Thread.currentThread().getId(), name);
    }

    public String getSessionStatus() {
        return sessionStatus;
    }

    public void setSessionStatus(String sessionStatus) {
        this.sessionStatus = sessionStatus;
    }

    public void addSessionErrorMessage(String errorMessage) {
        sessionErrorMessages.add(errorMessage);
    }
}
