package com.browserstack;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.simple.JSONObject;
import org.testng.annotations.Test;

public class CucumberIT {

    @Test
    public void cucumberTestNGScenariosAreFollowed() throws Exception {
        AgentRun run = new AgentRun();
        JSONObject received;
        try {
            String settings = "userName: alice\naccessKey: secret-key\nframework: cucumber-testng\ntestObservability: true\n"
                    + "accessibility: true\npercy: true\npercyCaptureMode: testcase\npercyOptions: {token: t, binarypath: stubs/percy}\n";
            // Exit code 1 is expected because the receipt scenario fails.
            assertEquals(run.run(settings, "org.testng.TestNG", "-usedefaultlisteners", "false", "-testclass", "com.browserstack.it.ShopRunner"), 1);
            received = run.stubs.received();
        } finally {
            run.stubs.close();
        }

        // the reporting service: a started and a finished event per scenario
        Map<String, JSONObject> finished = new TreeMap<String, JSONObject>();
        List<String> started = new ArrayList<String>();
        for (Object event : (List<?>) received.get("events")) {
            JSONObject body = (JSONObject) ((JSONObject) event).get("body");
            JSONObject testRun = (JSONObject) body.get("test_run");
            if (body.get("event_type").equals("TestRunStarted")) {
                started.add((String) testRun.get("name"));
            } else {
                // The TreeMap keeps finished runs sorted by name, so the key list below compares
                // in a fixed order.
                finished.put((String) testRun.get("name"), testRun);
            }
        }
        // Three scenarios each send one started event.
        assertEquals(started.size(), 3);
        // Outline scenarios carry their example value in parentheses after the name.
        assertEquals(finished.keySet().toString(), "[Buying apple(apple), Buying pear(pear), Printing the receipt]");
        assertEquals(steps(finished.get("Buying apple(apple)")),
                "[Given |the shop is open|null|passed, When |I buy 2 \"apple\"|null|passed, Then |the basket holds:|item\tcount\napple\t2\n|passed]");
        JSONObject receipt = finished.get("Printing the receipt");
        // The doc string of the print step is its argument, and the failing last step makes the
        // whole run failed.
        assertEquals(steps(receipt), "[Given |the shop is open|null|passed, When |I print the receipt|Thank you|passed, Then |the receipt is signed|null|failed]");
        assertEquals(receipt.get("result"), "failed");
        assertEquals(receipt.get("failure_type"), "AssertionError");

        // the grid: the scenario's session name, an annotation per step, one scan per scenario
        List<String> sessions = new ArrayList<String>();
        for (Object value : ((JSONObject) received.get("sessions")).values()) {
            JSONObject session = (JSONObject) value;
            StringBuilder seen = new StringBuilder();
            for (Object action : (List<?>) session.get("executor")) {
                JSONObject arguments = (JSONObject) ((JSONObject) action).get("arguments");
                // The action with a "name" argument sets the session name and begins the string;
                // each other action is an annotation adding its level, so a failed step shows as
                // error.
                seen.append(arguments.containsKey("name") ? arguments.get("name") + ":" : " " + arguments.get("level"));
            }
            for (Object call : (List<?>) session.get("scripts")) {
                String script = (String) ((JSONObject) call).get("script");
                // Only the forced start and the test-end scripts are marked; other scripts add
                // nothing.
                seen.append(script.contains("'A11Y_FORCE_START'") ? " scan-start" : script.contains("'A11Y_TEST_END'") ? " scan-end" : "");
            }
            sessions.add(seen.toString());
        }
        // Sorting removes any dependence on the order in which sessions were stored.
        sessions.sort(null);
        assertEquals(sessions.toString(), "[Buying apple: info info info scan-start scan-end, "
                + "Buying pear: info info info scan-start scan-end, Printing the receipt: info info error scan-start scan-end]");

        // Percy, in testcase mode: one snapshot per scenario
        List<String> snapshots = new ArrayList<String>();
        for (String line : run.percySnapshots()) {
            // The session id differs on each run, so it is cut off before comparing.
            snapshots.add(line.replaceAll(" of session .*", ""));
        }
        snapshots.sort(null);
        // In testcase mode each snapshot is named by the scenario, "-testcase-" and the index 0.
        assertEquals(snapshots.toString(), "[snapshot Buying apple-testcase-0, snapshot Buying pear-testcase-0, snapshot Printing the receipt-testcase-0]");
    }

    private static String steps(JSONObject testRun) {
        List<String> steps = new ArrayList<String>();
        for (Object value : (List<?>) ((JSONObject) testRun.get("meta")).get("steps")) {
            Map<?, ?> step = (Map<?, ?>) value;
            // Every step must carry a duration, though its value is not compared.
            assertNotNull(step.get("duration"));
            steps.add(step.get("keyword") + "|" + step.get("text") + "|" + step.get("step_argument") + "|" + step.get("result"));
        }
        return steps.toString();
    }
}
