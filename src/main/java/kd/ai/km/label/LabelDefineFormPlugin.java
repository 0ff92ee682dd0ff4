/*
 * Keeps a label definition's number in lower case, and blocks saving unless the number is a letter
 * followed only by letters and digits.
 */
package kd.ai.km.label;

import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 标签定义插件。
 */
public class LabelDefineFormPlugin extends AbstractFormPlugin {

    /**
     * 属性值变更事件。
     *
     * @param e 属性值变更事件参数。
     */
    public void propertyChanged(PropertyChangedArgs e) {
        // 强制大写变小写。
        if (e.getProperty().getName().equals("number")) {
            String number = (String) this.getModel().getValue("number");
            if (number != null) {
                String newnumber = number.toLowerCase();
                if (!number.equals(newnumber)) {
                    // Setting the lowered value raises this event again, but the equals check then
                    // finds nothing to change, so it stops after one round.
                    this.getModel().setValue("number", newnumber);
                }
            }
        }
    }


    /**
     * 操作前置事件。
     *
     * @param args 操作前置事件参数。
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();

        if ("save".equals(formOperate.getOperateKey())) {
            String number = (String) this.getModel().getValue("number");
            if (number != null) {
                // Lower-cased before matching, so the check agrees with the value propertyChanged
                // stores.
                number = number.toLowerCase();
            }
            // 校验编码，英文字母开头。
            Pattern pattern = Pattern.compile("^[a-z][a-z0-9]*$");
            // Example: "a1" and "Abc" (lowered to "abc") pass, while "1a", "a_b", an empty number
            // and a null number fail.
            if (number == null || !pattern.matcher(number).matches()) {
                String msg = ResManager.loadKDString("编码录入不符合规范：仅支持输入英文字母和数字，且必须以英文字母开头。",
                        "LabelDefineFormPlugin_0", "ai-km");
                this.getView().showTipNotification(msg);
                // The cancel message carries the same text as the tip notification.
                args.setCancel(true);
                args.setCancelMessage(msg);
            }
        }
    }
}
