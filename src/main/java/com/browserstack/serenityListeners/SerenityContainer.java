/*
 * Holds the record of one Serenity scenario and turns it into JSON and text for reporting. The
 * constructor stamps the start time and a "pending" status. addStepData and updateStepData keep a
 * shared list of step maps in call order. update records the end time, duration, failure data,
 * tags and examples, so getters that read those values (getFailureParams, getCode, getTestMarkers)
 * give full data only after update has run.
 */
package com.browserstack.serenityListeners;

import com.browserstack.utils.UtilityMethods;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class SerenityContainer {

  private String uuid;
  private Instant startedAt;
  private Instant finishedAt;
  private String duration;
  private String featureName;
  private String featureDescription;
  private String filePath;
  private String scenarioName;
  private List<String> tags;
  private List<Map<String, String>> steps;
  /**
   * Starts empty so getName returns the bare scenario name until update stores formatted examples.
   */
  private String examples = "";
  private String status;
  private String failureReason;
  private String failureMessage;
  /**
   * Filled by update: the failure reason first, then one string per stack frame, each ending in a
   * newline.
   */
  private ArrayList<String> backtrace;


  public SerenityContainer(Instant started, String uuid, String featureName, String featureDescription, String filePath, String featureId, String scenarioName, String hookType) {
    this.uuid = uuid;
    // A null start time falls back to the moment of construction, so startedAt is set on every
    // instance.
    this.startedAt = started != null? started : Instant.now();
    this.featureName = featureName;
    this.featureDescription = featureDescription;
    this.filePath = filePath;
    this.scenarioName = scenarioName;
    // step data maps are added later through addStepData
    this.steps = new JSONArray();
    this.status = "pending";
  }

  // return id
  public String getUUID() {
    return uuid;
  }

  public String getName() {
    // Empty examples and the "()" made from an empty map are both left off; for scenario "Login"
    // with examples "(user= a)" the result is "Login (user= a)".
    return this.scenarioName + (examples != null && !examples.isEmpty() && !examples.equals("()") ? " " + examples : "");
  }
  public String getScenarioName() {
    return this.scenarioName;
  }

  public String getFeatureName() {
    return this.featureName;
  }
  // return status
  public String getStatus() {
    return this.status;
  }

  // return startedAt, finishedAt, duration
  public ArrayList<String> getTestMarkers() {
    // Before update, finishedAt and duration are null, so the list holds the start time followed
    // by two nulls.
    return new ArrayList<String>(Arrays.asList(this.startedAt.toString(), this.finishedAt != null ? this.finishedAt.toString() : null, this.duration));
  }

  // return tag lists
  public ArrayList<String> getTags() {
    if (this.tags == null) return new ArrayList<String>();
    return new ArrayList(this.tags);
  }

  // meta data for serenity
  public JSONObject getMeta() {
    JSONObject metaData = new JSONObject();
    JSONObject feature = new JSONObject();
    feature.put("name", this.featureName);
    feature.put("path", "");
    feature.put("description", this.featureDescription);
    metaData.put("feature", feature);
    // The live step list is stored, not a copy, so later step changes show through any object that
    // still holds it.
    metaData.put("steps", this.getStepsHash());

    JSONObject scenario = new JSONObject();
    scenario.put("name", this.scenarioName);
    metaData.put("scenario", scenario);
    metaData.put("examples", this.examples);
    return metaData;
  }

  public List<Map<String, String>> getStepsHash() {
    return this.steps;
  }

  public JSONObject getFileParams() {
    JSONObject fileParams = new JSONObject();
    fileParams.put("file_name", this.filePath);
    fileParams.put("location", this.filePath);
    Path currentRelativePath = Paths.get(".");
    String directoryPath = currentRelativePath.toAbsolutePath().normalize().toString();
    String gitFolderLocation = UtilityMethods.findGitConfigPath(directoryPath);
    // When a git folder location is found, that prefix is cut from filePath and the leading
    // separator dropped; for example, "/repo" and "/repo/src/a.feature" give "src/a.feature".
    String vcFilePath = gitFolderLocation != null? this.filePath.replace(gitFolderLocation, "").substring(1) : null;
    fileParams.put("vc_filepath", vcFilePath);
    return fileParams;
  }

  public JSONObject getFailureParams() {
    JSONObject result = new JSONObject();      
    // Any status other than "Failed" (ignoring case) yields an empty object.
    if(this.status.equalsIgnoreCase("Failed")) {
      ArrayList<JSONObject> failure = new ArrayList<JSONObject>();
      JSONObject backtrace = new JSONObject();
      backtrace.put("backtrace", this.backtrace);
      failure.add(backtrace);
      result.put("failure", failure);
      result.put("failure_reason", this.failureReason);
      // The type is decided only by whether the message contains "AssertionError"; every other
      // failure, or a null message, counts as "UnhandledError".
      String failureType = this.failureMessage != null && this.failureMessage.indexOf("AssertionError") != -1 ? "AssertionError" : "UnhandledError";
      result.put("failure_type", failureType);
    }
    return result;
  }

  private static List<String> extractTags(List<String> tags) {
    List<String> extractedTags = new ArrayList<String>();
    for (String tag :tags) {
        // Only entries containing "tag:" are kept, with that text removed, so "tag:smoke" becomes
        // "smoke" and other entries are dropped.
        if(tag.contains("tag:"))
          extractedTags.add(tag.replace("tag:", ""));
    }
    return extractedTags;
  }

  private static String formatExamples(Map<String, String> examples) {
    String exampleString = "";
    if(examples != null) {
      // Sorting the keys keeps the output order stable, so {b=2, a=1} becomes "(a= 1, b= 2)"; a
      // null map gives "".
      Map<String, String> sorted = new TreeMap<>(examples);
      for(Map.Entry<String, String> e : sorted.entrySet()) {
        exampleString += (exampleString.length() > 0 ? ", " : "") + e.getKey() + "= " + e.getValue();
      }
      if(exampleString.length() >= 2 && exampleString.substring(exampleString.length() - 2, exampleString.length() - 1).equals(", ")) exampleString = exampleString.substring(0, exampleString.length() - 2);
      exampleString = "(" + exampleString + ")";
    }
    return exampleString;
  }

  public void addStepData(Map<String,String> stepData) {
    this.steps.add(stepData);
  }

  public void updateStepData(Map<String,String> stepData) {
    // Searching from the end matches the most recent unfinished run of a step whose keyword and
    // text repeat.
    for(int i = this.steps.size() - 1; i >= 0; i--) {
      Map<String, String> step = this.steps.get(i);
      if((step.get("keyword") + step.get("text")).equals(stepData.get("keyword") + stepData.get("text")) && step.get("finished_at") == null && step.get("result").equals("pending")) {
        for(String key : stepData.keySet()) {
          step.put(key, stepData.get(key));
        }

        // Both timestamps must be ISO-8601 strings that Instant.parse accepts, so stepData needs
        // "finished_at" and the stored step needs "started_at".
        Instant startedAt = Instant.parse(step.get("started_at"));
        Instant finishedAt = Instant.parse(step.get("finished_at"));
        // For example, a start of 10:00:00Z and a finish of 10:00:01.5Z give "1500".
        Long duration = Duration.between(startedAt, finishedAt).toMillis();
        step.put("duration", "" + duration);
        this.steps.set(i, step);
        break;
      }
    }
  }

  // records the final result of the scenario
  public void update(String failureReason, String failureMessage, StackTraceElement[] backtrace, String status, String endpointUrl, Long duration, List<String> tags, Map<String, String> examples, Instant finished) {
    this.finishedAt = finished != null ? finished : Instant.now();
    // A supplied duration is used as given; otherwise it is the gap in milliseconds between start
    // and finish.
    this.duration = duration == null ? String.valueOf(Duration.between(this.startedAt, this.finishedAt).toMillis()) : duration.toString();

    if (duration != null && this.startedAt == null)
      this.startedAt = this.finishedAt.minusMillis(duration);
      
    this.failureReason = failureReason;
    this.failureMessage = failureMessage;
    ArrayList<String> stackTrace = new ArrayList<String>();
    stackTrace.add(failureReason + "\n");
    for (StackTraceElement element : backtrace)
      stackTrace.add(element.toString() + "\n");
    this.backtrace = stackTrace;
    this.status = status;
    this.tags = extractTags(tags);
    this.examples = formatExamples(examples);
  }

  public String getCode() {
    String code = "Scenario: " + this.getScenarioName();
    String tags = "";
    if (this.tags != null) {
      for (String tag : this.tags) {
        // Tags [smoke, ui] give "@smoke @ui\nScenario: Login"; an empty tag list still puts a
        // newline before the scenario line.
        tags += (tags.length() > 0 ? " " : "") + "@" + tag;
      }
      code = tags + "\n" + code ;  
    }

    return code;
  }
}
