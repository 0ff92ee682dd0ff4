/*
 * Starts a background upgrade of a knowledge-base entity from a dialog. On OK it looks up a task
 * id in a distributed cache under an account-scoped key and queries that task. A new job starts
 * only if no task is found, its status is null, or it has ended. If the caller passed
 * needcompareversion, the job also starts only while knlversion is below 4. startAddFieldTask
 * builds a realtime job running UpgradeKMEntityTask for the entityNumber and appid custom params,
 * shows its progress form on the parent view, and closes this dialog.
 */
package kd.ai.km.management;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.ai.km.utils.AppParameterUtils;
import kd.ai.utils.ConfigReader;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/**
 * 知识库升级：启动升级知识库实体的后台任务
 */
public class UpgradeKMEntityPlugin extends AbstractFormPlugin {
    private final static String SYSTEM_TYPE = "ai-km";
    private final static String CALLBACK_TASK_UPGREADE_KMENTITY = "taskUpgradeKmEntity";
    /**
     * Shared distributed cache read by upgradeEntity to find the running upgrade task's id.
     */
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(null,new DistributeCacheHAPolicy(true, true));

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{"btncancel", "btnok","viewap"});
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "btnok":
                upgradeEntity();
                break;
            case "btncancel":
                this.getView().close();
                break;
            case "viewap":
                this.getView().openUrl(ConfigReader.getProperty("communityurl"));
                break;
            default:
                break;
        }
    }

    private void upgradeEntity() {
        TaskInfo taskInfo = null;
        // Scoping the key by account id gives each account its own upgrade task record.
        String cacheKey = CacheKeyUtil.getAcctId() + ".aikm_UpgradeKMEntityTask";
        if (cache.contains(cacheKey)) {
            String taskId = cache.get(cacheKey);
            taskInfo = ScheduleServiceHelper.queryTask(taskId);
        }

        if (taskInfo == null || taskInfo.getStatus() == null || taskInfo.isTaskEnd()) {
            boolean needCompareVersion = this.getView().getFormShowParameter().getCustomParams().containsKey("needcompareversion");
            Map<String, Object> result = AppParameterUtils.getAppParam();
            // knlversion must be present as an integer; a missing entry fails the unboxing.
            int knlVersion = (int) result.get("knlversion");
            if(needCompareVersion && knlVersion >= UpgradeKMEntityTask.TARGET_VERSION ){
                this.getView().showTipNotification(ResManager.loadKDString("知识库已经升级，无需再升级。","UpgradeKMEntityPlugin_2",SYSTEM_TYPE), 5000);
                getView().close();
                return;
            }
            startAddFieldTask();
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("知识库正在升级中。","UpgradeKMEntityPlugin_1",SYSTEM_TYPE), 5000);
        }
    }

    private void startAddFieldTask() {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String entityNumber = fsp.getCustomParam("entityNumber");
        String appid = fsp.getCustomParam("appid");

        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(appid);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setJobType(JobType.REALTIME);
        LocaleString jobName = new LocaleString(fsp.getFormConfig().getCaption().getLocaleValue());
        jobInfo.setName(jobName.toString());
        // Job number derives from the entity number, e.g. entity kmx gives kmx_adCol4KMEntity_Job,
        // while the id is freshly generated on every start.
        jobInfo.setNumber(entityNumber + "_adCol4KMEntity_Job");
        jobInfo.setId(ID.genStringId());
        jobInfo.setTaskClassname("kd.ai.km.management.UpgradeKMEntityTask");
        jobInfo.setRunByLang(RequestContext.get().getLang());
        Map<String, Object> params = new HashMap<>(16);
        params.put("entityNumber", entityNumber);
        jobInfo.setParams(params);

        CloseCallBack closeCallBack = new CloseCallBack(UpgradeKMEntityPlugin.class.getName(), CALLBACK_TASK_UPGREADE_KMENTITY);

        IFormView parentView = this.getView().getParentView();

        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(ResManager.loadKDString("任务执行进度","UpgradeKMEntityPlugin_0",SYSTEM_TYPE));
        jobFormInfo.setCanBackground(true);
        // The progress form can be sent to the background but not stopped; closing it calls back
        // this class with taskUpgradeKmEntity, and clicks go to UpgradeKMEntityTaskClick.
        jobFormInfo.setCanStop(false);
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setClickClassName("kd.ai.km.management.UpgradeKMEntityTaskClick");

        // The progress form is dispatched to the parent and the parent's actions are sent before
        // this dialog returns "notclose" and closes, so the form outlives the dialog.
        JobForm.dispatch(jobFormInfo, parentView);
        this.getView().sendFormAction(parentView);
        this.getView().returnDataToParent("notclose");

        this.getView().close();
    }
}
