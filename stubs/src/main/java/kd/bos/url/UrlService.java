/* Stand-in of the platform's URL service: the domain context URL is the system property host.domain (default http://localhost:8080/). */
package kd.bos.url;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class UrlService {
    public static String getDomainContextUrl() {
        return System.getProperty("host.domain", "http://localhost:8080/");
    }

    public static String getAttachmentPreviewUrl(String path) {
        String domain = getDomainContextUrl();
        return (domain.endsWith("/") ? domain : domain + "/") + "attachment/preview.do?path="
                + URLEncoder.encode(path == null ? "" : path, StandardCharsets.UTF_8);
    }
}
