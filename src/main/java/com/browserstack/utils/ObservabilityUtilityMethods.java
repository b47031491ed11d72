/*
 * Builds the run's events for the test-reporting service and sends them. getTestOpsAuth starts the
 * build at most once per JVM through startBuild, which posts the build's details with basic
 * credentials and keeps the returned JWT and build id in system properties. requestToTestOpsV2
 * then sends each event with that JWT as a bearer token. populateTestDataForBSTestOps turns a
 * TestNG result, or the thread's Cucumber scenario, into a started or finished event. The system
 * properties are the state these steps share, so getTestOpsAuth must run before any event can be
 * sent.
 */
package com.browserstack.utils;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.logger.BrowserstackLoggerFactory;

import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.testng.ITestResult;

/** Events of the run for the test-reporting service, whose address the system property browserstack.testops.url sets. */
public class ObservabilityUtilityMethods {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(ObservabilityUtilityMethods.class);
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public static String getStackTraceAsString(Throwable throwable) {
        return UtilityMethods.getStackTraceAsString(throwable);
    }

    private static String testOpsUrl(String path) {
        String base = System.getProperty("browserstack.testops.url", "https://collector-observability.browserstack.com");
        return base.replaceAll("/+$", "") + "/" + path;
    }

    /**
     * The JWT and build id of this run's test-reporting build. The build is started on the first
     * call of a run with test reporting on; both are null when it is off or could not be started.
     */
    public static synchronized ArrayList<String> getTestOpsAuth() {
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        // The started flag is set before startBuild runs, so a failed start is not retried and
        // later calls get nulls; synchronized keeps two threads from both starting a build.
        if (System.getProperty("BS_TESTOPS_JWT") == null && config.isTestOpsSession()
                && System.getProperty("BS_TESTOPS_BUILD_STARTED") == null) {
            System.setProperty("BS_TESTOPS_BUILD_STARTED", "true");
            startBuild(config);
        }
        // Index 0 is the JWT and index 1 the build id; either is null when no build was started.
        return new ArrayList<String>(Arrays.asList(System.getProperty("BS_TESTOPS_JWT"), System.getProperty("BS_TESTOPS_BUILD_HASHED_ID")));
    }

    @SuppressWarnings("unchecked")
    private static void startBuild(BrowserStackConfig config) {
        try {
            JSONObject build = new JSONObject();
            build.put("format", "json");
            build.put("project_name", config.getCapabilities().get("projectName"));
            build.put("name", UtilityMethods.getStaticBuildName(config));
            build.put("description", config.getCapabilities().get("buildDescription"));
            build.put("start_time", Instant.now().toString());
            build.put("host_info", UtilityMethods.getHostName());
            build.put("ci_info", UtilityMethods.getCiInfo());
            build.put("version_control", UtilityMethods.getGitInfo());
            JSONObject version = new JSONObject();
            version.put("frameworkName", config.getFramework());
            version.put("sdkVersion", Constants.JAVAAGENT_VERSION);
            build.put("observability_version", version);
            // Basic authentication: Base64 of "userName:accessKey" from the settings.
            String credentials = config.getUserName() + ":" + config.getAccessKey();
            Request request = new Request.Builder().url(testOpsUrl("api/v1/builds"))
                    .addHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes()))
                    .post(RequestBody.create(JSON, build.toJSONString())).build();
            try (Response response = FunnelInstrumentation.getHttpClient(config.getProxySettings()).newCall(request).execute()) {
                JSONObject answer = (JSONObject) new JSONParser().parse(response.body().string());
                // A non-success status or an answer without a jwt throws, and so does a body that
                // does not parse as a JSON object; each case ends in the catch below.
                if (!response.isSuccessful() || answer.get("jwt") == null) {
                    throw new IllegalStateException("build not started: " + answer.toJSONString());
                }
                System.setProperty("BS_TESTOPS_JWT", answer.get("jwt").toString());
                System.setProperty("BS_TESTOPS_BUILD_HASHED_ID", String.valueOf(answer.get("build_hashed_id")));
            }
        } catch (Throwable t) {
            logger.error("Test reporting build could not be started: {}", t.toString());
        }
    }

    /** Sends one event to the test-reporting service with the build's JWT; returns its answer. */
    public static String requestToTestOpsV2(String method, String kind, String jwt, String path, String body, boolean shouldBatch) throws Exception {
        // Without a JWT no request is made; the exception names the kind of event that could not
        // be sent.
        if (UtilityMethods.isNullOrEmpty(jwt)) {
            throw new IllegalStateException("No test reporting build for " + kind);
        }
        Request request = new Request.Builder().url(testOpsUrl(path))
                .addHeader("Authorization", "Bearer " + jwt)
                .method(method, RequestBody.create(JSON, body)).build();
        try (Response response = FunnelInstrumentation.getHttpClient(BrowserStackConfig.getInstance().getProxySettings()).newCall(request).execute()) {
            // The answer body is returned as text whatever the HTTP status; try-with-resources
            // closes the response.
            return response.body().string();
        }
    }

    /**
     * The event of a TestNG test: for a cucumber-testng scenario from the thread's CucumberContainer,
     * else from the result. Started and finished events of one result share its uuid.
     */
    @SuppressWarnings("unchecked")
    public static JSONObject populateTestDataForBSTestOps(ITestResult result, Object unused, String eventType) {
        // The uuid lives on the result as an attribute, so the started and the finished call for
        // the same result report the same uuid.
        if (result.getAttribute("testOpsUuid") == null) {
            result.setAttribute("testOpsUuid", UUID.randomUUID().toString());
        }
        // A value here means a cucumber-testng scenario is running on this thread.
        CucumberContainer cucumber = CurrentCucumberDataMap.currentCucumberTestData.get();
        // Any event type containing "Finished", such as "TestRunFinished", adds end time,
        // duration, result and failure below.
        boolean finished = eventType.contains("Finished");
        JSONObject testRun = new JSONObject();
        testRun.put("uuid", result.getAttribute("testOpsUuid"));
        testRun.put("started_at", Instant.ofEpochMilli(result.getStartMillis()).toString());
        // With a null key the integrations come only from this thread's driver.
        testRun.put("integrations", ObservabilitySeleniumUtilityMethods.getIntegrationsData(null, null));
        Throwable failure = result.getThrowable();
        // SUCCESS maps to passed, FAILURE to failed, and every other status, skip included, to
        // skipped.
        String status = result.getStatus() == ITestResult.SUCCESS ? "passed" : result.getStatus() == ITestResult.FAILURE ? "failed" : "skipped";
        if (cucumber != null) {
            // The feature file's paths are worked out against the git root found from the working
            // folder.
            JSONObject file = cucumber.getFeatureFile(UtilityMethods.findGitConfigPath(Paths.get("").toAbsolutePath().toString()));
            testRun.put("framework", "Cucumber-TestNG");
            testRun.put("name", cucumber.getNameWithExamples());
            testRun.put("scope", cucumber.getFeatureName() + " - " + cucumber.getNameWithExamples());
            testRun.put("scopes", Arrays.asList(cucumber.getFeatureName()));
            testRun.put("file_name", file.get("file_name"));
            testRun.put("location", file.get("file_name"));
            testRun.put("vc_filepath", file.get("vc_filepath"));
            testRun.put("tags", cucumber.getTags());
            testRun.put("meta", cucumber.getMeta());
            if (finished) {
                // For a finished scenario the result and failure come from the Cucumber steps
                // rather than the TestNG result.
                status = cucumber.getTestCaseStatus();
                failure = cucumber.getFailureThrowable();
            }
        } else {
            testRun.put("framework", "TestNG");
            testRun.put("name", result.getMethod().getMethodName());
            testRun.put("scope", result.getTestClass().getName() + " - " + result.getMethod().getMethodName());
            testRun.put("scopes", Arrays.asList(result.getTestClass().getName()));
            testRun.put("tags", Arrays.asList(result.getMethod().getGroups()));
        }
        if (finished) {
            // An end time of 0 means TestNG has not set it yet, so now is used: start 1000, end 0,
            // now 4500 gives a duration of 3500 ms.
            long end = result.getEndMillis() > 0 ? result.getEndMillis() : System.currentTimeMillis();
            testRun.put("finished_at", Instant.ofEpochMilli(end).toString());
            testRun.put("duration_in_ms", end - result.getStartMillis());
            testRun.put("result", status);
            if (failure != null) {
                JSONObject backtrace = new JSONObject();
                // The backtrace is the stack trace split into one entry per line.
                backtrace.put("backtrace", Arrays.asList(getStackTraceAsString(failure).split("\n")));
                testRun.put("failure", Arrays.asList(backtrace));
                testRun.put("failure_reason", failure.toString());
                // AssertionError and its subclasses count as assertion failures; any other
                // throwable is an unhandled error.
                testRun.put("failure_type", failure instanceof AssertionError ? "AssertionError" : "UnhandledError");
            }
        }
        JSONObject payload = new JSONObject();
        payload.put("event_type", eventType);
        payload.put("test_run", testRun);
        return payload;
    }
}
