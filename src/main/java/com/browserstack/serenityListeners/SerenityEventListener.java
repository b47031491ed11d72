/*
 * Records Serenity Cucumber scenario and step events into per-scenario SerenityContainer objects.
 * When a scenario ends, it posts a TestRunFinished event if isTestOpsSession is true and
 * credentials exist, then replays requests banked during the scenario with the container's UUID.
 * The patch builders return Java source that calls testStarted, stepStarted, stepFinished and
 * testFinished, so the expected order is testStarted, then step start and finish pairs, then
 * testFinished. Containers and early step data live in concurrent maps keyed by the story id plus
 * the running-platform index. Banked requests are held per thread or per scenario name, depending
 * on the serenity-core version detected once at class load.
 */
package com.browserstack.serenityListeners;

import com.browserstack.BrowserStackJavaAgent;
import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.config.JavaProperties;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.utils.BrowserStackDriverMap;
import com.browserstack.utils.CurrentTestMap;
import com.browserstack.utils.LogReportingAPI;
import com.browserstack.utils.ObservabilitySeleniumUtilityMethods;
import com.browserstack.utils.ObservabilityUtilityMethods;
import com.browserstack.utils.SeleniumMethodUtils;
import com.browserstack.utils.UtilityMethods;

import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * All members are static, so one shared set of maps serves every scenario running in the JVM.
 */
public class SerenityEventListener {

    /**
     * True unless isSerenityCoreVersionSmall reports a version below 3.9.8. Because detection
     * returns false on any failure, an undetectable version is treated as newer. That selects
     * name-keyed banking and the net.thucydides.model.domain package in generated code.
     */
    private static Boolean isNewerSerenityVersion = !isSerenityCoreVersionSmall();
    private static BrowserStackConfig config = BrowserStackConfig.getInstance();

    /**
     * Maps the scenario key to the container built at test start; testFinished removes the entry.
     */
    private static final ConcurrentHashMap<String, SerenityContainer> containersByTest = new ConcurrentHashMap<String, SerenityContainer>();
    /**
     * Holds step maps for a scenario key when steps arrive with no container registered.
     * testStarted and testFinished reset the entry to an empty list rather than removing it.
     */
    private static final ConcurrentHashMap<String, ArrayList<Map<String, String>>> stepDataByTest = new ConcurrentHashMap<String, ArrayList<Map<String, String>>>();

    /**
     * Banked requests for older serenity-core versions, one list per thread. A scenario's banked
     * data must therefore be added on the thread that later calls testFinished.
     */
    private static final ThreadLocal<ArrayList<JSONObject>> threadBankedData = ThreadLocal.withInitial(() -> new ArrayList<JSONObject>());
    /**
     * Banked requests for newer versions, keyed by scenario name, a hyphen and the
     * running-platform index. bankDataForTestFinish and testFinished must derive the same name for
     * the data to be replayed.
     */
    private static final ConcurrentHashMap<String, ArrayList<JSONObject>> bankedDataByTest = new ConcurrentHashMap<String, ArrayList<JSONObject>>();

    /**
     * Translates the outcome adjective that the generated finish snippet passes from
     * testOutcome.getResult().getAdjective() into a result string. An adjective not listed yields
     * null, which becomes the container status.
     */
    private static final HashMap<String, String> outcomeResultMap = new HashMap<String, String>() {
        {
            put("Unsuccessful", "failed");
            put("Compromised", "failed");
            put("Broken", "failed");
            put("Failing", "failed");
            put("Aborted", "failed");
            put("Skipped", "skipped");
            put("Ignored", "skipped");
            put("Pending", "skipped");
            put("Passing", "passed");
            put("Undefined", "pending");
        }
    };

    /**
     * Returns true only when a serenity-core version is found and compares below 3.9.8; every
     * exception is logged and yields false.
     */
    private static Boolean isSerenityCoreVersionSmall() {   
        try {
            String classPath = JavaProperties.getClassPath();

            // First looks for the jar under a path of net, serenity-bdd and serenity-core. If that
            // gives an empty string, the next line retries with a net.serenity-bdd directory
            // layout.
            String serenityCoreVersion = BrowserStackJavaAgent.getDependencyJarVersion(classPath, UtilityMethods.getSystemIndependentPath("net", "serenity-bdd", "serenity-core"), "net/serenity-bdd/serenity-core");
            serenityCoreVersion = (serenityCoreVersion.isEmpty()) ? BrowserStackJavaAgent.getDependencyJarVersion(classPath, UtilityMethods.getSystemIndependentPath("net.serenity-bdd", "serenity-core"), "net.serenity-bdd/serenity-core") : serenityCoreVersion;

            if(serenityCoreVersion != null || classPath != null) {
                try {
                    // When the dependency-path lookups gave no version, falls back to reading one
                    // from the class path by the artifact name serenity-core.
                    serenityCoreVersion = (serenityCoreVersion != null) ? serenityCoreVersion : UtilityMethods.getJarVersion(classPath, "serenity-core");
                    return UtilityMethods.isComparableVersionSmall(serenityCoreVersion, "3.9.8");
                }
                catch(Throwable e) {
                    LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in detecting serenity-core version : "+ObservabilityUtilityMethods.getStackTraceAsString(e)+"\n", false, true);
                    return false;
                }
            }
            return false;
        }
        catch(Throwable e) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in detecting serenity-core version : "+ObservabilityUtilityMethods.getStackTraceAsString(e)+"\n", false, true);
            return false;
        }
    }

    /**
     * Returns null when testStarted has not run for the key or testFinished has already removed
     * it.
     */
    public static SerenityContainer getCurrentSerenityContainerInstance(String scenarioKey) {
        return containersByTest.get(scenarioKey);
    }

    /**
     * When isTestOpsSession is true, wraps System.out and System.err in LogReportingAPI streams,
     * with the second argument marking the error stream; any failure is only logged.
     */
    public static void testStoryStarted() {

        try {

            if (config != null && config.isTestOpsSession()) {
                System.setOut(new LogReportingAPI(System.out, false));
                System.setErr(new LogReportingAPI(System.err, true));
            }
        }
        catch (Throwable e) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in patching log stream : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
        }
    }

    /**
     * Creates and registers the container for a scenario. time is null when the snippet was
     * generated with isSerenity3Dot9 false, and the container then gets a null start instant.
     */
    public static void testStarted(String scenarioKey, String scenarioName, String featureId, String featureName, String filePath, ZonedDateTime time) {
        
        try {

            // Resolves the story path against the working directory, then strips the
            // working-directory prefix. For example, with working directory /work/app and a match
            // of /work/app/src/test/login.feature, the relative path is /src/test/login.feature,
            // keeping its leading slash.
            filePath = UtilityMethods.findFileMatcher(Paths.get(".").toAbsolutePath().normalize().toString(), filePath);
            String relativeFilePath = filePath.replace(Paths.get(".").toAbsolutePath().normalize().toString(), "");

            SerenityContainer container = new SerenityContainer(
                (time != null) ? time.toInstant(): null,
                UUID.randomUUID().toString(),
                featureId,
                featureName,
                relativeFilePath,
                scenarioName,
                scenarioName,
                "Scenario"
            );
    
            // A second testStarted with the same key replaces the earlier container, and the step
            // data below is reset too.
            containersByTest.put(scenarioKey, container);

            //Creating empty list for step data for current scenario
            stepDataByTest.put(scenarioKey, new ArrayList<Map<String, String>>());

            //Cleaning previously stored info
            threadBankedData.get().clear();

            // Links the current thread id, narrowed to int, to the container UUID so code on this
            // thread can find the current test run; testFinished removes the link.
            CurrentTestMap.addToCurrentTestMap((int) Thread.currentThread().getId(), container.getUUID());

            // With config.isAutomateSession() true and a driver registered for this thread, an
            // ObservabilitySync annotation carrying the current epoch millis is sent through that
            // driver at debug level.
            TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver = BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap().get((int) Thread.currentThread().getId());

            if(config.isAutomateSession() && testNgCurrentRemoteWebdriver != null) {
                SeleniumMethodUtils.annotateTest("ObservabilitySync:" + System.currentTimeMillis(), "debug", testNgCurrentRemoteWebdriver.getRemoteWebDriver());
            }
        }
        catch (Throwable e) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in populating data for Test Start : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
        }
    }

    /**
     * Updates the scenario's container with outcome, failure and timing data, posts the finish
     * event and replays banked requests. It then clears the per-scenario state. Everything runs
     * inside one try, so an exception stops the remaining steps and is only logged.
     */
    public static void testFinished(String scenarioKey, String scenarioName, String scenarioFinalState, String featureId, String featureName, String filePath, String failureReason, String failureType, StackTraceElement[] stackTraceElements, String startTime, Long duration, List<String> tags, Map<String, String> examples, ZonedDateTime time) {

        try {

            SerenityContainer container = containersByTest.get(scenarioKey);

            if (container != null) {
                container.update(
                    failureReason,
                    failureType,
                    stackTraceElements,
                    outcomeResultMap.get(scenarioFinalState),
                    startTime,
                    null,
                    tags,
                    examples,
                    (time != null) ? time.toInstant(): null
                );
            }
            else {

                // Path handling mirrors testStarted and produces the same relative form.
                filePath = UtilityMethods.findFileMatcher(Paths.get(".").toAbsolutePath().normalize().toString(), filePath);
                String relativeFilePath = filePath.replace(Paths.get(".").toAbsolutePath().normalize().toString(), "");

                containersByTest.put(scenarioKey, container);

                container = new SerenityContainer(
                    null,
                    UUID.randomUUID().toString(),
                    featureId,
                    featureName,
                    relativeFilePath,
                    scenarioName,
                    scenarioName,
                    "Scenario"
                );

                container.update(
                    failureReason,
                    failureType,
                    stackTraceElements,
                    outcomeResultMap.get(scenarioFinalState),
                    startTime,
                    duration,
                    tags,
                    examples,
                    (time != null) ? time.toInstant(): null
                );
                
                // Steps collected while no container existed are copied into the new container in
                // arrival order.
                ArrayList<Map<String, String>> alreadyStepsStarted = stepDataByTest.get(scenarioKey);           
                if(alreadyStepsStarted != null) {
                    for(Map<String, String> step: alreadyStepsStarted) {
                        container.addStepData(step);
                    }
                }
                
            }

            // The finish event is posted only when both auth entries are non-null, though only the
            // first is sent with the request, and batching is requested.
            ArrayList<String> auth = ObservabilityUtilityMethods.getTestOpsAuth();
            
            if(config != null && config.isTestOpsSession() && auth.get(0) != null && auth.get(1) != null) {
                JSONObject finishPayload = buildTestRunPayload(container, "TestRunFinished");
                ObservabilityUtilityMethods.requestToTestOpsV2("POST", "TestRunFinished", auth.get(0), "api/v1/event", finishPayload.toJSONString(), true);
            }

            // Banked log entries are rewritten to carry this UUID so they attach to the test run
            // just reported.
            String overrideScenarioKeyForLogAndSeleniumInteraction = container.getUUID();
            ArrayList<JSONObject> bankedData = null;

            String scenarioNameForBankedDataPreservation = null;
            
            // Newer versions look up banked data by scenario name plus platform index; for a
            // scenario titled Login works, that is Login works, a hyphen, then the index. Older
            // versions use this thread's list.
            if(isNewerSerenityVersion) {
                scenarioNameForBankedDataPreservation = container.getScenarioName() + '-' + UtilityMethods.getRunningPlatformIndex();
                bankedData = bankedDataByTest.get(scenarioNameForBankedDataPreservation);
            }
            else {
                bankedData = threadBankedData.get();
            }

            // Nothing was banked for this scenario
            if (bankedData == null) {
                bankedData = new ArrayList<JSONObject>();
            }

            // Each entry is expected to carry data, requestKind, reqType, auth, reqUrl and
            // shouldBatch. A failure on one entry is logged and the loop moves on to the next.
            for (int index = 0; index < bankedData.size(); index++) {
                JSONObject arg = bankedData.get(index);
                try {
                    String content = null;
                    // Copies the outer data map into a new JSONObject, but the logs list inside it
                    // is shared, so the edits below also change the banked entry.
                    JSONObject data = new JSONObject((Map<String, Object>) arg.get("data"));
                    ArrayList<JSONObject> logs = (ArrayList<JSONObject>)data.get("logs");
                    // Entries with an empty logs list are skipped without a request. Otherwise
                    // only the first log is kept, stamped with the test run UUID.
                    if (logs.size() > 0) {
                        JSONObject log = logs.get(0);
                        log.put("test_run_uuid", overrideScenarioKeyForLogAndSeleniumInteraction);
                        logs.clear();
                        logs.add(log);
                        data.put("logs", logs);
                        // Screenshot entries are sent as a one-element JSON array and
                        // LogReportingAPI entries as the bare object; any other kind leaves
                        // content null.
                        if (arg.get("requestKind").toString().equals("Screenshot:LogCreated")) {
                            JSONArray payloadReporter = new JSONArray();
                            payloadReporter.add(data);
                            content = payloadReporter.toJSONString();
                        }
                        else if (arg.get("requestKind").toString().equals("LogReportingAPI:LogCreated")) {
                            content = data.toJSONString();
                        }
                        ObservabilityUtilityMethods.requestToTestOpsV2(arg.get("reqType").toString(), arg.get("requestKind").toString(), arg.get("auth").toString(), arg.get("reqUrl").toString(), content, Boolean.parseBoolean(arg.get("shouldBatch").toString()));
                    }
                }
                catch (Throwable e) {
                    LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in batching banked data : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
                }
            }
    
            // Banked data is discarded after replay; for newer versions the name key is reset to
            // an empty list instead of being removed.
            if(isNewerSerenityVersion) {
                bankedDataByTest.put(scenarioNameForBankedDataPreservation, new ArrayList<JSONObject>());
            }
            else {
                threadBankedData.get().clear();
            }
            
            // Once the container is removed, a later stepStarted or stepFinished with this key
            // falls back to stepDataByTest.
            containersByTest.remove(scenarioKey);

            CurrentTestMap.removeFromCurrentTestMap((int) Thread.currentThread().getId());

            //Cleaning up step data
            stepDataByTest.put(scenarioKey, new ArrayList<Map<String, String>>());

            // Sends the same ObservabilitySync debug annotation as testStarted, so the driver
            // session carries one at each end of the scenario.
            TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver = BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap().get((int) Thread.currentThread().getId());

            if(config.isAutomateSession() && testNgCurrentRemoteWebdriver != null) {
                SeleniumMethodUtils.annotateTest("ObservabilitySync:" + System.currentTimeMillis(), "debug", testNgCurrentRemoteWebdriver.getRemoteWebDriver());
            }
        }
        catch (Throwable e) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in populating data for Test Finish : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
        }
    }

    /**
     * Records a step start. For data "Given user is on login page", the keyword is Given and the
     * text is "user is on login page".
     */
    public static void stepStarted(String scenarioKey, String data, ZonedDateTime time) {

        try {

            // Step descriptions containing ({ are ignored entirely, both here and in stepFinished.
            if(data.contains("({")) return;

            SerenityContainer container = containersByTest.get(scenarioKey);

            Map<String, String> stepData = new HashMap<String, String>();
            stepData.put("id", UUID.randomUUID().toString());
            stepData.put("keyword", data.split(" ")[0]);
            // Only steps whose first word is in Constants.CUCUMBER_JAVA_STEP_KEYWORDS are
            // recorded; any other text returns without a record.
            if (!Arrays.asList(Constants.CUCUMBER_JAVA_STEP_KEYWORDS).contains(stepData.get("keyword"))) return;
            stepData.put("text", data.replace(stepData.get("keyword") + " ", ""));
            // Timestamps are stored as ISO-8601 instant strings so stepFinished can parse them
            // back with Instant.parse when computing a duration.
            stepData.put("started_at", (time != null) ? time.toInstant().toString(): Instant.now().toString());
            stepData.put("finished_at", null);
            stepData.put("duration", null);
            stepData.put("result", "pending");

            // Without a container, the step goes into stepDataByTest, creating the list on first
            // use. testFinished can later copy those steps into a container.
            if (container != null) {
                container.addStepData(stepData);
            } else {
                if(stepDataByTest.get(scenarioKey) == null) {
                    stepDataByTest.put(scenarioKey, new ArrayList<Map<String, String>>());
                }
                stepDataByTest.get(scenarioKey).add(stepData);
            }
        }
        catch (Throwable e) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in populating data for Step Start : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
        }
    }

    /**
     * Builds a partial step map with keyword, text, finish time and result, then merges it into
     * the matching started step. It carries no id, so the fallback branch matches on keyword plus
     * text.
     */
    public static void stepFinished(String scenarioKey, String data, Throwable failure, String message, boolean pending, boolean ignored, ZonedDateTime time) {
        try {

            if(data.contains("({")) return;

            SerenityContainer container = containersByTest.get(scenarioKey);

            Map<String, String> stepData = new HashMap<String, String>();
            stepData.put("keyword", data.split(" ")[0]);
            if (!Arrays.asList(Constants.CUCUMBER_JAVA_STEP_KEYWORDS).contains(stepData.get("keyword"))) return;
            stepData.put("text", data.replace(stepData.get("keyword") + " ", ""));
            stepData.put("finished_at", (time != null) ? time.toInstant().toString(): Instant.now().toString());

            // A failure marks the step failed. Its type is AssertionError when the throwable's
            // string contains that word, and UnhandledError otherwise.
            if (failure != null) {
                stepData.put("failure_reason", (failure.toString() != null) ? failure.toString() : failure.getMessage().replaceAll("\n", " "));
                stepData.put("failure_type", (failure.toString().indexOf("AssertionError") != -1) ? "AssertionError": "UnhandledError");
                stepData.put("result", "failed");
            } 
            else {
                // Pending or ignored steps become skipped, keeping any message as the failure
                // reason; with no failure and neither flag set, the step passed.
                if (pending || ignored) {
                    stepData.put("result", "skipped");
                    if(message != null) {
                        stepData.put("failure_reason", message);
                    }
                }
                else {
                    stepData.put("result", "passed");
                }
            }

            if (container != null) {
                container.updateStepData(stepData);
            } 
            else {
                ArrayList<Map<String, String>> stepDataList = stepDataByTest.get(scenarioKey);

                // Scans from the newest step backwards and updates only the latest one with the
                // same keyword and text that is still pending and unfinished, so a repeated step
                // text matches its most recent start.
                for (int i = stepDataList.size() - 1; i >= 0; i--) {
                    Map<String, String> existingStepData = stepDataList.get(i);
                    if (((existingStepData.get("keyword") + existingStepData.get("text")).equals((stepData.get("keyword") + stepData.get("text")))) && existingStepData.get("finished_at") == null && (existingStepData.get("result")).equals("pending")) {
                        Set<String> keys = stepData.keySet();
                        for (String key : keys) {
                            existingStepData.put(key, stepData.get(key));
                        }
                        // Duration is the millisecond gap between the two instants; for example,
                        // instants 1.25 seconds apart give the string 1250.
                        String duration = Long.toString(Duration.between(Instant.parse(existingStepData.get("started_at")), Instant.parse(existingStepData.get("finished_at"))).toMillis());
                        existingStepData.put("duration", duration);
                        stepDataList.set(i, existingStepData);
                        stepDataByTest.put(scenarioKey, stepDataList);
                        break;
                    }
                }
            }
        }
        catch (Throwable e) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in populating data for Step Finish : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
        }
    }

    /**
     * Stores a pending request for replay at testFinished. Older versions keep it on the calling
     * thread; newer versions key it by the current Serenity test name from CurrentTestMap, a
     * hyphen and the platform index.
     */
    public static void bankDataForTestFinish(JSONObject data) {
        if(!isNewerSerenityVersion) {
            threadBankedData.get().add(data);
        }
        else {
            String scenarioName = CurrentTestMap.getSerenity4CurrentTestName() + '-' + UtilityMethods.getRunningPlatformIndex();
            if(bankedDataByTest.get(scenarioName) == null) {
                bankedDataByTest.put(scenarioName, new ArrayList<JSONObject>());
            }
            ArrayList<JSONObject> bankedTestList = bankedDataByTest.get(scenarioName);
            bankedTestList.add(data);
            bankedDataByTest.put(scenarioName, bankedTestList);
        }
    }

    /**
     * Assembles the event body from the container. On any exception the partly filled payload is
     * still returned, possibly without test_run.
     */
    private static JSONObject buildTestRunPayload(SerenityContainer container, String kind) {

        JSONObject payload = new JSONObject();

        try {
            payload.put("event_type", kind);

            JSONObject testRun = new JSONObject();

            testRun.put("framework", "Serenity");
            testRun.put("uuid", container.getUUID());
            testRun.put("name", container.getName());
            testRun.put("scope", container.getName());
            testRun.put("scopes", Arrays.asList(container.getFeatureName()));
            testRun.put("file_name", container.getFileParams().get("file_name"));
            testRun.put("location", container.getFileParams().get("location"));
            testRun.put("vc_filepath", container.getFileParams().get("vc_filepath"));
            testRun.put("result", container.getStatus());
            // The container's test markers are read by position as start, finish and duration in
            // milliseconds.
            testRun.put("started_at", container.getTestMarkers().get(0));
            testRun.put("finished_at", container.getTestMarkers().get(1));
            testRun.put("duration_in_ms", container.getTestMarkers().get(2));
            testRun.put("tags", container.getTags());
            testRun.put("meta", container.getMeta());
            // Failure fields are added for any kind containing Finished, while the code body is
            // added only for TestRunFinished, compared case-insensitively.
            if(kind.contains("Finished")) {
                testRun.put("failure", container.getFailureParams().get("failure"));
                testRun.put("failure_reason", container.getFailureParams().get("failure_reason"));
                testRun.put("failure_type", container.getFailureParams().get("failure_type"));
            }
            if(kind.equalsIgnoreCase("TestRunFinished")) {
                JSONObject body = new JSONObject();
                body.put("lang", "java");
                body.put("code", container.getCode());
                testRun.put("body", body);
            }
            // For newer versions, integrations data is looked up with the same
            // name-plus-platform-index key used for banked data; older versions pass null.
            String scenarioKey = CurrentTestMap.getSerenity4CurrentTestName() + '-' + UtilityMethods.getRunningPlatformIndex();
            testRun.put("integrations", ObservabilitySeleniumUtilityMethods.getIntegrationsData(null, isNewerSerenityVersion ? scenarioKey : null));

            payload.put("test_run", testRun);
        }
        catch (Throwable error) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] EXCEPTION IN DATA POPULATION : " + ObservabilityUtilityMethods.getStackTraceAsString(error) + "\n", false, true);
        }

        return payload;
    }

    /**
     * Returns Java source for a host method that has testSource, storyUnderTest and testName in
     * scope; it calls testStarted only when testSource is cucumber. The host's startTime is passed
     * when isSerenity3Dot9 is true, and null otherwise.
     */
    public static String getTestStartedPatch(Boolean isSerenity3Dot9) {
        StringBuilder patchForMethod = new StringBuilder();
        
        patchForMethod.append("try {\n");
        // The scenario key is the story id with the platform index appended, or an empty string
        // when there is no story. The step snippets build the key the same way, so calls for one
        // scenario meet in the same maps.
        patchForMethod.append(
            "    if(this.testSource.equalsIgnoreCase(\"cucumber\")) com.browserstack.serenityListeners.SerenityEventListener.testStarted(this.storyUnderTest == null ? \"\" : this.storyUnderTest.getId() + com.browserstack.utils.UtilityMethods.getRunningPlatformIndex(), "    +
            "testName, "  +
            "this.storyUnderTest == null ? \"\" : this.storyUnderTest.getId(), "  +
            "this.storyUnderTest == null ? \"\" : this.storyUnderTest.getNarrative(), "  +
            "this.storyUnderTest == null ? \"\" : this.storyUnderTest.getPath(), "+
            (isSerenity3Dot9 ? "startTime" : "null")+");\n");
        // The generated catch logs any Throwable at debug level, so a failing callback does not
        // propagate into the host method.
        patchForMethod.append("} catch (java.lang.Throwable e) {\n");
        patchForMethod.append("    com.browserstack.utils.LogReportingAPI.LOGGER.debug(\"\\n[\" + java.time.Instant.now().toString() + \"][ OBSERVABILITY ] : \" + com.browserstack.utils.ObservabilityUtilityMethods.getStackTraceAsString(e) + \"\\n\");\n");
        patchForMethod.append("}\n");
    
        return patchForMethod.toString();
    }

    /**
     * Returns source that gathers tags, the example row and the failure stack trace from the
     * current TestOutcome and passes them to testFinished. Here the key comes from
     * testOutcome.getUserStory().getId() plus the platform index rather than from storyUnderTest.
     */
    public static String getTestFinishedPatch(Boolean isSerenity3Dot9) {
        StringBuilder patchForMethod = new StringBuilder();
        
        patchForMethod.append("try {\n");
        // Package names in the generated code follow the detected serenity-core version rather
        // than the isSerenity3Dot9 argument, which only chooses between finishTime and null.
        patchForMethod.append((isNewerSerenityVersion) ? ("    net.thucydides.model.domain.TestOutcome testOutcome = this.getBaseStepListener().getCurrentTestOutcome();\n") : ("    net.thucydides.core.model.TestOutcome testOutcome = this.getBaseStepListener().getCurrentTestOutcome();\n"));
        // Type arguments are written inside comments, so the generated code uses raw collection
        // types.
        patchForMethod.append("    java.util.ArrayList/*<java.lang.String>*/ testTags = new java.util.ArrayList/*<java.lang.String>*/();\n");
        patchForMethod.append("    java.lang.Object[] testTagsArray = testOutcome.getAllTags().toArray();\n");
        patchForMethod.append("    for(int i=0;i<testTagsArray.length;i++) {\n");
        patchForMethod.append("        testTags.add(testTagsArray[i].toString());\n");
        patchForMethod.append("    }\n");
        patchForMethod.append((isNewerSerenityVersion) ? ("    net.thucydides.model.domain.DataTable dataTable = testOutcome.getDataTable();\n") : ("    net.thucydides.core.model.DataTable dataTable = testOutcome.getDataTable();\n"));
        // The example row is read at the index of the last test step; the map stays empty when the
        // outcome has no data table.
        patchForMethod.append(
            "    int last = testOutcome.getTestSteps().size() - 1;\n"+
            "    java.util.Map/*<java.lang.String,java.lang.String>*/ examplesMap = new java.util.HashMap/*<java.lang.String,java.lang.String>*/();\n"+
            "    if(dataTable != null) {\n"
        );
        patchForMethod.append(
            (isNewerSerenityVersion) ? ("      net.thucydides.model.domain.DataTable.RowValueAccessor row = dataTable.row(last);\n") : ("      net.thucydides.core.model.DataTable.RowValueAccessor row = dataTable.row(last);\n")
        );
        // The stack trace defaults to an empty array when the outcome has no failure cause.
        patchForMethod.append(
            "      examplesMap = row.toStringMap();\n"+
            "    }\n"+
            "    StackTraceElement[] failureStacktrace = new StackTraceElement[0];\n"+
            "    if(testOutcome.getTestFailureCause() != null) {\n"+
            "        failureStacktrace = testOutcome.getTestFailureCause().getStackTrace();\n"+
            "    }\n"+
            "    if(this.testSource.equalsIgnoreCase(\"cucumber\")) com.browserstack.serenityListeners.SerenityEventListener.testFinished(testOutcome.getUserStory().getId() + com.browserstack.utils.UtilityMethods.getRunningPlatformIndex(), "+
            "testOutcome.getTitle(), "+
            "testOutcome.getResult().getAdjective(), "+
            "this.storyUnderTest == null ? \"\" : this.storyUnderTest.getId(), "+
            "this.storyUnderTest == null ? \"\" : this.storyUnderTest.getNarrative(), "+
            "this.storyUnderTest == null ? \"\" : this.storyUnderTest.getPath(), "+
            "testOutcome.getErrorMessage(), "+
            "testOutcome.getTestFailureErrorType(), "+
            "failureStacktrace, "+
            "testOutcome.getStartedAt(), " +
            "testOutcome.getDuration(), " +
            "testTags, " +
            "examplesMap, " +
            ((isSerenity3Dot9) ? "finishTime" : "null")+
            ");\n"
        );
        patchForMethod.append("} catch (java.lang.Throwable e) {\n");
        patchForMethod.append("    com.browserstack.utils.LogReportingAPI.LOGGER.debug(\"\\n[\" + java.time.Instant.now().toString() + \"][ OBSERVABILITY ] : \" + com.browserstack.utils.ObservabilityUtilityMethods.getStackTraceAsString(e) + \"\\n\");\n");
        patchForMethod.append("}\n");
    
        return patchForMethod.toString();
    }

    /**
     * Returns the source for one step hook, chosen by state. START calls stepStarted with
     * stepDescription.getName(), while FINISH, FAILED, IGNORED and PENDING call stepFinished with
     * the text of the top of stepStack. Any other state yields only the try wrapper and the
     * cucumber check around an empty body.
     */
    public static String getStepMethodPatch(String state, Boolean isSerenity3Dot9) {
        StringBuilder patchForMethod = new StringBuilder();
        
        patchForMethod.append("try {\n");
        patchForMethod.append("if(this.testSource.equalsIgnoreCase(\"cucumber\")) {\n");

        if(state.equals("START")) {
            patchForMethod.append("      com.browserstack.serenityListeners.SerenityEventListener.stepStarted(this.storyUnderTest == null ? \"\" : this.storyUnderTest.getId() + com.browserstack.utils.UtilityMethods.getRunningPlatformIndex(), stepDescription.getName(), " + (isSerenity3Dot9 ? "startTime" : "null") + ");\n");
        }
        else if(state.equals("FINISH")) {
            // Only FINISH forwards the host's time value when isSerenity3Dot9 is true. FAILED,
            // IGNORED and PENDING always pass null, so stepFinished stamps them with
            // Instant.now().
            patchForMethod.append("      com.browserstack.serenityListeners.SerenityEventListener.stepFinished(this.storyUnderTest == null ? \"\" : this.storyUnderTest.getId() + com.browserstack.utils.UtilityMethods.getRunningPlatformIndex(), this.stepStack.peek().toString(), (java.lang.Throwable)null, (java.lang.String)null, false, false, " + (isSerenity3Dot9 ? "time" : "null") +");\n");
        }
        else if(state.equals("FAILED")) {
            // Forwards the failure's exception so stepFinished marks the step failed and derives
            // its failure type.
            patchForMethod.append("      com.browserstack.serenityListeners.SerenityEventListener.stepFinished(this.storyUnderTest == null ? \"\" : this.storyUnderTest.getId() + com.browserstack.utils.UtilityMethods.getRunningPlatformIndex(), this.stepStack.peek().toString(), failure.getException(), (java.lang.String)null, false, false, null);\n");
        }
        else if(state.equals("IGNORED")) {
            // IGNORED sets the ignored flag and PENDING below sets the pending flag and forwards
            // the host's message; both produce a skipped result.
            patchForMethod.append("      com.browserstack.serenityListeners.SerenityEventListener.stepFinished(this.storyUnderTest == null ? \"\" : this.storyUnderTest.getId() + com.browserstack.utils.UtilityMethods.getRunningPlatformIndex(), this.stepStack.peek().toString(), (java.lang.Throwable)null, (java.lang.String)null, false, true, null);\n");
        }
        else if(state.equals("PENDING")) {
            patchForMethod.append("      com.browserstack.serenityListeners.SerenityEventListener.stepFinished(this.storyUnderTest == null ? \"\" : this.storyUnderTest.getId() + com.browserstack.utils.UtilityMethods.getRunningPlatformIndex(), this.stepStack.peek().toString(), (java.lang.Throwable)null, message, true, false, null);\n");
        }

        patchForMethod.append("}\n");
        patchForMethod.append("} catch (java.lang.Throwable e) {\n");
        patchForMethod.append("    com.browserstack.utils.LogReportingAPI.LOGGER.debug(\"\\n[\" + java.time.Instant.now().toString() + \"][ OBSERVABILITY ] : \" + com.browserstack.utils.ObservabilityUtilityMethods.getStackTraceAsString(e) + \"\\n\");\n");
        patchForMethod.append("}\n");
    
        return patchForMethod.toString();
    }
    
}
