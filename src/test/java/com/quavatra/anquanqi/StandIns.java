/*
 * Copies the content folder into target/content and starts a ContentServer on ports 80 and 443 the
 * first time any test calls startServer in this JVM; later calls only return the folder.
 */
package com.quavatra.anquanqi;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import stubserver.ContentServer;

/**
 * Starts the stand-in content server of stubs/ once per test JVM, on the ports the app's URLs name, serving a
 * copy of src/test/resources/content (or of the folder -Dcontent.data names) that tests may add files to.
 */
public class StandIns {
    public static synchronized File startServer() throws Exception {
        File data = new File("target/content");
        // Robolectric loads this class again in each sandbox: the flag lives where all of them see it.
        if (System.getProperty("stubserver.data") == null) {
            Path from = new File(System.getProperty("content.data", "src/test/resources/content")).toPath();
            Path to = data.toPath();
            try (Stream<Path> files = Files.walk(from)) {
                for (Path p : (Iterable<Path>) files::iterator) {
                    // Resolving the relative path as a string keeps the copy working even if
                    // source and target paths come from different file systems.
                    Path dest = to.resolve(from.relativize(p).toString());
                    if (Files.isDirectory(p)) Files.createDirectories(dest);
                    else Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            try {
                new ContentServer(data).start(80, 443);
            } catch (java.net.BindException e) {
                System.err.println("ports 80/443 taken: using the server already there");
            }
            // Set only after copying, so a failure while copying leaves the flag unset and the
            // next call tries again.
            System.setProperty("stubserver.data", data.getPath());
        }
        return data;
    }
}
