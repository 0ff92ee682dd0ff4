/*
 * Backs the single-value editor opened from the batch dialog: it fills value from the labelvalue
 * parameter and, on dook, returns the value to the parent. A Date is turned into text as
 * yyyy-MM-dd when the control is a DateEdit and with the time otherwise, which are the forms that
 * LabelTypeEnum.convert parses.
 */
package kd.ai.km.label;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.DateEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

public class LabelValueFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        String labelvalue = this.getView().getFormShowParameter().getCustomParam("labelvalue");
        if (labelvalue != null) {
            this.getModel().setValue("value", labelvalue);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        if ("dook".equals(args.getOperateKey())) {
            Object value = this.getModel().getValue("value");
            if (value instanceof Date) {
                Control control = getControl("value");
                SimpleDateFormat sdf =
                    new SimpleDateFormat(control instanceof DateEdit ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss");
                value = sdf.format((Date) value);
            }
            this.getView().returnDataToParent(value);
        }
    }
}
