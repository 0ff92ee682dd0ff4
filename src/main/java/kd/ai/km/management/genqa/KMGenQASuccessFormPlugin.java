/*
 * Fills a confirmation form after question-answer pairs are generated, then sends the user on to
 * view them. When the form's data is created, values from the show parameter's custom parameters
 * are copied into the count, file-name, question-type and format fields, and the file-name list is
 * shortened by getSummary. A click on the view button reads the knowledge-base entity number from
 * the same parameters. It then either switches an already open matching list (parent or
 * grandparent view) to its QA tab or opens a new list, and closes this form.
 */
package kd.ai.km.management.genqa;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;

public class KMGenQASuccessFormPlugin extends AbstractFormPlugin {

    private static final String SYSTEM = "ai-km";
    private static final String BTN_VIEW_QA = "btnok"; // 查看QA按钮Key
    private static final String PROP_KNL_NAME = "knlname"; // 文件名称字段Key
    private static final String PROP_QUESTION_TYPE = "questiontype"; // 问题类型字段Key
    private static final String PROP_CONTENT_FORMAT = "contentformat"; // 文本格式字段Key
    private static final String PROP_QA_COUNT = "qacount"; // 问答对数量字段Key

    private static final String PARAM_QA_COUNT = "qaCount"; // 问答对数量参数Key
    private static final String PARAM_KNL_NAMES = "knlNames"; // 文档名称参数Key
    private static final String PARAM_QUESTION_TYPE = "questionType"; // 问题类型参数Key
    private static final String PARAM_CONTENT_FORMAT = "contentFormat"; // 文本格式参数Key
    private static final String PARAM_KM_ENTITY_NUMBER = "kmEntityNumber"; // 知识库实体的Number参数Key
    private static final String PARAM_QA_ENTITY_NUMBER = "qaEntityNumber"; // 问答对实体的Number参数Key

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{BTN_VIEW_QA});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // qaCount marks a valid call: without it no field is filled. The other keys are optional,
        // and a missing question type or format is set as null because Map.get returns null.
        if (customParams == null || !customParams.containsKey(PARAM_QA_COUNT)) {
            this.getView().showTipNotification(ResManager.loadKDString("未获取到生成信息。", "KMGenQASuccessFormPlugin_0", SYSTEM, new Object[0]));
            return;
        }

        // 使用常量设置字段值
        getModel().setValue(PROP_QA_COUNT, customParams.get(PARAM_QA_COUNT));
        if (customParams.containsKey(PARAM_KNL_NAMES)) {
            getModel().setValue(PROP_KNL_NAME, getSummary((List<String>)customParams.get(PARAM_KNL_NAMES)));
        }
        getModel().setValue(PROP_QUESTION_TYPE, customParams.get(PARAM_QUESTION_TYPE));
        getModel().setValue(PROP_CONTENT_FORMAT, customParams.get(PARAM_CONTENT_FORMAT));
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        if (BTN_VIEW_QA.equals(key)) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Object kmEntityNumber = customParams.get(PARAM_KM_ENTITY_NUMBER);
            // The entity number decides which list to switch to or open, so a blank value stops
            // here with a tip and leaves this form open.
            if (StringUtils.isBlank(kmEntityNumber)) {
                this.getView().showTipNotification(ResManager.loadKDString("未获取到知识库信息。", "KMGenQASuccessFormPlugin_1", SYSTEM, new Object[0]));
                return;
            }

            IFormView parentView = this.getView().getParentView();
            // The opener is reused only when it is a list of the same knowledge-base entity, and
            // that list must have the tab control tabap with a page tabqa.
            if (parentView instanceof IListView &&
                    kmEntityNumber.equals(((ListShowParameter)parentView.getFormShowParameter()).getBillFormId())) {
                // 切换列表页签到QA页签
                Tab tab = parentView.getControl("tabap");
                tab.activeTab("tabqa");
                this.getView().sendFormAction(parentView);
                this.getView().close();
                return;
            }

            // Looks one level further up, for a list that opened an intermediate form which in
            // turn opened this one.
            IFormView grandparentView = parentView.getParentView();
            if (grandparentView instanceof IListView &&
                    kmEntityNumber.equals(((ListShowParameter)grandparentView.getFormShowParameter()).getBillFormId())) {
                // 切换列表页签到QA页签
                grandparentView.activate();
                Tab tab = grandparentView.getControl("tabap");
                tab.activeTab("tabqa");
                this.getView().sendFormAction(grandparentView);
                this.getView().close();
                return;
            }

            // 打开知识库列表并显示问答对
            ListShowParameter lsp = new ListShowParameter();
            // No matching list is open, so a new one is opened in a main-window tab and carries
            // showQAList=true for that list to read.
            lsp.setBillFormId(kmEntityNumber.toString());
            lsp.setCustomParam("showQAList", "true");
            lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parentView.showForm(lsp);
            this.getView().sendFormAction(parentView);
            this.getView().close();
        }
    }

    /**
     * 获取文档名称摘要（用于显示）
     * @param knlNames 原始文档名称列表
     * @return 格式化后的字符串，示例："示例文档1、示例文档2、示例文档3…等5个文档"
     */
    public static String getSummary(List<String> knlNames) {
        // Null or empty input gives an empty string with no suffix.
        if (knlNames == null || knlNames.isEmpty()) {
            return "";
        }

        // maxLen caps only the joined names. When truncation happens the suffix is added on top,
        // so the result can be longer than 30.
        final int maxLen = 30;
        final int totalDocs = knlNames.size();

        // 构建国际化后缀
        String suffix = String.format(ResManager.loadKDString("…等%s个文档",
                "KMGenQASuccessFormPlugin_2", SYSTEM, new Object[0]), totalDocs);
        final int suffixLen = suffix.length();

        StringBuilder sb = new StringBuilder();
        int i;

        // 拼接文档名称（带分隔符）
        for (i = 0; i < totalDocs; i++) {
            String fileName = knlNames.get(i);
            // The first name is added bare and later ones after the 、 separator. The loop stops at
            // the first name that would pass maxLen and leaves i at its index. Example: four
            // 10-character names give 10, then 21, then 32 > 30, so it stops with i = 2.
            String toAdd = (sb.length() == 0) ? fileName : "、" + fileName;

            if (sb.length() + toAdd.length() <= maxLen) {
                sb.append(toAdd);
            } else {
                break;
            }
        }

        // 所有文档都完整拼接时直接返回
        if (i == totalDocs) {
            // Every name fitted, for example two 10-character names giving 21 characters, so the
            // count suffix is left off.
            return sb.toString();
        }

        // 计算剩余可用空间
        int currentLen = sb.length();
        String separator = (sb.length() == 0) ? "" : "、";
        // This is the space left for a prefix of the first name that did not fit. Continuing the
        // example with a 6-character suffix, 30 - 21 - 1 - 6 = 2, so the first two characters of
        // the third name are added. If even the first name is too long, the separator is empty and
        // that name is cut to 30 minus the suffix length.
        int availableSpace = maxLen - currentLen - separator.length() - suffixLen;

        // 添加截断的文档名称
        if (availableSpace > 0) {
            String fileName = knlNames.get(i);
            int endIndex = Math.min(availableSpace, fileName.length());
            String partialName = fileName.substring(0, endIndex);
            sb.append(separator).append(partialName);
        }

        // 添加统计后缀
        sb.append(suffix);

        return sb.toString();
    }



}
