/*
 * Process-wide tables, keyed by integer, of the current test name, the last finished test name,
 * the current hook and the before-hook invocations, plus a thread-local test name. The add and
 * remove methods are synchronized on the class. The getters and setCurrentTestMap hand out or
 * replace the live maps directly, so changes made through them do not take that lock.
 */
package com.browserstack.utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.testng.IInvokedMethod;

/**
 * @hidden
 */
public class CurrentTestMap {
    /**
     * A plain ThreadLocal, so unlike the Cucumber slots it is not seen by child threads.
     */
    private static final ThreadLocal<String> serenity4CurrentTestName = new ThreadLocal<String>();
    private static HashMap<Integer, String> currentTestMap = new HashMap<Integer, String>();
    private static HashMap<Integer, String> lastTestMap = new HashMap<Integer, String>();
    private static HashMap<Integer, String> currentHookMap = new HashMap<Integer, String>();
    private static HashMap<Integer, ArrayList<IInvokedMethod>> beforeHooksMap = new HashMap<Integer, ArrayList<IInvokedMethod>>();

    public static HashMap<Integer, String> getCurrentTestMap()
    {
        return currentTestMap;
    }

    public static HashMap<Integer, String> getLastTestMap()
    {
        return lastTestMap;
    }

    public static HashMap<Integer, String> getCurrentHookMap() { return currentHookMap; }

    public static HashMap<Integer, ArrayList<IInvokedMethod>> getBeforeHooksMap() { return beforeHooksMap; }

    public static void setSerenity4CurrentTestName(String testName) { serenity4CurrentTestName.set(testName); }

    public static String getSerenity4CurrentTestName() { return serenity4CurrentTestName.get(); }

    public static void setCurrentTestMap(HashMap<Integer, String> currentTestMap) {
        CurrentTestMap.currentTestMap = currentTestMap;
    }

    public static synchronized void addToCurrentTestMap(Integer key, String value)
    {
        currentTestMap.put(key, value);
    }

    public static synchronized void addToLastTestMap(Integer key, String value)
    {
        lastTestMap.put(key, value);
    }

    /**
     * Moves the name into lastTestMap before removing it; if no current entry exists, lastTestMap
     * keeps its previous value for that key.
     */
    public static synchronized void removeFromCurrentTestMap(Integer key)
    {
        if (currentTestMap.get(key) != null) {
            lastTestMap.put(key, currentTestMap.get(key));
        }
        currentTestMap.remove(key);
    }

    public static synchronized void addToCurrentHookMap(Integer key, String value)
    {
        currentHookMap.put(key, value);
    }

    public static synchronized void removeFromCurrentHookMap(Integer key)
    {
        currentHookMap.remove(key);
    }

    /**
     * Appends in call order and creates the list on first use; a key's list keeps growing until
     * removeFromBeforeHooksMap drops it.
     */
    public static synchronized void addToBeforeHooksMap(Integer key, IInvokedMethod value)
    {
        if (beforeHooksMap.get(key) == null) {
            beforeHooksMap.put(key, new ArrayList<IInvokedMethod>());
        }
        ArrayList<IInvokedMethod> values = beforeHooksMap.get(key);
        values.add(value);
        beforeHooksMap.put(key, values);
    }

    public static synchronized void removeFromBeforeHooksMap(Integer key)
    {
        beforeHooksMap.remove(key);
    }
}
