/*
 * Runs as a scheduled task that upgrades knowledge-base entities and then adds missing columns,
 * primary keys and indexes to their database tables. execute first upgrades each knowledge base
 * and noun knowledge base through the designer classes. It then loads the entity-object rows for
 * template entities and for the document entities those knowledge bases reference, and passes each
 * row to excuteSql with the matching field array. excuteSql resolves each field's table through
 * getTableName, checks that the table exists, and runs the add-column and index statements,
 * creating the sub-entry table when it is absent. The counters and info lists are instance state
 * shared by these methods and are returned as custom data before the target version is saved.
 */
package kd.ai.km.management;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ai.km.base.KMDesignerData;
import kd.ai.km.service.DBField;
import kd.ai.km.service.DBFieldType;
import kd.ai.km.utils.AppParameterUtils;
import kd.ai.nm.base.NMDesignerData;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;

public class UpgradeKMEntityTask extends AbstractTask {
    private static final String SYSTEM_TYPE = "ai-km";
    private final static  Log LOG  = LogFactory.getLog(UpgradeKMEntityTask.class);
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache(null, new DistributeCacheHAPolicy(true, true));

    /**
     * Written as the knlversion app parameter only after every step of execute has run without
     * throwing.
     */
    public static final int TARGET_VERSION = 4;

    /**
     * Arguments are table, column, table, column, column definition. The KSQL_USERCOLUMNS check
     * adds the column only when it is absent, so reruns do not fail on existing columns.
     */
    private static final String SQL = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = '%1$s' AND KSQL_COL_NAME ='%2$s') \nALTER TABLE %3$s ADD (%4$s %5$s);";
    private static final String SQL_TABLE_EXSIT = "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '%1$s'";
    private static final String SQL_CREATE_TABLE = "CREATE TABLE %1$s (FDETAILID BIGINT DEFAULT 0 NOT NULL);";
    /**
     * %S upper-cases its argument, so the key name and the table and column arguments reach
     * P_ALTERPK in upper case.
     */
    private static final String SQL_CREATE_PK = "EXEC P_ALTERPK 'PK_%1$S', '%2$S', '%3$S', '1'";
    /**
     * Takes seven arguments: the existence check uses the table and the index-name parts, and the
     * CREATE uses the same parts plus the table and column, so an index that already has that name
     * is left alone.
     */
    private static final String SQL_CREATE_INDEX = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_TABNAME = '%1$S' AND KSQL_INDNAME = 'IDX_%2$s_%3$s') CREATE INDEX IDX_%4$s_%5$s ON %6$s ( %7$s )";

    /**
     * Columns added to the main table of every template entity; each entry's DBFieldType selects
     * its table through getTableName.
     */
    private static final DBField[] TPL_FIELDS = new DBField[] {
            new DBField("FATTACHSIZE", "BIGINT DEFAULT 0 NOT NULL", DBFieldType.MAIN),
            new DBField("FFILEHASH", "VARCHAR(128) DEFAULT \' \' NOT NULL", DBFieldType.MAIN),
            new DBField("FENABLEOCR", "CHAR(1) DEFAULT '1' NOT NULL", DBFieldType.MAIN)
    };
    /**
     * Columns for document entities: FGENINDEX goes to the segmententity table and the four
     * SUBENTRY columns go to the subentryentity table, where FDETAILID becomes the primary key and
     * FENTRYID gets an index.
     */
    private static final DBField[] DOC_FIELDS = new DBField[] {
            new DBField("FTHIRDID", "VARCHAR(100) DEFAULT \' \' NOT NULL", DBFieldType.MAIN),
            new DBField("FGENINDEX", "VARCHAR(1) DEFAULT '0' NOT NULL", DBFieldType.CARDENTRY),
            new DBField("FDETAILID", "BIGINT DEFAULT 0 NOT NULL", DBFieldType.SUBENTRY),
            new DBField("FENTRYID", "BIGINT DEFAULT 0 NOT NULL", DBFieldType.SUBENTRY),
            new DBField("FSEQ", "BIGINT DEFAULT 0 NOT NULL", DBFieldType.SUBENTRY),
            new DBField("FQINDEX", "VARCHAR(500) DEFAULT \' \' NOT NULL", DBFieldType.SUBENTRY),
    };

    /**
     * Empty, so QA entities add nothing to fieldCount and their entity objects are never loaded.
     */
    private static final DBField[] QA_FIELDS = new DBField[0];

    /**
     * Filled by excuteSql and its helpers and handed back as the errorInfos and message custom
     * data at the end of execute.
     */
    private final List<String> warnInfos = new ArrayList<>(10);
    private final List<String> successInfos = new ArrayList<>(10);

    /**
     * Total number of field slots to process, summed in execute as entities times fields per
     * array, and the divisor of the progress percentage. For example, 2 template entities and 4
     * document entities give 2*3 + 4*6 = 30.
     */
    private int fieldCount = 0;
    /**
     * Starts at 1 so the first report reads 1 of fieldCount. It rises by one per field, or by a
     * whole array length for an entity without a number.
     */
    private int progressCount = 1;
    private int successCount = 0;
    private int progressPercent = 0;

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // Account-scoped key under which the running task id is held; the finally block removes it
        // whatever the outcome.
        String cacheKey = CacheKeyUtil.getAcctId() + ".aikm_UpgradeKMEntityTask";
        try {
            if(StringUtils.isNotBlank(taskId)) {
                // Stored with a 28800 timeout, so the entry expires on its own if removal never
                // happens.
                cache.put(cacheKey, taskId, 28800);
            }
            Map<String, Object> returnData = new HashMap<>(3);
            feedbackProgress(0 , ResManager.loadKDString("开始执行任务", "UpgradeKMEntityTask_0", SYSTEM_TYPE), null);

            Map<Object, DynamicObject> entityObject = Collections.emptyMap();
            // Template entities are loaded and counted only when there are template fields to add;
            // each one contributes TPL_FIELDS.length slots.
            if(TPL_FIELDS.length > 0) {
                entityObject = BusinessDataReader.loadFromCache("bos_entityobject", "tablename,number",
                        new QFilter[] { new QFilter("modeltype", "=", "KMModel"), new QFilter("istemplate", "=", "0") });
                // 每个实体的字段数量
                fieldCount += entityObject.size() * TPL_FIELDS.length;
            }

            Map<Object, DynamicObject> result = BusinessDataReader.loadFromCache("aikm_knl_manager",
                    new QFilter[0]);
            Set<String> kmEntityIds = new HashSet<>(10);
            Set<String> qaEntityIds = new HashSet<>(10);
            for (DynamicObject dynamicObject : result.values()) {
                String entityId = dynamicObject.getString("kmentityid");
                String qaEntityId = dynamicObject.getString("kmqaentityid");
                String entityNumber = dynamicObject.getString("number");
                // If upgrade throws, the ids of this record are not collected, so its document
                // tables are not altered; the error is logged and the loop moves on.
                try {
                    if(StringUtils.isNotBlank(entityNumber)) {
                        KMDesignerData.upgrade(entityNumber);
                    }
                    if (StringUtils.isNotBlank(entityId)) {
                        kmEntityIds.add(entityId);
                    }
                    if (StringUtils.isNotBlank(qaEntityId)) {
                        qaEntityIds.add(qaEntityId);
                    }
                } catch (Exception ex) {
                    LOG.error(String.format("知识库实体升级失败， 实体编码%1$s, 失败原因：", entityNumber), ex);
                }
            }

            Map<Object, DynamicObject> docEntityObject = Collections.emptyMap();
            // Document entities are looked up by dentityid among the collected ids. The load is
            // skipped when no ids were found, which leaves the map empty.
            if (DOC_FIELDS.length > 0 && !kmEntityIds.isEmpty()) {
                docEntityObject = BusinessDataReader.loadFromCache("bos_entityobject", "tablename,number", new QFilter[] {
                        new QFilter("dentityid", "in", kmEntityIds), new QFilter("modeltype", "=", "KMModel") });
                fieldCount += docEntityObject.size() * DOC_FIELDS.length;
            }

            Map<Object, DynamicObject> qaEntityObject = Collections.emptyMap();
            if (QA_FIELDS.length > 0 && !qaEntityIds.isEmpty()) {
                qaEntityObject = BusinessDataReader.loadFromCache("bos_entityobject", "tablename,number", new QFilter[] {
                        new QFilter("dentityid", "in", qaEntityIds), new QFilter("modeltype", "=", "KMModel") });
                fieldCount += qaEntityObject.size() * QA_FIELDS.length;
            }

            Map<Object, DynamicObject> nouns = BusinessDataReader.loadFromCache("aikm_nounknl_manager",
                    new QFilter[0]);
            // Noun knowledge bases are only upgraded; their tables get no columns here, and a
            // failure is logged and moves on to the next one.
            for (DynamicObject dynamicObject : nouns.values()) {
                String entityNumber = dynamicObject.getString("number");
                try {
                    if (StringUtils.isNotBlank(entityNumber)) {
                        NMDesignerData.upgrade(entityNumber);
                    }
                } catch (Exception ex) {
                    LOG.error(String.format("知识库实体升级失败， 实体编码%1$s, 失败原因：", entityNumber), ex);
                }
            }

            // Column work starts only after all designer upgrades and runs in the fixed order
            // template, document, QA. progressCount carries across the three loops.
            for(DynamicObject dynamicObject : entityObject.values()) {
                excuteSql(dynamicObject, TPL_FIELDS);
            }

            for (DynamicObject dynamicObject : docEntityObject.values()) {
                excuteSql(dynamicObject, DOC_FIELDS);
            }

            for (DynamicObject dynamicObject : qaEntityObject.values()) {
                excuteSql(dynamicObject, QA_FIELDS);
            }

            // Results are handed back as custom data before the version parameter is saved, so
            // they are reported even if saving fails.
            returnData.put("successCount", successCount);
            returnData.put("message", String.join("\n", successInfos));
            returnData.put("errorInfos", warnInfos);
            feedbackCustomdata(returnData);

            // Reached only if nothing above threw. excuteSql logs its own errors, so a failing
            // table does not stop the version from being recorded.
            Map<String, Object> param = new HashMap<>();
            param.put("knlversion", TARGET_VERSION);
            AppParameterUtils.saveAppParam(param);
        } catch(Throwable e) {
            LOG.error("UpgradeKMEntityTask.execute知识库实体表添加字段失败， 失败原因：", e);
        } finally {
            cache.remove(cacheKey);
        }
	}
	
	/**
	 * Processes one entity object against one field array and reports progress before any work.
	 * With fieldCount 30 the first call shows 100*1/30 = 3 percent, because integer division
	 * rounds down.
	 */
	private void excuteSql(DynamicObject  dynamicObject, DBField[] dbFields) {
	    // 计算进度
	    progressPercent = 100 * progressCount / fieldCount;
        // 进度
	    feedbackProgress(progressPercent, String
	             .format(ResManager.loadKDString("正在处理第%1$s/%2$s：%3$s", "UpgradeKMEntityTask_4", SYSTEM_TYPE),
	                      progressCount, fieldCount,
	                      ResManager.loadKDString("知识库正在升级", "UpgradeKMEntityTask_1", SYSTEM_TYPE)),
	             null);
		// Entity objects without a number are skipped, yet progressCount still advances by the
		// array length so later reports stay in step with fieldCount.
		String entityNumber = dynamicObject.getString("number");
		if(StringUtils.isBlank(entityNumber)) {
			progressCount = progressCount + dbFields.length;
		    return;
		}
		try {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            String routeKey = mainEntityType.getDBRouteKey();
            // Entities with no route key fall back to the aidb route.
            if(StringUtils.isBlank(routeKey)) {
                routeKey = "aidb";
            }
            DBRoute dbRoute = new DBRoute(routeKey);
    	    for(DBField dbField : dbFields) {
    	        String fieldName = dbField.getFieldName();
                String fieldConstraint = dbField.getFieldConstraint();
                DBFieldType fieldType = dbField.getFieldType();
    	        String tableName = getTableName(fieldType, mainEntityType);
    	        // 每处理一个字段，进度+1
    	        progressCount = progressCount + 1;
    	        // The field counts toward progress even when it is skipped here. ENTRY and
    	        // SUBCARDENTRY fields, and entities lacking the needed entity type, yield a blank
    	        // table name.
    	        if(StringUtils.isBlank(tableName) || StringUtils.isBlank(fieldName) || StringUtils.isBlank(fieldConstraint)) 
    	            continue;
    	         // 判断表是否存在
                 boolean tableExsit = tableExsit(dbRoute, tableName);
                 if(tableExsit) {
                     excuteAddFieldSql(tableName, fieldName, fieldConstraint, dbRoute);
                     // Only SUBENTRY fields get a key or index after being added.
                     if(fieldType == DBFieldType.SUBENTRY) {
                         excuteCreateIndexSql(tableName, fieldName, fieldConstraint, dbRoute);
                     }
                 } else {
                     warnInfos.add(String.format(ResManager.loadKDString("%1$s 表不存在", "UpgradeKMEntityTask_5", SYSTEM_TYPE),
                             tableName));
                     // Only the subentry table is created when missing; missing main or segment
                     // tables are just reported. The new table already holds FDETAILID, so the
                     // existence check turns adding that column again into a no-op.
                     if(fieldType == DBFieldType.SUBENTRY) {
                         String sql = String.format(SQL_CREATE_TABLE, tableName);
                         DB.execute(dbRoute, sql);
                         // Existence is checked again so a failed CREATE is reported instead of
                         // running the add and index statements against a missing table.
                         tableExsit = tableExsit(dbRoute, tableName);
                         if(tableExsit) {
                             excuteAddFieldSql(tableName, fieldName, fieldConstraint, dbRoute);
                             excuteCreateIndexSql(tableName, fieldName, fieldConstraint, dbRoute);
                         } else {
                             warnInfos.add(String.format(ResManager.loadKDString("%1$s 表创建失败", "UpgradeKMEntityTask_6", SYSTEM_TYPE),
                                     tableName));
                         }
                     }
                 }
    	    }
		} catch(Throwable e) {
		    // An exception drops this entity's remaining fields and is only logged; execute goes
		    // on with the next entity object.
		    LOG.error("UpgradeKMEntityTask.excuteSql知识库实体表添加字段失败， 错误信息：", e);
		}
	}

	/**
	 * True when KSQL_USERTABLES returns at least one row for the name, false for an empty result.
	 */
	private boolean tableExsit(DBRoute dbRoute, String tableName) {
	    return DB.query(dbRoute, String.format(SQL_TABLE_EXSIT, tableName), new ResultSetHandler<Boolean>() { 
	        @Override 
	        public Boolean handle(ResultSet rs) throws Exception { 
	            if (rs.next()) { 
	                return Boolean.TRUE; 
	            } 
	            return Boolean.FALSE; 
	        } 
	    }); 
	}
	
	private void excuteCreateIndexSql(String tableName, String fieldName, String fieldConstraint, DBRoute dbRoute) {
	    // FDETAILID becomes the primary key through P_ALTERPK, with a key name of PK_ followed by
	    // the upper-cased table name.
	    if("FDETAILID".equals(fieldName)) {
	        // 创建主键
	        String sql_create_pk = String.format(SQL_CREATE_PK, tableName, tableName, fieldName);
	        DB.execute(dbRoute, sql_create_pk);
	    } else if("FENTRYID".equals(fieldName)) {
		   // Index name parts drop the first character of the upper-cased table and column names.
		   // For table T_ABC and FENTRYID this gives IDX__ABC_ENTRYID. Other SUBENTRY columns get
		   // neither key nor index.
		   String tableNameSub = tableName.toUpperCase().substring(1);
		   String  fieldNameSub = fieldName.toUpperCase().substring(1);
		   String sql_create_index = String.format(SQL_CREATE_INDEX, tableName, tableNameSub, fieldNameSub,
		         tableNameSub, fieldNameSub, tableName, fieldName);
		   DB.execute(dbRoute, sql_create_index);
	    }
	}
	
	private void excuteAddFieldSql(String tableName, String fieldName, String fieldConstraint, DBRoute dbRoute) {
	    String sql = String.format(SQL, tableName, fieldName, tableName, fieldName, fieldConstraint);
        // The boolean from DB.execute decides whether the field counts as a success or is listed
        // as a warning.
        boolean result = DB.execute(dbRoute, sql);
        if(result) {
            successCount += 1;
            successInfos.add(String.format(ResManager.loadKDString("%1$s 表添加 %2$s 字段成功", "UpgradeKMEntityTask_7", SYSTEM_TYPE), tableName, fieldName));
        } else {
            warnInfos.add(String.format(ResManager.loadKDString("%1$s 表添加 %2$s 失败", "UpgradeKMEntityTask_8", SYSTEM_TYPE), tableName, fieldName));
        }
	}
	
	/**
	 * Maps a field type to the alias of the matching entity type, which is used as the physical
	 * table name. An empty string tells excuteSql to skip the field.
	 */
	private String getTableName(DBFieldType dbfieldType, MainEntityType mainEntityType) {
	    String tableName = "";
	    Map<String, EntityType> entities =  mainEntityType.getAllEntities();
	    switch(dbfieldType) {
	        case MAIN: {
	            // MAIN uses the entity type registered under the main entity's own name.
	            String mainEntityName = mainEntityType.getName();
	            if(StringUtils.isNotBlank(mainEntityName)) {
	                EntityType entityType = entities.get(mainEntityName);
	                if(entityType != null) {
	                    tableName = entityType.getAlias();
	                }
	            }
	            break;
	        }
	        case ENTRY:
	        case SUBCARDENTRY:
	            tableName = "";
	            break;
	        case SUBENTRY: {
	            EntityType entityType = entities.get("subentryentity");
	            if(entityType != null) {
	                tableName = entityType.getAlias();
	            }
	            break;
	        }
	        case CARDENTRY: {
	            EntityType entityType = entities.get("segmententity");
                if(entityType != null) {
                    tableName = entityType.getAlias();
                }
	            break;
	        }
	        default:
	            break;
	    }
	    return tableName;
	}

    /**
     * Exposes the task's stop flag publicly.
     */
    public boolean getStop() {
        return this.isStop();
    }

    /**
     * Reports the last computed percentage and counters with caller-supplied text, without
     * advancing progressCount.
     */
    public void updateProgress(String progress) {
        String msg = ResManager.loadKDString("正在处理第%1$s/%2$s知识库sql语句：%3$s", "UpgradeKMEntityTask_2", SYSTEM_TYPE);
        feedbackProgress(this.progressPercent, String.format(msg, this.progressCount, this.fieldCount, progress), null);
    }

}
