/*
 * Sends one snapshot request for a remote WebDriver session to the Percy CLI's local HTTP server.
 * The request carries the session id, grid address, capabilities and snapshot name. Any response
 * other than 200 becomes an exception carrying the server's reply text.
 */
package com.browserstack;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.json.Json;
import org.openqa.selenium.remote.HttpCommandExecutor;
import org.openqa.selenium.remote.RemoteWebDriver;

/** Asks the running Percy CLI for a snapshot of a remote session. */
public class PercySDK {

    public static void screenshot(WebDriver driver, String name) throws Exception {
        // A driver that is not a RemoteWebDriver fails here with ClassCastException.
        RemoteWebDriver remoteDriver = (RemoteWebDriver) driver;
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("sessionId", remoteDriver.getSessionId().toString());
        // commandExecutorUrl is sent only for an HTTP executor; other executors leave it out of
        // the body.
        if (remoteDriver.getCommandExecutor() instanceof HttpCommandExecutor) {
            body.put("commandExecutorUrl", ((HttpCommandExecutor) remoteDriver.getCommandExecutor()).getAddressOfRemoteServer().toString());
        }
        body.put("capabilities", remoteDriver.getCapabilities().asMap());
        body.put("snapshotName", name);
        // The PERCY_SERVER_ADDRESS environment variable overrides the default local CLI address.
        String address = System.getenv().getOrDefault("PERCY_SERVER_ADDRESS", "http://localhost:5338");
        HttpPost request = new HttpPost(address + "/percy/automateScreenshot");
        request.setEntity(new StringEntity(new Json().toJson(body), ContentType.APPLICATION_JSON));
        // Client and response are both closed after each call, so every snapshot opens its own
        // client.
        try (CloseableHttpClient client = HttpClientBuilder.create().build();
             CloseableHttpResponse response = client.execute(request)) {
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new IllegalStateException("Percy snapshot " + name + " failed: "
                        + EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
            }
        }
    }
}
