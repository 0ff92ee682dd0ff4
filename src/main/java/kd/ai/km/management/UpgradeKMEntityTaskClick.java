/*
 * Handles clicks on the background task entry for the knowledge-base upgrade task. When the task
 * has ended it clears the task, parses its data as a JSON map and shows either a message, with
 * error details when present, or a success notice. While the task is still running it opens the
 * progress form over the page that started the task, unless such a form already exists.
 */
package kd.ai.km.management;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;

public class UpgradeKMEntityTaskClick extends AbstractTaskClick {
    private static final String SYSTEM_TYPE = "ai-km";
    @Override
    public void click(ClickEventArgs e) {
        TaskInfo taskInfo = this.queryTask();
        String data = taskInfo.getData();
        IFormView parentView = this.getParentView();
        if (taskInfo.isTaskEnd()) {
            // Clearing is requested for every ended task before any check, so the entry is cleared
            // even when its data is blank.
            e.setClearTask(true);
            if (StringUtils.isBlank(data)) {
                this.getMainView().showTipNotification(ResManager.loadKDString("未获取到任务信息。", "UpgradeKMEntityTaskClick_0", SYSTEM_TYPE));
                return;
            }else if ("ABORTED".equals(taskInfo.getStatus())) {
                this.getMainView().showTipNotification(ResManager.loadKDString("任务已中止。", "UpgradeKMEntityTaskClick_1", SYSTEM_TYPE));
            }
            // The map is read for success, message and errorInfos. message takes precedence, and
            // success must be the string true, so a Boolean value shows nothing.
            Map<String, Object> resultMap = SerializationUtils.fromJsonString(data, Map.class);
            Object isSuccess = resultMap.get("success");
            Object message = resultMap.get("message");
            Object errorInfos = resultMap.get("errorInfos");
            if (null != message) {
                if (null == errorInfos) {
                    this.getMainView().showMessage(message.toString());
                } else {
                    // errorInfos must be a list of character sequences; its items are joined one
                    // per line as the details.
                    this.getMainView().showMessage(message.toString(), String.join("\n", (List<? extends CharSequence>)errorInfos), MessageTypes.Default);
                }
                // The parent page is refreshed only after a message is shown, and only if it is
                // still open.
                if (null != parentView) {
                    this.getParentView().invokeOperation("refresh");
                }
            }else if ("true".equals(isSuccess)) {
                this.getMainView().showSuccessNotification(ResManager.loadKDString("知识库实体添加字段完成。", "UpgradeKMEntityTaskClick_2", SYSTEM_TYPE));
            } 
        } else {
            // The progress form needs the starting page as its parent, so without that page only a
            // notice is shown.
            if (this.getParentView() == null) {
                this.getMainView().showTipNotification(ResManager.loadKDString("启动任务的页面已经关闭，不能再打开进度界面。", "UpgradeKMEntityTaskClick_3", SYSTEM_TYPE));
                return;
            }
            this.showProgressForm(parentView);
        }
    }
    
    /**
     * Does nothing when a progress form already exists. Otherwise it opens a modal form that
     * receives the app id, the serialized job form info and the task id as custom parameters,
     * along with the job's close callback.
     */
    private void showProgressForm(IFormView view) {
        if (!isExistProgressForm()) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("sch_taskprogress");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            if (StringUtils.isNotBlank(this.getJobFormInfo().getCaption())) {
                showParameter.setCaption(this.getJobFormInfo().getCaption());
            }
            showParameter.getCustomParams().put("ServiceAppId", this.getJobFormInfo().getJobInfo().getAppId());
            String jobInfoStr = SerializationUtils.toJsonString(this.getJobFormInfo());
            showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
            showParameter.getCustomParams().put("sch_taskid", getTaskId());
            showParameter.setCloseCallBack(this.getJobFormInfo().getCloseCallBack());
            view.showForm(showParameter);
            this.getMainView().sendFormAction(view);
            this.setProgressPageId(showParameter.getPageId());
        }
    }
}
