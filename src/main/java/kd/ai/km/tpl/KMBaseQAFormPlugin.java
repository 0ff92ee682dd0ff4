/*
 * Drives a question-and-answer bill form. It fills defaults when a bill is created and keeps a
 * character-count label and a Markdown answer editor in step with the question and answer fields.
 * Two icons switch the editor between edit and preview. Editing the question or answer sets a
 * page-cache flag, and save or submit uses that flag, or an empty segment entry, to ask for the
 * pair to be re-split. Before saving it derives the number, name, org, group, shortened answer and
 * attachment count; after saving it refreshes the parent list and stores the saved id in a
 * distributed cache keyed by page id, which is removed when the form closes.
 */
package kd.ai.km.tpl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * <qa单据表单插件>
 *
 */
public class KMBaseQAFormPlugin extends AbstractFormPlugin {

    /**
     * Resource project passed to every ResManager.loadKDString call in this form.
     */
    private static final String SYSTEM = "ai-km";

    // 编号字段标识
    private final static String FIELD_NUMBER = "number";

    // 问题名称字段标识
    private final static String FIELD_NAME = "name";
    // Q标识
    private final static String FIELD_QUESTION = "question_tag";
    // A标识
    private final static String FIELD_ANSWER = "answer_tag";
    // 切片类型字段
    private final static String FIELD_SPLIT_TYPE = "type";

    //问答对所属组织
    private final static String FIELD_CREATEORG = "org";

    //问答对所属分组
    private final static String FIELD_GROUP = "group";
    //问答对所属知识库
    private final static String FIELD_ASSOCIATE_KNL = "associateknl";
    //问答对所属知识库过期时间
    private final static String FIELD_EXPIRETIME = "expiretime";

    //字符统计标签
    private final static String LABEL_WORD_COUNT = "wordcount";

    //使用组织参数标识
    private final static String PARAM_USEORG = "useOrg";
    //分组id参数标识
    private final static String PARAM_GROUP_ID = "groupId";

    // 打开的问答标识
    private final static String CACHE_OPENED_QA_DATA_ID = "openedQADataId";

    // 分布式缓存
    private static final DistributeSessionlessCache cache =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(
                    null, new DistributeCacheHAPolicy(true, true));

    /**
     * The cutoff date and useOrg are captured once, when the listeners are registered, not each
     * time the selector opens.
     */
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit associateKnlEdit = this.getControl(FIELD_ASSOCIATE_KNL);

        // 过期知识库不可选
        Date currentDate = new Date();
        String useOrg = this.getView().getFormShowParameter().getCustomParam(PARAM_USEORG);
        // The knowledge-base selector shows only rows whose expiretime is null or later than the
        // captured date. A base expiring yesterday is hidden; one with no expiry is shown.
        associateKnlEdit.addBeforeF7SelectListener(evt -> {
            QFilter filter = new QFilter(FIELD_EXPIRETIME, "is null", null);
            filter.or(FIELD_EXPIRETIME, ">", currentDate);
            evt.setCustomQFilters(Collections.singletonList(filter));
            // 使用组织
            ListShowParameter lsp = (ListShowParameter) evt.getFormShowParameter();
            lsp.setShowApproved(false);
            lsp.setCustomParam(PARAM_USEORG, useOrg);
        });

        // These two icons on the Markdown control are handled by click.
        this.addClickListeners("editap", "previewap");
    }

    /**
     * 新建数据后填充默认值
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 设置类型 qa问答
        this.getModel().setValue(FIELD_SPLIT_TYPE, "qa");

        // 如果表单存在父视图，则用父视图的数据填充知识库
        IFormView parentView = this.getView().getParentView();
        // When the form is opened from a parent view, the parent's whole data entity becomes the
        // associated knowledge base.
        if (parentView != null) {
            this.getModel().setValue(FIELD_ASSOCIATE_KNL, parentView.getModel().getDataEntity());
        }

        // 新增的时候更新markdown的默认模式为编辑模式
        BillOperationStatus status = ((BillShowParameter) this.getView().getFormShowParameter()).getBillStatus();
        // Only a brand-new bill opens the answer editor in edit mode; other statuses are handled
        // in afterBindData.
        if ("ADDNEW".equals(status.name())) {
            Markdown answerMarkDown = this.getControl("answermk");
            setMarkDownModelType(answerMarkDown, "edit");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        this.updateWordCountLabel();
        // The type reset is wrapped in beginInit/endInit so it is applied as initialisation rather
        // than as an edit.
        this.getModel().beginInit();
        this.getModel().setValue(FIELD_SPLIT_TYPE, "qa");
        this.getModel().endInit();
        // 查看是否需要锁定知识库
        boolean lockAssociateKnl = this.getView().getFormShowParameter().getCustomParams().containsKey("lock_associateknl");
        // Only the presence of lock_associateknl matters; its value is ignored.
        if (lockAssociateKnl) {
            this.getView().setEnable(false, FIELD_ASSOCIATE_KNL);
        }
        String answer = (String) this.getModel().getValue(FIELD_ANSWER);
        Markdown answerMarkDown = this.getControl("answermk");
        // The editor is loaded from answer_tag only when it has text, so a blank answer leaves the
        // editor's existing text in place.
        if (StringUtils.isNotBlank(answer)) {
            answerMarkDown.setText(answer);
        }
        //判断是否为新增 新增的时候更新markdown的默认模式为编辑模式，否则为预览模式
        BillOperationStatus status = ((BillShowParameter) this.getView().getFormShowParameter()).getBillStatus();
        if ("ADDNEW".equals(status.name())) {
            //判断是否是重置qa触发的新增 是的话不需要更新模式
            boolean hasResetQa = this.getView().getFormShowParameter().getCustomParams().containsKey("resetqa_addnew");
            // resetQa sets resetqa_addnew and leaves the editor in preview, so the refresh after a
            // reset on a new bill does not switch it back to edit.
            if (!hasResetQa) {
                setMarkDownModelType(answerMarkDown, "edit");
            }
        } else {
            setMarkDownModelType(answerMarkDown, "preview");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // Only question_tag and answer_tag changes count. The flag is read in beforeDoOperation
        // and removed in afterDoOperation.
        if (FIELD_QUESTION.equals(propName) || FIELD_ANSWER.equals(propName)) {
            this.updateWordCountLabel();
            // 问题或者回答被修改，触发qa对重新切片
            this.getView().getPageCache().put("isneedsplit", "true");
        }
    }

    /**
     * 操作执行前
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate operate = (AbstractOperate) args.getSource();

        // Save and submit both rebuild the derived fields and inputcontent_tag, so a submit
        // without a prior save still carries them.
        if (operate instanceof Save || operate instanceof Submit) {
            // 保存前设置相关字段默认值
            setFieldsBeforeSave();

            // 打平问答 放到输入框段落的地方
            JSONArray content = new JSONArray();
            JSONObject qaJson = new JSONObject();

            Object question = this.getModel().getValue(FIELD_QUESTION);
            Object answer = this.getModel().getValue(FIELD_ANSWER);
            // inputcontent_tag becomes a one-element array such as [{"Q":"How?","A":""}]; a blank
            // question or answer is written as an empty string.
            qaJson.put("Q", StringUtils.isBlank(question) ? "" : question.toString());
            qaJson.put("A", StringUtils.isBlank(answer) ? "" : answer.toString());

            content.add(qaJson);
            this.getModel().setValue("inputcontent_tag", content.toJSONString());

            // 未指定是否切片时，根据问答是否修改过或是否已有切片来标记是否需要切片
            if (!operate.getOption().containsVariable("isNeedSplit")) {
                boolean isNeedSplit = false;
                String needSplit = this.getView().getPageCache().get("isneedsplit");
                if (needSplit != null) {
                    isNeedSplit = "true".equals(needSplit);
                }
                // An isNeedSplit option already set by the caller always wins. Otherwise it is set
                // to "true" when the page flag is "true" or segmententity has no rows; this code
                // never sets it to false.
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("segmententity");
                // 如果没有问答对子切片 重新走后台切片逻辑
                if (isNeedSplit || entryEntity.isEmpty()) {
                    // 标记需要切片
                    operate.getOption().setVariableValue("isNeedSplit", "true");
                }
            }
        } else if (operate instanceof Donothing) {
            String opKey = operate.getOperateKey();
            // The resetqa no-op restores the fields, then refreshes the whole view so the restored
            // values and the editor mode are shown.
            if ("resetqa".equals(opKey)) {
                this.resetQa();
                this.getView().updateView();
            }
        }
    }

    /**
     * 操作执行后
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // 保存成功后刷新父页面列表并缓存当前qa的id；审核成功后通知父页面并关闭
        String operateKey = args.getOperateKey();
        // The flag is cleared after every operation, successful or not, so the next save splits
        // again only if the text is edited again or no segments exist.
        this.getView().getPageCache().remove("isneedsplit");

        if ("save".equals(operateKey) && args.getOperationResult().isSuccess()) {
            Markdown answerMarkDown = this.getControl("answermk");
            setMarkDownModelType(answerMarkDown, "preview");

            IFormView parentView = this.getView().getParentView();
            // Refreshes the parent's billlistap grid so the saved pair appears in the list.
            parentView.updateView("billlistap");
            this.getView().sendFormAction(parentView);

            // 保存成功之后缓存当前qa的id
            String parentPageId = this.getView().getFormShowParameter().getParentPageId();
            String cacheKey = CACHE_OPENED_QA_DATA_ID + "_" + parentPageId;
            // The id is written only when the key is absent or holds "0", so the first saved id is
            // kept. Saving pair 101 and then pair 102 leaves 101 stored until beforeClosed removes
            // the key.
            if (!cache.contains(cacheKey) || "0".equals(cache.get(cacheKey))) {
                cache.put(cacheKey, this.getModel().getDataEntity().getPkValue().toString());
            }
        } else if ("audit".equals(operateKey) && args.getOperationResult().isSuccess()) {
            IFormView parentView = this.getView().getParentView();
            parentView.showSuccessNotification(ResManager.loadKDString("审核成功。", "KMBaseQAFormPlugin_1", SYSTEM, new Object[0]));

            this.getView().sendFormAction(parentView);

            // A successful audit shows the notice on the parent, notifies it, then closes this
            // form.
            this.getView().close();
        }
    }

    /**
     * 关闭前
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // 清除打开过的qa的缓存
        String parentPageId = this.getView().getFormShowParameter().getParentPageId();
        // Drops the stored id for this page so a later opening starts with no remembered pair.
        cache.remove(CACHE_OPENED_QA_DATA_ID + "_" + parentPageId);
    }

    /**
     * 显示字符数
     */
    private void updateWordCountLabel() {
        // Counts String.length of question_tag plus answer_tag, treating blanks as zero. A
        // question "abc" with a blank answer gives 3, shown through the localised "%d字符" pattern.
        Object question = this.getModel().getValue(FIELD_QUESTION);
        Object answer = this.getModel().getValue(FIELD_ANSWER);
        int wordCount = 0;
        if (StringUtils.isNotBlank(question) || StringUtils.isNotBlank(answer)) {
            int questionLength = StringUtils.isBlank(question) ? 0 : ((String) question).length();
            int answerLength = StringUtils.isBlank(answer) ? 0 : ((String) answer).length();
            wordCount = questionLength + answerLength;
        }
        String msg = String.format(ResManager.loadKDString("%d字符", "KMBaseQAFormPlugin_0", SYSTEM, new Object[0]), wordCount);
        Label wordCountLabel = this.getControl(LABEL_WORD_COUNT);
        wordCountLabel.setText(msg);
    }

    /**
     * 保存前设置相关字段默认值
     */
    private void setFieldsBeforeSave() {
        // A bill not yet loaded from the database gets a new id here, so the number "QA-<id>"
        // matches its primary key. Existing bills keep their id, number, org and group.
        boolean fromDatabase = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
        if (!fromDatabase) {
            // 编号 自动生成
            long id = ID.genLongId();
            this.getModel().setValue("id", id);
            String number = "QA-" + id;
            this.getModel().setValue(FIELD_NUMBER, number);

            // 新增状态
            // 设置问答对所属组织
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // The org comes from the useOrg parameter when given, otherwise from the current
            // request's org.
            this.getModel().setValue(FIELD_CREATEORG, customParams.getOrDefault(PARAM_USEORG, RequestContext.get().getOrgId()));
            // 设置分组
            this.getModel().setValue(FIELD_GROUP, customParams.getOrDefault(PARAM_GROUP_ID, null));
        }

        // 问题默认值 = 问题（问答对名称最多200字符，故超过200进行裁剪）
        String question = (String) this.getModel().getValue("question");
        // name takes the question field (not question_tag), cut to its first 200 characters. A
        // 250-character question gives a 200-character name.
        if (StringUtils.isNotBlank(question) && question.length() >= 200) {
            this.getModel().setValue(FIELD_NAME, question.substring(0, 200));
        } else {
            this.getModel().setValue(FIELD_NAME, question);
        }

        // 获取分组和组织
        Object associateKnl = this.getModel().getValue(FIELD_ASSOCIATE_KNL);
        // A chosen knowledge base overrides the group and org set from the parameters above.
        if (null != associateKnl) {
            this.getModel().setValue(FIELD_GROUP, ((DynamicObject) associateKnl).get(FIELD_GROUP));
            this.getModel().setValue(FIELD_CREATEORG, ((DynamicObject) associateKnl).get(FIELD_CREATEORG));
        }

        Object group = this.getModel().getValue(FIELD_GROUP);
        // Throwing here aborts the save or submit with the localised message when no group could
        // be found.
        if (null == group) {
            throw new KDBizException(ResManager.loadKDString("未获取到分组信息，请选择分组。", "KMBaseQAFormPlugin_2", SYSTEM, new Object[0]));
        }

        // answer_tag从markdown控件获取，answer最多保留200字符
        Markdown markdown = this.getControl("answermk");
        // The editor's text is the source of answer_tag. The plain answer field keeps at most its
        // first 200 characters.
        String answer = markdown.getText();
        this.getModel().setValue(FIELD_ANSWER, answer);

        if (StringUtils.isNotBlank(answer) && answer.length() > 200) {
            this.getModel().setValue("answer", answer.substring(0, 200));
        } else {
            this.getModel().setValue("answer", answer);
        }

        // 设置附件数量
        int attachCount = ((DynamicObjectCollection) this.getModel().getValue("attachment")).size();
        this.getModel().setValue("attachcount", attachCount);
    }

    /**
     * Edit mode shows previewap and hides editap, and preview does the reverse, so the visible
     * icon always leads to the other mode. A null control or blank mode does nothing, and any
     * other mode string is ignored.
     */
    private void setMarkDownModelType(Markdown answerMk, String modelType) {
        if ((answerMk == null) || (StringUtils.isBlank(modelType))) {
            return;
        }
        if ("preview".equals(modelType)) {
            answerMk.setModelType(Markdown.Preview);
            getView().setVisible(false, new String[]{"previewap"});
            getView().setVisible(true, new String[]{"editap"});
        } else if ("edit".equals(modelType)) {
            answerMk.setModelType(Markdown.Edit);
            getView().setVisible(true, new String[]{"previewap"});
            getView().setVisible(false, new String[]{"editap"});
        }
    }

    public void click(EventObject evt) {
        // markdown上的图标点击，切换编辑和预览模式
        Object source = evt.getSource();
        // Only clicks from Vector controls are handled; editap and previewap are the keys
        // registered in registerListener.
        if ((source instanceof Vector)) {
            String key = ((Vector) source).getKey();
            Markdown markdown = this.getControl("answermk");
            if ("editap".equals(key)) {
                setMarkDownModelType(markdown, "edit");
                // On switching to edit, the stored answer_tag is pushed back into the editor when
                // it is not blank.
                String answer = (String) this.getModel().getValue(FIELD_ANSWER);
                if (StringUtils.isNotBlank(answer)) {
                    Markdown answerMarkDown = this.getControl("answermk");
                    answerMarkDown.setText(answer);
                }
            } else if ("previewap".equals(key)) {
                setMarkDownModelType(markdown, "preview");
            }
        }
    }

    /**
     * On a new bill, question and answer are cleared and resetqa_addnew is set for afterBindData.
     * Otherwise the bill is reloaded by its pk through BusinessDataReader.loadFromCache; if
     * nothing is returned, the fields stay as they are.
     */
    private void resetQa() {
        BillOperationStatus status = ((BillShowParameter) this.getView().getFormShowParameter()).getBillStatus();
        // 新增的时候，全部置为空
        if ("ADDNEW".equals(status.name())) {
            this.getModel().setValue("question", null);
            this.getModel().setValue(FIELD_QUESTION, null);
            this.getModel().setValue("answer", null);
            this.getModel().setValue(FIELD_ANSWER, null);
            Markdown answerMarkDown = this.getControl("answermk");
            answerMarkDown.setText(null);
            setMarkDownModelType(answerMarkDown, "preview");
            this.getView().getFormShowParameter().setCustomParam("resetqa_addnew", "true");
        } else {
            // 修改的时候，重置为第一次打开的数据库的值
            Object fid = ((BillShowParameter) this.getView().getFormShowParameter()).getPkId();
            Map<Object, DynamicObject> result = BusinessDataReader.loadFromCache(
                    new Object[]{fid}, EntityMetadataCache.getDataEntityType(this.getView().getEntityId()));
            DynamicObject currentDyObj = result.get(fid);
            if (currentDyObj != null) {
                this.getModel().setValue("question", currentDyObj.get("question"));
                this.getModel().setValue(FIELD_QUESTION, currentDyObj.get(FIELD_QUESTION));
                this.getModel().setValue("answer", currentDyObj.get("answer"));
                this.getModel().setValue(FIELD_ANSWER, currentDyObj.get(FIELD_ANSWER));
                Markdown answerMarkDown = this.getControl("answermk");
                answerMarkDown.setText(currentDyObj.getString(FIELD_ANSWER));
            }
        }
    }
}
