/*
 * Manages one knowledge base chosen in the knl field: choosing it embeds that base's document list
 * in a container and stores the list's page id, which export, upload import and reimport use to
 * find the list and its selected rows. Export writes the name and inputcontent_tag of the selected
 * rows to a file in the temp file cache and opens its download URL. Upload parses such files and
 * saves each entry under the focused tree node. Reimport of all or of the selected documents,
 * optionally synced to another base, starts KMReimportTask with action id runner, and
 * closedCallBack reports the count and errors.
 */
package kd.ai.km.management.kmreimport;

import java.io.IOException;
import java.io.InputStream;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.km.utils.KMManager;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.QueryServiceHelper;

import org.jetbrains.annotations.Nullable;

/**
 * 全部重新导入，对当前知识库所有文档重新解析。
 * 导出，导出选中的知识片段（名称和文本），用于在不同环境之间重新导入。
 * 导入，将导出的知识片段导入到知识库的某分组节点。
 * 同步，将选中的文档或全部文档同步到目标知识库。
 */
public class KMReimportFormPlugin extends AbstractFormPlugin implements UploadListener {
    /**
     * Application id passed to every ResManager.loadKDString call so localized messages resolve in
     * that resource scope.
     */
    private static final String SYSTEM_TYPE = "ai-km";
    private static final String AI_KM = "ai-km";
    /**
     * Page cache key for the embedded list view's page id; showKnlListView writes it and the list
     * lookups read it.
     */
    public static final String LISTVIEWPAGEID = "listviewpageid";
    /**
     * Static, so every form instance uses the same temp file cache, both for export downloads and
     * for reading uploaded files by URL.
     */
    private static final TempFileCache cacheFile = CacheFactory.getCommonCacheFactory().getTempFileCache();

    /**
     * The import button is wired as an upload control rather than a click target, so its work runs
     * in beforeUpload and afterUpload, not in click.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("reimportall", "reimportselect", "btnexport");
        final Button btnimport = this.getControl("btnimport");
        btnimport.addUploadListener(this);
    }

    /**
     * Dispatches on the button key; a source with any other key is ignored, and the cast assumes
     * only Button controls are registered here.
     */
    @Override
    public void click(EventObject evt) {
        final Button btn = (Button) evt.getSource();
        if (btn.getKey().equals("reimportall")) {
            doImportAll();
        } else if (btn.getKey().equals("reimportselect")) {
            doImportSelect();
        } else if (btn.getKey().equals("btnexport")) {
            doExport();
        }
    }

    /**
     * Returns silently when no knowledge base is chosen; when no rows are selected,
     * getSelectedRows has already shown a tip.
     */
    private void doExport() {
        final DynamicObject km = (DynamicObject) this.getModel().getValue("knl");
        if (km == null) return;

        final ListSelectedRowCollection selectedRows = getSelectedRows();
        if (selectedRows == null) return;

        // 先从知识库查询数据，导出到vec文件
        final KMManager kmManager = new KMManager(km.getLong("id"));
        // Primary keys of the selected rows form the id filter, so only the selected documents are
        // read, one data entry each, in query order.
        final Object[] ids = selectedRows.stream()
                .map(ListSelectedRow::getPrimaryKeyValue).toArray();
        final DynamicObjectCollection rows = QueryServiceHelper.query(kmManager.getKMEntityNumber(),
                "inputcontent_tag,name", new QFilter[]{
                        new QFilter("id", "in", ids)
                });
        // Each row becomes one entry holding its name and inputcontent_tag; afterUpload reads
        // these two fields back in the same shape.
        final Aikmdata.AIKMDataCollection.Builder collectionBuilder = Aikmdata.AIKMDataCollection.newBuilder();
        for (final DynamicObject row : rows) {
            final Aikmdata.AIKMData.Builder dataBuilder = Aikmdata.AIKMData.newBuilder();
            dataBuilder.setName(row.getString("name"));
            dataBuilder.setInputContent(row.getString("inputcontent_tag"));
            collectionBuilder.addData(dataBuilder.build());
        }
        final Aikmdata.AIKMDataCollection collection = collectionBuilder.build();

        // 保存到临时文件并生成下载地址
        final String url = cacheFile.saveAsFullUrl(km.getString("name") + "_" + ID.genLongId() + ".vec",
                collection.toByteArray(), 60);
        // The count comes from the built collection, so it equals the number of rows the query
        // returned, not the number of rows selected.
        this.getView().showSuccessNotification(String.format(ResManager.loadKDString("导出%s条数据。", "KMReimportFormPlugin_2", SYSTEM_TYPE, new Object[0]), collection.getDataCount()));
        this.getView().openUrl(url);
    }

    /**
     * The target knowledge base field starts hidden; propertyChanged shows it only while sync is
     * on.
     */
    @Override
    public void afterBindData(EventObject e) {
        this.getView().setVisible(false, "targetknl");
    }

    /**
     * Cancels the upload on the client before any file is sent when no knowledge base is chosen;
     * otherwise the upload goes on untouched.
     */
    @Override
    public void beforeUpload(BeforeUploadEvent evt) {
        final DynamicObject km = (DynamicObject) this.getModel().getValue("knl");
        if (km == null) {
            final Map<String, Integer> param = new HashMap<>(1);
            param.put("status", 0);// 取消上传
            this.getView().getService(IClientViewProxy.class)
                    .addAction("beforeUploadResult", param);
            this.getView().showTipNotification(ResManager.loadKDString("请选择知识库。", "KMReimportFormPlugin_3", SYSTEM_TYPE, new Object[0]));
            return;
        }
    }

    /**
     * The knowledge base check is repeated here because a missing base would leave no KMManager to
     * save into.
     */
    @Override
    public void afterUpload(UploadEvent evt) {
        final DynamicObject km = (DynamicObject) this.getModel().getValue("knl");
        if (km == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择知识库。", "KMReimportFormPlugin_3", SYSTEM_TYPE, new Object[0]));
            return;
        }
        // 校验是否选择了分组节点（非根节点）。
        final IListView knlListView = getKNLListView();
        // A missing list view means no base was opened or its page is gone; getKNLListView has
        // already shown a tip.
        if (knlListView == null) return;
        final TreeView treeview = knlListView.getTreeListView().getTreeView();
        final String focusNodeId = treeview.getTreeState().getFocusNodeId();
        final String rootId = knlListView.getTreeListView().getTreeModel().getRoot().getId();
        // The focused node id is used as the group id of every saved entry, so the tree root and
        // an unfocused tree are both rejected.
        if (StringUtils.isBlank(focusNodeId) || StringUtils.equals(focusNodeId, rootId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择分组节点。", "KMReimportFormPlugin_4", SYSTEM_TYPE, new Object[0]));
            // 取消上传文件
            evt.setCancel(true);
            return;
        }

        // 获取上传文件的路径
        final Object[] urls = evt.getUrls();
        // Files are handled one after another, each fully saved and reported before the next is
        // read.
        for (final Object url : urls) {
            try (final InputStream inputStream = cacheFile.getInputStream((String) url)) {
                final Aikmdata.AIKMDataCollection collection = Aikmdata.AIKMDataCollection.parseFrom(inputStream);
                final int dataCount = collection.getDataCount();

                // Each entry gets a freshly generated id, so importing the same file twice adds
                // duplicates rather than overwriting. Long.valueOf throws NumberFormatException if
                // the focused node id is not numeric.
                final KMManager kmManager = new KMManager(km.getLong("id"));
                for (int i = 0; i < dataCount; i++) {
                    final Aikmdata.AIKMData data = collection.getData(i);
                    kmManager.save(ID.genLongId(), Long.valueOf(focusNodeId), data.getName(), data.getInputContent(),
                            knlBO -> {
                                knlBO.set("name", data.getName());
                            });

                    //progress
                    this.getView().showProgressLoading(new LocaleString(String.format("import.... %s/%s", ( i + 1),dataCount)),
                            20 + ((i + 1) * 80 / dataCount));
                }
                this.getView().hideLoading();
                this.getView().showSuccessNotification(String.format(ResManager.loadKDString("导入%s条数据", "KMReimportFormPlugin_5", SYSTEM_TYPE, new Object[0]), dataCount));
                // Refreshing the list and sending its form action pushes the new rows to the
                // client while the selection is kept.
                knlListView.refreshWithSelected();
                this.getView().sendFormAction(knlListView);
            } catch (final IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Only asks for confirmation; the work starts in confirmCallBack under the callback id runall.
     */
    private void doImportAll() {
        this.getView().showConfirm(ResManager.loadKDString("全部重新导入会对当前知识库所有文档重新解析，耗时较长，确定全部重新导入吗?", "KMReimportFormPlugin_0", SYSTEM_TYPE, new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("runall", this));
    }

    /**
     * Returns null, after the lookup or this method has shown a tip, when the list view is missing
     * or nothing is selected; callers just return.
     */
    @Nullable
    private ListSelectedRowCollection getSelectedRows() {
        final IFormView view = this.getKNLListView();
        if (view == null) return null;
        final BillList billlistap = view.getControl("billlistap");
        final ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
        if (selectedRows.size() == 0) {
            this.getView().showTipNotification("no select rows");
            return null;
        }
        return selectedRows;
    }

    /**
     * Resolves the cached page id through the current session, so it only works while the embedded
     * list page is still alive in that session.
     */
    @Nullable
    private IListView getKNLListView() {
        final String pageId = this.getPageCache().get(LISTVIEWPAGEID);
        if (pageId == null) {
            this.getView().showTipNotification("must be select knl.");
            return null;
        }
        final IFormView view = SessionManager.getCurrent().getView(pageId);
        if (view == null || !(view instanceof IListView)) {
            this.getView().showTipNotification("list view not exists.");
            return null;
        }
        return (IListView) view;
    }

    /**
     * Only selections whose rows all have status A can be reimported. The primary key query
     * returns any selected row with another status, and a single hit stops the run. When sync is
     * on, a target base that differs from the source must be chosen first.
     */
    private void doImportSelect() {
        final DynamicObject km = (DynamicObject) this.getModel().getValue("knl");
        if (km == null) return;

        final String pageId = this.getPageCache().get(LISTVIEWPAGEID);
        if (pageId == null) {
            this.getView().showTipNotification("must be select knl.");
            return;
        }

        final IFormView view = SessionManager.getCurrent().getView(pageId);
        if (view == null) {
            this.getView().showTipNotification("list view not exists.");
            return;
        }
        final BillList billlistap = view.getControl("billlistap");
        final ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
        if (selectedRows.size() == 0) {
            this.getView().showTipNotification("no select rows");
            return;
        }

        final KMManager kmManager = new KMManager(km.getLong("id"));

        final Boolean sync = (Boolean) this.getModel().getValue("sync");
        DynamicObject target = null;
        if (sync){
            target = (DynamicObject) this.getModel().getValue("targetknl");
            if (target == null) {
                this.getView().showTipNotification("please select target knl.");
                return;
            }
            if (target.getLong("id") == km.getLong("id")){
                this.getView().showTipNotification("target knl can not be same as source knl.");
                return;
            }
        }

        final List<Object> saveIds = QueryServiceHelper.queryPrimaryKeys(kmManager.getKMEntityNumber(),
                new QFilter[]{
                        new QFilter("status", "!=", "A"),
                        new QFilter("id", "in", selectedRows.getPrimaryKeyValues())
                }, "id", selectedRows.size());
        if (saveIds.size() > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("只能选择暂存的数据。", "KMReimportFormPlugin_1", SYSTEM_TYPE, new Object[0]));
            return;
        }

        final Boolean needSplit = (Boolean) this.getModel().getValue("needsplit");

        // 执行任务的启动
        KMReimportTask.start(this, "runner",
                km.getLong("id"),
                (target == null ? null : target.getLong("id")),
                selectedRows.getPrimaryKeyValues(), needSplit);
    }

    /**
     * Choosing a base rebuilds the embedded list. Sync shows the target field and hides the split
     * option, and turning it off does the reverse, so the two are never shown together.
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        if (e.getProperty().getName().equals("knl")) {
            this.showKnlListView();
        }
        if (e.getProperty().getName().equals("sync")) {
            if ((Boolean) this.getModel().getValue("sync")) {
                this.getView().setVisible(true, "targetknl");
                this.getView().setVisible(false, "needsplit");
            } else {
                this.getView().setVisible(false, "targetknl");
                this.getView().setVisible(true, "needsplit");
            }
        }
    }

    /**
     * The page id is put into the page cache before showForm, so later lookups find the list as
     * soon as it opens. flexpanelap2 is hidden and the list fills flexpanelap1 at full height.
     */
    private void showKnlListView() {
        final DynamicObject km = (DynamicObject) this.getModel().getValue("knl");
        if (km == null) return;

        this.getView().setVisible(false, "flexpanelap2");

        final KMManager kmManager = new KMManager(km.getLong("id"));
        final ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(kmManager.getKMEntityNumber(), true, 0, false);
        final OpenStyle openStyle = listShowParameter.getOpenStyle();
        openStyle.setShowType(ShowType.InContainer);
        openStyle.setTargetKey("flexpanelap1");

        final StyleCss styleCss = new StyleCss();
        styleCss.setHeight("100%");
        openStyle.setInlineStyleCss(styleCss);

        final String pageID = listShowParameter.getPageId();
        // The nested plugin keeps the embedded list from being closed, so the cached page id stays
        // valid.
        listShowParameter.addCustPlugin(NoCloseListFormPlugin.class.getName());

        // 保存list view's page id.
        this.getPageCache().put(LISTVIEWPAGEID, pageID);
        this.getView().showForm(listShowParameter);
    }

    /**
     * Only runner callbacks are handled; return data that is not a Map or lacks taskinfo is
     * ignored without a message.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(final ClosedCallBackEvent evt) {
        if (evt.getActionId().equals("runner")) {
            final Object returnData = evt.getReturnData();
            if (returnData instanceof Map) {
                final Map<String, Object> returnDataMap = (Map<String, Object>) returnData;

                // 不存在任务信息则退出。
                if (!returnDataMap.containsKey("taskinfo")) return;

                // 反序列化任务信息
                final String taskInfoStr = (String) returnDataMap.get("taskinfo");
                final TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                // 根据taskinfo获取调度任务执行的结果
                final Map<String, Object> taskData = getTaskData(taskInfo);

                // A missing cnt is shown as -1, and missing errors as an empty string.
                final int count = (taskData.get("cnt") == null) ? -1 : Integer.parseInt(String.valueOf(taskData.get("cnt")));
                final String errors = (taskData.get("errors") == null) ? "" : String.valueOf(taskData.get("errors"));

                final String msg = ResManager.loadKDString("导入完成。%s文档.%s", "KMReimportFormPlugin_6", SYSTEM_TYPE, new Object[0]);
                this.getView().showSuccessNotification(String.format(msg, count, errors));
            }
        }
    }

    /**
     * Parses the task's data string as a JSON map; when it is blank it returns cnt -1 and empty
     * errors, so the caller always gets both keys to format.
     */
    private Map<String, Object> getTaskData(final TaskInfo taskInfo) {
        if (StringUtils.isNotBlank(taskInfo.getData())) {
            return SerializationUtils.fromJsonString(taskInfo.getData(), Map.class);
        }
        final Map<String, Object> data = new HashMap<>(16);
        data.put("cnt", -1);
        data.put("errors", "");
        return data;
    }

    /**
     * Runs only for runall answered Yes. It applies the same sync target checks as doImportSelect
     * but skips the status check, and it passes null instead of a list of primary keys.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        if (evt.getCallBackId().equals("runall")) {
            if (evt.getResult() == MessageBoxResult.Yes){
                final DynamicObject km = (DynamicObject) this.getModel().getValue("knl");
                if (km == null) return;

                final Boolean needSplit = (Boolean) this.getModel().getValue("needsplit");

                final Boolean sync = (Boolean) this.getModel().getValue("sync");
                DynamicObject target = null;
                if (sync){
                    target = (DynamicObject) this.getModel().getValue("targetknl");
                    if (target == null) {
                        this.getView().showTipNotification("please select target knl.");
                        return;
                    }
                    if (target.getLong("id") == km.getLong("id")){
                        this.getView().showTipNotification("target knl can not be same as source knl.");
                        return;
                    }
                }

                // 执行任务的启动
                KMReimportTask.start(this, "runner", km.getLong("id"),
                        (target == null ? null : target.getLong("id")),
                        null, needSplit);
            }
        }
    }

    /**
     * Attached to the embedded list: it hides its close button and cancels every close request, so
     * the list stays open inside this form.
     */
    public static class NoCloseListFormPlugin extends AbstractListPlugin {
        @Override
        public void afterBindData(final EventObject e) {
            this.getView().setVisible(false, "tblclose");
        }

        @Override
        public void beforeClosed(final BeforeClosedEvent e) {
            e.setCancel(true);
        }
    }
}
