/*
 * Manages custom labels for the entity whose number is passed to the constructor. It opens the
 * modal aikm_labelconfig form, first creating a config record if none is found. It opens a modal
 * batch-edit form for the rows selected in a list, and that list is refreshed when the form
 * returns "dook". createLabelFields rewrites the entity's form metadata: it adds, shows or hides a
 * label panel, then has LabelCompareCollection update the label fields from the config rows.
 */
package kd.ai.km.label;

import java.util.Map;

import kd.ai.km.base.KMDesignerData;
import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.id.ID;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LabelManager {
    /**
     * LABELAP_ID is both the id given to the panel created here and the id looked up to detect it,
     * so the existence check finds exactly the panel this class creates; the tab and content-panel
     * ids place it in the form.
     */
    public final static String TABAP_ID ="FJ9vIBDiNA4vOpir0Y" ;
    public final static String CONENTPANEL_ID ="d3dT6MyTCYCq2uH6Ro" ;
    public final static String LABELAP_ID ="yPddhMKG1bilwYGg74" ;
    private static final Log logger = LogFactory.getLog(LabelManager.class);

    private String entityNumber;
    public LabelManager(String entityNumber) {
        this.entityNumber =entityNumber;

    }
    /**
     * label 设置页面
     */
    public void showLabelManager(IFormView view){
        // The config form is opened on this record's primary key, so it edits the single record
        // tied to this entity.
        Object id = getOrCreateLabelConfigId();
        BaseShowParameter bsp = new BaseShowParameter();
        bsp.setFormId("aikm_labelconfig");
        bsp.setPkId(id);
        bsp.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(bsp);
    }

    public void showBatchEdit(IListView view){
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("aikm_labelvalue_batchedit");
        fsp.setCustomParam("editformid",this.entityNumber);
        String jsonString = SerializationUtils.toJsonString(view.getSelectedRows().getPrimaryKeyValues());
        fsp.setCustomParam("selectids", jsonString);
        // The callback is created from its class name and holds no view, so the list's page id
        // travels as the action id and is used later to find the list again.
        fsp.setCloseCallBack(new CloseCallBack(ListViewRefreshCallBack.class.getName(),view.getPageId()));
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(fsp);
    }

    public static class ListViewRefreshCallBack implements ICloseCallBack{

        @Override
        public void closedCallBack(ClosedCallBackEvent evt) {
            // Only the "dook" return value triggers a refresh; closing the form any other way
            // leaves the list as it is.
            if("dook".equals(evt.getReturnData())){
                String pageId = evt.getActionId();
                IFormView formView = SessionManager.getCurrent().getView(pageId);
                //刷新当前列表
                formView.invokeOperation("refresh");
            }
        }
    }

    /**
     * 获取或者创建base 的 label id
     */
    private Object getOrCreateLabelConfigId(){
        // Loads config records matching the entity number. If none exist, it generates a long id,
        // sets knl_id and saves a new record before returning that id. If several exist, the first
        // loaded record's key is used.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("aikm_labelconfig");
        DynamicObject[] datas = BusinessDataServiceHelper.load("aikm_labelconfig", "id", new QFilter[]{
                new QFilter("knl", "=", this.entityNumber)
        });
        Object id;
        if (datas == null || datas.length==0){
            DynamicObject obj = new DynamicObject(entityType);
            id = ID.genLongId();
            obj.set("id", id);
            obj.set("knl_id", this.entityNumber);
            SaveServiceHelper.save(new DynamicObject[]{obj});
        }else{
           id = datas[0].getPkValue();
        }
        return id;
    }

    /**
     * 创建标签字段
     */
    public void createLabelFields(DynamicObject labelData){
        String entityNumber = labelData.getString("knl_id");
        // Rejects config data that belongs to another entity, so one manager never writes labels
        // into another entity's metadata.
        if (!entityNumber.equals(this.entityNumber)){
             throw new IllegalArgumentException("labelData error .");
        }
        DynamicObjectCollection rows = labelData.getDynamicObjectCollection(LabelConfigFormPlugin.ENTRYENTITY);
        logger.info("create label fields. field size {}", rows.size());
        String entityID = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity);
        //修改元数据，字段标签字段
        Map<String, Object> ret = KMDesignerData.modifyMetadata(entityID, (formMetadata, entityMetadata) -> {
            //是否存在标签面板
            ControlAp<?> labelAp = formMetadata.getItem(LABELAP_ID);
            // With no panel yet, one is created only when there are rows, placed at index 2 under
            // the content panel, and the tab is moved to index 3 so it follows. An existing panel
            // is never removed; it is just hidden when rows are empty.
            if (labelAp == null){
                //为空，创建标签面板
                if (!rows.isEmpty()) {
                    logger.info("no label panel. create it!");
                    FieldsetPanelAp ap = createFieldsetPanelAp();
                    formMetadata.getItems().add(ap);
                    ControlAp<?> tabap = formMetadata.getItem(TABAP_ID);
                    tabap.setIndex(3);
                }

            }else{
                labelAp.setInvisible(rows.isEmpty()); // 存在 标签，则 可视化
            }

            // The panel step runs first, so the label comparison always sees the panel in its
            // final state within the same metadata change.
            LabelCompareCollection labelCompareCollection = new LabelCompareCollection(rows, formMetadata, entityMetadata);
            labelCompareCollection.updateLabels();

        });
        logger.info("save result :{}", SerializationUtils.toJsonString(ret));
    }


    /**
     * Builds the panel with the fixed id LABELAP_ID, the key "labelap", a container background
     * colour, a 10px top margin, collapsing turned on, no grow or shrink, and index 2.
     */
    private FieldsetPanelAp createFieldsetPanelAp(){
        FieldsetPanelAp labelFieldsAp = new FieldsetPanelAp();
        labelFieldsAp.setKey("labelap");
        labelFieldsAp.setName(new LocaleString(ResManager.loadKDString("标签信息", "LabelManager_0", "ai-km")));
        labelFieldsAp.setId(LABELAP_ID);
        labelFieldsAp.setParentId(CONENTPANEL_ID);
        labelFieldsAp.setBackColor("@container-bg-color");
        labelFieldsAp.setCollapsible(true);
        Style style = new Style();
        Margin margin = new Margin();
        margin.setTop("10px");
        style.setMargin(margin);
        labelFieldsAp.setStyle(style);
        labelFieldsAp.setGrow(0);
        labelFieldsAp.setShrink(0);
        labelFieldsAp.setIndex(2);
        return labelFieldsAp;
    }
}
