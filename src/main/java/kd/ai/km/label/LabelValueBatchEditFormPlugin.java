/*
 * Backs a dialog that sets label values on several records of one form at once. It is opened with
 * the target form id and a JSON list of selected primary keys as custom parameters.
 * afterCreateNewData fills one entry row per non-system label configured for that form, showing a
 * value only when the records agree. Clicking a value opens the editor form for that label's type,
 * and closedCallBack puts the returned text into the row. On the dook operation each row's text is
 * converted by its LabelTypeEnum, written to the field lbl_ plus the label number on every record,
 * and the records are saved.
 */
package kd.ai.km.label;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang.StringUtils;

public class LabelValueBatchEditFormPlugin extends AbstractFormPlugin {
    public static final String ENTRYENTITY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit label = this.getControl("label");
        // Applies to the list that opens when a label is chosen, turning off its show-approved
        // setting.
        label.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            public void beforeF7Select(BeforeF7SelectEvent evt) {
                ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
                formShowParameter.setShowApproved(false);
            }
        });
        // Registers the value field for clicks; without this, click never fires for it.
        this.addClickListeners(new String[] {"value"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String formId = getView().getFormShowParameter().getCustomParam("editformid");

        List<?> pkValues =
            SerializationUtils.fromJsonStringToList(getView().getFormShowParameter().getCustomParam("selectids"), Object.class);

        // If either parameter is missing, the entry is left untouched and no error is shown.
        if (formId == null || pkValues == null) {
            return;
        }
        // Only the label entry is loaded, from configurations whose knl equals the target form id;
        // if several match, the first one is used.
        DynamicObject[] datas = BusinessDataServiceHelper.load("aikm_labelconfig", "entryentity.label",
            new QFilter[] {new QFilter("knl", "=", formId)});
        if (datas.length == 0) {
            getView().showErrorNotification(
                String.format(ResManager.loadKDString("指定的%s,没有配置标签。", "LabelValueBatchEditFormPlugin_0", "ai-km", new Object[0]), formId));
            return;
        }
        DynamicObject data = datas[0];
        DynamicObjectCollection labelRows = data.getDynamicObjectCollection(ENTRYENTITY);
        // The entry is cleared before the emptiness checks, so a form without labels shows no
        // stale rows.
        getModel().deleteEntryData(ENTRYENTITY);
        if (labelRows.isEmpty()) {
            return;
        }
        // 删除系统标签
        labelRows.removeIf(next -> next.getBoolean("label.system"));
        // System labels are removed only from the loaded collection; if none remain, there is
        // nothing to edit.
        if (labelRows.isEmpty()) {
            return;
        }

        // Rows are created in one batch so that row i matches labelRows index i in the loop below.
        getModel().batchCreateNewEntryRow(ENTRYENTITY, labelRows.size());

        MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
        // The selected records are loaded once and shared by every label.
        DynamicObject[] knlDatas = BusinessDataServiceHelper.load(pkValues.toArray(), entityType);

        for (int i = 0; i < labelRows.size(); i++) {
            DynamicObject label = labelRows.get(i).getDynamicObject("label");
            if (label != null) {
                getModel().setValue("label", label, i);
                String key = "lbl_" + label.getString("number");
                LabelTypeEnum labelTypeEnum = LabelTypeEnum.valueOf(label.getString("type"));
                Object value = null;
                // The first record's value is kept only while each later record equals it: for
                // A, A, A the row shows A, but for A, B or for none, A the loop stops and shows
                // nothing.
                for (DynamicObject knlData : knlDatas) {
                    Object labelValue = knlData.get(key);
                    if (knlData == knlDatas[0]) {
                        value = labelValue;
                    } else {
                        if (!Objects.equals(value, labelValue)) {
                            value = null;
                            break;
                        }
                    }
                }
                // format turns the agreed value into text; when there is none, date types give an
                // empty string and the other types null.
                getModel().setValue("value", labelTypeEnum.format(value), i);
            }
        }

    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        if ("value".equals(source.getKey())) {
            DynamicObject label = (DynamicObject) this.getModel().getValue("label");
            // With no label chosen the editor cannot open, because the label's type decides which
            // form to show.
            if (label == null) {
                return;
            }

            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            LabelTypeEnum type = LabelTypeEnum.valueOf(label.getString("type"));
            // The form id comes from the label type, for example aikm_labelvalue_number for number
            // labels.
            formShowParameter.setFormId(type.getLabelValueFormId());
            // The current text is passed so the editor opens with it filled in.
            formShowParameter.setCustomParam("labelvalue", this.getModel().getValue("value"));

            // The action id labelvalue ties the result to closedCallBack.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "labelvalue"));
            this.getView().showForm(formShowParameter);

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        if ("labelvalue".equals(evt.getActionId())) {
            // A null return leaves the value as it was.
            if (evt.getReturnData() != null) {
                this.getModel().setValue("value", evt.getReturnData());
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        if ("dook".equals(args.getOperateKey())) {

            List<?> pkValues = SerializationUtils
                .fromJsonStringToList(getView().getFormShowParameter().getCustomParam("selectids"), Object.class);

            String formId = getView().getFormShowParameter().getCustomParam("editformid");
            // Unlike afterCreateNewData, an empty key list also stops here.
            if (formId == null || pkValues == null || pkValues.isEmpty()) {
                return;
            }
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
            DynamicObject[] knlDatas = BusinessDataServiceHelper.load(pkValues.toArray(), entityType);
            int rowCount = getModel().getEntryRowCount(ENTRYENTITY);
            Map<String, Object> mapValues = new HashMap<>(16);
            for (int i = 0; i < rowCount; i++) {
                DynamicObject label = (DynamicObject) getModel().getValue("label", i);
                if (label == null) {
                    continue;
                }
                // A row left empty, because the records differ or have no value, counts as "".
                String value = Objects.toString(getModel().getValue("value", i), "");
                LabelTypeEnum labelTypeEnum = LabelTypeEnum.valueOf(label.getString("type"));
                // Keys match those read in afterCreateNewData; convert yields a Date for date
                // types, null for unparseable dates and the raw string otherwise.
                mapValues.put("lbl_" + label.getString("number"), labelTypeEnum.convert(value));
            }

            boolean needSave = false;
            // 开始保存数据
            for (DynamicObject knlData : knlDatas) {
                for (Map.Entry<String, Object> kv : mapValues.entrySet()) {
                    // With one record every value is written, blanks included, so a label can be
                    // cleared. With several, null or blank values are skipped, so rows left empty
                    // because the records differed keep each record's own value.
                    if (pkValues.size() == 1) {
                        knlData.set(kv.getKey(), kv.getValue());
                        needSave = true;
                    } else {
                        if ((kv.getValue() != null) && StringUtils.isNotBlank(kv.getValue().toString())) {
                            knlData.set(kv.getKey(), kv.getValue());
                            needSave = true;
                        }

                    }
                }
            }
            // Saving and the dook reply to the parent happen only if some field was set; otherwise
            // nothing is saved or returned.
            if (needSave) {
                SaveServiceHelper.save(knlDatas);
                getView().returnDataToParent("dook");
            }
        }
    }
}
