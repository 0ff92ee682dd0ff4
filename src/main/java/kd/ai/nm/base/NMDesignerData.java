/*
 * Creates and edits form and entity metadata for knowledge-base noun objects. save builds a group
 * form first and then a noun form whose group basedata field points at the new group, and it
 * registers each form under a fixed application and unit. modify and upgrade look up a record in
 * aikm_nounknl_manager by number and change the forms whose ids it holds: permissions, captions or
 * a sub-entry table name. All creation goes through createNewMeta and all later edits go through
 * modifyMetadata, and both save with the nested NMCommonDesignerData.
 */
package kd.ai.nm.base;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.dao.DesignerData;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.SubEntryEntity;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.perm.PermissionDimension;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class NMDesignerData {

    private static final Log log = LogFactory.getLog(NMDesignerData.class);

    /**
     * Resource project name passed to every ResManager.loadKDString call in this class.
     */
    private static final String AI_KM = "ai-km";
    /**
     * Keys read from the map that DesignerData.save returns.
     */
    private static final String SUCCESS = "success";
    private static final String ERRORS = "errors";
    private static final String BIZAPP = "bizapp";
    private static final String BIZUNIT = "bizunit";
    private static final String BOS_DEVPORTAL_UNITRELFORM = "bos_devportal_unitrelform";
    /**
     * The application, unit and parent ids below are passed unchanged into createNewMeta. The
     * form-creation parameters and the unit-relation record take them as they are.
     */
    private static final String UnitID_GAI_NOUN = "53SGH7U18SS/";
    private static final String APPID_GAI = "3ACHGCGWU9MJ";
    private static final String ID_SEGMENTENTITY = "0RhH2YpTtnt2nJlSxe";
    private static final String ParentID_KM = "532EO1EQD9I9";
    private static final String ParentID_KM_Group = "4NM3QW4=X0KY";

    /**
     * Only gives the noun form's sub-entry named subentryentity a table, and only when that table
     * name is still blank, so running it again leaves an existing name alone. If the entity key is
     * aikm_x, the table becomes t_aikm_x_index. When no record has the given number, nothing is
     * read or saved.
     */
    public static void upgrade(String number) {
        upgrade("aikm_nounknl_manager", "nounentityid", number);
    }

    /**
     * The same upgrade for the form whose id the given field of the manager entity's record holds
     * (KMDesignerData upgrades knowledge bases through it).
     */
    public static void upgrade(String managerEntity, String entityIdField, String number) {
        Map<Object, DynamicObject> data = BusinessDataReader.loadFromCache(managerEntity,
                new QFilter[]{new QFilter("number", "=", number)});
        if (data.isEmpty()) {
            return;
        }
        // If several records match, only the first value of the map is used.
        DynamicObject first = data.values().iterator().next();
        modifyMetadata(first.getString(entityIdField), (formMetadata, entityMetadata) -> {
            List<Entity<?, ?>> entitys = entityMetadata.getEntitys();
            for (Entity<?, ?> entity : entitys) {
                if (entity instanceof SubEntryEntity && entity.getKey().equals("subentryentity") && StringUtils.isBlank(entity.getTableName())) {
                    entity.setTableName("t_"+entityMetadata.getKey()+"_index");
                }
            }
        });
    }
    
    /**
     * Applies the same permission switch to both forms. With permissions on, the group dimension
     * is tied to its createorg field and the noun dimension is tied to its org field. With
     * permissions off, both get DIM_NULL with no data field. The caption is applied only to the
     * noun: its form, list and entity names.
     */
    public static void modify(String number, boolean isRight, LocaleString caption) {
        Map<Object, DynamicObject> data = BusinessDataReader.loadFromCache("aikm_nounknl_manager",
                new QFilter[]{new QFilter("number", "=", number)});
        if (data == null || data.isEmpty()) {
            return;
        }
        DynamicObject first = data.values().iterator().next();
        String kmgroupentityid = first.getString("kmgroupentityid");
        modifyMetadata(kmgroupentityid, (formMetadata, entityMetadata) -> {
            entityMetadata.getRootEntity().getPermissionControl().setControlFunction(isRight);
            if (!isRight) {
                setPermissionDimension(entityMetadata, "DIM_NULL", "");
            } else {
                setPermissionDimension(entityMetadata, "DIM_ORG", "createorg");
            }
        });
        String nounEntityId = first.getString("nounentityid");
        modifyMetadata(nounEntityId, (formMetadata, entityMetadata) -> {
            entityMetadata.getRootEntity().getPermissionControl().setControlFunction(isRight);
            if (!isRight) {
                setPermissionDimension(entityMetadata, "DIM_NULL", "");
            } else {
                setPermissionDimension(entityMetadata, "DIM_ORG", "org");
            }
            formMetadata.setName(caption);
            // The noun form was created from KMModel, and here its root layout is cast to
            // BillFormAp to reach the list metadata.
            BillFormAp rootAp = (BillFormAp) formMetadata.getRootAp();
            rootAp.getListMeta().setName(caption);
            entityMetadata.setName(caption);
        });
    }
    
    /**
     * Writes the dimension code and the field it filters on. A non-blank fieldKey must name an
     * existing field, because its id is stored alongside the key. A blank key clears both values
     * so no stale field remains.
     */
    private static void setPermissionDimension(EntityMetadata entityMetadata, String dimension, String fieldKey) {
        // 设置维度
        PermissionDimension permissionDimension = entityMetadata.getRootEntity().getPermissionDimension();
        permissionDimension.setDimension(dimension);
        if (StringUtils.isNotBlank(fieldKey)) {
            String id = entityMetadata.getFieldByKey(fieldKey).getId();
            permissionDimension.setDataDimension(id);
            permissionDimension.setDataDimensionField(fieldKey);
        } else {
            permissionDimension.setDataDimension("");
            permissionDimension.setDataDimensionField("");
        }
    }
    /**
     * Returns the ids of the two new forms under the keys noun and group. A blank number or name
     * is rejected before anything is written. An already used form number is rejected too.
     */
    public static Map<String, String> save(String number, ILocaleString name, boolean isRight, boolean orgIsolate, String orgFunc) {
        if (StringUtils.isBlank(number)) {
            throw new KDBizException(ResManager.loadKDString("编码不能为空。",
                    "NMDesignerData_2", AI_KM));
        }
        if (StringUtils.isBlank(name.getLocaleValue())) {
            throw new KDBizException(ResManager.loadKDString("名称不能为空。",
                    "NMDesignerData_3", AI_KM));
        }
        // The prefix is added before the existence check, so the input abc is checked and created
        // as aikm_abc, and its group as aikm_abc_group.
        number = "aikm_" + number;
        // 检查是否存在同名元数据，如果存在则抛出异常
        String id = MetadataDao.getIdByNumber(number, MetaCategory.Form);
        if (id != null) {
            throw new KDBizException(ResManager.loadKDString("知识库编码已经存在。",
                    "NMDesignerData_4", AI_KM));
        }

        // These stay null until createNewMeta returns, so the rollback in the catch only deletes
        // forms whose creation call completed.
        String groupEntityId = null;
        String nounEntityId = null;
        try {
            // 创建分组元数据
            groupEntityId = createNewMeta(number+"_group", new LocaleString(String.format(ResManager.loadKDString("%s分组", "NMDesignerData_1", AI_KM), name)), "BaseFormModel",
                    APPID_GAI, UnitID_GAI_NOUN, ParentID_KM_Group, formMetadata -> {
                        EntityMetadata entityMetadata = formMetadata.getEntityMetadata();
                        entityMetadata.getRootEntity().setTableName("t_"+entityMetadata.getKey());
                        // With permissions off, the group form switches off function control and
                        // sets the DIM_NULL dimension. With them on, it keeps the blank-metadata
                        // defaults.
                        if (!isRight) {
                            entityMetadata.getRootEntity().getPermissionDimension().setDimension("DIM_NULL");
                            entityMetadata.getRootEntity().getPermissionControl().setControlFunction(false);
                        }
            });
            // 创建名词元数据
            final String createdGroupEntityId = groupEntityId;
            // For abc these are t_aikm_abc_synonym and t_aikm_abc_subset. They are captured as
            // finals for use inside the lambda.
            final String synonymTableName = "t_" + number + "_synonym";
            final String subsetTableName = "t_" + number + "_subset";
            nounEntityId = createNewMeta(number, name, "KMModel",
                    APPID_GAI, UnitID_GAI_NOUN, ParentID_KM, formMetadata -> {
                        EntityMetadata entityMetadata = formMetadata.getEntityMetadata();
                        // Runs first so that the root and segment tables, the group link and the
                        // org functions are set before the entry tables below.
                        initEntityMeta(entityMetadata, createdGroupEntityId, isRight, orgFunc);
                        List<Entity<?, ?>> entitys = entityMetadata.getEntitys();
                        for (Entity<?, ?> entity : entitys) {
                            if (entity instanceof EntryEntity) {
                                String entityKey = entity.getKey();
                                if ("synonymentity".equals(entityKey)) {
                                    entity.setTableName(synonymTableName);
                                } else if ("subsetentity".equals(entityKey)) {
                                    entity.setTableName(subsetTableName);
                                }
                            }
                        }
            });
            Map<String, String> result = new HashMap<>(16);
            result.put("noun", nounEntityId);
            result.put("group", groupEntityId);
            return result;
        } catch (Exception e) {
            // The noun form is deleted before the group form, which is the reverse of the creation
            // order.
            log.error(e);
            // 删除且不会提示元数据不存在 即刚刚创建失败
            deleteFormMetadataIfNotNull(nounEntityId);
            deleteFormMetadataIfNotNull(groupEntityId);
            // Business exceptions, such as a failed designer save, pass through with their own
            // message. Any other exception is wrapped with its message appended.
            if (e instanceof KDBizException) {
                throw (KDBizException)e;
            }
            throw new KDBizException(String.format(ResManager.loadKDString("创建失败，请查看日志调用链。%s",
                    "NMDesignerData_0", AI_KM), e.getMessage()));
        }
    }

    /**
     * Returns the delete result, or an empty map when there is no id, so callers can pass ids that
     * were never assigned.
     */
    public static Map<String, Object> deleteFormMetadataIfNotNull(String formID) {
        if (formID != null) {
            return MetadataDao.delFormMetadata(formID);
        }
        return Collections.emptyMap();
    }

    /**
     * The segment entry found by its fixed id and the root entity share one table base: for key
     * aikm_x they become t_aikm_xseq and t_aikm_x. The group and org fields must exist in the
     * model, since they are cast without a check.
     */
    private static void initEntityMeta(EntityMetadata entityMetadata, String groupEntityId, boolean isRight, String orgFunc) {
        EntryEntity entryEntity = (EntryEntity)entityMetadata.getEntryById(ID_SEGMENTENTITY);
        String tableName = "t_"+entityMetadata.getKey();
        entryEntity.setTableName(tableName+"seq");
        entityMetadata.getRootEntity().setTableName(tableName);
        if (!isRight) {
            entityMetadata.getRootEntity().getPermissionDimension().setDimension("DIM_NULL");
            entityMetadata.getRootEntity().getPermissionControl().setControlFunction(false);
        }
        BasedataField group = (BasedataField)entityMetadata.getFieldByKey("group");
        group.setBaseEntityId(groupEntityId);
        // A blank orgFunc leaves the org field's functions as the model set them.
        if (StringUtils.isNotBlank(orgFunc)) {
            OrgField org = (OrgField)entityMetadata.getFieldByKey("org");
            org.setOrgFuncs(orgFunc);
        }
    }

    /**
     * The form and entity metadata are read separately by the same id. They are bound together
     * before the consumer runs so that edits on either side go into one design-meta build. The
     * result of save is not checked here; it is returned (KMDesignerData passes it on).
     */
    public static Map<String, Object> modifyMetadata(String id, BiConsumer<FormMetadata, EntityMetadata> consumer) {
        FormMetadata formMetadata = (FormMetadata)MetadataDao.readMeta(id, MetaCategory.Form);
        EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readMeta(id, MetaCategory.Entity);
        formMetadata.bindEntityMetadata(entityMetadata);
        consumer.accept(formMetadata, entityMetadata);
        return new NMCommonDesignerData().save(formMetadata.buildDesignMeta(ResManager.getLanguage()));
    }

    /**
     * Steps run in this order: build a blank form, trim default items, install the JS plugin,
     * apply the caller's changes, save, and then link the form to its application and unit. The
     * link record is written only after the save did not report failure.
     */
    private static String createNewMeta(String number, ILocaleString name, String modelType, String bizAppId, String bizUnitId,
                                      String parentId, Consumer<FormMetadata> consumer) {
        // 创建支持isv扩展的DesignerData
        DesignerData designerData = new NMCommonDesignerData();
        Map<String, Object> params = new HashMap<>(16);
        // The number is passed as the id parameter.
        params.put("id", number);// 名词的id即为number
        params.put("name", name);
        params.put("modelType", modelType);
        params.put("bizappid", bizAppId);
        params.put("parentId", parentId);
        FormMetadata formMetadata = (FormMetadata) designerData.createBlankMetadata(params);
        // Both the form and its entity are marked with the same fixed isv value.
        formMetadata.setIsv("kingdee");
        formMetadata.getEntityMetadata().setIsv("kingdee");
        // 移除默认字段多据参考id
        List<EntityItem<?>> items = formMetadata.getEntityMetadata().getItems();
        // Only BaseFormModel forms (the group form) have their last item checked against the fixed
        // field id and dropped.
        if ("BaseFormModel".equals(modelType)) {
            if (items != null && !items.isEmpty()) {
                EntityItem<?> entityItem = items.get(items.size() - 1);
                // 最后一个字段若为引用ID字段则移除
                if ("8oq6R4m9CF".equals(entityItem.getId())) {
                    items.remove(items.size() - 1);
                }
            }
        }
        // The JS plugin is initialized only when the first form item is the root FormAp.
        if (!formMetadata.getItems().isEmpty() && formMetadata.getItems().get(0) instanceof FormAp) {
            FormAp rootAp = (FormAp) formMetadata.getItems().get(0);
            initializeJsPlugin(rootAp);
        }
        consumer.accept(formMetadata);
        // 调用save方法保存
        Map<String, Object> content = formMetadata.buildDesignMeta(ResManager.getLanguage());
        Map<String, Object> save = designerData.save(content);
        // 判断是否保存成功
        if (save.get(SUCCESS) != null && !(boolean) save.get(SUCCESS) && save.get(ERRORS) != null) {
            throw new KDBizException(((ArrayList<ErrorInfo>) save.get(ERRORS)).get(0).getError());
        }
        // The form id is read after the save and is the value this method returns.
        String formId = formMetadata.getId();
        // 把表单的id和所在开发应用的id，开发单元的id，关联起来
        DynamicObject dObject = BusinessDataServiceHelper.newDynamicObject(BOS_DEVPORTAL_UNITRELFORM);
        dObject.set(BIZAPP, bizAppId);
        dObject.set(BIZUNIT, bizUnitId);
        dObject.set("form", formId);
        SaveServiceHelper.save(new DynamicObject[]{dObject});
        return formId;
    }

    /**
     * Calls FormAp's declared initializeJsPlugin through reflection. If the method is missing or
     * the call throws, the exception is dropped and creation goes on.
     */
    private static void initializeJsPlugin(FormAp rootAp) {
        try {
            Method initializeJsPlugin = FormAp.class.getDeclaredMethod("initializeJsPlugin");
            initializeJsPlugin.setAccessible(true);
            initializeJsPlugin.invoke(rootAp);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            // ignore
        }
    }

    /**
     * DesignerData used by both createNewMeta and modifyMetadata. It replaces the isv check with
     * one that returns null for every content, metadata and isv value.
     */
    static class NMCommonDesignerData extends DesignerData {
        @Override
        protected Map<String, Object> checkIsv(Map<String, Object> content, AbstractMetadata metadata,
                String currentIsv) {
            return null;
        }
    }
}
