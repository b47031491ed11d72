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
            String settings = "userName: alice\naccessKey: secret-key\nframework: \"\"\naccessibility: true\n";
            // "-verbose 2" makes TestNG print the summary line asserted next.
            assertEquals(run.run(settings, "org.testng.TestNG", "-verbose", "2", "-testclass", "com.browserstack.it.DriverRegistrationProbe"), 0);
            assertTrue(run.output.contains("Total tests run: 1, Passes: 1"), run.output);
            List<?> calls = (List<?>) run.stubs.received().get("accessibility");
            // an empty framework still sends the run's source and settings
            JSONObject created = (JSONObject) ((JSONObject) calls.get(0)).get("create");
            assertEquals(((JSONObject) created.get("source")).get("frameworkName"), "");
            assertTrue(created.containsKey("settings"), created.toJSONString());
            // Calls are in arrival order: index 0 is the create, index 1 the stop.
            assertTrue(((JSONObject) calls.get(1)).containsKey("stop"), calls.toString());
        } finally {
            run.stubs.close();
        }
    }
}
