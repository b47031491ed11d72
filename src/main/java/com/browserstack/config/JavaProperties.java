package com.browserstack.config;

import java.io.File;
import java.util.jar.JarFile;

public class JavaProperties {

    /**
     * The JVM's class path. Under Surefire's manifest-only jar (surefirebooter) the jar's manifest
     * Class-Path, whose entries use '/', is added after it.
     */
    public static String getClassPath() {
        String classPath = System.getProperty("java.class.path", "");
        for (String entry : classPath.split(File.pathSeparator)) {
            if (entry.contains("surefirebooter")) {
                try (JarFile jar = new JarFile(entry)) {
                    String manifestClassPath = jar.getManifest().getMainAttributes().getValue("Class-Path");
                    if (manifestClassPath != null) {
                        classPath += File.pathSeparator + String.join(File.pathSeparator, manifestClassPath.trim().split("\\s+"));
                    }
                } catch (Exception e) {
                    // an unreadable booter jar leaves the plain class path
                }
            }
        }
        return classPath;
    }
}
