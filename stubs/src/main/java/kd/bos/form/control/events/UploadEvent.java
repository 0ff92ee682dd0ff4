/* Stand-in of the platform's upload event: the temp file cache urls and the file names; a listener
 * may cancel the files (the console lists no uploaded files to drop them from). */
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {
    private final Object[] urls;
    private final Object[] names;
    private boolean cancel;

    public UploadEvent(Object source, Object[] urls, Object[] names) {
        super(source);
        this.urls = urls;
        this.names = names;
    }

    public Object[] getUrls() {
        return urls;
    }

    public Object[] getNames() {
        return names;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
