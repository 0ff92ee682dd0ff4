/* Stand-in of the platform's operation service: save (a record without a status becomes a draft,
 * A; an audited bill is refused; the option isNeedSplit "true" splits a knowledge record's text
 * into segments anew), submit (status B; an entity without a status has no status rule), audit
 * (C), unaudit (A), enable, disable, delete and donothing on stored rows. Audit hands the record to
 * the knowledge embedding of the platform; unaudit and delete take it back out. The operation
 * plug-ins the entity's metadata names for the operation get the records it ran on. */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.gptas.kmbase.service.KnowledgeEmbedding;
import kd.bos.host.DataStore;
import kd.bos.host.Registry;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operation, String entity, DynamicObject[] objects, OperateOption option) {
        OperationResult result = new OperationResult();
        List<DynamicObject> done = new ArrayList<>();
        for (DynamicObject obj : objects) {
            if ("save".equals(operation)) {
                if ((obj.getString("status") == null || obj.getString("status").isEmpty()) && obj.getDataEntityType().getProperties().containsKey("status")) {
                    obj.set("status", "A");
                }
                if ("C".equals(obj.getString("status")) && "bill".equals(Registry.readMeta(entity).get("kind"))) {
                    result.addErrorInfo(new OperateErrorInfo("数据已审核，不能保存。", obj.getPkValue()));
                    continue;
                }
                if (option != null && "true".equals(option.getVariableValue("isNeedSplit"))) {
                    KnowledgeEmbedding.split(entity, obj);
                }
                result.getSuccessPkIds().add(DataStore.save(obj));
                done.add(obj);
            } else if (operate(operation, entity, obj, result)) {
                done.add(obj);
            }
        }
        return finish(operation, entity, done, result);
    }

    public static OperationResult executeOperate(String operation, String entity, Object[] pks, OperateOption option) {
        OperationResult result = new OperationResult();
        List<DynamicObject> done = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = DataStore.loadById(entity, pk);
            if (obj == null) {
                result.addErrorInfo(new OperateErrorInfo("数据" + pk + "不存在。", pk));
            } else if (operate(operation, entity, obj, result)) {
                done.add(obj);
            }
        }
        return finish(operation, entity, done, result);
    }

    /** The operation plug-ins (the fields they read, then the records after the transaction), then the result. */
    private static OperationResult finish(String operation, String entity, List<DynamicObject> done, OperationResult result) {
        // Only onPreparePropertys and afterExecuteOperationTransaction reach the plug-ins here,
        // and only when at least one record went through. The platform also raises
        // onAddValidators, beforeExecuteOperationTransaction, beginOperationTransaction and
        // endOperationTransaction, and it runs the operation's validators.
        for (String name : done.isEmpty() ? List.<String>of() : Registry.type(entity).getOperationPlugins(operation)) {
            try {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(name).getDeclaredConstructor().newInstance();
                plugin.onPreparePropertys(new PreparePropertysEventArgs());
                plugin.afterExecuteOperationTransaction(new AfterOperationArgs(done.toArray(new DynamicObject[0])));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        result.setSuccess(result.getAllErrorOrValidateInfo().isEmpty());
        return result;
    }

    private static boolean operate(String operation, String entity, DynamicObject obj, OperationResult result) {
        String status = obj.getString("status");
        Object pk = obj.getPkValue();
        switch (operation) {
            case "submit":
                if (!obj.getDataEntityType().getProperties().containsKey("status")) {
                    break;
                }
                if (!"A".equals(status)) {
                    result.addErrorInfo(new OperateErrorInfo("数据不是暂存状态，不能提交。", pk));
                    return false;
                }
                obj.set("status", "B");
                break;
            case "audit":
                if (!"B".equals(status)) {
                    result.addErrorInfo(new OperateErrorInfo("数据不是已提交状态，不能审核。", pk));
                    return false;
                }
                obj.set("status", "C");
                KnowledgeEmbedding.onAudit(entity, obj);
                break;
            case "unaudit":
                if (!"C".equals(status)) {
                    result.addErrorInfo(new OperateErrorInfo("数据不是已审核状态，不能反审核。", pk));
                    return false;
                }
                obj.set("status", "A");
                KnowledgeEmbedding.onRemove(entity, obj);
                break;
            case "enable":
            case "disable":
                obj.set("enable", "enable".equals(operation) ? "1" : "0");
                break;
            case "delete":
                if ("C".equals(status)) {
                    result.addErrorInfo(new OperateErrorInfo("数据已审核，不能删除。", pk));
                    return false;
                }
                KnowledgeEmbedding.onRemove(entity, obj);
                DataStore.delete(entity, pk);
                result.getSuccessPkIds().add(pk);
                return true;
            case "save":
            case "donothing":
                break;
            default:
                result.addErrorInfo(new OperateErrorInfo("操作" + operation + "不存在。", pk));
                return false;
        }
        DataStore.save(obj);
        result.getSuccessPkIds().add(pk);
        return true;
    }
}
