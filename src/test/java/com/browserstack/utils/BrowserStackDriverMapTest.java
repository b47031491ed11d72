package com.browserstack.utils;

import static org.testng.Assert.assertEquals;

import com.browserstack.config.TestNgCurrentRemoteWebdriver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.testng.annotations.Test;

public class BrowserStackDriverMapTest {

    @Test
    public void driversAddedOnManyThreadsAtOnceAreAllKept() throws Exception {
        int threads = 8;
        int driversPerThread = 5000;
        CountDownLatch start = new CountDownLatch(1);
        List<Thread> started = new ArrayList<Thread>();
        for (int t = 0; t < threads; t++) {
            int first = t * driversPerThread;
            Thread thread = new Thread(() -> {
                try {
                    start.await();
                } catch (InterruptedException e) {
                    return;
                }
                for (int key = first; key < first + driversPerThread; key++) {
                    BrowserStackDriverMap.addToBrowserStackDriverMap(key, null);
                    BrowserStackDriverMap.addToTestNgCurrentRemoteWebdriverHashMap(key, new TestNgCurrentRemoteWebdriver(null));
                }
            });
            thread.start();
            started.add(thread);
        }
        start.countDown();
        for (Thread thread : started) {
            thread.join();
        }
        assertEquals(BrowserStackDriverMap.getBrowserStackDriverMap().size(), threads * driversPerThread);
        assertEquals(BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap().size(), threads * driversPerThread);
    }
}
