package com.browserstack;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;
import org.testng.annotations.Test;

public class AccessibilityScanIT {

    @Test
    public void onlyTestsInTheIncludeTagsAreScanned() throws Exception {
        // Cucumber and Serenity jars are left off the class path so the agent detects a plain
        // TestNG run.
        AgentRun run = new AgentRun().plainTestNG();
        try {
            // no framework key: the framework is detected
            String settings = "userName: alice\naccessKey: secret-key\naccessibility: true\n"
                    + "accessibilityOptions:\n  includeTagsInTestingScope: [a11y]\n";
            assertEquals(run.run(settings, "org.testng.TestNG", "-usedefaultlisteners", "false", "-testclass", "com.browserstack.it.AccessibilityProbe"), 0);
            JSONObject session = (JSONObject) ((JSONObject) run.stubs.received().get("sessions")).values().iterator().next();
            List<String> scans = new ArrayList<String>();
            for (Object call : (List<?>) session.get("scripts")) {
                String script = (String) ((JSONObject) call).get("script");
                assertNull(((JSONObject) call).get("error"), script); // each script ends in the browser
                for (String event : new String[]{"A11Y_FORCE_START", "A11Y_FORCE_STOP", "A11Y_TEST_END"}) {
                    if (script.contains("'" + event + "'")) {
                        List<?> args = (List<?>) ((JSONObject) call).get("args");
                        // Events called without arguments are listed by name only; the test-end
                        // event also carries the test name from its testDetails.
                        scans.add(args.isEmpty() ? event : event + " " + ((JSONObject) ((JSONObject) args.get(0)).get("testDetails")).get("name"));
                    }
                }
            }
            // Expected: one forced start, a test-end scan only for scannedTest, then one forced
            // stop.
            assertEquals(scans.toString(), "[A11Y_FORCE_START, A11Y_TEST_END scannedTest, A11Y_FORCE_STOP]");
        } finally {
            run.stubs.close();
        }
    }
}
