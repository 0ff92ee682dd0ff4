/* Stand-in of the platform's temporary file cache: files kept through the attachment file service
 * under /tempfile/<random id>/<name>; that path is the url, and the domain context URL before it the
 * full url. */
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.UUID;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.url.UrlService;

public class TempFileCache {
    public String saveAsUrl(String name, InputStream in, int timeout) {
        return FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, "/tempfile/" + UUID.randomUUID() + "/" + name, in));
    }

    public String saveAsFullUrl(String name, byte[] data, int timeout) {
        return domain() + saveAsUrl(name, new ByteArrayInputStream(data), timeout);
    }

    private static String domain() {
        return UrlService.getDomainContextUrl().replaceFirst("/$", "");
    }

    public boolean exists(String url) {
        try (InputStream in = getInputStream(url)) {
            return in != null;
        } catch (Exception e) {
            return false;
        }
    }

    public InputStream getInputStream(String url) {
        return FileServiceFactory.getAttachmentFileService().getInputStream(url.startsWith(domain()) ? url.substring(domain().length()) : url);
    }
}
