/*
 * Reconciles label configuration rows with the bill's form, list and entity metadata, then applies
 * the differences to that metadata. The constructor indexes the configured non-system labels, the
 * existing list columns, the entity fields and the form controls into maps. It then builds one
 * LabelCompareData per case: a control under the label container with no matching label is hidden,
 * a label with no control is created, and a pair present on both sides is refreshed. updateLabels
 * must run after construction; it changes the metadata objects that were passed in and relies on
 * the maps built here.
 */
package kd.ai.km.label;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.list.ListColumnAp;

/**
 * 标签比较类。
 *
 */
public class LabelCompareCollection extends ArrayList<LabelCompareCollection.LabelCompareData> {
    /**
     * 日志。
     */
    private static final Log logger = LogFactory.getLog(LabelCompareCollection.class);
    /**
     * 所有非系统标签配置，key 为字段 key。
     */
    private final Map<String, DynamicObject> mapLabels = new HashMap<>(16);
    /**
     * 已经创建的控件信息。
     */
    private final Map<String, ControlAp<?>> mapControlAp = new HashMap<>(16);
    /**
     * 已经添加的列表列。
     */
    private final Map<String, ControlAp<?>> mapListItems = new HashMap<>(16);
    /**
     * 实体 item map。
     */
    private final Map<String, Field<?>> mapFields = new HashMap<>(16);
    /**
     * 编辑页面(根节点)。
     */
    private final BillFormAp rootAp;
    /**
     * 表单元数据。
     */
    private final FormMetadata formMetadata;
    /**
     * 实体元数据。
     */
    private final EntityMetadata entityMetadata;


    /**
     * 标签更新。
     *
     * @param labels         标签配置。
     * @param formMetadata   表单元数据。
     * @param entityMetadata 实体元数据。
     */
    public LabelCompareCollection(DynamicObjectCollection labels, FormMetadata formMetadata, EntityMetadata entityMetadata) {
        this.formMetadata = formMetadata;
        this.entityMetadata = entityMetadata;
        // The cast requires the form root to be a BillFormAp. Its list metadata is used for list
        // columns both here and in LabelCompareData.
        this.rootAp = (BillFormAp) formMetadata.getRootAp();

        // 获取所有非系统标签配置。
        for (DynamicObject row : labels) {
            // The label definition sits under "label". The whole row is stored because it also
            // carries the default value and the canedit flag. Its key is "lbl_" plus the label
            // number, the same key given to generated controls and fields. System labels are
            // skipped, so they are never created, updated or matched.
            DynamicObject label = row.getDynamicObject("label");
            boolean system = label.getBoolean("system");
            if (system) {
                continue;
            }
            this.mapLabels.put("lbl_" + label.getString("number"), row);
        }

        // 获取已经添加的列表列。
        for (ControlAp<?> item : rootAp.getListMeta().getItems()) {
            // Indexed by key so updateMetaData can tell whether a "listlbl_" column already exists
            // before it adds one.
            this.mapListItems.put(item.getKey(), item);
        }

        // 获取已经创建的字段信息。
        for (EntityItem<?> item : entityMetadata.getItems()) {
            // Only Field items are kept, since they are the only items whose default value is
            // reset.
            if (item instanceof Field) {
                this.mapFields.put(item.getKey(), (Field<?>) item);
            }
        }

        // 获取已创建的控件信息。
        for (ControlAp<?> formMetadataItem : formMetadata.getItems()) {
            this.mapControlAp.put(formMetadataItem.getKey(), formMetadataItem);
            // 标签容器下已存在的控件，对应标签可能已不存在。
            if (LabelManager.LABELAP_ID.equals(formMetadataItem.getParentId())) {
                LabelCompareData labelCompareData = new LabelCompareData();
                logger.info("found exists label {}. hide it first.", formMetadataItem.getKey());
                labelCompareData.setKey(formMetadataItem.getKey());
                labelCompareData.setLabel(this.mapLabels.get(formMetadataItem.getKey()));
                this.add(labelCompareData);
            }
        }

        // 按字段 key 判断是否存在，不存在，添加配置。
        for (Map.Entry<String, DynamicObject> entry : this.mapLabels.entrySet()) {
            // Labels whose key is already a form control are not added a second time; only the
            // rest become new entries with a null key. Example: configured numbers a and b, with
            // an existing control lbl_a under the container, give an update entry for lbl_a and a
            // new entry for lbl_b.
            if (!mapControlAp.containsKey(entry.getKey())) {
                LabelCompareData labelCompareData = new LabelCompareData();
                labelCompareData.setLabel(entry.getValue());
                this.add(labelCompareData);
            }
        }
    }


    /**
     * 根据配置，更新标签字段。
     */
    public void updateLabels() {
        // All additions, hides and updates are applied first, then the save button is set from the
        // label rows.
        for (LabelCompareData labelCompareData : this) {
            labelCompareData.updateMetaData(this, this.formMetadata, this.entityMetadata);
        }

        // 如果找到一个可编辑的，则保存按钮在提交、审核状态下也可见。
        boolean existCanEdit = false;
        // canEdit is false for entries without a label row, so hidden controls never extend the
        // save button to the submit and audit states.
        for (LabelCompareData labelCompareData : this) {
            if (labelCompareData.canEdit()) {
                existCanEdit = true;
                break;
            }
        }

        if (existCanEdit) {
            // 说明至少有一个配置是可编辑的状态。
            logger.info("set save button init,new,edit,view,audit,submit.");
            // Relies on a form control keyed "bar_save". The string lists the states in which the
            // button is visible; audit and submit are added when at least one label stays editable
            // after submission.
            mapControlAp.get("bar_save").setVisible("init,new,edit,view,audit,submit");
        } else {
            logger.info("set save button init,new,edit,view.");
            mapControlAp.get("bar_save").setVisible("init,new,edit,view");
        }
    }


    /**
     * 标签比较数据。
     */
    public static class LabelCompareData {
        /**
         * 标签数据。
         */
        private DynamicObject label;
        /**
         * 表单配置。
         */
        private String key;


        /**
         * 获取标签数据。
         *
         * @return 标签数据。
         */
        public DynamicObject getLabel() {
            return label;
        }


        /**
         * 设置标签数据。
         *
         * @param label 标签数据。
         */
        public void setLabel(DynamicObject label) {
            this.label = label;
        }


        /**
         * 获取表单配置key。
         *
         * @return 表单配置key。
         */
        public String getKey() {
            return key;
        }


        /**
         * 设置表单配置key。
         *
         * @param key 表单配置key。
         */
        public void setKey(String key) {
            this.key = key;
        }


        /**
         * 是否为新增。表单配置没有，标签有。
         *
         * @return true 为新增。
         */
        private boolean isNew() {
            // 表单配置没有，标签有。
            return key == null && label != null;
        }


        /**
         * 是否已经删除。表单配置存在，标签不存在。
         *
         * @return true 已经删除。
         */
        private boolean isDelete() {
            // 表单配置存在，标签不存在。
            return key != null && label == null;
        }


        /**
         * 是否需要更新。表单配置存在，标签存在。
         *
         * @return true 为更新。
         */
        private boolean isUpdate() {
            // 表单配置存在，标签存在。
            return key != null && label != null;
        }


        /**
         * 更新元数据。
         *
         * @param labelCompareCollection 标签比较集合。
         * @param formMetadata           表单信息。
         * @param entityMetadata         实体实体类型。
         */
        public void updateMetaData(LabelCompareCollection labelCompareCollection, FormMetadata formMetadata, EntityMetadata entityMetadata) {
            // 已经删除的。
            if (isDelete()) {
                // 隐藏字段。
                labelCompareCollection.mapControlAp.get(this.getKey()).setInvisible(true);

                // 删除字段列。
                labelCompareCollection.rootAp.getListMeta().getItems().removeIf(o -> o.getKey().equals("listlbl_" + this.getKey()));
            }

            // 新增的。
            if (isNew()) {
                // addLabel repeats the isNew check, so it makes no change when called for an entry
                // that already has a control.
                addLabel(formMetadata, entityMetadata);
            }

            // 表单配置存在，标签存在。
            if (isUpdate()) {
                String key = this.getKey();
                // The type string must name a LabelTypeEnum constant. Otherwise valueOf throws
                // before this entry changes any metadata.
                String type = this.getLabel().getDynamicObject("label").getString("type");
                String defValue = this.getLabel().getString(LabelConfigFormPlugin.DEFAULTVALUE);
                LabelTypeEnum labelTypeEnum = LabelTypeEnum.valueOf(type);

                // 设置可见。
                ControlAp<?> controlAp = labelCompareCollection.mapControlAp.get(key);
                // Reverses a hide from an earlier run in which the label was removed and later
                // configured again.
                controlAp.setInvisible(false);

                // 不存在，则添加到字段列表中。
                if (!labelCompareCollection.mapListItems.containsKey("listlbl_" + key)) {
                    // Column keys are "listlbl_" plus the field key, the same key the delete
                    // branch removes.
                    FormMetadata listMeta = ((BillFormAp) formMetadata.getRootAp()).getListMeta();
                    ListColumnAp listColumnAp = createListColumnAP(key, controlAp.getName(), listMeta);
                    listMeta.getItems().add(listColumnAp);
                    logger.info("add list column:{}.", listColumnAp.getKey());
                }

                // 更新字段的默认值。
                Field<?> field = labelCompareCollection.mapFields.get(this.getKey());
                // A control with no matching entity field is still made visible and given its
                // lock; only the default value reset is skipped.
                if (field != null) {
                    // 重新设置默认值。
                    logger.info("found exists field {}. reset default value ={}. ", field.getKey(), defValue);
                    labelTypeEnum.setDefValue(field, defValue);
                }

                // 修改前端表单可编辑状态。
                if (this.getLabel().getBoolean("canedit")) {
                    // 可编辑.
                    logger.info("set control:{} lock to blank. ", key);
                    // An empty lock string leaves the control editable in every state.
                    // "submit,audit" locks it once the bill is submitted or audited, which matches
                    // the save button states chosen in updateLabels.
                    labelCompareCollection.mapControlAp.get(key).setLock("");
                } else {
                    logger.info("set control:{} lock to submit,audit. ", key);
                    labelCompareCollection.mapControlAp.get(key).setLock("submit,audit");
                }
            }
        }


        /**
         * 新增标签。
         *
         * @param formMetadata   表单元数据。
         * @param entityMetadata 实体元数据。
         */
        private void addLabel(FormMetadata formMetadata, EntityMetadata entityMetadata) {
            // 不是新增
            if (!this.isNew()) {
                return;
            }

            DynamicObject label = this.getLabel().getDynamicObject("label");
            // The key is rebuilt as "lbl_" plus the number, exactly like the constructor's map
            // key, so the next reconciliation will find this control, column and field.
            String key = "lbl_" + label.getString("number");
            String type = label.getString("type");
            String defValue = this.getLabel().getString(LabelConfigFormPlugin.DEFAULTVALUE);
            // valueOf runs before anything is added, so an unknown type throws before the form
            // metadata is touched.
            LabelTypeEnum labelTypeEnum = LabelTypeEnum.valueOf(type);
            FieldAp newCtrlAp = createFieldAp(key, label, this.getLabel().getBoolean("canedit"));
            // 添加到表单元数据中.
            logger.info("add control:{}.", newCtrlAp.getKey());
            // The control is added first; the list column and the entity field follow, and
            // createField links the field back to the control through setField.
            formMetadata.getItems().add(newCtrlAp);

            // 添加列。
            FormMetadata listMeta = ((BillFormAp) formMetadata.getRootAp()).getListMeta();
            ListColumnAp listColumnAp = createListColumnAP(key, newCtrlAp.getName(), listMeta);
            listMeta.getItems().add(listColumnAp);
            logger.info("add list column:{}.", listColumnAp.getKey());

            // 添加字段。
            Field<?> field = createField(newCtrlAp, labelTypeEnum, defValue);
            entityMetadata.getItems().add(field);
            logger.info("add field:{}.", field.getKey());
        }


        /**
         * 创建ap。
         *
         * @param key      字段 key。
         * @param label    标签 label。
         * @param canEdit  是否可编辑。
         * @return 控件定义。
         */
        private FieldAp createFieldAp(String key, DynamicObject label, boolean canEdit) {
            // One generated id serves as both control id and field id, and createField copies it
            // onto the entity field, tying the three together.
            String id = ID.genStringId();

            // 添加 字段定义.
            FieldAp newCtrlAp = new FieldAp();
            newCtrlAp.setId(id);
            newCtrlAp.setFieldId(id);
            // 字段 key：lbl_ + 标签编码
            newCtrlAp.setKey(key);
            newCtrlAp.setName(LocaleString.fromMap(label.getLocaleString("name")));
            // 父容器
            newCtrlAp.setParentId(LabelManager.LABELAP_ID);
            // 可编辑性。
            newCtrlAp.setLock(canEdit ? "" : "submit,audit");

            return newCtrlAp;
        }


        /**
         * 创建字段。可能是特殊类型。
         *
         * @param newCtrlAp 控件定义。
         * @param type      标签类型。
         * @param defValue  默认值。
         * @return 指定类型的字段。
         */
        private Field<?> createField(FieldAp newCtrlAp, LabelTypeEnum type, String defValue) {
            // 字段新增。可能是多个类型的。
            Field<?> field = type.createField(defValue);
            // The field name is "f" plus the key; for example, key lbl_abc gives flbl_abc. Id, key
            // and name are copied from the control.
            field.setFieldName("f" + newCtrlAp.getKey());
            field.setId(newCtrlAp.getId());
            field.setKey(newCtrlAp.getKey());
            field.setName(newCtrlAp.getName());
            newCtrlAp.setField(field);

            return field;
        }


        /**
         * 创建字段列定义。
         *
         * @param key      字段 key。
         * @param name     列名称。
         * @param listMeta 列表定义。
         * @return 列表字段定义。
         */
        private ListColumnAp createListColumnAP(String key, LocaleString name, FormMetadata listMeta) {
            // 同步创建字段列。
            ListColumnAp listColumnAp = new ListColumnAp();
            // listFieldId points at the field key, so the column shows the label field; for
            // example, key lbl_abc gives column key listlbl_abc.
            listColumnAp.setKey("listlbl_" + key);
            listColumnAp.setId(ID.genStringId());
            listColumnAp.setSeqColumnType("NotSeq");
            listColumnAp.setListFieldId(key);
            listColumnAp.setOrder("NotOrder");
            listColumnAp.setParentId("gridview");
            listColumnAp.setName(name);
            // The index is the current item count, so the column goes after the existing ones:
            // with 5 items it gets index 5.
            listColumnAp.setIndex(listMeta.getItems().size());

            return listColumnAp;
        }


        /**
         * 当前标签是否可编辑。
         *
         * @return true为可编辑。
         */
        public boolean canEdit() {
            // Entries scheduled for hiding have no label row and report false.
            if (this.getLabel() != null) {
                return this.getLabel().getBoolean("canedit");
            }

            return false;
        }
    }
}
