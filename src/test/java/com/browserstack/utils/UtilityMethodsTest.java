/*
 * Checks that findFileMatcher resolves a story name to its feature file below a suite folder, even
 * though the folder's own name also contains that story name.
 */
package com.browserstack.utils;

import static org.testng.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.testng.annotations.Test;

public class UtilityMethodsTest {

    @Test
    public void theFeatureFileIsMatchedBelowTheSuiteFolderOnly() throws Exception {
        // Serenity's story path "cart", in a suite folder whose own name holds "cart"
        Path suite = Files.createTempDirectory("exp-cartshop");
        Files.createDirectories(suite.resolve("src/test/java/shop"));
        Files.createFile(suite.resolve("src/test/java/shop/CucumberTestSuite.java"));
        Files.createDirectories(suite.resolve("features"));
        Path feature = Files.createFile(suite.resolve("features/cart.feature"));
        // The match must be the absolute path of features/cart.feature rather than anything
        // matched through the "cartshop" folder name.
        assertEquals(UtilityMethods.findFileMatcher(suite.toString(), "cart"), feature.toAbsolutePath().toString());
    }
}
