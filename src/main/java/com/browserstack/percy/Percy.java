/*
 * Runs the Percy CLI as a child process and tracks its local server. start resolves the executable
 * through PercyBinary, builds the argument list into the shared command field, launches it with
 * output going to logs/percy.log, and blocks while polling the server's healthcheck until it
 * answers, the process exits or a minute passes. stop rebuilds the command for the stop action
 * from the stored config and waits for that second process. Each process receives the configured
 * token as PERCY_TOKEN.
 */
package com.browserstack.percy;

import com.browserstack.logger.BrowserstackLoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;

public class Percy {
  private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(Percy.class);
  /**
   * Base URL for the healthcheck; the PERCY_SERVER_ADDRESS environment variable overrides the
   * local default.
   */
  private String serverAddress = System.getenv().getOrDefault(
    "PERCY_SERVER_ADDRESS", "http://localhost:5338"
  );
	
  /**
   * Maps each capture mode to the method names tied to it; AUTO appears in both maps, so it covers
   * screenshots as well as click and sendKeys.
   */
  public static final Map<PercyCaptureMode, List<String>> driverTransforms = new HashMap<PercyCaptureMode, List<String>>() {
    {
      put(PercyCaptureMode.AUTO, Arrays.asList("getScreenshotAs"));
      put(PercyCaptureMode.SCREENSHOT, Arrays.asList("getScreenshotAs"));
    }
  };
    
  public static final Map<PercyCaptureMode, List<String>> elementTransforms = new HashMap<PercyCaptureMode, List<String>>() {
    {
      put(PercyCaptureMode.AUTO, Arrays.asList("click", "sendKeys"));
      put(PercyCaptureMode.CLICK, Arrays.asList("click"));
    }
  };
  
  private List<String> command;
  private Map<String, Object> config;
	private String binaryPath;	
	private String token = null;
	private boolean app = false;
	/**
	 * volatile because the worker thread in start writes it while isRunning may read it from
	 * another thread.
	 */
	private volatile PercyProcess process = null;
	private File logFile = null;

    /**
     * Any status other than 200, and any exception such as a refused connection while the server
     * is still booting, counts as unhealthy.
     */
    private boolean isServerHealthy() {
        try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
            HttpGet request = new HttpGet(this.serverAddress + "/percy/healthcheck");
            CloseableHttpResponse response = client.execute(request);
            if (response.getStatusLine().getStatusCode() == 200) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }  
	
  /**
   * config must hold "app" as a Boolean, since the cast and unboxing throw on a missing value.
   * With "onlyCommand" set, the command is built but nothing is launched.
   */
  public void start(Map<String, Object> config) throws PercyException, InterruptedException {
    this.config = config;
    this.token  = (String)config.get("token");
    this.app = (boolean)config.get("app");
	  PercyBinary binary;
    if (config.get("binarypath") != null) {
      binary = new PercyBinary((String)config.get("binarypath"));
    } else {
      binary = new PercyBinary("");
    }
	  this.binaryPath = binary.getBinaryPath();	
    this.buildCommand(config, "start");
    if (config.get("onlyCommand") != null) {
      return;
    }
	  if (this.logFile == null) {
      this.logFile = new File("logs/percy.log");
      this.logFile.getParentFile().mkdirs();
		}
    // Run percy in a separate thread; an exception while starting it is handed on to the caller
    final Exception[] failure = new Exception[1];
    Thread thread = new Thread(() -> {
      try {
        this.process = this.runCommand(this.command, this.logFile);
        // Check if process started successfully, for at most a minute
        int waited = 0;
        // Health is tested before each one-second sleep; the loop gives up after 60 sleeps or once
        // the process has exited, and that case is only logged, not thrown.
        while (true) {
          if (isRunning()) {  // Check if API is ready
            LOGGER.info("Percy started successfully");
            break;
          }

          Thread.sleep(1000);

          if (!process.isAlive() || ++waited == 60) {
            LOGGER.error("Error starting percy");
            break;
          }
        }
      } catch (Exception e) {
        failure[0] = e;
      }
    });
    thread.start();
    // join makes start block until polling ends; the array carries a launch failure out of the
    // lambda so it can be rethrown as PercyException.
    thread.join();
    if (failure[0] != null) {
      throw new PercyException("Error starting percy: " + failure[0]);
    }
  }
	
	public void stop() throws IOException, InterruptedException {
		this.buildCommand(this.config, "stop");
    this.process = this.runCommand(this.command, null);
    this.process.waitFor(); // Wait for the stop process to finish
	}
	
	public boolean isRunning() {
    if (this.process == null || !isServerHealthy()) {
      return false;
    }
    return true;
  }
	
	/**
	 * Replaces the shared command list. With app true, action "start" and config "percy.yml" it
	 * becomes [binaryPath, "app:exec:start", "--config", "percy.yml"]; the --config pair is added
	 * for start only.
	 */
	private void buildCommand(Map<String, Object> options, String action) {
      this.command = new ArrayList<>();
      this.command.add(this.binaryPath);
      String appPrefix = this.app ? "app:" : "";
      this.command.add(appPrefix + "exec:" + action);
        if ((action == "start") && options.containsKey("config")) {
            this.command.add("--config");
            this.command.add((String)options.get("config"));
        }
    }

    /**
     * With a log file, stderr is merged into stdout and both go to that file; without one, output
     * stays on pipes reachable through the returned PercyProcess, which delegates to the started
     * Process.
     */
    protected PercyProcess runCommand(List<String> command, File logFile) throws IOException {
        ProcessBuilder processBuilder = new ProcessBuilder(command);
        if (logFile != null) {
            processBuilder.redirectErrorStream(true);
            processBuilder.redirectOutput(logFile);
        }
        processBuilder.environment().put("PERCY_TOKEN", this.token);
        Process process = processBuilder.start();
        return new PercyProcess() {
						@Override
            public boolean isAlive() {
                return process.isAlive();
            }		
						@Override
            public InputStream getInputStream() {
                return process.getInputStream();
            }
            @Override
            public InputStream getErrorStream() {
                return process.getErrorStream();
            }
            @Override
            public int waitFor() throws InterruptedException {
                return process.waitFor();
            }
        };
    }
		
		/**
		 * The subset of Process that Percy relies on, which lets an overriding runCommand return
		 * another process source.
		 */
		public interface PercyProcess {
			InputStream getInputStream();
      InputStream getErrorStream();
      int waitFor() throws InterruptedException;
			boolean isAlive();
    }  
}
