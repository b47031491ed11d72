/*
 * Locates or fetches a working Percy CLI executable. The constructor picks the file name and
 * release zip URL from os.name, then either uses the given path, downloading into its directory
 * when the file is missing, or searches the home .browserstack folder, the working directory and
 * the temp directory for the first usable one. The result is checked by running it with --version;
 * an invalid file is deleted and the search-and-download path is tried once more before giving up.
 */
package com.browserstack.percy;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.FunnelInstrumentation;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Paths;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.slf4j.Logger;

class PercyBinary {
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(PercyBinary.class);
    private String binaryName = "percy";
    private String downloadUrl;
    private String binaryPath;
    private boolean windows;
    private final String[] searchDirectories = {
        Paths.get(System.getProperty("user.home"), ".browserstack").toString(),
        System.getProperty("user.dir"),
        System.getProperty("java.io.tmpdir")
    };

    PercyBinary(String binary_path) throws PercyException {
        // os.name is lower-cased before matching; windows is tested first, then mac or darwin,
        // then linux, and any other name throws. Only Windows changes binaryName, to percy.exe.
        final String os = System.getProperty("os.name").toLowerCase();
        this.windows = os.contains("windows");
        if (this.windows) {
            this.binaryName = "percy.exe";
            this.downloadUrl = "https://github.com/percy/cli/releases/latest/download/percy-win.zip";
        } else if (os.contains("mac") || os.contains("darwin")) {
            this.downloadUrl = "https://github.com/percy/cli/releases/latest/download/percy-osx.zip";
        } else if (os.contains("linux")) {
            this.downloadUrl = "https://github.com/percy/cli/releases/latest/download/percy-linux.zip";
        } else {
            throw new PercyException("Failed to detect OS type");
        }
        if (binary_path != "") {
            this.binaryPath = binary_path;
            if (!new File(this.binaryPath).exists()) {
                this.download(new File(this.binaryPath).getAbsoluteFile().getParent(), Boolean.FALSE);
            }
        } else {
          this.getBinary();
        }

        // On retry getBinary sets binaryPath to a search-directory location, so a caller-supplied
        // path is replaced rather than downloaded again.
        if (!this.isValidBinary()) {
            File file = new File(this.binaryPath);
            if (file.exists()) {
                file.delete();
            }
            this.getBinary();
            if (!this.isValidBinary()) {
                throw new PercyException("Percy binary is corrupt");
            }
        }
    }

    private boolean isValidBinary() throws PercyException {
        try {
            ProcessBuilder processBuilder = new ProcessBuilder(this.binaryPath, "--version");
            Process process = processBuilder.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            String versionOutput = "";
            while ((line = reader.readLine()) != null) {
                versionOutput += line;
            }
            process.waitFor();
            if (Pattern.matches("^.*@percy/cli \\d+\\.\\d+\\.\\d+", versionOutput)) {
                return true;
            }
        } catch (IOException e) {
          throw new PercyException(e.toString());
        } catch (InterruptedException e) {
          throw new PercyException(e.toString());
        }
        return false;
    }

    private void getBinary() throws PercyException {
      // The path is joined with "/" and the download happens only if no file exists there yet.
      String path = this.getAvailableDirectory();
      this.binaryPath = path + "/" + this.binaryName;
      if (!new File(this.binaryPath).exists()) {
        download(path, Boolean.FALSE);
      }
    }

    private String getAvailableDirectory() throws PercyException {
        // Directories are tried in array order; one counts as available if it already exists or
        // mkdirs succeeds, with no write check.
        for (int i = 0; i < this.searchDirectories.length; ++i) {
            String dir = this.searchDirectories[i];
            if (ensureDirectory(dir)) {
                return dir;
            }
        }
        throw new PercyException("Error trying to download percy binary");
    }

    private static boolean ensureDirectory(String path) {
        try {
            if (!new File(path).exists()) {
                return new File(path).mkdirs();
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Saves the release zip as percy-archive.zip in path, extracts it there, then renames the
     * extracted binaryName file to binaryPath, which moves it when a caller-supplied path uses
     * another file name. Any failure, including a non-200 status, is rethrown as PercyException
     * carrying the message.
     */
    private void download(String path, Boolean browserStackDir) throws PercyException {
        try {
            if (!browserStackDir) {
                if (!new File(path).exists()) {
                    new File(path).mkdirs();
                }
            }
            String archivePath = Paths.get(path, "percy-archive.zip").toString();
            LOGGER.info("Downloading percy binary from  " + downloadUrl);
            URL url = new URL(downloadUrl);
            // The HTTP client is built with the proxy settings from BrowserStackConfig.
            OkHttpClient httpclient = FunnelInstrumentation.getHttpClient(BrowserStackConfig.getInstance().getProxySettings());
            Request request = new Request.Builder().url(url).build();
            Response response = httpclient.newCall(request).execute();

            ResponseBody responseBody = response.body();
            if (response.code() != 200) {
                throw new PercyException("Invalid response downloading percy binary");
            }
            if (responseBody == null) {
                throw new PercyException("Percy binary empty");
            }
            FileOutputStream fos = new FileOutputStream(archivePath);
            InputStream is = responseBody.byteStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            byte[] buf = new byte[1024];
            int len = 0;
            while ((len = bis.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }
            bis.close();
            fos.close();
            LOGGER.debug("Percy binary zip Downloaded");
            unzip(archivePath, path);
            new File(path, this.binaryName).renameTo(new File(this.binaryPath));
            LOGGER.debug("Unarchived successfully " + this.binaryPath);
            File file = new File(this.binaryPath);
            // ownerOnly is true for each flag, so only the owner gains execute, read and write.
            file.setExecutable(true, true);
            file.setReadable(true, true);
            file.setWritable(true, true);
        } catch (Exception e) {
          throw new PercyException("Error trying to download percy binary: " + e.getMessage());
        }
    }

    /**
     * Each entry's canonical path must lie under the destination's canonical path plus a
     * separator; an entry such as "../percy" resolves outside and aborts extraction. Parent
     * directories are created per entry and files are copied in 1 KB chunks.
     */
    private static void unzip(String zipFilePath, String destDir) throws PercyException {
        byte[] buffer = new byte[1024];
        try {
            FileInputStream fis = new FileInputStream(zipFilePath);
            ZipInputStream zis = new ZipInputStream(fis);
            ZipEntry entry = zis.getNextEntry();
            String destDirPath = new File(destDir).getCanonicalPath();
            while (entry != null) {
                String fileName = entry.getName();
                File newFile = new File(destDir + File.separator + fileName);
                String newFilePath = newFile.getCanonicalPath();
                if (!newFilePath.startsWith(destDirPath + File.separator)) {
                    zis.close();
                    fis.close();
                    throw new IOException("Entry is outside of the target dir: " + fileName);
                }
                new File(newFile.getParent()).mkdirs();
                FileOutputStream fos = new FileOutputStream(newFile);
                int len;
                while ((len = zis.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                }
                fos.close();
                zis.closeEntry();
                entry = zis.getNextEntry();
            }
            zis.closeEntry();
            zis.close();
            fis.close();
        } catch (IOException e) {
            throw new PercyException("Error extracting percy binary: " + e.getMessage());
        }
    }

    public String getBinaryPath() {
            return this.binaryPath;
    }

}
