package com.browserstack;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** A test suite run in its own JVM with the built jar as its -javaagent, against the stand-ins. */
public class AgentRun {
    public final StubServices stubs;
    public String output;
    /** The run's class path: the tests' own unless a test narrows it. */
    public String classPath = System.getProperty("java.class.path");

    public AgentRun() throws Exception {
        stubs = new StubServices();
    }

    /** Runs as a plain TestNG suite does: neither Cucumber nor Serenity on the class path. */
    public AgentRun plainTestNG() {
        classPath = String.join(File.pathSeparator, Arrays.stream(classPath.split(File.pathSeparator))
                .filter(entry -> !entry.contains("cucumber") && !entry.contains("serenity")).toArray(String[]::new));
        return this;
    }

    /** The snapshots the run's Percy stand-in CLI took, as its log tells them: "snapshot NAME of session ID". */
    public List<String> percySnapshots() throws Exception {
        List<String> snapshots = new ArrayList<String>();
        for (String line : Files.readAllLines(new File("logs/percy.log").toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("snapshot ")) {
                snapshots.add(line);
            }
        }
        return snapshots;
    }

    /** Runs mainClass with args in a JVM given these settings; answers its exit code. */
    public int run(String settings, String mainClass, String... args) throws Exception {
        File settingsFile = File.createTempFile("browserstack", ".yml");
        Files.write(settingsFile.toPath(), settings.getBytes(StandardCharsets.UTF_8));
        File log = File.createTempFile("agent-run", ".log");
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-javaagent:" + System.getProperty("agent.jar"),
                "-Dbrowserstack.config=" + settingsFile,
                "-Dhub.url=" + stubs.hub()));
        for (String property : new String[]{"browserstack.accessibility.url", "browserstack.api.url", "browserstack.testops.url"}) {
            command.add("-D" + property + "=" + System.getProperty(property));
        }
        command.addAll(Arrays.asList("-cp", classPath, mainClass));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        if (!process.waitFor(5, TimeUnit.MINUTES)) {
            process.destroyForcibly();
        }
        output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        System.out.println(output);
        return process.exitValue();
    }
}
