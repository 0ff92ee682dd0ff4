/* Stand-in of the platform's button control: click and upload listeners. */
package kd.bos.form.control;

import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class Button extends Control {
    public void addUploadListener(UploadListener listener) {
        listeners.add(listener);
    }

    /** The browser asks before it sends the files of an upload. */
    public void beforeUpload() {
        listeners(UploadListener.class).forEach(l -> l.beforeUpload(new BeforeUploadEvent(this)));
    }

    /** The host's upload: the files are in the temp file cache under urls, with their names. */
    public void upload(Object[] urls, Object[] names) {
        listeners(UploadListener.class).forEach(l -> l.afterUpload(new UploadEvent(this, urls, names)));
    }
}
