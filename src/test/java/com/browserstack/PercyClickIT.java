/*
 * Runs the PercyClickProbe TestNG class under the agent with Percy in click capture mode. It then
 * checks that the stubs saw exactly one snapshot, taken of the session the probe opened and named
 * from the test method, the command and index 0.
 */
package com.browserstack;

import static org.testng.Assert.assertEquals;

import org.json.simple.JSONObject;
import org.testng.annotations.Test;

public class PercyClickIT {

    @Test
    public void aClickIsSnapshotBeforeTheDriverQuits() throws Exception {
        AgentRun run = new AgentRun().plainTestNG();
        try {
            String settings = "userName: alice\naccessKey: secret-key\npercy: true\npercyCaptureMode: click\n"
                    + "percyOptions: {token: t, binarypath: stubs/percy}\n";
            // An exit code of 0 means every TestNG test passed. Passing false for
            // -usedefaultlisteners stops TestNG writing its default reports.
            assertEquals(run.run(settings, "org.testng.TestNG", "-usedefaultlisteners", "false", "-testclass", "com.browserstack.it.PercyClickProbe"), 0);
            // Takes the first session id the stubs recorded. The probe opens a single driver, so
            // that id is the one the snapshot must name.
            Object session = ((JSONObject) run.stubs.received().get("sessions")).keySet().iterator().next();
            assertEquals(run.percySnapshots().toString(), "[snapshot clickTheButton-click-0 of session " + session + "]");
        } finally {
            // Closed in finally so the stub process ends even when an assertion fails.
            run.stubs.close();
        }
    }
}
