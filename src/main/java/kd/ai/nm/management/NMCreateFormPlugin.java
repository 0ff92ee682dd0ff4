/*
 * Drives the dialog that creates a noun knowledge base. On open it loads the knowledge
 * configuration schemes into an entry list, newest first, and the search box reloads that list by
 * name. Clicking a scheme row unlocks the right-hand edit panel and fills in an image, and typing
 * a name regenerates both the image and the code. The page cache keeps a JSON map from scheme name
 * to image path so images are not rebuilt. On OK, beforeClick checks the selected scheme and its
 * embedding model. click then calls handleFormSubmission, which creates the noun and group forms,
 * a kmconfig record, the manager record and the permission assignments in that order, and undoes
 * the earlier steps if a later one fails.
 */
package kd.ai.nm.management;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.km.management.model.ImageParam;
import kd.ai.km.management.model.KnowledgeCodeGenerator;
import kd.ai.km.management.model.PermAssign;
import kd.ai.km.management.model.PermAssign.PermItemType;
import kd.ai.km.management.model.PermData;
import kd.ai.nm.base.NMDesignerData;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.gptas.servicehelper.AIServiceProxy;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 新增名词知识库
 */
public class NMCreateFormPlugin extends AbstractFormPlugin
        implements SearchEnterListener, RowClickEventListener, HyperLinkClickListener {
    private static final Logger log = LoggerFactory.getLogger(NMCreateFormPlugin.class);
    /**
     * Resource project passed to every ResManager.loadKDString lookup in this plugin, so all
     * message keys resolve against it.
     */
    private static final String SYSTEM = "ai-km";
    /**
     * Folder form number handed to ImageParam.createImages for both scheme-based and name-based
     * image generation.
     */
    private static final String FOLDERPATH_FORM_NUMBER = "kmcreate";
    private static final String KNOWLEDGE_SCHEME_ENTITY_NUMBER = "aikm_repo_scheme";
    /**
     * Used as the complete page-cache key for one JSON object that maps scheme name to generated
     * image path; all three cache helpers read and write this single entry.
     */
    private static final String CACHE_KEY_PROGRAMME_IMAGES = "programme_images_cache";
    private static final String SCHEME_ENTITY = "aikm_repo_scheme";
    /**
     * Upper bound enforced by the after-F7 listeners in validatePermCount; a selection of 130
     * users is cut back to the first 100.
     */
    private static final int PERM_USER_LIMIT = 100;
    private static final int PERM_ROLE_LIMIT = 100;
    /**
     * Action id of the close callback for the scheme list page; closedCallBack matches it to
     * reload the scheme entries.
     */
    private static final String CALLBACK_MANAGE_SCHEME = "callBackManagwScheme";

    /**
     * 页面控件标识
     */
    private static final class Fields {
        /**
         * 搜知识库配置方案搜索框
         */
        static final String PROGRAMME_SEARCH = "programme_search";
        /**
         * 知识库配置方案列表
         */
        static final String PROGRAMME_ENTRYENTITY = "programme_entryentity";
        /**
         * 方案属性
         */
        static final String PROGRAMME_ID = "programme_id";
        /**
         * Rendered as a hyperlink; hyperLinkClick opens the scheme of the clicked row in view
         * mode.
         */
        static final String PROGRAMME_NAME = "programme_name";
        static final String PROGRAMME_DESC = "programme_desc";
        /**
         * 创建属性
         */
        static final String KNOWLEDGE_NAME = "knowledge_name";
        /**
         * Filled automatically from the name by KnowledgeCodeGenerator, and checked by
         * validateKnowledgeNumber before anything is created.
         */
        static final String KNOWLEDGE_NUMBER = "knowledge_number";
        static final String KNOWLEDGE_DESC = "knowledge_desc";
        static final String KNOWLEDGE_GROUP = "knowledge_group";
        static final String KNOWLEDGE_IMAGE = "knowledge_image";
    }

    /**
     * Shared across instances for the page-cache JSON; Gson instances hold no per-call state and
     * can be shared.
     */
    private static final Gson gson = new Gson();

    /**
     * Entity that receives the master record in saveKnowledgeBaseManager and is deleted by number
     * when submission rolls back.
     */
    private static final String NOUN_MANAGER_ENTITY = "aikm_nounknl_manager";

    @Override
    public void registerListener(EventObject e) {
        // btnok is checked in beforeClick and handled in click; programmelist opens the scheme
        // maintenance list.
        addClickListeners("btnok", "programmelist");
        this.<Search>getControl(Fields.PROGRAMME_SEARCH).addEnterListener(this);
        this.<CardEntry>getControl(Fields.PROGRAMME_ENTRYENTITY).addRowClickListener(this);
        // The same entry control is fetched a second time as an EntryGrid so the name column's
        // hyperlink clicks reach hyperLinkClick.
        EntryGrid entry = this.getControl(Fields.PROGRAMME_ENTRYENTITY);
        entry.addHyperClickListener(this);
        // 权限F7选择监听器
        addAfterPermF7SelectListener();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 初始化知识库配置方案属性
        initProgrammeConfig();
        // 搜索配置
        searchProgrammeData(null);
        // The multi-basedata field takes an array of primary keys, so the current user is wrapped
        // as a one-element array and becomes the default admin.
        long currUserId = RequestContext.get().getCurrUserId();
        this.getModel().setValue("perm_admin_user", Collections.singletonList(currUserId).toArray());
    }

    @Override
    public void afterBindData(EventObject e) {
        // 选择第一行
        lockEdit();
        // The panel is locked first and selectFirstRow unlocks it only when at least one scheme
        // row exists, so an empty list leaves the edit area disabled.
        selectFirstRow();
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        // 锁定右侧编辑区域
        lockEdit();
        // searchProgrammeData clears and refills the rows, which drops any row selection, so
        // editing stays locked until the user clicks a row again.
        searchProgrammeData(searchEnterEvent.getText());
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // 方案列表选中，设置属性可用
        unlockEdit();
        // 处理选中方案的图片
        handleImageForSelectedProgramme(evt.getRow());
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        if (Fields.PROGRAMME_NAME.equals(fieldName)) {
            int rowIndex = evt.getRowIndex();
            // Reads the primary key kept in the id column of the clicked row, which
            // populateProgrammeEntries wrote at the same index.
            Object currentProgrammeId = this.getModel().getValue(Fields.PROGRAMME_ID, rowIndex);
            BillShowParameter bsp = new BillShowParameter();
            bsp.setFormId(SCHEME_ENTITY);
            bsp.setPkId(currentProgrammeId);
            bsp.setBillStatus(BillOperationStatus.VIEW);
            bsp.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(bsp);
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Runs before click; setCancel(true) below stops the click event, so handleFormSubmission
        // never starts for an incomplete scheme.
        if ("btnok".equals(key)) {
            // 判断知识库配置方案是否有效
            if (!validateProggrammeMustInput()) {
                this.getView().showTipNotification(
                        ResManager.loadKDString(
								"当前配置方案异常，请点击【+】进入知识库方案配置，检查并完善必填项。",
								"NMCreateFormPlugin_7", SYSTEM));
                evt.setCancel(true);

            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Button) {
            String key = ((Button) source).getKey();
            if ("btnok".equals(key)) {
                // Validation in handleFormSubmission throws KDBizException before its try block
                // and is shown as a tip. Failures inside that block arrive wrapped in
                // RuntimeException and are shown as errors.
                try {
                    // 保存名词知识库主数据信息
                    handleFormSubmission();
                    // 创建成功提示
                    this.getView().getParentView().showSuccessNotification(
                            ResManager.loadKDString("创建名词知识库成功。", "NMCreateFormPlugin_0", SYSTEM));
                    // Pushes the pending parent-view updates, including the success notice, to the
                    // client before this dialog closes.
                    this.getView().sendFormAction(this.getView().getParentView());
                    this.getView().close();
                } catch (KDBizException e) {
                    this.getView().showTipNotification(e.getMessage());
                } catch (Exception e) {
                    this.getView().showErrorNotification(e.getMessage());
                }
            } else if ("programmelist".equals(key)) {
                ListShowParameter lsp = new ListShowParameter();
                lsp.setBillFormId(SCHEME_ENTITY);
                // 设置页面打开方式为独占新的浏览器页签打开
                lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // The list opens in a new main tab; when it closes, closedCallBack reloads the
                // scheme entries so edits made there appear here.
                lsp.setCloseCallBack(new CloseCallBack(this, CALLBACK_MANAGE_SCHEME));
                this.getView().showForm(lsp);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is used, which assumes a single-field edit.
        if ("enable_perm".equals(e.getProperty().getName())) {
            handlePermissionToggle(e.getChangeSet()[0]);
        } else if (Fields.KNOWLEDGE_NAME.equals(e.getProperty().getName())) {
            handleImageForInputKnowledgeName(e.getChangeSet()[0]);
            // Runs after the image update; it overwrites whatever code the user typed with one
            // generated from the new name.
            handleGenerateKnowledgeCode(e.getChangeSet()[0]);

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        if (CALLBACK_MANAGE_SCHEME.equals(actionId)) {
            searchProgrammeData(null);
        }
    }

    /**
     * 处理表单提交
     */
    private void handleFormSubmission() {
        // 验证选中的知识库方案必须选中
        validateProgrammeSelect();
        // 验证知识库编码
        validateKnowledgeNumber();
        // 创建实体
        Map<String, String> entityIds = new HashMap<>(3);
        // These two flags record how far creation got so the catch block undoes only what exists.
        // If saveKnowledgeBaseManager throws, createConfig is true and managerId is still -1, so
        // the kmconfig row and both forms are deleted but no manager delete runs.
        boolean createConfig = false;
        Long managerId = -1L;
        try {
            // The returned map is read with the keys noun and group, which hold form metadata ids.
            entityIds = createKnowledgeBaseEntities();
            // 配置实体
            configureKnowledgeBase(entityIds);
            // 创建配置
            createConfig = true;
            // 保存名词知识库主数据信息
            managerId = saveKnowledgeBaseManager(entityIds);
            // 指定名词知识库权限至实体数据
            assignPermToKnowledgeEntity(managerId);
        } catch (Throwable e) {
            log.error("handleFormSubmission error, {}", e.getMessage());
            // 删除实体
            String nounEntityId = entityIds.get("noun");
            String groupEntity = entityIds.get("group");
            if (createConfig) {
                // Finds the config by kmformid, the noun entity number that createKnowledgeConfig
                // stored there.
                String nounEntityNumber = MetadataDao.getNumberById(nounEntityId);
                DeleteServiceHelper.delete("bos_knl_kmconfig",
                        new QFilter("kmformid", QCP.equals, nounEntityNumber).toArray());
            }
            if (managerId > 0) {
                // The manager is located by the code still on the form, not by managerId.
                DeleteServiceHelper.delete(NOUN_MANAGER_ENTITY,
                        new QFilter("number", QCP.equals,
                                this.getModel().getValue(Fields.KNOWLEDGE_NUMBER)).toArray());
            }
            // 删除名词实体表单
            NMDesignerData.deleteFormMetadataIfNotNull(nounEntityId);
            // 删除分组实体表单
            NMDesignerData.deleteFormMetadataIfNotNull(groupEntity);
            // Wrapping means callers always see a RuntimeException from this block, which click
            // routes to the error notification.
            throw new RuntimeException(e);
        }
    }

    /**
     * 验证选中的知识库方案必须选中
     */
    private void validateProgrammeSelect() {
        // Uses the card entry's selection state, which is empty until a row is clicked or
        // selectFirstRow runs.
        int[] selectRows = this.<CardEntry>getControl(Fields.PROGRAMME_ENTRYENTITY).getSelectRows();
        if (selectRows.length == 0) {
            throw new KDBizException(ResManager.loadKDString("请选中知识库方案。", "NMCreateFormPlugin_1", SYSTEM));
        }
    }

    /**
     * 验证知识库编码
     */
    private void validateKnowledgeNumber() {
        // Examples: "kb01" passes all three checks, a 13-character code fails the length check,
        // and "KB01" fails the pattern because of its capitals.
        String number = this.getModel().getValue(Fields.KNOWLEDGE_NUMBER).toString();
        if (StringUtils.isBlank(number)) {
            throw new KDBizException(ResManager.loadKDString("知识库编码不能为空。", "NMCreateFormPlugin_2", SYSTEM));
        }
        if (number.length() > 12) {
            throw new KDBizException(ResManager.loadKDString("知识库编码长度不能超过12位。", "NMCreateFormPlugin_3", SYSTEM));
        }
        if (!number.matches("^[a-z0-9]+$")) {
            throw new KDBizException(ResManager.loadKDString("知识库编码只能包含小写字母和数字。", "NMCreateFormPlugin_4", SYSTEM));
        }
    }

    /**
     * 创建知识库
     */
    private Map<String, String> createKnowledgeBaseEntities() {
        // Passes the code, the localized name and the enable_perm flag; the returned map supplies
        // the noun and group form ids used by every later step.
        return NMDesignerData.save(this.getModel().getValue(Fields.KNOWLEDGE_NUMBER).toString(),
                (ILocaleString) this.getModel().getValue(Fields.KNOWLEDGE_NAME),
                (Boolean) this.getModel().getValue("enable_perm"), false, null);
    }

    /**
     * 配置实体
     */
    private void configureKnowledgeBase(Map<String, String> entityIds) {
        int[] selectRows = this.<CardEntry>getControl(Fields.PROGRAMME_ENTRYENTITY).getSelectRows();
        // Already guaranteed non-empty by validateProgrammeSelect, so this return is only a guard;
        // the first selected row decides the scheme.
        if (selectRows.length == 0) {
            return;
        }
        // 获取选中行的ID
        Object programmeId = this.getModel().getValue(Fields.PROGRAMME_ID, selectRows[0]);
        // 加载方案数据
        MainEntityType schemeEntityType = EntityMetadataCache.getDataEntityType(KNOWLEDGE_SCHEME_ENTITY_NUMBER);
        DynamicObject[] schemeEntityData = BusinessDataServiceHelper.load(new Object[] {programmeId}, schemeEntityType);

        if (schemeEntityData.length == 0) {
            // Thrown inside the try of handleFormSubmission, so it triggers the rollback of the
            // forms created just before.
            throw new RuntimeException(ResManager.loadKDString("无法找到对应的知识方案数据。", "NMCreateFormPlugin_5", SYSTEM));
        }

        DynamicObject entityData = schemeEntityData[0];
        MainEntityType configType = EntityMetadataCache.getDataEntityType("bos_knl_kmconfig");

        // Only the noun form gets a kmconfig record; the group form has none, which matches the
        // rollback deleting by the noun entity number alone.
        DynamicObject[] configs = {
                createKnowledgeConfig(configType, MetadataDao.getNumberById(entityIds.get("noun")), entityData)};

        SaveServiceHelper.save(configs);
    }

    /**
     * 创建实体配置内容
     * 
     * @param configType 配置类型
     * @param formId 单据ID
     * @param schemeData 配置方案数据
     * @return 实体对象
     */
    private DynamicObject createKnowledgeConfig(MainEntityType configType, String formId, DynamicObject schemeData) {
        // Copies every simple scheme property whose name also exists on the config type. The fixed
        // values set afterwards must come after the loop so they replace any same-named scheme
        // value such as name or description.
        DynamicObject config = new DynamicObject(configType);
        // 为引用的属性赋值
        for (IDataEntityProperty property : schemeData.getDataEntityType().getProperties()) {
            if (configType.getProperties().containsKey(property.getName())
                    && property instanceof ISimpleProperty) {
                config.set(property.getName(), schemeData.get(property.getName()));
            }
        }
        config.set("id", ID.genLongId());
        // number and kmformid both take the noun entity number, tying the config to that form.
        config.set("number", formId);
        config.set("name", this.getModel().getValue(Fields.KNOWLEDGE_NAME));
        config.set("kmformid", formId);
        config.set("description", this.getModel().getValue(Fields.KNOWLEDGE_DESC));
        config.set("status", "A");
        return config;
    }

    /**
     * 保存名词知识库主数据信息
     * 
     * @param entityIds 入参
     * @return 保存后的名词知识库PK
     */
    private Long saveKnowledgeBaseManager(Map<String, String> entityIds) {
        // The record is built in two passes, identity fields and then permission fields, and saved
        // once.
        MainEntityType managerType = EntityMetadataCache.getDataEntityType(NOUN_MANAGER_ENTITY);
        DynamicObject managerData = new DynamicObject(managerType);
        // 保存名词知识库信息
        setBasicManagerInfo(managerData, entityIds);
        // 保存名词知识库数据权限
        setManagerPermissions(managerData);
        SaveServiceHelper.save(new DynamicObject[] {managerData});
        // Returns the id generated in setBasicManagerInfo, which the save keeps as the primary
        // key.
        return (Long) managerData.getPkValue();
    }

    /**
     * 设置名词知识库信息
     * 
     * @param managerData 名词知识库数据
     * @param entityIds 入参
     */
    private void setBasicManagerInfo(DynamicObject managerData, Map<String, String> entityIds) {
        // id and masterid share one generated value, so the record is its own master.
        long pkId = ID.genLongId();
        managerData.set("id", pkId);
        managerData.set("masterid", pkId);
        managerData.set("ctrlstrategy", "5");
        managerData.set("picturefield", this.getModel().getValue(Fields.KNOWLEDGE_IMAGE));
        managerData.set("name", this.getModel().getValue(Fields.KNOWLEDGE_NAME));
        managerData.set("number", this.getModel().getValue(Fields.KNOWLEDGE_NUMBER));
        managerData.set("desc", this.getModel().getValue(Fields.KNOWLEDGE_DESC));
        managerData.set("creator", RequestContext.get().getCurrUserId());
        // createorg and, in initProgrammeConfig, group come from custom parameters set by the form
        // that opened this dialog.
        managerData.set("createorg",
                this.getView().getFormShowParameter().getCustomParam("createorg"));
        managerData.set("group", this.getModel().getValue(Fields.KNOWLEDGE_GROUP));
        managerData.set("status", "C");
        managerData.set("enable", "1");
        // 名词知识库使用的实体
        managerData.set("nounentityid", entityIds.get("noun"));
        managerData.set("kmgroupentityid", entityIds.get("group"));
    }

    /**
     * 设置名词知识库权限
     * 
     * @param managerData 名词知识库数据
     */
    private void setManagerPermissions(DynamicObject managerData) {
        PermData permData = PermData.fromModel(this.getModel());
        boolean enablePerm = (boolean) this.getModel().getValue("enable_perm");
        // 启用权限时为2，未启用为0；启用但未设置任何权限时为1
        int authorizeStatus = enablePerm ? 2 : 0;
        if (authorizeStatus == 2 && permData.isAllEmpty()) {
            authorizeStatus = 1;
        }
        managerData.set("authorizestatus", authorizeStatus);
        // The user and role tag strings are written only when permission is enabled; otherwise
        // they keep the new object's defaults.
        if (enablePerm) {
            managerData.set("adminuser_tag", PermData.convertToString(permData.getAdminUsers()));
            managerData.set("adminrole_tag", PermData.convertToString(permData.getAdminRoles()));
            managerData.set("edituser_tag", PermData.convertToString(permData.getEditUsers()));
            managerData.set("editrole_tag", PermData.convertToString(permData.getEditRoles()));
            managerData.set("audituser_tag", PermData.convertToString(permData.getAuditUsers()));
            managerData.set("auditrole_tag", PermData.convertToString(permData.getAuditRoles()));
            managerData.set("viewuser_tag", PermData.convertToString(permData.getViewUsers()));
            managerData.set("viewrole_tag", PermData.convertToString(permData.getViewRoles()));
        }
    }

    /**
     * 指定名词知识库权限至实体数据
     * 
     * @param managerId 知识库主数据PK
     */
    private void assignPermToKnowledgeEntity(Long managerId) {
        Object enablePerm = this.getModel().getValue("enable_perm");
        // Returns only for an explicit false; a null value falls through and assigns permissions.
        if (enablePerm instanceof Boolean && !((Boolean) enablePerm)) {
            return;
        }
        MainEntityType managerType = EntityMetadataCache.getDataEntityType(NOUN_MANAGER_ENTITY);
        // Reloads the manager just saved to read nounentityid back from stored data.
        DynamicObject managerData = BusinessDataServiceHelper.loadSingle(managerId, managerType);
        // 从名词知识库使用的实体取
        if (managerData == null) {
            throw new KDBizException(ResManager.loadKDString("未找到对应的知识库管理数据。", "NMCreateFormPlugin_6", SYSTEM));
        }
        // PermAssign works with entity numbers, so the stored form id is converted first.
        String nounEntityNum = MetadataDao.getNumberById(managerData.get("nounentityid").toString());
        List<String> entityNumbers = Collections.singletonList(nounEntityNum);
        // Runs in a new transaction, separate from any outer one; markRollback below undoes
        // partial assignments before the exception reaches handleFormSubmission.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                PermData permData = PermData.fromModel(this.getModel());
                // 分配用户权限
                Map<PermItemType, List<Long>> userPermMap = new EnumMap<>(PermItemType.class);
                userPermMap.put(PermItemType.ADMIN, permData.getAdminUsers());
                userPermMap.put(PermItemType.EDIT, permData.getEditUsers());
                userPermMap.put(PermItemType.AUDIT, permData.getAuditUsers());
                userPermMap.put(PermItemType.VIEW, permData.getViewUsers());
                // 先取消再分配
                userPermMap.forEach((permType, users) -> PermAssign.unAssignUser(entityNumbers, users));
                userPermMap.forEach((permType, users) -> PermAssign.assignUser(entityNumbers, users, permType));
                // 分配角色权限
                Map<PermItemType, List<String>> rolePermMap = new EnumMap<>(PermItemType.class);
                rolePermMap.put(PermItemType.ADMIN, permData.getAdminRoles());
                rolePermMap.put(PermItemType.EDIT, permData.getEditRoles());
                rolePermMap.put(PermItemType.AUDIT, permData.getAuditRoles());
                rolePermMap.put(PermItemType.VIEW, permData.getViewRoles());
                // 先取消再分配
                rolePermMap.forEach((permType, roles) -> PermAssign.unAssignRole(entityNumbers, roles));
                // Same two-pass order as for users; EnumMap iterates in the enum's declaration
                // order.
                rolePermMap.forEach((permType, roles) -> PermAssign.assignRole(entityNumbers, roles, permType));
            } catch (Exception e) {
                // 发生异常时回滚
                txHandle.markRollback();
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * 处理选中方案的图片
     */
    private void handleImageForSelectedProgramme(int row) {
        // On a cache hit the stored path is reused. Otherwise a new image is generated and cached
        // only when createImages returns a value, so failures are retried on the next click.
        String programmeName = (String) this.getModel().getValue(Fields.PROGRAMME_NAME, row);
        // The cache is keyed by the scheme name read from the row.
        Optional<String> cachedImage = getImageFromCache(programmeName);
        // 检查缓存是否存在
        if (cachedImage.isPresent()) {
            this.getModel().setValue(Fields.KNOWLEDGE_IMAGE, cachedImage.get());
            return;
        }
        // 生成新图片
        Optional<String> images = ImageParam.createImages(programmeName, FOLDERPATH_FORM_NUMBER);
        images.ifPresent(imagePath -> {
            saveImageToCache(programmeName, imagePath);
            this.getModel().setValue(Fields.KNOWLEDGE_IMAGE, imagePath);
        });
    }

    /**
     * 处理知识库名称变化的图片逻辑
     */
    private void handleImageForInputKnowledgeName(ChangeData changeData) {
        Object knowledgeName = changeData.getNewValue();
        if (knowledgeName instanceof LocaleDynamicObjectCollection) {
            if (((LocaleDynamicObjectCollection) knowledgeName).size() > 0) {
                // Builds the image from the model's current name via toString rather than from the
                // change data, which is only checked to be a non-empty locale collection.
                Optional<String> images = ImageParam.createImages(this.getModel().getValue(Fields.KNOWLEDGE_NAME).toString(),
                        FOLDERPATH_FORM_NUMBER);
                images.ifPresent(imagePath -> this.getModel().setValue(Fields.KNOWLEDGE_IMAGE, imagePath));
            }
        }
    }

    /**
     * 处理生成知识库编码的逻辑
     */
    private void handleGenerateKnowledgeCode(ChangeData changeData) {
        Object knowledgeName = changeData.getNewValue();
        if (knowledgeName instanceof LocaleDynamicObjectCollection) {
            if (((LocaleDynamicObjectCollection) knowledgeName).size() > 0) {
                String name = this.getModel().getValue(Fields.KNOWLEDGE_NAME).toString();
                // Skips blank names so whitespace alone does not produce a code.
                if (name == null || name.trim().isEmpty()) {
                    return;
                }
                String knowledgeCode = KnowledgeCodeGenerator.generateKnowledgeCode(name);
                this.getModel().setValue(Fields.KNOWLEDGE_NUMBER, knowledgeCode);
            }
        }
    }

    /**
     * 从缓存中获取指定知识库名称对应的图片路径
     *
     * @param programmeName 知识库名称
     * @return 图片路径的Optional包装，如果缓存不存在或未命中则返回空Optional
     */
    private Optional<String> getImageFromCache(String programmeName) {
        // Returns empty when the cache entry is missing, cannot be parsed, or has no entry for
        // this name.
        String cacheContent = this.getPageCache().get(CACHE_KEY_PROGRAMME_IMAGES);
        if (StringUtils.isEmpty(cacheContent)) {
            return Optional.empty();
        }
        try {
            Map<String, String> imageMap = gson.fromJson(cacheContent, new TypeToken<HashMap<String, String>>() {
            }.getType());
            return Optional.ofNullable(imageMap.get(programmeName));
        } catch (Exception e) {
            log.error("Failed to deserialize image cache: cache_key={}, error={}", CACHE_KEY_PROGRAMME_IMAGES, e.getMessage(),
                    e);
            return Optional.empty();
        }
    }

    /**
     * 将知识库名称和对应的图片路径保存到缓存中
     *
     * @param programmeName 知识库名称
     * @param imagePath 对应的图片路径
     */
    private void saveImageToCache(String programmeName, String imagePath) {
        String cacheContent = this.getPageCache().get(CACHE_KEY_PROGRAMME_IMAGES);
        Map<String, String> imageMap;
        // Read-modify-write of the single JSON entry. If the stored JSON cannot be parsed it is
        // replaced by a new map that holds only the current entry.
        if (StringUtils.isEmpty(cacheContent)) {
            imageMap = new HashMap<>();
        } else {
            try {
                imageMap = gson.fromJson(cacheContent, new TypeToken<HashMap<String, String>>() {
                }.getType());
            } catch (Exception e) {
                log.error("Failed to deserialize image cache while saving: cache_key={}, error={}", CACHE_KEY_PROGRAMME_IMAGES,
                        e.getMessage(), e);
                imageMap = new HashMap<>();
            }
        }
        imageMap.put(programmeName, imagePath);
        this.getPageCache().put(CACHE_KEY_PROGRAMME_IMAGES, gson.toJson(imageMap));
    }

    /**
     * 获取缓存中所有图片路径的集合
     *
     * @return 包含所有图片路径的HashSet
     */
    private Set<String> getAllCachedImagePaths() {
        // Collects the distinct image paths across all cached scheme names; returns an empty set
        // when nothing is cached or parsing fails.
        String cacheContent = this.getPageCache().get(CACHE_KEY_PROGRAMME_IMAGES);
        if (StringUtils.isEmpty(cacheContent)) {
            return Collections.emptySet();
        }
        try {
            Map<String, String> imageMap = gson.fromJson(cacheContent, new TypeToken<HashMap<String, String>>() {
            }.getType());
            return new HashSet<>(imageMap.values());
        } catch (Exception e) {
            log.error("Failed to get all cached image paths: cache_key={}, error={}", CACHE_KEY_PROGRAMME_IMAGES, e.getMessage(),
                    e);
            return Collections.emptySet();
        }
    }

    /**
     * 处理权限开关的切换逻辑
     *
     * @param changeData 包含权限开关变更信息的ChangeData对象
     */
    private void handlePermissionToggle(ChangeData changeData) {
        Object newValue = changeData.getNewValue();
        // Only a Boolean change shows or hides the eight permission fields; any other value leaves
        // their visibility unchanged.
        if (newValue instanceof Boolean) {
            this.getView().setVisible((Boolean) newValue, "perm_admin_user", "perm_admin_role", "perm_edit_user",
                    "perm_edit_role", "perm_audit_user", "perm_audit_role", "perm_view_user", "perm_view_role");
        }
    }

    private void lockEdit() {
        // The right-hand panel holds the creation fields; disabling it blocks edits until a scheme
        // row is chosen.
        this.getView().setEnable(false, "flexpanelap_right");
    }

    private void unlockEdit() {
        this.getView().setEnable(true, "flexpanelap_right");
    }

    private void selectFirstRow() {
        // Checks the row count first because selectRows(0) on an empty entry has no row to select.
        Object entryData = this.getModel().getValue(Fields.PROGRAMME_ENTRYENTITY);
        if (entryData instanceof DynamicObjectCollection) {
            int size = ((DynamicObjectCollection) entryData).size();
            if (size > 0) {
                this.<CardEntry>getControl(Fields.PROGRAMME_ENTRYENTITY).selectRows(0);
                unlockEdit();
            }
        }
    }

    /**
     * 查询知识库配置方案数据并更新到表单的分录实体中
     *
     * @param programmeName 知识库配置方案名称，用于模糊搜索匹配；若为空则加载全部方案数据
     */
    private void searchProgrammeData(String programmeName) {
        // Rows are cleared before the query, so an empty result returns here with the list left
        // empty.
        this.getModel().deleteEntryData(Fields.PROGRAMME_ENTRYENTITY);
        Map<Object, DynamicObject> result;
        if (StringUtils.isNotBlank(programmeName)) {
            // 仅加载对应名称搜索出的知识库配置方案
            QFilter qFilter = new QFilter("name", QCP.like, "%" + programmeName + "%");
            // Loads only name, description and modifytime, the fields needed for display and
            // sorting, keyed by primary key.
            result = BusinessDataServiceHelper.loadFromCache(KNOWLEDGE_SCHEME_ENTITY_NUMBER,
                    "name, description,modifytime", qFilter.toArray());
        } else {
            // 仅加载知识库配置方案
            result = BusinessDataServiceHelper.loadFromCache(KNOWLEDGE_SCHEME_ENTITY_NUMBER,
                    "name, description,modifytime", null);
        }
        if (MapUtils.isEmpty(result)) {
            return;
        }
        populateProgrammeEntries(result);
        this.getView().updateView(Fields.PROGRAMME_ENTRYENTITY);
    }

    private void populateProgrammeEntries(Map<Object, DynamicObject> result) {
        // Creates exactly result.size() blank rows up front; the loop then fills them by index.
        this.getModel().batchCreateNewEntryRow(Fields.PROGRAMME_ENTRYENTITY, result.size());
        // Sorts newest modifytime first with missing dates last; times of noon, null and 9:00 end
        // up in the order noon, 9:00, null.
        List<DynamicObject> sortedSchemas = result.values().stream()
                                                  .sorted(
                                                          Comparator
                                                                  .comparing(schema -> schema.getDate("modifytime"),
                                                                          Comparator.nullsLast(
                                                                                  Comparator.reverseOrder())))
                                                  .collect(Collectors.toList());
        int index = 0;
        for (DynamicObject dynamicObject : sortedSchemas) {
            try {
                ILocaleString name = dynamicObject.getLocaleString("name");
                String description = dynamicObject.getString("description");
                this.getModel().setValue(Fields.PROGRAMME_ID, dynamicObject.getPkValue(), index);
                this.getModel().setValue(Fields.PROGRAMME_NAME, name, index);
                this.getModel().setValue(Fields.PROGRAMME_DESC, description, index);
            } finally {
                // The index follows the sorted order, so row 0 is the most recently modified
                // scheme, the one selectFirstRow picks.
                index++;
            }
        }
    }

    /**
     * 初始化知识库配置
     */
    private void initProgrammeConfig() {
        this.getModel().setValue(Fields.KNOWLEDGE_GROUP, this.getView().getFormShowParameter().getCustomParam("group"));
    }

    /**
     * 为多个权限类型的F7控件添加后置选择监听器，选中项超过限制数量时只保留前限制数量个
     */
    private void addAfterPermF7SelectListener() {
        // The localized word for user or role is inserted into the over-limit message of each
        // field.
        String fieldType = ResManager.loadKDString("用户", "NMCreateFormPlugin_8", SYSTEM);
        validatePermCount("perm_admin_user", fieldType, PERM_USER_LIMIT);
        validatePermCount("perm_edit_user", fieldType, PERM_USER_LIMIT);
        validatePermCount("perm_audit_user", fieldType, PERM_USER_LIMIT);
        validatePermCount("perm_view_user", fieldType, PERM_USER_LIMIT);
        fieldType = ResManager.loadKDString("角色", "NMCreateFormPlugin_9", SYSTEM);
        validatePermCount("perm_admin_role", fieldType, PERM_ROLE_LIMIT);
        validatePermCount("perm_edit_role", fieldType, PERM_ROLE_LIMIT);
        validatePermCount("perm_audit_role", fieldType, PERM_ROLE_LIMIT);
        validatePermCount("perm_view_role", fieldType, PERM_ROLE_LIMIT);
    }

    private void validatePermCount(String field, String type, int limit) {
        MulBasedataEdit permEdit = getControl(field);
        // %1$s takes the type word and %2$s the limit, giving for example a message about users
        // with 100.
        String msg = String.format(
                ResManager.loadKDString(
                        "当前已选%1$s数量超过限制，将只保留前%2$s个。",
                        "NMCreateFormPlugin_10", SYSTEM), type, limit);
        // Runs after the F7 selection: if more than limit rows come back, the tip is shown and the
        // field is reset to the first limit primary keys in selection order.
        permEdit.addAfterF7SelectListener(evt -> {
            ListSelectedRowCollection col = evt.getListSelectedRowCollection();
            if (col.size() > limit) {
                this.getView().showTipNotification(msg);
                this.getModel().setValue(field, col.stream().limit(limit).map(ListSelectedRow::getPrimaryKeyValue).toArray());
            }
        });
    }

    /**
     * 验证知识库配置方案必填项
     */
    private boolean validateProggrammeMustInput() {
        // 获取当前选中行数据
        Object proggrammeId = this.getModel().getValue(Fields.PROGRAMME_ID,
                this.getModel().getEntryCurrentRowIndex(Fields.PROGRAMME_ENTRYENTITY));
        // Uses the entry's current row index, not the card selection read by
        // validateProgrammeSelect, and reads the four fields the checks below need.
        DynamicObject proggramme = QueryServiceHelper.queryOne(KNOWLEDGE_SCHEME_ENTITY_NUMBER,
                "indexmethod,q,qa,chunksize", new QFilter[] {new QFilter("id", QCP.equals, proggrammeId)});
        if (proggramme == null) {
            return false;
        }
        String indexMethod = proggramme.getString("indexmethod");
        if (!validateEmbeddingModelAvailable(indexMethod)) {
            return false;
        }
        String qa = proggramme.getString("qa");
        String q = proggramme.getString("q");
        int chunkSize = proggramme.getInt("chunksize");
        // Passes when qa or q is anything other than "0" and chunksize is positive; qa "0", q "1"
        // and chunksize 512 pass, while both "0" or chunksize 0 fail.
        return (!"0".equals(qa) || !"0".equals(q)) && chunkSize > 0;
    }

    /**
     * 验证embedding模型是否存在可用
     *
     * @param embeddingModelNumber embedding模型Number
     * @return 可用
     */
    private boolean validateEmbeddingModelAvailable(String embeddingModelNumber) {
        // A scheme with no index method needs no embedding model, so the service is not called.
        if (StringUtils.isBlank(embeddingModelNumber)) {
            return true;
        }
        // Asks the AICC service for its instances with three null arguments, then keeps each
        // instance's service.number.
        List<Map<String, Object>> instanceList = (List<Map<String, Object>>) AIServiceProxy.invokeAICCServiceMethod(
                "AiccService", "queryInstance", new Object[] {null, null, null});
        // No instances at all counts as unavailable.
        if (null == instanceList || instanceList.isEmpty()) {
            // 未查询到Embedding资源
            return false;
        }
        // 提取实例编号集合
        Set<String> instanceNumbers = instanceList.stream()
                                                  .map(map -> (String) map.get("service.number"))
                                                  .collect(Collectors.toSet());

        // 检查目标编号是否存在
        if (!instanceNumbers.contains(embeddingModelNumber)) {
            return false;
        }
        return true;
    }

    /**
     * 保存名词知识库主数据信息
     *
     * @param entityIds 入参
     * @return 保存后的名词知识库PK
     */
    private Long saveNounManager(Map<String, String> entityIds) {
        // Builds and saves a manager record with the same identity and permission fields as
        // saveKnowledgeBaseManager, and returns its generated primary key.
        MainEntityType managerType = EntityMetadataCache.getDataEntityType(NOUN_MANAGER_ENTITY);
        DynamicObject managerData = new DynamicObject(managerType);
        // 保存名词知识库信息
        setBasicManagerInfo(managerData, entityIds);
        // 保存名词知识库数据权限
        setManagerPermissions(managerData);
        SaveServiceHelper.save(new DynamicObject[]{managerData});
        return (Long) managerData.getPkValue();
    }
}
