/*
 * Holds the data of one Cucumber scenario (feature and scenario identity, tags, example entries,
 * step records, status and failure) and builds JSON-ready views of it. Example entries are "key :
 * value" strings: populateScenarioWithExamples fills <key> placeholders in the scenario name from
 * them, and getNameWithExamples also appends the values in brackets. Step records are added as
 * maps and later merged by their "id" entry, and each merge recomputes a "duration". getMeta puts
 * feature, scenario, steps and examples into one JSONObject. The accessibility scan flags start
 * false and are only ever set to true.
 */
package com.browserstack.utils;

import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * @hidden
 */
public class CucumberContainer {
    private String featureName;
    private String featureDescription;
    private String featureFilePath;
    private String testCaseName;
    private String scenarioNamePlain;
    private String scenarioKeyword;
    private Deque<String> tags;
    @SuppressWarnings("unchecked")
    private List<Map<String, String>> stepData;
    /**
     * For each entry, the key is the text before the first colon minus its last character, and the
     * value is the text after it minus its first character, both trimmed. For example, "size : 10"
     * gives key "size" and value "10". An entry with no colon throws when its value is read.
     */
    private List<String> examples;
    private String testCaseStatus;
    private Throwable failureThrowable;
    /**
     * Boxed flags that start false; startA11yScan and completeA11yScan set them to true and
     * nothing here resets them.
     */
    private Boolean a11yScanStarted = false;
    private Boolean a11yScanCompleted = false;

    public CucumberContainer(String featureName, String featureDescription, String featureFilePath, String testCaseName,
                             String scenarioName, String scenarioKeyword,
                             Deque<String> tags, List<String> examples) {
        this.featureName = featureName;
        this.featureDescription = featureDescription;
        this.featureFilePath = featureFilePath;
        this.testCaseName = testCaseName;
        this.scenarioNamePlain = scenarioName;
        this.scenarioKeyword = scenarioKeyword;
        this.tags = tags;
        this.stepData = new JSONArray();
        this.examples = examples;
        // A new container reports "pending" until updateTestCaseStatus is called.
        this.testCaseStatus = "pending";
        this.failureThrowable = null;
    }

    public Throwable getFailureThrowable() {
        return failureThrowable;
    }

    public String getTestCaseStatus() {
        return testCaseStatus;
    }

    public void updateTestCaseStatus(String status, Throwable failureThrowable) {
        this.testCaseStatus = status;
        this.failureThrowable = failureThrowable;
    }

    public String getTestCaseName() {
        return testCaseName;
    }

    public String getFeatureName() {
        return this.featureName;
    }

    public String getScenarioNamePlain() {
        return this.scenarioNamePlain;
    }

    public String getScenarioKeyword() {
        return this.scenarioKeyword;
    }

    /**
     * Returns the scenario name with placeholders filled but without the appended value list.
     */
    public String getScenarioName() {
        return populateScenarioWithExamples(scenarioNamePlain);
    }

    public String getNameWithExamples() {
        String nameWithExamples = populateScenarioWithExamples(scenarioNamePlain);
        // Example: scenario "Buy <item>" with examples ["item : apple"] gives "Buy apple(apple)".
        // With no examples, the filled name is returned unchanged.
        if (examples.size() > 0) {
            nameWithExamples = nameWithExamples + "(" + String.join(", ",getExampleValues(examples)) + ")";
        }
        return nameWithExamples;
    }

    public List<String> getExampleValues(List<String> examples) {
        List<String> values = new ArrayList<String>();
        // Reads the examples field, not the parameter, and keeps entry order.
        for (int i = 0; i< this.examples.size(); i++) {
            values.add(Arrays.asList(this.examples.get(i).split(":", 2)).get(1).substring(1).trim());
        }
        return values;
    }

    public String populateScenarioWithExamples(String scenarioName) {
        // JSONObject is used as a plain map here; if a key appears twice, the later entry wins.
        JSONObject example = new JSONObject();
        for (int i = 0; i< this.examples.size(); i++) {
            String key = Arrays.asList(this.examples.get(i).split(":", 2)).get(0);
            example.put(key.substring(0, key.length() - 1).trim(), Arrays.asList(this.examples.get(i).split(":", 2)).get(1).substring(1).trim());
        }
        // The lazy group matches each <...> separately. The matcher scans the original text, so
        // replacements made in the loop do not change what is matched, and placeholders with no
        // matching key stay as they are.
        Pattern p = Pattern.compile("<(.+?)>", Pattern.DOTALL);
        Matcher m = p.matcher(scenarioName);
        while (m.find()) {
            if (example.get(m.group(1).trim()) != null) {
                scenarioName = scenarioName.replace("<" + m.group(1).trim() + ">", example.get(m.group(1).trim()).toString());
            }
        }
        return scenarioName;
    }

    public JSONObject getFeatureFile(String commonAncestorDir) {
        JSONObject obj = new JSONObject();
        // runDir is the absolute, normalized parent of the working directory with forward slashes.
        // For example, with the working directory at /work/proj and the feature at
        // /work/proj/f/a.feature, file_name becomes "proj/f/a.feature".
        String runDir = Paths.get("../").toAbsolutePath().normalize().toString().replace("\\", "/");
        obj.put("file_name", featureFilePath.replace(runDir, "").substring(1));
        if (obj.get("file_name") != null && obj.get("file_name").toString().length() > 0 && obj.get("file_name").toString().charAt(0) == '/') {
            obj.put("file_name", obj.get("file_name").toString().substring(1));
        }
        // vc_filepath is the path relative to commonAncestorDir, or null when no ancestor is
        // given; as with file_name, one extra leading slash is dropped.
        obj.put("vc_filepath", commonAncestorDir != null ? featureFilePath.replace(commonAncestorDir.replace("\\", "/"), "").substring(1) : null);
        if (obj.get("vc_filepath") != null && obj.get("vc_filepath").toString().length() > 0 && obj.get("vc_filepath").toString().charAt(0) == '/') {
            obj.put("vc_filepath", obj.get("vc_filepath").toString().substring(1));
        }
        return obj;
    }

    public ArrayList<String> getTags() {
        // Returns a new list, so callers cannot change the stored deque through it.
        return new ArrayList<String>(this.tags);
    }

    public void addStepData(Map<String, String> stepDataParam) {
        stepData.add(stepDataParam);
    }

    /**
     * Only the first record whose id matches is merged, and when none matches nothing changes.
     * Both timestamps must be ISO-8601 instants, or Instant.parse throws to the caller. For
     * example, 10:00:00Z to 10:00:01.500Z stores "1500".
     */
    public void updateStepData(Map<String, String> updateStepDataArgs) {
        for (int i = 0; i<this.stepData.size(); i++) {
            Map<String, String> stepData = this.stepData.get(i);
            if (stepData.get("id").equals(updateStepDataArgs.get("id"))) {
                Set<String> keys = updateStepDataArgs.keySet();
                for (String key: keys) {
                    stepData.put(key, updateStepDataArgs.get(key));
                }
                stepData.put("duration", Duration.between(Instant.parse(stepData.get("started_at")), Instant.parse(stepData.get("finished_at"))).toMillis() + "");
                this.stepData.set(i, stepData);
                break;
            }
        }
    }

    @SuppressWarnings("unchecked")
    public JSONObject getMeta() {
        JSONObject obj = new JSONObject();
        JSONObject featureData = new JSONObject();
        featureData.put("name", getFeatureName());
        // Passes null, so only file_name is used and vc_filepath stays null.
        featureData.put("path", getFeatureFile(null).get("file_name"));
        featureData.put("description", featureDescription);
        obj.put("feature", featureData);
        // Embeds the live step list, not a copy.
        obj.put("steps", getStepsHash());
        JSONObject scenarioData = new JSONObject();
        scenarioData.put("name", getScenarioName());
        obj.put("scenario", scenarioData);
        obj.put("examples", examples);
        return obj;
    }

    public List<Map<String, String>> getStepsHash() {
        return stepData;
    }

    public Boolean isA11yScanStarted() {
        return a11yScanStarted;
    }

    public void startA11yScan() {
        this.a11yScanStarted = true;
    }

    public Boolean isA11yScanCompleted() {
        return a11yScanCompleted;
    }

    public void completeA11yScan() {
        this.a11yScanCompleted = true;
    }
}
