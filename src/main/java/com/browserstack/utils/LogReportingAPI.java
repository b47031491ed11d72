package com.browserstack.utils;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.serenityListeners.SerenityEventListener;

import java.io.PrintStream;
import java.nio.charset.Charset;
import java.time.Instant;
import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;

/**
 * A stream put in place of stdout or stderr: what is written passes through, and each line written
 * while a Serenity scenario runs is banked as a log of that scenario, sent when it finishes.
 */
public class LogReportingAPI extends PrintStream {
    public static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(LogReportingAPI.class);

    private final boolean isError;
    /** A stream put around one of these (each story wraps System.out again) only passes lines through. */
    private final boolean wrapsAnother;
    private final ThreadLocal<StringBuilder> line = ThreadLocal.withInitial(StringBuilder::new);
    /** Set while the project itself writes: its own lines are not the scenario's logs. */
    private static final ThreadLocal<Boolean> banking = ThreadLocal.withInitial(() -> false);

    public LogReportingAPI(PrintStream out, boolean isError) {
        super(out, true);
        this.isError = isError;
        this.wrapsAnother = out instanceof LogReportingAPI;
    }

    @Override
    public void write(int b) {
        super.write(b);
        collect(new String(new byte[]{(byte) b}, Charset.defaultCharset()));
    }

    @Override
    public void write(byte[] buf, int off, int len) {
        super.write(buf, off, len);
        collect(new String(buf, off, len, Charset.defaultCharset()));
    }

    private void collect(String text) {
        StringBuilder pending = line.get();
        for (char c : text.toCharArray()) {
            if (c == '\n') {
                bank(pending.toString());
                pending.setLength(0);
            } else if (c != '\r') {
                pending.append(c);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void bank(String message) {
        if (banking.get() || wrapsAnother) {
            return;
        }
        banking.set(true);
        try {
            if (CurrentTestMap.getSerenity4CurrentTestName() == null && CurrentTestMap.getCurrentTestMap().get((int) Thread.currentThread().getId()) == null) {
                return;
            }
            JSONObject log = new JSONObject();
            log.put("kind", "TEST_LOG");
            log.put("timestamp", Instant.now().toString());
            log.put("level", isError ? "ERROR" : "INFO");
            log.put("message", message);
            JSONArray logs = new JSONArray();
            logs.add(log);
            JSONObject data = new JSONObject();
            data.put("logs", logs);
            JSONObject banked = new JSONObject();
            banked.put("data", data);
            banked.put("requestKind", "LogReportingAPI:LogCreated");
            banked.put("reqType", "POST");
            banked.put("auth", ObservabilityUtilityMethods.getTestOpsAuth().get(0));
            banked.put("reqUrl", "api/v1/logs");
            banked.put("shouldBatch", true);
            SerenityEventListener.bankDataForTestFinish(banked);
        } catch (Throwable t) {
            LOGGER.debug("Could not bank a log line: {}", t.toString());
        } finally {
            banking.set(false);
        }
    }

    /** Writes an internal message to the debug log, or at info when debugOnly is false; toStdout also prints it. */
    public static void observabilityDebug(String message, boolean toStdout, boolean debugOnly) {
        boolean outer = banking.get();
        banking.set(true);
        try {
            if (debugOnly) {
                LOGGER.debug(message);
            } else {
                LOGGER.info(message);
            }
            if (toStdout) {
                System.out.println(message);
            }
        } finally {
            banking.set(outer);
        }
    }
}
