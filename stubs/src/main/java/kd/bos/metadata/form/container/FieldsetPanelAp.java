/* Stand-in of the platform's field set panel of a form layout: its look, kept in its JSON. */
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Style;

public class FieldsetPanelAp extends ControlAp<FieldsetPanelAp> {
    public void setBackColor(String backColor) {
        json.put("backcolor", backColor);
    }

    public void setCollapsible(boolean collapsible) {
        json.put("collapsible", collapsible);
    }

    public void setStyle(Style style) {
        json.put("style", style);
    }

    public void setGrow(int grow) {
        json.put("grow", grow);
    }

    public void setShrink(int shrink) {
        json.put("shrink", shrink);
    }
}
