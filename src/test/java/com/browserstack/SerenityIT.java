/*
 * Runs the Cucumber CLI with the Serenity reporter plugin over the serenity features under the
 * agent, then reads back the events the stubs received. TestRunFinished events are keyed by
 * scenario name, and log events become "uuid message" strings. Both outline rows must pass, each
 * with its own timing and its printed log line. The expired-card scenario must fail with the
 * thrown exception's class, message and stack. The steps helper flattens a run's step metadata
 * into comparable strings.
 */
package com.browserstack;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNotNull;
import static org.testng.Assert.assertTrue;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.simple.JSONObject;
import org.testng.annotations.Test;

public class SerenityIT {

    @Test
    public void serenityScenariosAreReportedThroughThePatches() throws Exception {
        AgentRun run = new AgentRun();
        JSONObject received;
        try {
            String settings = "userName: alice\naccessKey: secret-key\ntestObservability: true\n";
            // Exit code 1 is expected because the expired-card scenario fails, which makes the run
            // as a whole unsuccessful.
            assertEquals(run.run(settings, "io.cucumber.core.cli.Main", "--glue", "com.browserstack.it.serenity",
                    "--plugin", "io.cucumber.core.plugin.SerenityReporter", "src/test/resources/serenity"), 1);
            received = run.stubs.received();
        } finally {
            run.stubs.close();
        }
        // A TreeMap sorts scenario names, so the key listing compares in a fixed order whatever
        // order the events arrived in.
        Map<String, JSONObject> finished = new TreeMap<String, JSONObject>();
        // Entries look like "<test_run_uuid> paying 10" and are later matched with contains
        // against each passed row's uuid.
        List<String> logs = new ArrayList<String>();
        for (Object event : (List<?>) received.get("events")) {
            JSONObject body = (JSONObject) ((JSONObject) event).get("body");
            if ("TestRunFinished".equals(body.get("event_type"))) {
                JSONObject testRun = (JSONObject) body.get("test_run");
                finished.put((String) testRun.get("name"), testRun);
            } else if (body.containsKey("logs")) {
                // Only the first log entry of each event is read.
                JSONObject log = (JSONObject) ((List<?>) body.get("logs")).get(0);
                logs.add(log.get("test_run_uuid") + " " + log.get("message"));
            }
        }
        // Outline rows are named with their example values, so the one outline yields two distinct
        // names beside the plain scenario.
        assertEquals(finished.keySet().toString(), "[Paying 10 (amount= 10), Paying 20 (amount= 20), Paying with an expired card]");

        // each row of the outline with its own start, finish and duration, one after the other
        Instant previousFinish = Instant.MIN;
        for (String amount : new String[]{"10", "20"}) {
            JSONObject paid = finished.get("Paying " + amount + " (amount= " + amount + ")");
            assertEquals(paid.get("result"), "passed");
            assertEquals(paid.get("scopes").toString(), "[\"checkout\"]");
            // The tags go into a TreeSet so the comparison does not depend on their reported
            // order.
            assertEquals(new TreeSet<Object>((List<?>) paid.get("tags")).toString(), "[payment, smoke]");
            assertEquals(steps(paid), "[Given a basket worth " + amount + " passed, When I pay passed, Then the order is placed passed]");
            assertTrue(logs.contains(paid.get("uuid") + " paying " + amount), logs.toString());
            Instant start = Instant.parse((String) paid.get("started_at"));
            Instant finish = Instant.parse((String) paid.get("finished_at"));
            // Instant.MIN lets the first row pass the no-earlier-than-previous check. After that,
            // each row must start no earlier than the one before it finished.
            assertTrue(!start.isBefore(previousFinish) && !finish.isBefore(start), paid.toJSONString());
            // The reported duration must equal the millisecond gap between the reported
            // timestamps. For example, a start at .100 and a finish at .350 give 250.
            assertEquals(paid.get("duration_in_ms").toString(), String.valueOf(Duration.between(start, finish).toMillis()));
            previousFinish = finish;
        }

        JSONObject expired = finished.get("Paying with an expired card");
        assertEquals(expired.get("result"), "failed");
        // The step after a failing step is reported as skipped, not run.
        assertEquals(steps(expired), "[Given a basket worth 5 passed, When I pay with an expired card failed, Then the order is placed skipped]");
        assertEquals(expired.get("failure_reason"), "java.lang.IllegalStateException: card expired");
        assertEquals(expired.get("failure_type"), "UnhandledError");
        // The failure text carries the stack trace, so it names the step method that threw.
        assertTrue(expired.get("failure").toString().contains("CheckoutSteps.iPayWithAnExpiredCard"), expired.toJSONString());
    }

    /**
     * Reads meta.steps of a test run and requires a duration on each step. It returns the steps as
     * "keyword text result" strings in list form, for example "[Given a basket worth 5 passed,
     * ...]".
     */
    private static String steps(JSONObject testRun) {
        List<String> steps = new ArrayList<String>();
        for (Object value : (List<?>) ((JSONObject) testRun.get("meta")).get("steps")) {
            Map<?, ?> step = (Map<?, ?>) value;
            assertNotNull(step.get("duration"));
            steps.add(step.get("keyword") + " " + step.get("text") + " " + step.get("result"));
        }
        return steps.toString();
    }
}
