package com.browserstack.utils;

import com.browserstack.config.BrowserStackConfig;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.json.simple.JSONObject;
import org.testng.ITestResult;
import org.testng.Reporter;

/**
 * @hidden
 */
public class UtilityMethods {
    private static final HashMap<String, ArrayList<String>> reportersMap = new HashMap<String, ArrayList<String>>();

    /** The "platform" parameter XMLSuiteClassListener gives the running TestNG test; 0 outside one. */
    public static int getRunningPlatformIndex() {
        try {
            ITestResult result = Reporter.getCurrentTestResult();
            if (result != null && result.getTestContext() != null && result.getTestContext().getCurrentXmlTest() != null) {
                String platform = result.getTestContext().getCurrentXmlTest().getParameter("platform");
                if (platform != null) {
                    return Integer.parseInt(platform);
                }
            }
        } catch (Throwable t) {
            // no TestNG run, or no platform parameter
        }
        return 0;
    }

    public static String getStackTraceAsString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /** The file name of path without the given extension. */
    public static String getFileName(String path, String extension) {
        String name = FilenameUtils.getName(path);
        String suffix = "." + extension;
        return !extension.isEmpty() && name.endsWith(suffix) ? name.substring(0, name.length() - suffix.length()) : name;
    }

    public static HashMap<String, ArrayList<String>> getReportersMap() {
        return reportersMap;
    }

    /** The version in the file name of the first class-path jar named artifact-VERSION.jar, "" when none. */
    public static String getJarVersion(String classPath, String artifact) {
        for (String entry : classPath.split(File.pathSeparator)) {
            String name = FilenameUtils.getName(entry);
            String prefix = artifact + "-";
            if (name.startsWith(prefix) && name.endsWith(".jar") && name.length() > prefix.length()
                    && Character.isDigit(name.charAt(prefix.length()))) {
                return name.substring(prefix.length(), name.length() - ".jar".length());
            }
        }
        return "";
    }

    /** Compares dotted numeric versions: true when a is lower than b. Parts that are not numbers count as 0. */
    public static boolean isComparableVersionSmall(String a, String b) {
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int l = versionPart(left, i);
            int r = versionPart(right, i);
            if (l != r) {
                return l < r;
            }
        }
        return false;
    }

    private static int versionPart(String[] parts, int index) {
        if (index >= parts.length) {
            return 0;
        }
        String digits = parts[index].replaceAll("^(\\d*).*$", "$1");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNullOrEmpty(ArrayList<?> values) {
        return values == null || values.isEmpty();
    }

    public static String getSystemIndependentPath(String... parts) {
        return String.join(File.separator, parts);
    }

    public static Boolean castNullToBoolean(Boolean value) {
        return value != null && value;
    }

    /**
     * The absolute path of the first file under dir whose path below dir holds name (a source file
     * before a compiled one), or null when there is none.
     */
    public static String findFileMatcher(String dir, String name) {
        Path root = Paths.get(dir);
        try (Stream<Path> files = Files.walk(root)) {
            Optional<Path> match = files.filter(Files::isRegularFile)
                    .filter(path -> root.relativize(path).toString().contains(name))
                    .min(Comparator.comparing((Path path) -> path.toString().endsWith(".class")));
            return match.map(path -> path.toAbsolutePath().toString()).orElse(null);
        } catch (Exception e) {
            return null;
        }
    }

    /** The nearest folder at or above dir that holds .git, or null. */
    public static String findGitConfigPath(String dir) {
        for (File folder = new File(dir).getAbsoluteFile(); folder != null; folder = folder.getParentFile()) {
            if (new File(folder, ".git").exists()) {
                return folder.getAbsolutePath();
            }
        }
        return null;
    }

    /** The buildName of the settings, else the name of the working folder. */
    public static String getStaticBuildName(BrowserStackConfig config) {
        Object buildName = config.getCapabilities() == null ? null : config.getCapabilities().get("buildName");
        if (buildName != null) {
            return buildName.toString();
        }
        Path folder = Paths.get("").toAbsolutePath().getFileName();
        return folder == null ? "" : folder.toString();
    }

    /** The commit and branch of the git checkout around the working folder; empty when there is none. */
    @SuppressWarnings("unchecked")
    public static JSONObject getGitInfo() {
        JSONObject info = new JSONObject();
        String root = findGitConfigPath(Paths.get("").toAbsolutePath().toString());
        if (root != null) {
            String sha = git(root, "rev-parse", "HEAD");
            if (sha != null) {
                info.put("name", "git");
                info.put("sha", sha);
                info.put("branch", git(root, "rev-parse", "--abbrev-ref", "HEAD"));
                info.put("root", root);
            }
        }
        return info;
    }

    private static String git(String root, String... args) {
        try {
            ArrayList<String> command = new ArrayList<String>();
            command.add("git");
            for (String arg : args) {
                command.add(arg);
            }
            Process process = new ProcessBuilder(command).directory(new File(root)).redirectErrorStream(true).start();
            String output = IOUtils.toString(process.getInputStream(), "UTF-8").trim();
            return process.waitFor(10, TimeUnit.SECONDS) && process.exitValue() == 0 ? output : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The CI service the run is on, from its environment; empty when none is found. */
    @SuppressWarnings("unchecked")
    public static JSONObject getCiInfo() {
        JSONObject info = new JSONObject();
        if (System.getenv("JENKINS_URL") != null) {
            info.put("name", "Jenkins");
            info.put("build_url", System.getenv("BUILD_URL"));
            info.put("job_name", System.getenv("JOB_NAME"));
            info.put("build_number", System.getenv("BUILD_NUMBER"));
        } else if ("true".equals(System.getenv("GITHUB_ACTIONS"))) {
            info.put("name", "GitHub Actions");
            info.put("build_url", System.getenv("GITHUB_SERVER_URL") + "/" + System.getenv("GITHUB_REPOSITORY") + "/actions/runs/" + System.getenv("GITHUB_RUN_ID"));
            info.put("job_name", System.getenv("GITHUB_WORKFLOW"));
            info.put("build_number", System.getenv("GITHUB_RUN_NUMBER"));
        } else if (System.getenv("CI") != null) {
            info.put("name", "Unknown CI");
        }
        return info;
    }

    public static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return System.getenv().getOrDefault("HOSTNAME", "");
        }
    }

    /** The project works only in runs that have a settings file. */
    public static boolean getBrowserstackEnabled() {
        return BrowserStackConfig.configFile().isFile();
    }
}
