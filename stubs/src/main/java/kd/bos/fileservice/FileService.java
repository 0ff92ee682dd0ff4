/* Stand-in of the platform's attachment file service: a file is kept on disk at its path under the
 * folder named by the system property host.filefolder (default target/files); paths with ".." are
 * refused.
 */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FileService {
    private static final Log log = LogFactory.getLog(FileService.class);

    private static Path file(String path) {
        String p = path == null ? "" : path.replace('\\', '/');
        if (p.isBlank() || p.contains("..")) {
            throw new KDBizException("Illegal file path: " + path);
        }
        return Paths.get(System.getProperty("host.filefolder", "target/files")).resolve(p.replaceFirst("^/+", ""));
    }

    /** Stores the item's content (the stream is left open) and returns its path, or "" when writing fails. */
    public String upload(FileItem item) {
        Path target = file(item.getPath());
        try {
            Files.createDirectories(target.getParent());
            Files.copy(item.getInputStream(), target, StandardCopyOption.REPLACE_EXISTING);
            return item.getPath();
        } catch (IOException e) {
            log.error("upload " + item.getPath() + " failed", e);
            return "";
        }
    }

    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(file(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public List<String> getForbiddenExtensions() {
        return new ArrayList<>(List.of("exe", "bat", "cmd", "com", "sh", "dll", "vbs", "jsp", "php", "asp", "aspx"));
    }
}
