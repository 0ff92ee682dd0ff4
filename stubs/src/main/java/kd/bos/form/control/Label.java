/* Stand-in of the platform's label control: its text is its state. */
package kd.bos.form.control;

public class Label extends Control {
    public void setText(String text) {
        state(text);
    }
}
