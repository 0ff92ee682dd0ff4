/* Stand-in of the platform's form operation: save and submit have their own types, the entity
 * operations the operation service runs are plain form operations, every other key does nothing
 * but raise the operation events. */
package kd.bos.form.operate;

import java.util.Arrays;

import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;

public class FormOperate extends AbstractOperate {
    public static FormOperate create(String key) {
        FormOperate op = "save".equals(key) ? new Save() : "submit".equals(key) ? new Submit()
                : Arrays.asList("audit", "unaudit", "delete", "enable", "disable").contains(key) ? new FormOperate() : new Donothing();
        op.setOperateKey(key);
        return op;
    }
}
