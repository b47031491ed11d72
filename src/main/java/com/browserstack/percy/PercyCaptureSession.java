/*
 * Holds per-driver Percy capture state: a FIFO queue of deferred screenshot names, a count per
 * class and method, and a lock flag used while the queue is drained.
 */
package com.browserstack.percy;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class PercyCaptureSession {
    private Queue<String> pendingCaptures;
    private Map<String, Map<String, Integer>> captureCounts;
    private boolean captureLocked;
    public PercyCaptureSession() {
        this.pendingCaptures = new LinkedList<String>();
        this.captureCounts = new HashMap<String, Map<String, Integer>>();
        this.captureLocked = false;
    }
    /**
     * Returns 0 for an unknown class or method without storing anything.
     */
    public int getPercyCaptureCount(String className, String methodName) {
        Map<String, Integer> counts = this.captureCounts.getOrDefault(className, new HashMap<String, Integer>());
        return counts.getOrDefault(methodName, 0);
    }
    public synchronized void incrementCapture(String className, String methodName) {
        if (!this.captureCounts.containsKey(className)) {
            this.captureCounts.put(className, new HashMap<String, Integer>());
        }
        Map<String, Integer> counts = this.captureCounts.get(className);
        int count = counts.getOrDefault(methodName, 0);
        count += 1;
        counts.put(methodName, count);
    }
    /**
     * The name uses the current count, so calling this before incrementCapture numbers captures
     * from zero: the first two for class Login and method click become "Login-click-0" and
     * "Login-click-1".
     */
    public void deferCapture(String className, String methodName) {
        int count = this.getPercyCaptureCount(className, methodName);
        String identifier = className + "-" + methodName + "-" + count;
        this.pendingCaptures.add(identifier);

    }
    public boolean isCaptureEmpty() {
        return this.pendingCaptures.isEmpty();
    }

    public String consumeCapture() {
        // Queue.remove throws NoSuchElementException when empty, so callers check isCaptureEmpty
        // first.
        return this.pendingCaptures.remove();
    }
    public void lockCapture() {
        this.captureLocked = true;
    }
    public void unlockCapture() {
        this.captureLocked = false;
    }
    public boolean isCaptureLock() {
        return this.captureLocked;
    }
}
