/*
 * Drives the label configuration form, whose entry grid lists labels with an optional default
 * value per row. It keeps the label picker from offering labels already in the grid. It opens a
 * type-specific dialog to pick a default value, and closedCallBack writes the result back. It also
 * bulk-adds labels from selected label schemes without duplicates. Rows loaded from storage are
 * flagged with issave and their label cell is locked; deleting such a row is cancelled in
 * beforeDoOperation, confirmed by the user, and carried out in confirmCallBack.
 */
package kd.ai.km.label;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterUtil;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.CoreShowFormHelper;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 标签配置编辑插件。
 *
 */
public class LabelConfigFormPlugin extends AbstractBasePlugIn {
    /**
     * 默认值。
     */
    public final static String DEFAULTVALUE = "defaultvalue";
    /**
     * 分录.
     */
    public final static String ENTRYENTITY = "entryentity";
    /**
     * 按方案添加标签。
     */
    public final static String ADDBYSCHEME = "addbyscheme";


    /**
     * 注册事件监听器。
     *
     * @param e event.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // f7事件添加过滤条件。已经存在的不允许再添加。
        BasedataEdit label = this.getControl("label");
        // The exclusion list is rebuilt each time the picker opens, so it reflects rows added or
        // removed since the form loaded. Rows with an empty label are skipped.
        label.addBeforeF7SelectListener(evt -> {
            int count = this.getModel().getEntryRowCount(ENTRYENTITY);
            List<String> labelNumbers = new ArrayList<>(16);
            for (int i = 0; i < count; i++) {
                DynamicObject labelObj = (DynamicObject) this.getModel().getValue("label", i);
                if (labelObj != null) {
                    labelNumbers.add(labelObj.getString("number"));
                }
            }
            // With no labels in the grid, no filter is added and the picker shows every label.
            if (!labelNumbers.isEmpty()) {
                QFilter qFilter = new QFilter("number", "not in", labelNumbers);
                evt.getCustomQFilters().add(qFilter);
            }
        });

        // click 获取默认值。
        this.addClickListeners(DEFAULTVALUE);
    }


    /**
     * 通用点击事件。
     *
     * @param evt 点击事件。
     */
    public void click(EventObject evt) {
        // 获取控件key
        Control ctl = (Control) evt.getSource();
        if (DEFAULTVALUE.equals(ctl.getKey())) {
            // 判断标签是否为空。
            DynamicObject label = (DynamicObject) this.getModel().getValue("label");
            if (label == null) {
                return;
            }

            // 系统固定字段不让编辑。
            boolean system = label.getBoolean("system");
            // System labels are skipped by LabelCompareCollection and never get a generated field,
            // so a default would have nothing to apply to.
            if (system) {
                this.getView().showTipNotification(ResManager.loadKDString("系统字段，不能设置默认值。", "LabelConfigFormPlugin_1", "ai-km"));
                return;
            }


            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The label type chooses which form opens. The current default is passed in as
            // "labelvalue", and the callback id "labelvalue" routes the result back to
            // closedCallBack.
            LabelTypeEnum type = LabelTypeEnum.valueOf(label.getString("type"));
            formShowParameter.setFormId(type.getLabelValueFormId());
            formShowParameter.setCustomParam("labelvalue", this.getModel().getValue(DEFAULTVALUE));
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "labelvalue"));

            this.getView().showForm(formShowParameter);
        }
    }


    /**
     * 关闭回调事件。
     *
     * @param evt 关闭回调事件。
     */
    public void closedCallBack(ClosedCallBackEvent evt) {
        if ("labelvalue".equals(evt.getActionId())) {
            // A null return, such as a dialog closed without confirming, leaves the current
            // default unchanged.
            if (evt.getReturnData() != null) {
                this.getModel().setValue(DEFAULTVALUE, evt.getReturnData());
            }
        } else if (ADDBYSCHEME.equals(evt.getActionId())) {
            // 根据方案添加标签。
            if (evt.getReturnData() == null) {
                return;
            }
            ListSelectedRowCollection rows = (ListSelectedRowCollection) evt.getReturnData();
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("aikm_labelscheme");
            // Full scheme objects are loaded for the selected primary keys so their label entry
            // rows can be read.
            DynamicObject[] schemes = BusinessDataServiceHelper.load(rows.getPrimaryKeyValues(), mainEntityType);
            // 遍历添加所有标签。
            Set<Object> existsLabels = new HashSet<>(16);
            // 获取分录中的所有标签。
            for (int i = 0; i < this.getModel().getEntryRowCount(ENTRYENTITY); i++) {
                DynamicObject label = (DynamicObject) this.getModel().getValue("label", i);
                if (label != null) {
                    existsLabels.add(label.getPkValue());
                }
            }

            //不允许重复。
            for (DynamicObject scheme : schemes) {
                DynamicObjectCollection labelRows = scheme.getDynamicObjectCollection(ENTRYENTITY);
                for (DynamicObject labelRow : labelRows) {
                    DynamicObject label = labelRow.getDynamicObject("label");
                    // Set.add returns false for a label already in the grid or already added from
                    // an earlier scheme, so each label appears only once. Example: schemes {a,b}
                    // and {b,c} on a grid that already holds a add only b and c.
                    if (existsLabels.add(label.getPkValue())) {
                        this.getModel().createNewEntryRow(ENTRYENTITY);
                        // The new row is the last one, so its index is rowCount - 1; the label is
                        // set on it by number.
                        int rowCount = this.getModel().getEntryRowCount(ENTRYENTITY);
                        this.getModel().setItemValueByNumber("label", label.getString("number"), rowCount - 1, 0, false);
                    }
                }
            }
        }
    }


    /**
     * 操作前置事件。
     *
     * @param args 前置事件参数。
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        if ("deleteentry".equals(formOperate.getOperateKey())) {
            // issave is read from the current row. afterBindData sets it on every loaded row, so
            // new rows are deleted without a prompt.
            Boolean isSave = (Boolean) this.getModel().getValue("issave");
            if (isSave) {
                // 已经保存过的,提示是否删除。
                this.getView().showConfirm(ResManager.loadKDString("标签可能已使用，请确认是否删除？", "LabelConfigFormPlugin_2", "ai-km"),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("CALLBACK_DELETE_ENTRY"));
                // Cancelling stops the built-in deletion. The row is removed only in
                // confirmCallBack, when the user answers Yes.
                args.setCancel(true);
            }
        }
    }


    /**
     * 操作执行后事件。
     *
     * @param args 操作执行后参数。
     */
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        if (ADDBYSCHEME.equals(args.getOperateKey())) {
            // 打开列表页面。
            ListShowParameter listShowParameter = CoreShowFormHelper.createShowListForm("aikm_labelscheme", false);
            listShowParameter.setShowApproved(true);
            listShowParameter.setShowUsed(true);
            listShowParameter.setCloseCallBack(new CloseCallBack(this, ADDBYSCHEME));

            // 数据权限设置。
            buildDataPermissionFilter(listShowParameter.getBillFormId(), listShowParameter);

            this.getView().showForm(listShowParameter);
        } else if ("submit".equals(args.getOperateKey())) {
            // After a successful submit, "dook" is returned to the form that opened this one.
            this.getView().returnDataToParent("dook");
        }
    }


    /**
     * 构建数据权限。
     *
     * @param entityId 实体id。
     * @param para     参数。
     */
    private void buildDataPermissionFilter(String entityId, ListShowParameter para) {
        List<QFilter> buildDataPermissionFilter =
                FilterUtil.buildDataPermissionFilter(entityId, para.isShowUsed(), para.isShowApproved());
        // The permission filters are appended to any filters the list parameter already carries.
        para.getListFilterParameter().getQFilters().addAll(buildDataPermissionFilter);
    }


    /**
     * 关闭前事件。
     *
     * @param e 关闭前事件。
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        //设置不弹出未填项提示
        e.setSkipNoField(true);
    }


    /**
     * 对话框回调事件。
     *
     * @param evt 回调事件。
     */
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        if (evt.getCallBackId().equals("CALLBACK_DELETE_ENTRY") && evt.getResult() == MessageBoxResult.Yes) {
            // Deletes the grid's current row, the one the cancelled deleteentry targeted, provided
            // the selection has not changed since.
            this.getModel().deleteEntryRow(ENTRYENTITY, this.getModel().getEntryCurrentRowIndex(ENTRYENTITY));
        }
    }


    /**
     * 数据绑定事件。
     *
     * @param e 绑定事件。
     */
    public void afterBindData(EventObject e) {
        int count = this.getModel().getEntryRowCount(ENTRYENTITY);
        // Every row present at bind time came from storage, so its label cell is locked and the
        // row is marked as saved.
        for (int i = 0; i < count; i++) {
            // 设置单元格不可编辑。
            this.lockCell(ENTRYENTITY, i, "label");
            // 有数据就表示已经保存过。
            this.getModel().setValue("issave", true, i);
        }
    }


    /*
     * 设置字段单元格不可编辑。
     */
    private void lockCell(String entryGridKey, int row, String... keys) {
        // An empty key list is rejected with IllegalArgumentException.
        if (keys == null || keys.length == 0) {
            throw new IllegalArgumentException("keys is null or empty.");
        }
        FieldEdit cellEdit;
        for (String key : keys) {
            // Each key must name a FieldEdit control. Setting the entry key lets setEnable disable
            // the cell for a single row.
            cellEdit = this.getView().getControl(key);
            cellEdit.setEntryKey(entryGridKey);
            cellEdit.setEnable("", false, row);
        }
    }


    /**
     * 属性值变更事件。
     *
     * @param e 属性值变更事件。
     */
    public void propertyChanged(PropertyChangedArgs e) {
        // 校验默认输入值是否于标签一致。
        if (e.getProperty().getName().equals(DEFAULTVALUE)) {
            // Only the first change in the set is checked, using its row index.
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            DynamicObject label = (DynamicObject) this.getModel().getValue("label", rowIndex);
            String defaultvalue = (String) this.getModel().getValue(DEFAULTVALUE, rowIndex);
            if (label != null) {
                String type = label.getString("type");
                LabelTypeEnum labelTypeEnum = LabelTypeEnum.valueOf(type);
                // A value that is invalid for the label's type is replaced by that type's own
                // default. Rows without a label are not checked.
                if (!labelTypeEnum.isValid(defaultvalue)) {
                    this.getModel().setValue(DEFAULTVALUE, labelTypeEnum.defaultValue(), rowIndex);
                }
            }
        }
    }
}
