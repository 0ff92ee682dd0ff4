/*
 * Drives the knowledge-base scheme form: it fills the file-analysis dropdown from a dispatched
 * service, keeps the chunking-strategy card entry and the devidestrategy field in step, and
 * validates the save operation. loadCardEntry rebuilds the card entry. It creates three cards when
 * enableocr is on and fileanalysis is one of the two KDVISION parsers, and two otherwise. The
 * rebuild runs after binding, after a save that left the entry empty, and whenever enableocr or
 * fileanalysis changes. Clicking a card writes its strategy back to devidestrategy, while maxq is
 * enabled by enableindex and capped by chunksize divided by the app parameter indexspan.
 */
package kd.ai.km.management;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.param.AppParam;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.gptas.api.vector.DynamicEmbeddingModel;
import kd.bos.gptas.common.vectordb.VectorStoreFactory;
import kd.bos.gptas.common.vectordb.service.VectorStoreFeature;
import kd.bos.gptas.utils.IFrameUtil;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 知识库方案开关控制
 */
public class RepoSchemeFormPlugin extends AbstractFormPlugin implements RowClickEventListener {
    /**
     * App id passed to getAppParamValue whenever indexspan is read.
     */
    private static final String APPID_GAI = "3ACHGCGWU9MJ";
    /**
     * Resource system name used for every ResManager.loadKDString lookup in this class.
     */
    private static final String SYSTEM = "ai-km";
    /**
     * Key of the card entry whose rows stand for the chunking strategies, in the order general,
     * pson, level.
     */
    private static final String ENTRYENTITY = "entryentity";
    private static final String FIELD_ENABLE_OCR = "enableocr";

    /**
     * Images written to each card row's imageap field; the pson and level images are the same
     * file.
     */
    private static final String IMAGE_URL_GENERAL = "/kingdee/gptas/images/pc/general.png";
    private static final String IMAGE_URL_P_SON = "/kingdee/gptas/images/pc/p_son.png";
    private static final String IMAGE_URL_LEVEL = "/kingdee/gptas/images/pc/p_son.png";

    private static final String FORMCUSTOMERID = "2255922094179100672"; // 知识库表单id


    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{"btncancel", "btnok", "btn_update"});
        // Row clicks on the card entry reach entryRowClick.
        CardEntry cardEntry = this.getControl(ENTRYENTITY);
        cardEntry.addRowClickListener(this);

        BasedataEdit modelTypeEdit = this.getControl("modeltype");
        // The modeltype F7 list keeps only records whose embeddingconfig is neither null nor 0, so
        // a picked model carries an embedding config for the save-time DynamicEmbeddingModel
        // check.
        modelTypeEdit.addBeforeF7SelectListener(evt -> {
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.setShowApproved(false);
            QFilter qFilter = new QFilter("embeddingconfig", "is not null", "1").and(new QFilter("embeddingconfig", "!=", 0));
            formShowParameter.getListFilterParameter().getQFilters().add(qFilter);
        });

    }

    @Override
    public void beforeBindData(EventObject e) {
        // Runs before binding so maxq starts enabled or disabled per the loaded enableindex, and
        // so fileanalysis already has its items when its stored value is shown.
        toggleMaxQEnable();
        List<ComboItem> fileAnalysisList = getFileAnalysisList();
        ComboEdit fileAnalysis = this.getControl("fileanalysis");
        fileAnalysis.setComboItems(fileAnalysisList);
    }

    @Override
    public void afterBindData(EventObject e) {
        Object modelType = getModel().getValue("modeltype");
        // When modeltype is empty but indexmethod holds a number, modeltype is set from that
        // number, restoring the pairing that propertyChanged keeps by copying the model number
        // into indexmethod.
        if (modelType == null) {
            String indexMethod = (String) getModel().getValue("indexmethod");
            if (indexMethod != null) {
                getModel().setItemValueByNumber("modeltype", indexMethod, 0,0, false);
            }
        }

        Object fileAnalysis = getModel().getValue("fileanalysis");
        boolean enableOcr = (Boolean) getModel().getValue(FIELD_ENABLE_OCR);
        // The level card appears only when OCR is on and the parser is KDVISION V1 or V2; every
        // other combination gets two cards.
        if (enableOcr && ("KINGDEE_DOCPARSE_KDVISION_V1".equals(fileAnalysis) || "KINGDEE_DOCPARSE_KDVISION_V2".equals(fileAnalysis))) {
            loadCardEntry(true);
        } else {
            loadCardEntry(false);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Row index maps to strategy: 0 general, 1 pson, 2 level; row 2 exists only in the
        // three-card layout. The value is written only when it differs, avoiding a needless model
        // change.
        int row = evt.getRow();
        Object oldValue = this.getModel().getValue("devidestrategy");

        if (row == 0) {
            if (!"general".equals(oldValue)) {
                this.getModel().setValue("devidestrategy", "general");
            }
        } else if (row == 1) {
            if (!"pson".equals(oldValue)) {
                this.getModel().setValue("devidestrategy", "pson");
            }
        } else if (row == 2) {
            if (!"level".equals(oldValue)) {
                this.getModel().setValue("devidestrategy", "level");
            }
        }
    }

    private List<ComboItem> getEmbedingList() {
        return null;
    }

    private List<ComboItem> getFileAnalysisList() {
        // Asks the ai/aicc AiccService for its document parsers; each map gives number as the item
        // value and name as the caption, and the loop needs a non-null list.
        List<Map<String, Object>> list = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("ai", "aicc", "AiccService", "getDocParseList", new Object[]{});
        List<ComboItem> comboItemList = new ArrayList<>(16);
        for (Map<String, Object> map : list) {
            ComboItem comboItem = new ComboItem();
            comboItem.setValue((String) map.get("number"));
            comboItem.setCaption(new LocaleString(String.valueOf(map.get("name"))));
            comboItemList.add(comboItem);
        }
        return comboItemList;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operation = (FormOperate) args.getSource();
        // Only save is validated; most checks cancel and return at the first failure, so the user
        // sees one tip at a time.
        if ("save".equals(operation.getOperateKey())) {
            Boolean q = (Boolean) this.getModel().getValue("q");
            Boolean qa = (Boolean) this.getModel().getValue("qa");
            // At least one of q and qa must be ticked.
            if (q.equals(Boolean.FALSE) && qa.equals(Boolean.FALSE)) {
                this.getView().showTipNotification(ResManager.loadKDString("QA向量范围至少选择一个。","RepoSchemeFormPlugin_0",SYSTEM));
                args.setCancel(true);
                return;
            }

            Boolean vector = (Boolean) this.getModel().getValue("vector");
            String indexMethod = (String) this.getModel().getValue("indexmethod");
            // The chunk-length check applies only when vector retrieval is on and a vector service
            // is set.
            if (vector.equals(Boolean.TRUE) && StringUtils.isNotBlank(indexMethod)) {
                Integer chunksize = (Integer) this.getModel().getValue("chunksize");
                String dividestrategy = (String) this.getModel().getValue("devidestrategy");
                //general保持chunksize，其他都用按层级拆分的时候的分割字符串
                if (!"general".equals(dividestrategy)) {
                    chunksize = (Integer) this.getModel().getValue("s_chunksize");
                }

                //获取系统配置的，支持的最大维度
                DynamicObject modeltype = (DynamicObject) this.getModel().getValue("modeltype");
                // A cleared modeltype cancels the save with the vector service tip; otherwise its
                // max token count bounds the chunk, e.g. getMaxToken 512 with chunksize 800
                // cancels the save and the tip shows 512.
                if (modeltype == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择向量服务。","RepoSchemeFormPlugin_7",SYSTEM));
                    args.setCancel(true);
                    return;
                }
                DynamicEmbeddingModel embeddingModel = new DynamicEmbeddingModel(modeltype.getPkValue());
                int dimension = embeddingModel.getMaxToken();
                if(dimension < chunksize){
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("分块长度不能超过向量模型的维度，请检查。维度:%s","RepoSchemeFormPlugin_1",SYSTEM),dimension));
                    args.setCancel(true);
                    return;
                }
            }

            if(this.getModel().getValue("enableindex") == Boolean.TRUE){
                // With indexing on, maxq must lie between 1 and getMaxQ(); e.g. chunksize 450 and
                // indexspan 100 give a cap of 5, so 6 is rejected, and 0 is rejected by the next
                // check. intValue truncates, so 5.9 counts as 5.
                int maxQ = getMaxQ();
                BigDecimal currentQ = (BigDecimal) this.getModel().getValue("maxq");
                if(currentQ.intValue() > maxQ){
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("关联问题上限不能超过%s，请检查。","RepoSchemeFormPlugin_2",SYSTEM),maxQ));
                    args.setCancel(true);
                    return;
                }
                if(currentQ.intValue() == 0){
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("关联问题不能为0，请检查。","RepoSchemeFormPlugin_4",SYSTEM),maxQ));
                    args.setCancel(true);
                    return;
                }
            }


            Boolean es = (Boolean) this.getModel().getValue("es");
            // At least one retrieval strategy, es or vector, must be on.
            if (es.equals(Boolean.FALSE) && vector.equals(Boolean.FALSE)) {
                this.getView().showTipNotification(ResManager.loadKDString("检索策略至少选择一个。","RepoSchemeFormPlugin_3",SYSTEM));
                args.setCancel(true);
                return;
            }
            VectorStoreFeature vectorStoreService = getVectorStoreFeature();

            //是否支持向量
            if (vector && !vectorStoreService.supportVector()) {
                // This check and the full-text one below cancel without returning, so both tips
                // can appear together and the blank-indexmethod check still runs.
                this.getView().showTipNotification(ResManager.loadKDString("当前系统未配置向量库，请检查。","RepoSchemeFormPlugin_5",SYSTEM));
                args.setCancel(true);
            }

            //是否支持全文
            if (es && !vectorStoreService.supportFullText()) {
                this.getView().showTipNotification(ResManager.loadKDString("当前系统未配置全文检索，请检查。","RepoSchemeFormPlugin_6",SYSTEM));
                args.setCancel(true);
            }
            // Vector retrieval needs a vector service; the chunk check above was skipped exactly
            // in this blank-indexmethod case.
            if (vector && StringUtils.isBlank(indexMethod)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择向量服务。","RepoSchemeFormPlugin_7",SYSTEM));
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * Builds a store with DynamicEmbeddingModel.None only to query capabilities; if the factory
     * throws, an empty anonymous VectorStoreFeature is returned, so both support checks get
     * whatever the interface's default methods give.
     */
    private VectorStoreFeature getVectorStoreFeature() {
        try {
            return VectorStoreFactory.create(DynamicEmbeddingModel.None);
        } catch (Exception ex) {
            return new VectorStoreFeature() {
            };
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String opKey = args.getOperateKey();

        if("save".equals(opKey)){
            // If the save leaves the card entry empty, it is rebuilt with the same OCR and parser
            // rule used in afterBindData.
            DynamicObjectCollection entities = (DynamicObjectCollection) getModel().getValue(ENTRYENTITY);
            if (entities.isEmpty()){
                boolean enableOcr = (Boolean) getModel().getValue(FIELD_ENABLE_OCR);
                String fileAnalysis = (String) getModel().getValue("fileanalysis");
                if (enableOcr && ("KINGDEE_DOCPARSE_KDVISION_V1".equals(fileAnalysis) || "KINGDEE_DOCPARSE_KDVISION_V2".equals(fileAnalysis))) {
                    loadCardEntry(true);
                } else {
                    loadCardEntry(false);
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();

        switch (propName) {
            case ("enableindex"):
                toggleMaxQEnable();
                break;
            case ("chunksize"):
                // Keeps maxq at its cap while indexing is on: indexspan defaults to 100 when unset
                // or 0 and a null chunksize counts as 0, e.g. chunksize 250 with span 100 sets
                // maxq to 3, the ceiling of 2.5; this matches getMaxQ.
                if (getModel().getValue("enableindex") == Boolean.TRUE) {
                    Integer value = (Integer) getAppParamValue(APPID_GAI, "indexspan");
                    if (value == null || value == 0) {
                        value = 100;
                    }
                    Integer chunksize = (Integer) getModel().getValue("chunksize");
                    if (chunksize == null) {
                        chunksize = 0;
                    }
                    getModel().setValue("maxq", Math.ceil((double) chunksize / (double) value));
                }
                break;
            case ("modeltype"):
                // Copies the chosen model's number into indexmethod, which save validation and
                // afterBindData read; clearing modeltype leaves indexmethod as it was.
                DynamicObject modeltype = (DynamicObject) getModel().getValue("modeltype");
                if (modeltype != null) {
                    getModel().setValue("indexmethod", modeltype.getString("number"));
                }
                break;
            case FIELD_ENABLE_OCR:
                // The new value comes from the change set; turning OCR off always yields two cards
                // whatever the parser.
                boolean newValue = (boolean) e.getChangeSet()[0].getNewValue();
                if (newValue) {
                    String fileAnalysis = (String) getModel().getValue("fileanalysis");

                    if ("KINGDEE_DOCPARSE_KDVISION_V1".equals(fileAnalysis) || "KINGDEE_DOCPARSE_KDVISION_V2".equals(fileAnalysis)) {
                        loadCardEntry(true);
                    } else {
                        loadCardEntry(false);
                    }
                } else {
                    loadCardEntry(false);
                }
                break;
            case ("fileanalysis"):
                // The new parser from the change set is combined with the current enableocr value.
                String newFileAnalysis = (String) e.getChangeSet()[0].getNewValue();

                boolean enableOcr = (Boolean) getModel().getValue(FIELD_ENABLE_OCR);
                if (("KINGDEE_DOCPARSE_KDVISION_V1".equals(newFileAnalysis) || "KINGDEE_DOCPARSE_KDVISION_V2".equals(newFileAnalysis)) && enableOcr) {
                    loadCardEntry(true);
                } else {
                    loadCardEntry(false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Cap for maxq used at save: ceil(chunksize / indexspan), with indexspan 100 when unset or 0
     * and chunksize 0 when null; e.g. 1000 and 300 give 4.
     */
    private int getMaxQ() {
        Integer value = (Integer) getAppParamValue(APPID_GAI, "indexspan");
        if (value == null || value == 0) {
            value = 100;
        }
        Integer chunksize = (Integer) getModel().getValue("chunksize");
        if (chunksize == null) {
            chunksize = 0;
        }
        return (int) Math.ceil((double) chunksize / (double) value);
    }

    /**
     * Loads the app parameters of the current org with view type "15" from cache; callers cast the
     * result to Integer, so a set value must be stored as one.
     */
    private static Object getAppParamValue(String bizAppId, String key) {
        AppParam appParam = new AppParam();
        appParam.setAppId(bizAppId);
        appParam.setOrgId(RequestContext.get().getOrgId());
        appParam.setViewType("15");
        Map<String, Object> m = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        Object paramValue = m.get(key);
        if (StringUtils.isBlank(paramValue)) {
            // 调用方按 Integer 取值，未配置时返回 null 以使用默认值
            return null;
        } else {
            return paramValue;
        }
    }

    /**
     * maxq is editable exactly when enableindex is true; called before binding and on each
     * enableindex change.
     */
    private void toggleMaxQEnable() {
        Boolean enableindex = (Boolean) getModel().getValue("enableindex");
        this.getView().setEnable(enableindex, new String[]{"maxq"});
    }

    /**
     * Rebuilds the entry from scratch: deletes all rows, creates three or two, sets each image,
     * then selects the card matching devidestrategy, falling back to card 0. In the two-card
     * layout a stored level also selects card 0 but devidestrategy is left unchanged; the level
     * field is visible only with three cards.
     */
    private void loadCardEntry(boolean showLevel) {
        getModel().deleteEntryData(ENTRYENTITY);
        if (showLevel) {
            getModel().batchCreateNewEntryRow(ENTRYENTITY, 3);
            getModel().setValue("imageap", IFrameUtil.buildImageUrl(IMAGE_URL_GENERAL, true), 0);
            getModel().setValue("imageap", IFrameUtil.buildImageUrl(IMAGE_URL_P_SON, true), 1);
            getModel().setValue("imageap", IFrameUtil.buildImageUrl(IMAGE_URL_LEVEL, true), 2);
            // Clears the dirty flag so the rebuilt rows alone do not mark the form as changed.
            getModel().setDataChanged(false);

            Object devidestrategy = getModel().getValue("devidestrategy");

            CardEntry cardEntry = this.getControl(ENTRYENTITY);
            if ("general".equals(devidestrategy)) {
                cardEntry.selectCard(0);
            } else if ("pson".equals(devidestrategy)) {
                cardEntry.selectCard(1);
            } else if ("level".equals(devidestrategy)) {
                cardEntry.selectCard(2);
            } else {
                cardEntry.selectCard(0);
            }
            getView().setVisible(true, new String[]{"level"});
        } else {
            getModel().batchCreateNewEntryRow(ENTRYENTITY, 2);
            getModel().setValue("imageap", IFrameUtil.buildImageUrl(IMAGE_URL_GENERAL, true), 0);
            getModel().setValue("imageap", IFrameUtil.buildImageUrl(IMAGE_URL_P_SON, true), 1);
            getModel().setDataChanged(false);
            Object devidestrategy = getModel().getValue("devidestrategy");

            CardEntry cardEntry = this.getControl(ENTRYENTITY);
            if ("general".equals(devidestrategy)) {
                cardEntry.selectCard(0);
            } else if ("pson".equals(devidestrategy)) {
                cardEntry.selectCard(1);
            } else {
                cardEntry.selectCard(0);
            }
            getView().setVisible(false, new String[]{"level"});
        }


    }
}
