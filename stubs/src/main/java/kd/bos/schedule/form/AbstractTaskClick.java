/* Stand-in of the platform's task click: the class a job form names handles a click on the task of
 * the last dispatched job (the console's taskclick command). It reaches the task record, the main
 * view (the page the user is on), the view that started the job while it is still open, and the
 * job's progress form; a cleared task leaves the background task list. */
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.host.Views;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public abstract class AbstractTaskClick {
    private static JobFormInfo jobFormInfo;
    private static String taskId;
    private static String parentPageId;
    private static String progressPageId;

    public abstract void click(ClickEventArgs e);

    static void dispatched(JobFormInfo info, String task, IFormView parentView) {
        jobFormInfo = info;
        taskId = task;
        parentPageId = parentView == null ? null : parentView.getPageId();
        progressPageId = null;
    }

    /** The console's taskclick: the click class of the last dispatched job handles a click on its task. */
    public static void clickLast() throws ReflectiveOperationException {
        if (jobFormInfo == null) {
            throw new IllegalStateException("no task in the background task list");
        }
        AbstractTaskClick handler = (AbstractTaskClick) Class.forName(jobFormInfo.getClickClassName()).getDeclaredConstructor().newInstance();
        ClickEventArgs e = new ClickEventArgs();
        handler.click(e);
        if (e.isClearTask()) {
            jobFormInfo = null;
        }
    }

    public TaskInfo queryTask() {
        return ScheduleServiceHelper.queryTask(taskId);
    }

    public String getTaskId() {
        return taskId;
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public IFormView getMainView() {
        return Views.current();
    }

    public IFormView getParentView() {
        return parentPageId == null ? null : Views.get(parentPageId);
    }

    public boolean isExistProgressForm() {
        return progressPageId != null && Views.get(progressPageId) != null;
    }

    public void setProgressPageId(String pageId) {
        progressPageId = pageId;
    }
}
