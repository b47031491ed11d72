package com.browserstack;

import java.io.File;

public class BrowserStackJavaAgent {

    /**
     * The version of the first class-path jar found under path (or slashPath, for '/'-separated
     * entries), read from the folder that names it in the jar's file name; "" when there is none.
     */
    public static String getDependencyJarVersion(String classPath, String path, String slashPath) {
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
            String[] parts = entry.substring(at + found.length()).replace('\\', '/').split("/");
            String jarName = parts[parts.length - 1];
            for (int i = 0; i < parts.length - 1; i++) {
                if (!parts[i].isEmpty() && jarName.endsWith("-" + parts[i] + ".jar")) {
                    return parts[i];
                }
            }
        }
        return "";
    }
}
