/*
 * The reimport form's scheduled task. start dispatches it with a close callback to the form's
 * plug-in. Without a target base each chosen document (all when no pks are given) is unaudited
 * when audited, then saved, submitted and audited again, the save told by isNeedSplit whether to split its text anew; with a
 * target base each document is saved there through KMManager under the group of the same number.
 * The custom data carries the count of documents done (cnt) and the failures (errors).
 */
package kd.ai.km.management.kmreimport;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.km.utils.KMManager;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class KMReimportTask extends AbstractTask {
    private static final String SYSTEM_TYPE = "ai-km";

    public static void start(AbstractFormPlugin plugin, String actionId, long kmId, Long targetKmId, Object[] pks, Boolean needSplit) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setId(ID.genStringId());
        jobInfo.setName(ResManager.loadKDString("知识重新导入", "KMReimportTask_0", SYSTEM_TYPE));
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setTaskClassname(KMReimportTask.class.getName());
        Map<String, Object> params = new HashMap<>(8);
        params.put("kmId", kmId);
        params.put("targetKmId", targetKmId);
        params.put("pks", pks == null ? null : Arrays.asList(pks));
        params.put("needSplit", Boolean.TRUE.equals(needSplit));
        jobInfo.setParams(params);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCloseCallBack(new CloseCallBack(plugin, actionId));
        JobForm.dispatch(jobFormInfo, plugin.getView());
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) {
        KMManager source = new KMManager((Long) map.get("kmId"));
        KMManager target = map.get("targetKmId") == null ? null : new KMManager((Long) map.get("targetKmId"));
        String entity = source.getKMEntityNumber();
        List<?> pks = map.get("pks") == null ? QueryServiceHelper.queryPrimaryKeys(entity, new QFilter[0], "id", -1) : (List<?>) map.get("pks");
        OperateOption option = OperateOption.create();
        option.setVariableValue("isNeedSplit", String.valueOf(map.get("needSplit")));
        int cnt = 0;
        StringBuilder errors = new StringBuilder();
        for (DynamicObject doc : BusinessDataServiceHelper.load(pks.toArray(), source.getKMEntityType())) {
            String error = target == null ? reimport(entity, doc, option) : sync(target, doc);
            if (error == null) {
                cnt++;
            } else {
                errors.append(doc.getString("name")).append(": ").append(error).append(' ');
            }
        }
        Map<String, Object> data = new HashMap<>(4);
        data.put("cnt", cnt);
        data.put("errors", errors.toString().trim());
        feedbackCustomdata(data);
    }

    /** Unaudit when audited, save (splitting as the option says), submit and audit; null, or the failing step's messages. */
    private static String reimport(String entity, DynamicObject doc, OperateOption option) {
        if ("C".equals(doc.getString("status"))) {
            OperationResult unaudit = OperationServiceHelper.executeOperate("unaudit", entity, new Object[]{doc.getPkValue()}, OperateOption.create());
            doc.set("status", unaudit.isSuccess() ? "A" : "C");
        }
        OperationResult result = OperationServiceHelper.executeOperate("save", entity, new DynamicObject[]{doc}, option);
        for (String operation : new String[]{"submit", "audit"}) {
            if (result.isSuccess()) {
                result = OperationServiceHelper.executeOperate(operation, entity, new Object[]{doc.getPkValue()}, OperateOption.create());
            }
        }
        return result.isSuccess() ? null : result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining(" "));
    }

    /** A copy in the target base under its group of the same number; null, or why it was not made. */
    private static String sync(KMManager target, DynamicObject doc) {
        String groupNumber = doc.getDynamicObject("group") == null ? null : doc.getDynamicObject("group").getString("number");
        DynamicObject group = QueryServiceHelper.queryOne(target.getKMGroupEntityNumber(), "id",
                new QFilter[]{new QFilter("number", "=", groupNumber)});
        if (group == null) {
            return ResManager.loadKDString("目标知识库没有编码为%s的分组。", "KMReimportTask_1", SYSTEM_TYPE, groupNumber);
        }
        try {
            target.save(ID.genLongId(), group.getLong("id"), doc.getString("name"), doc.getString("inputcontent_tag"), null);
            return null;
        } catch (KDBizException e) {
            return e.getMessage();
        }
    }
}
