/* Stand-in of the platform's Markdown editor: its text, as typed or set, and its mode (its state). */
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class Markdown extends Control {
    public static final String Edit = "edit";
    public static final String Preview = "preview";
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setModelType(String modelType) {
        state(modelType);
    }
}
