/*
 * Runs before the test program's main method: when the SDK is enabled it reads the settings once,
 * installs itself as a class transformer and sets the log level. It then starts the accessibility
 * session, Percy and the test-reporting login, adding shutdown work for the first two. The JVM
 * then passes each loaded class to transform. Transform rewrites only RemoteWebDriver,
 * RemoteWebElement (when Percy is on) and Serenity's StepEventBus with Javassist. The inserted
 * calls register each new driver against its thread, take or defer Percy captures, and report
 * Serenity events. The capture lists chosen at start are kept in the instance and read by every
 * transform call.
 */
package com.browserstack;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.percy.Percy;
import com.browserstack.serenityListeners.SerenityEventListener;
import com.browserstack.utils.AccessibilityUtilityMethods;
import com.browserstack.utils.ObservabilityUtilityMethods;
import com.browserstack.utils.UtilityMethods;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javassist.ClassPool;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtMethod;
import javassist.LoaderClassPath;

import org.slf4j.Logger;

/**
 * The -javaagent: reads the settings at start, opens the accessibility run, Percy and the
 * test-reporting build, and patches Selenium and Serenity so that drivers and scenarios are followed.
 */
public class BrowserStackJavaAgent implements ClassFileTransformer {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(BrowserStackJavaAgent.class);
    /**
     * Used only inside source text that Javassist compiles into the patched methods.
     */
    private static final String PERCY_UTILS = "com.browserstack.percy.PercyUtils";
    /**
     * Slash-separated, as the JVM hands class names to transform, so it is compared directly with
     * className; patchSerenity's own type names are dotted because the class pool wants them that
     * way.
     */
    private static final String STEP_EVENT_BUS = "net/thucydides/core/steps/StepEventBus";

    /**
     * Method names, for the configured capture mode, after which a Percy capture is deferred. It
     * is null when Percy is off, which also keeps transform from patching RemoteWebElement at all.
     */
    private final List<String> driverCaptures;
    private final List<String> elementCaptures;

    private BrowserStackJavaAgent(List<String> driverCaptures, List<String> elementCaptures) {
        this.driverCaptures = driverCaptures;
        this.elementCaptures = elementCaptures;
    }

    /**
     * Does nothing unless the SDK is enabled. The transformer is added before the other steps, so
     * classes those steps load afterwards are already patched.
     */
    public static void premain(String args, Instrumentation instrumentation) {
        if (!UtilityMethods.getBrowserstackEnabled()) {
            return;
        }
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        boolean percy = config.getPercy();
        // With Percy off both lists are null. A capture mode missing from the maps gives empty
        // lists, so DOM-changing methods are still patched but nothing is ever deferred.
        instrumentation.addTransformer(new BrowserStackJavaAgent(
                percy ? Percy.driverTransforms.getOrDefault(config.getPercyCaptureMode(), Collections.emptyList()) : null,
                percy ? Percy.elementTransforms.getOrDefault(config.getPercyCaptureMode(), Collections.emptyList()) : null));
        // Any logLevel value in the settings is used through its text; info when the key is
        // absent.
        Object logLevel = config.getCapabilities().get("logLevel");
        BrowserstackLoggerFactory.setLoggingLevel(logLevel == null ? "info" : logLevel.toString());

        AccessibilityUtilityMethods.checkAccessibilityPlatform(config);
        if (config.isAccessibilitySession()) {
            AccessibilityUtilityMethods.createAccessibilitySession(config);
            // The hook stops the accessibility session when the JVM exits, after the tests have
            // run.
            Runtime.getRuntime().addShutdownHook(new Thread(AccessibilityUtilityMethods::stopAccessibilitySession));
        }
        if (percy) {
            startPercy(config);
        }
        if (config.isTestOpsSession()) {
            // Called for its effect of fetching the test-reporting credentials at start; the
            // returned list is not kept here.
            ObservabilityUtilityMethods.getTestOpsAuth();
        }
    }

    /**
     * Options are the settings' percyOptions copied (ignored unless it is a map), plus app, true
     * when the settings name an app. A start failure is only logged, so tests run on without
     * Percy, and no stop hook is added in that case.
     */
    @SuppressWarnings("unchecked")
    private static void startPercy(BrowserStackConfig config) {
        Map<String, Object> options = new HashMap<String, Object>();
        Object percyOptions = config.getCapabilities().get("percyOptions");
        if (percyOptions instanceof Map) {
            options.putAll((Map<String, Object>) percyOptions);
        }
        options.put("app", config.getAppOptions() != null);
        Percy percy = new Percy();
        try {
            percy.start(options);
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    percy.stop();
                } catch (Exception e) {
                    logger.error("Percy could not be stopped: {}", e.toString());
                }
            }));
        } catch (Exception e) {
            logger.error("Percy could not be started: {}", e.toString());
        }
    }

    /** Inserted at the end of RemoteWebDriver's constructors: the driver becomes the thread's. */
    private static final String REGISTER_DRIVER = "{ java.lang.Integer thread = java.lang.Integer.valueOf((int) java.lang.Thread.currentThread().getId());"
            + " com.browserstack.utils.BrowserStackDriverMap.addToBrowserStackDriverMap(thread, this);"
            + " com.browserstack.utils.BrowserStackDriverMap.addToTestNgCurrentRemoteWebdriverHashMap(thread,"
            + " new com.browserstack.config.TestNgCurrentRemoteWebdriver(this)); }";

    /**
     * Returning null tells the JVM to keep the bytes as loaded. That happens for every unrelated
     * class and whenever patching throws, so a failed patch only costs a log line.
     */
    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        boolean driver = "org/openqa/selenium/remote/RemoteWebDriver".equals(className);
        // Elements are patched only when Percy is on, judged by driverCaptures.
        boolean element = driverCaptures != null && "org/openqa/selenium/remote/RemoteWebElement".equals(className);
        if (!driver && !element && !STEP_EVENT_BUS.equals(className)) {
            return null;
        }
        try {
            // A fresh pool per call holds the system path plus the defining loader, so types named
            // in signatures and in inserted code resolve against the test's own class path.
            ClassPool pool = new ClassPool(true);
            pool.appendClassPath(new LoaderClassPath(loader));
            CtClass type = pool.makeClass(new ByteArrayInputStream(bytes));
            if (driver) {
                // Only constructors that call super get the registration. A constructor that
                // delegates with this(...) is skipped, so a driver built through such a chain is
                // registered once. insertAfter code runs on normal return only, not when the
                // constructor throws.
                for (CtConstructor constructor : type.getDeclaredConstructors()) {
                    if (constructor.callsSuper()) {
                        constructor.insertAfter(REGISTER_DRIVER);
                    }
                }
            }
            if (driver || element) {
                patchPercy(type, driver ? driverCaptures : elementCaptures);
            }
            if (STEP_EVENT_BUS.equals(className)) {
                patchSerenity(type);
            }
            byte[] patched = type.toBytecode();
            // Drops the class from the pool once its bytes are taken.
            type.detach();
            return patched;
        } catch (Throwable t) {
            logger.error("Could not patch {}: {}", className, t.toString());
            return null;
        }
    }

    /** DOM-changing methods first take the deferred Percy captures; the capture mode's methods defer one. */
    private static void patchPercy(CtClass type, List<String> captures) throws Exception {
        // Null captures mean Percy is off, and the driver class then gets only the registration.
        if (captures == null) {
            return;
        }
        // getDeclaredMethods lists every overload, so all overloads sharing a name are patched
        // alike. A name in both sets gets both inserts: it first takes the pending captures, then
        // defers its own for the next DOM-changing call.
        for (CtMethod method : type.getDeclaredMethods()) {
            String name = method.getName();
            if (Constants.DOM_CHANGING_METHODS_SET.contains(name)) {
                method.insertBefore(guarded(PERCY_UTILS + ".tryPercyScreenshot(\"" + name + "\");"));
            }
            if (captures.contains(name)) {
                method.insertAfter(guarded(PERCY_UTILS + ".deferPercyCapture(\"" + name + "\");"));
            }
        }
    }

    /**
     * Every Throwable from the inserted call is caught and dropped, so a Percy problem never
     * changes what the patched method returns or throws.
     */
    private static String guarded(String call) {
        return "{ try { " + call + " } catch (java.lang.Throwable t) { } }";
    }

    /**
     * serenity-core 4.x: each event is reported to SerenityEventListener from the overload that all
     * its callers reach; where Serenity's reporters call two overloads that don't call each other
     * (testStarted, exampleStarted, stepFinished, stepFailed), from both.
     */
    private static void patchSerenity(CtClass bus) throws Exception {
        // Each lookup below needs the exact overload. One missing signature makes
        // getDeclaredMethod throw, and transform then returns null, so every insert already made
        // into StepEventBus is discarded with it.
        String step = "net.thucydides.model.steps.ExecutedStepDescription";
        String failure = "net.thucydides.model.steps.StepFailure";
        String time = "java.time.ZonedDateTime";
        // Put ahead of both testStarted patches, it records the method's testName parameter as the
        // current Serenity test before the listener's own code runs.
        String testName = guarded("com.browserstack.utils.CurrentTestMap.setSerenity4CurrentTestName(testName);");
        method(bus, "testSuiteStarted", "net.thucydides.model.domain.Story")
                .insertBefore(guarded("com.browserstack.serenityListeners.SerenityEventListener.testStoryStarted();"));
        method(bus, "testStarted", "java.lang.String", "java.lang.String").insertBefore(testName + SerenityEventListener.getTestStartedPatch(false));
        method(bus, "testStarted", "java.lang.String", "java.lang.String", time).insertBefore(testName + SerenityEventListener.getTestStartedPatch(true));
        // each row of a Scenario Outline starts with exampleStarted (rows after the first with no testStarted): a test of its own
        String example = "java.lang.String testName = exampleName; ";
        // exampleStarted has exampleName rather than testName, so the inserted block declares a
        // testName local first. The outer braces keep that local inside the insertion.
        method(bus, "exampleStarted", "java.util.Map", "java.lang.String").insertBefore("{ " + example + testName + SerenityEventListener.getTestStartedPatch(false) + " }");
        // The timed start patch reads a startTime variable, here copied from this overload's time
        // parameter.
        method(bus, "exampleStarted", "java.util.Map", "java.lang.String", time).insertBefore("{ " + example + time + " startTime = time; " + testName + SerenityEventListener.getTestStartedPatch(true) + " }");
        // Each patch is inserted before the method body, so the listener sees every event before
        // Serenity itself handles it.
        method(bus, "testFinished", "boolean", time).insertBefore(SerenityEventListener.getTestFinishedPatch(true));
        method(bus, "stepStarted", step, "boolean", time).insertBefore(SerenityEventListener.getStepMethodPatch("START", true));
        method(bus, "stepFinished").insertBefore(SerenityEventListener.getStepMethodPatch("FINISH", false));
        method(bus, "stepFinished", "java.util.List", time).insertBefore(SerenityEventListener.getStepMethodPatch("FINISH", true));
        method(bus, "stepFailed", failure).insertBefore(SerenityEventListener.getStepMethodPatch("FAILED", false));
        method(bus, "stepFailed", failure, "java.util.List", "boolean", time).insertBefore(SerenityEventListener.getStepMethodPatch("FAILED", true));
        method(bus, "stepIgnored").insertBefore(SerenityEventListener.getStepMethodPatch("IGNORED", true));
        method(bus, "stepPending", "java.lang.String").insertBefore(SerenityEventListener.getStepMethodPatch("PENDING", true));
    }

    /**
     * Resolves each type name through the class's own pool and returns the method declared with
     * exactly that signature. An unknown type or an inherited-only method throws instead of
     * returning null.
     */
    private static CtBehavior method(CtClass type, String name, String... parameterTypes) throws Exception {
        CtClass[] parameters = new CtClass[parameterTypes.length];
        for (int i = 0; i < parameterTypes.length; i++) {
            parameters[i] = type.getClassPool().get(parameterTypes[i]);
        }
        return type.getDeclaredMethod(name, parameters);
    }

    /**
     * The version of the first class-path jar found under path (or slashPath, for '/'-separated
     * entries), read from the folder that names it in the jar's file name; "" when there is none.
     */
    public static String getDependencyJarVersion(String classPath, String path, String slashPath) {
        // Entries are checked in class-path order. path is tried first, and slashPath only when
        // path does not occur in the entry.
        for (String entry : classPath.split(File.pathSeparator)) {
            int at = entry.indexOf(path);
            String found = path;
            if (at < 0) {
                at = entry.indexOf(slashPath);
                found = slashPath;
            }
            if (at < 0 || !entry.endsWith(".jar")) {
                continue;
            }
            // Example: entry /m2/org/example/lib/2.1.0/lib-2.1.0.jar with path org/example/lib
            // leaves /2.1.0/lib-2.1.0.jar, split into "", 2.1.0 and lib-2.1.0.jar. The empty part
            // is skipped, and 2.1.0 is returned because the jar name ends with -2.1.0.jar.
            // Backslashes become '/' first, so Windows entries split the same way.
            String[] parts = entry.substring(at + found.length()).replace('\\', '/').split("/");
            String jarName = parts[parts.length - 1];
            for (int i = 0; i < parts.length - 1; i++) {
                if (!parts[i].isEmpty() && jarName.endsWith("-" + parts[i] + ".jar")) {
                    return parts[i];
                }
            }
        }
        // Also reached when matching entries exist but no folder name appears as the jar's version
        // suffix.
        return "";
    }
}
