/*
 * Works the shared driver and current-test maps from 8 threads at once, each thread on its own
 * 5000 integer keys, to check that no concurrent add or remove is lost. The driver map sizes are
 * taken before and compared after, since those static maps may already hold entries from other
 * tests.
 */
package com.browserstack.utils;

import static org.testng.Assert.assertEquals;

import com.browserstack.config.TestNgCurrentRemoteWebdriver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.IntConsumer;

import org.testng.annotations.Test;

public class BrowserStackDriverMapTest {
    private static final int THREADS = 8;
    private static final int KEYS_PER_THREAD = 5000;

    /** Runs perKey over each thread's own keys, first + 0 .. first + THREADS * KEYS_PER_THREAD, on all threads at once. */
    private static void onThreadsAtOnce(int first, IntConsumer perKey) throws Exception {
        // A latch of one holds each thread at await until all have started, so their work overlaps
        // as much as possible.
        CountDownLatch start = new CountDownLatch(1);
        List<Thread> started = new ArrayList<Thread>();
        for (int t = 0; t < THREADS; t++) {
            // Thread t covers first + t*5000 up to first + (t+1)*5000 - 1. With first 0, thread 2
            // covers 10000 to 14999.
            int firstKey = first + t * KEYS_PER_THREAD;
            Thread thread = new Thread(() -> {
                try {
                    start.await();
                } catch (InterruptedException e) {
                    // An interrupted thread does no work, which would then show as a wrong size.
                    return;
                }
                for (int key = firstKey; key < firstKey + KEYS_PER_THREAD; key++) {
                    perKey.accept(key);
                }
            });
            thread.start();
            started.add(thread);
        }
        start.countDown();
        for (Thread thread : started) {
            // Joining every thread means all adds and removes are done before any size is read.
            thread.join();
        }
    }

    @Test
    public void driversAddedOnManyThreadsAtOnceAreAllKept() throws Exception {
        int drivers = BrowserStackDriverMap.getBrowserStackDriverMap().size();
        int tracked = BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap().size();
        // Null drivers are enough here, because only the number of keys is checked.
        onThreadsAtOnce(0, key -> {
            BrowserStackDriverMap.addToBrowserStackDriverMap(key, null);
            BrowserStackDriverMap.addToTestNgCurrentRemoteWebdriverHashMap(key, new TestNgCurrentRemoteWebdriver(null));
        });
        // 8 threads × 5000 keys = 40000 new keys must appear in each map.
        assertEquals(BrowserStackDriverMap.getBrowserStackDriverMap().size() - drivers, THREADS * KEYS_PER_THREAD);
        assertEquals(BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap().size() - tracked, THREADS * KEYS_PER_THREAD);
    }

    @Test
    public void entriesRemovedOnManyThreadsAtOnceLeaveTheOthers() throws Exception {
        int drivers = BrowserStackDriverMap.getBrowserStackDriverMap().size();
        // Keys start at 1000000, clear of the first test's keys 0 to 39999, so no key already
        // added is counted again.
        onThreadsAtOnce(1000000, key -> {
            BrowserStackDriverMap.addToBrowserStackDriverMap(key, null);
            CurrentTestMap.addToCurrentTestMap(key, "test-" + key);
            // Odd keys are removed right after being added, leaving the even half: 40000 / 2 =
            // 20000.
            if (key % 2 == 1) {
                BrowserStackDriverMap.removeFromBrowserStackDriverMap(key);
                CurrentTestMap.removeFromCurrentTestMap(key);
            }
        });
        assertEquals(BrowserStackDriverMap.getBrowserStackDriverMap().size() - drivers, THREADS * KEYS_PER_THREAD / 2);
        // These two sizes are checked without a baseline, so the test needs both current-test maps
        // to start empty.
        assertEquals(CurrentTestMap.getCurrentTestMap().size(), THREADS * KEYS_PER_THREAD / 2);
        // The last-test map must also hold 20000 entries after the same adds and removes.
        assertEquals(CurrentTestMap.getLastTestMap().size(), THREADS * KEYS_PER_THREAD / 2);
    }
}
