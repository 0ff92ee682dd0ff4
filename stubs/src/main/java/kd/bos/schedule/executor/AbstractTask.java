/* Stand-in of the platform's scheduled task base: the host runs the task class by name under the
 * current request context, keeps its TaskInfo for ScheduleServiceHelper.queryTask and prints its
 * progress and custom data ("task:" lines). */
package kd.bos.schedule.executor;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.host.Views;
import kd.bos.id.ID;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public abstract class AbstractTask {
    private TaskInfo taskInfo;
    protected String taskId;

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    public static TaskInfo run(String className, String jobId, Map<String, Object> params) {
        TaskInfo info = new TaskInfo();
        info.setId(String.valueOf(ID.genLongId()));
        info.setJobId(jobId);
        info.setStatus("RUNNING");
        ScheduleServiceHelper.register(info);
        try {
            AbstractTask task = (AbstractTask) Class.forName(className).getDeclaredConstructor().newInstance();
            task.taskInfo = info;
            task.taskId = info.getId();
            task.execute(RequestContext.get(), params);
            info.setStatus("COMPLETED");
        } catch (ReflectiveOperationException | RuntimeException e) {
            info.setStatus("FAILED");
            Views.print("error", String.valueOf(e.getMessage()));
        }
        return info;
    }

    public void feedbackProgress(int percent, String desc, Map<String, Object> data) {
        taskInfo.setProgress(percent);
        Views.print("task", percent + " " + desc);
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        taskInfo.setData(JSON.toJSONString(data));
        Views.print("task", "data " + taskInfo.getData());
    }

    /** The console offers no stop, so a running task is never asked to stop. */
    public void checkIsStop() {
    }

    public boolean isStop() {
        return false;
    }
}
