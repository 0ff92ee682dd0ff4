/*
 * After a label configuration is submitted, builds label fields for each entity through
 * LabelManager. onPreparePropertys makes sure knl, the entry rows, their labels and their default
 * values are loaded.
 */
package kd.ai.km.label;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;

/**
 * 提交后触发标签绑定。
 *
 */
public class LabelConfigSubmitOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("knl");
        e.getFieldKeys().add(LabelConfigFormPlugin.ENTRYENTITY);
        e.getFieldKeys().add(LabelConfigFormPlugin.ENTRYENTITY + "." + "label");
        e.getFieldKeys().add(LabelConfigFormPlugin.ENTRYENTITY + "." + LabelConfigFormPlugin.DEFAULTVALUE);
    }

    /**
     * 触发保存动态字段。
     *
     * @param e 操作事件。
     */
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] datas = e.getDataEntities();
        // Each entity gets a LabelManager built from its own knl primary key, so every
        // configuration in a batch is bound to its own knl.
        for (DynamicObject data : datas) {
            LabelManager labelManager = new LabelManager(data.getDynamicObject("knl").getPkValue().toString());
            labelManager.createLabelFields(data);
        }
    }
}
