/* Stand-in of the platform's job dispatch: the job's task runs at once, then the close callback
 * goes to the starting view's plug-in with {"taskinfo": the task record as JSON}; the task joins the
 * background task list (AbstractTaskClick). */
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class JobForm {
    public static void dispatch(JobFormInfo info, IFormView parentView) {
        JobInfo job = info.getJobInfo();
        TaskInfo task = AbstractTask.run(job.getTaskClassname(), job.getId(), job.getParams());
        AbstractTaskClick.dispatched(info, task.getId(), parentView);
        if (info.getCloseCallBack() != null && parentView instanceof FormView) {
            Map<String, Object> data = new HashMap<>();
            data.put("taskinfo", JSON.toJSONString(task));
            ((FormView) parentView).callBack(info.getCloseCallBack(), data);
        }
    }
}
