/* Stand-in of the platform's session of the current user: its open pages by page id (the host
 * console's pages, see kd.bos.host.Views). */
package kd.bos.mvc;

import kd.bos.form.IFormView;
import kd.bos.host.Views;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return Views.get(pageId);
    }

    public IFormView getViewNoPlugin(String pageId) {
        return Views.get(pageId);
    }
}
