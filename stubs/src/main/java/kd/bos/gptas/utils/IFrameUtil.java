/* Stand-in of the platform's page helper: an image path of the web server as a URL under the
 * domain context URL (static images and others alike). */
package kd.bos.gptas.utils;

import kd.bos.url.UrlService;

public class IFrameUtil {
    public static String buildImageUrl(String path, boolean isStatic) {
        String domain = UrlService.getDomainContextUrl();
        return (domain.endsWith("/") ? domain : domain + "/") + (path.startsWith("/") ? path.substring(1) : path);
    }
}
