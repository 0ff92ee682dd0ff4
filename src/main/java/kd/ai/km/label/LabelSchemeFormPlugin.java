/*
 * Limits the "label" basedata picker so it cannot offer a label already chosen in another
 * entryentity row: before the picker opens, the numbers of all chosen labels are collected,
 * skipping empty rows, and excluded with a "not in" filter.
 */
package kd.ai.km.label;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

public class LabelSchemeFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        BasedataEdit label = this.getControl("label");
        label.addBeforeF7SelectListener(evt -> {
            //过滤掉选择过的label
            int count = this.getModel().getEntryRowCount("entryentity");

            List<String> labelNumbers = new ArrayList<>(16);
            for (int i=0 ;i< count; i++){
                DynamicObject labelObj = (DynamicObject) this.getModel().getValue("label", i);
                if (labelObj != null){
                    labelNumbers.add(labelObj.getString("number"));
                }
            }
            // When no label has been chosen yet, no filter is added and every label is offered.
            if (! labelNumbers.isEmpty()){
                QFilter qFilter = new QFilter("number", "not in", labelNumbers);
                evt.getCustomQFilters().add(qFilter);
            }


        });
    }
}
