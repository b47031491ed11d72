package com.browserstack;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import java.util.List;

import org.json.simple.JSONObject;
import org.testng.annotations.Test;

public class AgentIT {

    @Test
    public void agentOpensTheAccessibilityRunAndFollowsDrivers() throws Exception {
        AgentRun run = new AgentRun();
        try {
            String settings = "userName: alice\naccessKey: secret-key\nframework: testng\naccessibility: true\n";
            assertEquals(run.run(settings, "org.testng.TestNG", "-verbose", "2", "-testclass", "com.browserstack.it.DriverRegistrationProbe"), 0);
            assertTrue(run.output.contains("Total tests run: 1, Passes: 1"), run.output);
            List<?> calls = (List<?>) run.stubs.received().get("accessibility");
            assertTrue(((JSONObject) calls.get(0)).containsKey("create"), calls.toString());
            assertTrue(((JSONObject) calls.get(1)).containsKey("stop"), calls.toString());
        } finally {
            run.stubs.close();
        }
    }
}
