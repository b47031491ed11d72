/*
 * Turns Cucumber plugin events into per-thread test data for BrowserStack reporting. Handlers
 * share inheritable thread-local state: caseStartedHandler records the current URI, feature and
 * test case, builds a CucumberContainer from the parsed Gherkin and stores it in
 * currentCucumberTestData. The step handlers and caseFinishedHandler then add step records and the
 * final status to that container. A feature's source must be registered through
 * featureStartedHandler before a case from that file starts, because scenario and keyword lookups
 * parse it lazily from the shared testSources. Handlers catch their own failures and log them on
 * the observability debug channel, except the accessibility call at the end of
 * caseFinishedHandler.
 */
package com.browserstack.cucumberListeners;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.percy.PercyCaptureMode;
import com.browserstack.utils.AccessibilitySeleniumUtilityMethods;
import com.browserstack.utils.CucumberContainer;
import com.browserstack.utils.LogReportingAPI;

import io.cucumber.messages.types.Feature;
import io.cucumber.messages.types.Scenario;
import io.cucumber.plugin.event.DataTableArgument;
import io.cucumber.plugin.event.DocStringArgument;
import io.cucumber.plugin.event.PickleStepTestStep;
import io.cucumber.plugin.event.Result;
import io.cucumber.plugin.event.StepArgument;
import io.cucumber.plugin.event.TestCase;
import io.cucumber.plugin.event.TestCaseFinished;
import io.cucumber.plugin.event.TestCaseStarted;
import io.cucumber.plugin.event.TestSourceRead;
import io.cucumber.plugin.event.TestStepFinished;
import io.cucumber.plugin.event.TestStepStarted;

import java.nio.file.Paths;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.testng.ITestResult;

import static com.browserstack.percy.PercyUtils.autoCapturePercy;
import static com.browserstack.utils.AccessibilityUtilityMethods.isAccessibilityAutomationSession;
import static com.browserstack.utils.BrowserStackDriverMap.getCucumberStaticDriver;
import static com.browserstack.utils.CurrentCucumberDataMap.cucumberBeforeTests;
import static com.browserstack.utils.CurrentCucumberDataMap.currentCucumberTestData;
import static com.browserstack.utils.ObservabilityUtilityMethods.getStackTraceAsString;
import static com.browserstack.utils.ObservabilityUtilityMethods.getTestOpsAuth;
import static com.browserstack.utils.ObservabilityUtilityMethods.populateTestDataForBSTestOps;
import static com.browserstack.utils.ObservabilityUtilityMethods.requestToTestOpsV2;
import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.toList;

public class TestCaseListener {

    static {
        BrowserstackLoggerFactory.getLogger("stdoutPrinter");
    }

    /**
     * URI of the working directory, used to strip the project prefix from feature URIs so test
     * case ids depend only on the relative path.
     */
    private static final String baseUri = Paths.get("").toUri().toString();
    /**
     * Maps "relativePath:line" to a random UUID and is shared by all threads, so a given test case
     * location gets the same id for the whole run.
     */
    private static final ConcurrentHashMap<String, String> testCaseIds = new ConcurrentHashMap<>();
    public static final TestSourcesModelProxy testSources = new TestSourcesModelProxy();
    /**
     * Inheritable, so a thread started from a runner thread after a value is set sees the value
     * its parent had at that moment.
     */
    private static final ThreadLocal<Feature> currentFeature = new InheritableThreadLocal<>();
    private static final ThreadLocal<java.net.URI> currentUri = new InheritableThreadLocal<>();
    private static final ThreadLocal<TestCase> currentTestCase = new InheritableThreadLocal<>();
    /**
     * A fresh UUID for every started case, unlike getTestCaseId, which is stable per location.
     */
    private static final ThreadLocal<String> currentTestCaseId = new InheritableThreadLocal<>();
    private static final ThreadLocal<Boolean> testCaseFlag = new InheritableThreadLocal<>();

    /**
     * Only registers the raw feature text under its URI; parsing happens later, on the first
     * lookup.
     */
    public static void featureStartedHandler(TestSourceRead event) {
        try {
            testSources.addTestSourceReadEvent(event.getUri(), event);
        } catch (Throwable ex) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in FeatureStartedHandler with error : " + getStackTraceAsString(ex) + "\n", false, true);
        }
    }

    /**
     * If the source for this URI was never registered, getFeature returns null and the dereference
     * below throws; that is caught and logged, and no new container is stored for the case.
     */
    public static void caseStartedHandler(TestCaseStarted event) {
        try {
            // keeping track of current test case.
            currentUri.set(event.getTestCase().getUri());
            currentFeature.set(testSources.getFeature(currentUri.get()));
            currentTestCase.set(event.getTestCase());
            currentTestCaseId.set(UUID.randomUUID().toString());
            testCaseFlag.set(false);

            LinkedList<String> tags = new LinkedList<>();
            tags.addAll(currentTestCase.get().getTags());
            Feature feature = currentFeature.get();
            String test_name = currentTestCase.get().getName();
            String feature_name = feature.getName();
            // The test case line is the scenario line for a plain scenario or the example row line
            // for an outline; findScenario walks up from the row's node to its scenario in both
            // cases.
            Scenario scenario = testSources.getScenarioDefinition(currentUri.get(), currentTestCase.get().getLocation().getLine());

            // Joins the non-empty descriptions with a newline: feature "A" and scenario "B" give
            // "A\nB", one missing gives the other alone, and both missing give an empty string.
            String description = Stream.of(feature.getDescription(),
                            scenario.getDescription())
                    .filter(Objects::nonNull)
                    .filter(it -> !it.isEmpty())
                    .collect(joining("\n"));

            String scenario_path = currentUri.get().getPath();
            String scenario_name = scenario.getName();
            String scenario_keyword = scenario.getKeyword();
            TestCase tc = currentTestCase.get();
            // For an outline, pairs each header cell with the cell of the row on the test case's
            // line: header user|pass and row ann|x1 give ["user : ann", "pass : x1"]. A scenario
            // with no matching row gives an empty list.
            List<String> examples = scenario.getExamples().stream().filter(exp -> exp.getTableBody().stream().anyMatch(row -> row.getLocation().getLine()==tc.getLocation().getLine())).findFirst()
                    .map(example -> example.getTableBody().stream().filter(row1 -> row1.getLocation().getLine()==tc.getLocation().getLine()).findFirst()
                            .map(row -> IntStream.range(0, example.getTableHeader().get().getCells().size())
                                    .mapToObj(i -> {
                                        String key = example.getTableHeader().get().getCells().get(i).getValue();
                                        String value = row.getCells().get(i).getValue();
                                        return key + " : " + value;
                                    })
                                    .collect(toList())
                            )
                            .orElse(Collections.emptyList()))
                    .orElse(Collections.emptyList());

            CucumberContainer testData = new CucumberContainer(feature_name,description,scenario_path,test_name,scenario_name,scenario_keyword,tags,examples);
            currentCucumberTestData.set(testData);
            // A TestNG result queued on this thread before the case started; it is reported as
            // TestRunStarted once and then removed so later cases on this thread do not repeat it.
            ITestResult before_test = cucumberBeforeTests.get();
            //Reporting TestRunStarted event to TestOps
            if(before_test!= null) {
                try {
                    requestToTestOpsV2("POST", "TestRunStarted", getTestOpsAuth().get(0), "api/v1/event", populateTestDataForBSTestOps(before_test, null, "TestRunStarted").toJSONString(), true);
                } catch (Throwable ex) {
                    LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in reporting TestRunStarted in TestCaseStartedHandler with error : " + getStackTraceAsString(ex) + "\n", false, true);
                }
                // Removed even when the request failed, so a failed report is not retried.
                cucumberBeforeTests.remove();
            }

        } catch (Throwable ex) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in TestCaseStartedHandler with error : " + getStackTraceAsString(ex) + "\n", false, true);
        }
    }

    /**
     * Runs three separate parts in order: status update, Percy capture and accessibility scan end;
     * failures in the first two are caught so the later parts still run.
     */
    public static void caseFinishedHandler(TestCaseFinished event) {
        BrowserStackConfig bsConfig = BrowserStackConfig.getInstance();
        try {
            // Status is recorded only for TestOps sessions of the supported TestNG-Cucumber kind;
            // other sessions go straight to the Percy step.
            if (bsConfig.isTestOpsSession() && bsConfig.isOBSSupportedTestNGCucumberSession()) {
                CucumberContainer testData = currentCucumberTestData.get();
                if (testData != null) {
                    // Stores the mapped status together with the raw error, which may be null.
                    testData.updateTestCaseStatus(getResultStatus(event.getResult()), event.getResult().getError());
                }
            }
        } catch (Throwable ex) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in TestCaseFinishedHandler with error : " + getStackTraceAsString(ex) + "\n", false, true);
        }

        try {
            // Captures a Percy snapshot only when the capture mode is per test case; any capture
            // error is swallowed so it cannot affect the test outcome.
            if (bsConfig.getPercy() && bsConfig.getPercyCaptureMode().equals(PercyCaptureMode.TESTCASE)) {
                autoCapturePercy("testcase");
            }
        } catch (Throwable ex) {

            //do nothing
        }
        if (isAccessibilityAutomationSession(bsConfig)) {
            // The driver is looked up by the current thread id narrowed to int, so the lookup
            // finds the driver registered under this thread's id.
            AccessibilitySeleniumUtilityMethods.onAccessibilityScanEnd(bsConfig,null, getCucumberStaticDriver((int) Thread.currentThread().getId()));

        }
    }

    /**
     * Acts only on Gherkin steps; hook steps are not PickleStepTestStep instances and are ignored.
     */
    public static void stepStartedHandler(TestStepStarted event) {
        try {
            CucumberContainer testData = currentCucumberTestData.get();

            if (event.getTestStep() instanceof PickleStepTestStep) {

                BrowserStackConfig bsConfig = BrowserStackConfig.getInstance();
                // Starts the accessibility scan on the first Gherkin step of a case; the
                // container's started flag keeps later steps from starting it again.
                if (bsConfig != null && isAccessibilityAutomationSession(bsConfig) && testData != null && !testData.isA11yScanStarted()) {
                    AccessibilitySeleniumUtilityMethods.startA11yScanForCucumber(testData);
                }

                // getting step args table and doc.
                PickleStepTestStep step = (PickleStepTestStep) event.getTestStep();

                //getting keyword from the feature source line
                String keyword = Optional.ofNullable(testSources.getKeywordFromSource(currentUri.get(), step.getStep().getLine())).orElse("UNDEFINED");

                String argument = "";
                StepArgument stepArgument = step.getStep().getArgument();
                if (stepArgument instanceof DataTableArgument) {
                    DataTableArgument dataTableArgument = (DataTableArgument) stepArgument;
                    // Each row becomes its cells joined by tabs plus a trailing newline, and empty
                    // rows are dropped: [[a,b],[c,d]] gives "a\tb\nc\td\n".
                    List<List<String>> cells = dataTableArgument.cells();
                    StringBuilder sb = new StringBuilder();
                    for (List<String> cell : cells) {
                        if (cell.isEmpty()) {
                            continue;
                        }
                        for (int i = 0; i < cell.size(); i++) {
                            if (i == cell.size() - 1) {
                                sb.append(cell.get(i));
                            } else {
                                sb.append(cell.get(i));
                                sb.append('\t');
                            }
                        }
                        sb.append('\n');
                    }
                    argument = sb.toString();
                } else if (stepArgument instanceof DocStringArgument) {
                    DocStringArgument docStringArgument = (DocStringArgument) stepArgument;
                    // Doc string content is used unchanged.
                    argument = docStringArgument.getContent();
                }

                // Steps that run while no container is set are parsed but not recorded.
                if (testData != null) {
                    Map<String, String> stepData = new HashMap<>();
                    // stepFinishedHandler rebuilds this id the same way, which is how its update
                    // refers to this record.
                    stepData.put("id", getStepId(step));
                    stepData.put("keyword", keyword);
                    stepData.put("text", step.getStep().getText());
                    // An absent argument is stored as null rather than as an empty string.
                    stepData.put("step_argument", argument.equals("") ? null : argument);
                    stepData.put("started_at", Instant.now().toString());
                    // finished_at and result are placeholders here; stepFinishedHandler later
                    // supplies the real values for this id.
                    stepData.put("finished_at", null);
                    stepData.put("duration", null);
                    stepData.put("result", "pending");
                    testData.addStepData(stepData);
                }
            }

        } catch (Throwable ex) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in TestStepStartedHandler with error : " + getStackTraceAsString(ex) + "\n", false, true);
        }
    }

    public static void stepFinishedHandler(TestStepFinished event) {
        try {
            CucumberContainer testData = currentCucumberTestData.get();
            if (event.getTestStep() instanceof PickleStepTestStep) {
                PickleStepTestStep step = (PickleStepTestStep) event.getTestStep();
                //getting keyword from the feature source line
                String keyword = Optional.ofNullable(testSources.getKeywordFromSource(currentUri.get(), step.getStep().getLine())).orElse("UNDEFINED");
                if (testData != null) {
                    // Sends only the fields that change when the step ends; the id ties this
                    // update to the record added when the step started.
                    Map<String, String> stepData = new HashMap<>();
                    stepData.put("id", getStepId(step));
                    stepData.put("finished_at", Instant.now().toString());
                    stepData.put("result", getResultStatus(event.getResult()));
                    Throwable error = event.getResult().getError();
                    if (error != null) {
                        stepData.put("failure_reason", error.toString() != null ? error
                                .toString() : error.getMessage().replaceAll("\n", " "));
                        // Classified by the error text: "java.lang.AssertionError: expected 1"
                        // counts as AssertionError, while a NullPointerException counts as
                        // UnhandledError.
                        stepData.put("failure_type", error.toString().indexOf("AssertionError") != -1 ? "AssertionError" : "UnhandledError");
                    }
                    testData.updateStepData(stepData);
                }
            }
        } catch (Throwable ex) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in TestStepFinishedHandler with error : " + getStackTraceAsString(ex) + "\n", false, true);
        }
    }

    private static String getTestCaseId(TestCase tc) {
        return testCaseIds.computeIfAbsent(
                (tc.getUri()
                        .toString()
                        .startsWith(baseUri)
                        ? tc.getUri()
                        .toString()
                        .substring(baseUri.length())
                        : tc.getUri()
                        .toString()) +
                        ":" +
                        tc.getLocation()
                                .getLine(),
                s -> {
                    return UUID.randomUUID().toString();
                }
        );
    }

    /**
     * PASSED and FAILED map directly; every other Cucumber status, such as PENDING, UNDEFINED or
     * AMBIGUOUS, is reported as skipped.
     */
    private static String getResultStatus(Result result) {
        String status;
        switch (result.getStatus()) {
            case FAILED:
                status = "failed";
                break;
            case PASSED:
                status = "passed";
                break;
            default:
                status = "skipped";
                break;
        }
        return status;
    }

    private static String getStepId(PickleStepTestStep step) {
        return currentFeature.get().getName() + getTestCaseId(currentTestCase.get()) + step.getStep().getText() + step.getStep().getLine();
    }
}
