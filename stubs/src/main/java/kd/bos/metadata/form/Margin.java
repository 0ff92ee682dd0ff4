/* Stand-in of the platform's margin of a layout item. */
package kd.bos.metadata.form;

public class Margin {
    private String top;

    public String getTop() {
        return top;
    }

    public void setTop(String top) {
        this.top = top;
    }
}
