/* Stand-in of the platform's placement of an embedded assistant panel in a form. */
package kd.bos.gptas.api.embedctrl.dto;

public class ShowStyle {
    private final String controlKey;
    private final String showKey;
    private final boolean embedded;
    private final String style;

    public ShowStyle(String controlKey, String showKey, boolean embedded, String style) {
        this.controlKey = controlKey;
        this.showKey = showKey;
        this.embedded = embedded;
        this.style = style;
    }

    public String getControlKey() {
        return controlKey;
    }

    @Override
    public String toString() {
        return controlKey + " " + showKey + " " + embedded + " " + style;
    }
}
