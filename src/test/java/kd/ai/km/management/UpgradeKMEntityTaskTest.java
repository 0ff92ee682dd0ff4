/*
 * Tests the knowledge base upgrade. A stored knlversion below 4 makes the manager list open the
 * upgrade prompt. Its OK runs a task that adds missing index columns, keys and indexes to the base
 * tables and raises the version to 4. taskclick shows the task's result as a tip, and a run held
 * in the distributed cache as running blocks a new one. version and columns build the script
 * commands for the parameter row and the column lookup.
 */
package kd.ai.km.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.host.Script;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

class UpgradeKMEntityTaskTest {
    /**
     * The parameter row id is org + 5, so version(910, 3) writes row 915, the row the first test
     * later queries.
     */
    static String version(int org, int version) {
        return "data bos_appparam {\"id\":" + (org + 5) + ",\"appid\":\"3ACHGCGWU9MJ\",\"orgid\":" + org + ",\"viewtype\":\"15\",\"params\":{\"knlversion\":" + version + "}}";
    }

    static String columns(String table) {
        return "query KSQL_USERCOLUMNS KSQL_COL_NAME {\"KSQL_COL_TABNAME\":\"" + table + "\"}";
    }

    @Test
    void thePromptsOkUpgradesTablesAndVersionAndTheTaskClickShowsTheResult() {
        KMManageListPluginTest.seed(910);
        KMManageListPluginTest.seed(920);
        // Stores repo scheme 930 and creates a noun base named 升级词 through its manager form,
        // giving the upgrade a third table to inspect, t_aikm_shengjici.
        Script.run("data aikm_repo_scheme {\"id\":930,\"name\":\"方案\",\"q\":\"1\",\"qa\":\"0\",\"chunksize\":100}", "open aikm_nounknl_manager",
                "item tblnewnm", "rowclick programme_entryentity 0", "set knowledge_name 升级词", "click btnok", "close");
        // viewap opens a web page, and btnok returns notclose, so the prompt stays open while the
        // upgrade runs.
        List<String> out = Script.run("org 910", version(910, 3), "open aikm_knl_manager", "click viewap", "click btnok", columns("t_aikm_k910_index"),
                "query KSQL_INDEXES KSQL_TABNAME {\"KSQL_INDNAME\":\"IDX__AIKM_K920_INDEX_ENTRYID\"}",
                "query INFORMATION_SCHEMA.KEY_COLUMN_USAGE COLUMN_NAME {\"CONSTRAINT_NAME\":\"PK_T_AIKM_K910_INDEX\"}", columns("t_aikm_k910"),
                columns("t_aikm_k920seq"), columns("t_aikm_shengjici"), "query bos_appparam params {\"id\":915}", "taskclick",
                "open aikm_upgrade_kmentity needcompareversion=true from=current", "click btnok", "open aikm_upgrade_kmentity from=current",
                "click btncancel", "dump", "org 100000");
        // Task progress lines and node dumps are dropped from the compared output.
        out.removeIf(l -> l.startsWith("task:") || l.startsWith("dump: node"));
        String tip = out.stream().filter(l -> l.startsWith("tip: t_")).findFirst().orElse("");
        // The tip that starts with t_ is saved, then replaced with "tip" in the list, so its
        // content is checked by substring instead.
        out.replaceAll(l -> l.startsWith("tip: t_") ? "tip" : l);
        // Expected results: k910's index table holds FQINDEX and the other index columns with key
        // FDETAILID, k920's index table has its ENTRYID index, the base tables have the added
        // columns, and knlversion is 4. Afterwards a prompt that compares versions reports the
        // base already upgraded.
        assertEquals(List.of("result: 915", "show: aikm_knl_manager list {}", "show: aikm_upgrade_kmentity {\"appid\":\"gai\",\"needcompareversion\":true}",
                "url: https://community.example.com/knowledge-base/upgrade", "return: \"notclose\"",
                "result: [{\"KSQL_COL_NAME\":\"FDETAILID\"},{\"KSQL_COL_NAME\":\"FENTRYID\"},{\"KSQL_COL_NAME\":\"FQINDEX\"},{\"KSQL_COL_NAME\":\"FSEQ\"}]",
                "result: [{\"KSQL_TABNAME\":\"T_AIKM_K920_INDEX\"}]", "result: [{\"COLUMN_NAME\":\"FDETAILID\"}]",
                "result: [{\"KSQL_COL_NAME\":\"FATTACHSIZE\"},{\"KSQL_COL_NAME\":\"FENABLEOCR\"},{\"KSQL_COL_NAME\":\"FFILEHASH\"},{\"KSQL_COL_NAME\":\"FID\"},{\"KSQL_COL_NAME\":\"FTHIRDID\"}]",
                "result: [{\"KSQL_COL_NAME\":\"FENTRYID\"},{\"KSQL_COL_NAME\":\"FGENINDEX\"}]",
                "result: [{\"KSQL_COL_NAME\":\"FATTACHSIZE\"},{\"KSQL_COL_NAME\":\"FENABLEOCR\"},{\"KSQL_COL_NAME\":\"FFILEHASH\"},{\"KSQL_COL_NAME\":\"FID\"}]",
                "result: [{\"params\":\"{\\\"knlversion\\\":4}\"}]", "tip", "show: aikm_upgrade_kmentity {\"needcompareversion\":true}",
                "tip: 知识库已经升级，无需再升级。", "show: aikm_upgrade_kmentity {}"), out.subList(0, 16));
        // After cancel, the manager list is still the open view.
        assertTrue(out.get(16).startsWith("dump: aikm_knl_manager#"), out.get(16));
        // The tip reports that FQINDEX was added on k910's index table and that k920's index table
        // is missing.
        assertTrue(tip.contains("t_aikm_k910_index 表添加 FQINDEX 字段成功") && tip.contains("t_aikm_k920_index 表不存在"), tip);
    }

    @Test
    void aRunningUpgradeStartsNoOtherAndARerunFindsEveryColumnAndTable() {
        KMManageListPluginTest.seed(940);
        TaskInfo running = new TaskInfo();
        running.setId("941");
        running.setStatus("RUNNING");
        // Registers task 941 in the RUNNING state.
        ScheduleServiceHelper.register(running);
        Script.run("org 940", version(940, 4), "open aikm_knl_manager");
        // The cache key is the account id plus ".aikm_UpgradeKMEntityTask" and holds the running
        // task's id, so OK is refused with an in-progress tip.
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(null, null).put(CacheKeyUtil.getAcctId() + ".aikm_UpgradeKMEntityTask", "941");
        assertEquals(List.of("show: aikm_upgrade_kmentity {}", "tip: 知识库正在升级中。"), Script.run("open aikm_upgrade_kmentity from=current", "click btnok"));
        running.setStatus("COMPLETED");
        // Once 941 is completed, OK is clicked, and the prompt is then opened and confirmed again.
        Script.run("click btnok", "open aikm_upgrade_kmentity from=current", "click btnok");
        String tip = Script.last("taskclick", "org 100000");
        // The tip shows FENTRYID added to k940's index table, and neither a missing table nor a
        // failure.
        assertTrue(tip.contains("t_aikm_k940_index 表添加 FENTRYID 字段成功"), tip);
        assertFalse(tip.contains("t_aikm_k940_index 表不存在") || tip.contains("失败"), tip);
        // The index table ends up with its primary key and two indexes.
        assertEquals(List.of("result: [{\"CONSTRAINT_NAME\":\"PK_T_AIKM_K940_INDEX\"}]", "result: [{\"COUNT(*)\":2}]"),
                Script.run("query INFORMATION_SCHEMA.TABLE_CONSTRAINTS CONSTRAINT_NAME {\"TABLE_NAME\":\"T_AIKM_K940_INDEX\"}",
                        "query KSQL_INDEXES COUNT(*) {\"KSQL_TABNAME\":\"t_aikm_k940_index\"}"));
    }
}
