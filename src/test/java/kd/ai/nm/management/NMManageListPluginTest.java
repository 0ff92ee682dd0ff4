/*
 * Drives the noun library management list and its dialogs through host console lines, then
 * compares the printed show, success, tip and error lines, or rows read back with query lines,
 * with fixed expectations. seed(n) designs the noun and group models and writes a manager row with
 * id n and a config row with id n+1, which the list opens by that pk. Later Script.run calls carry
 * on from the form an earlier call left open, so the steps inside a test must keep their order. A
 * test that acts as another user switches back to user 1 before it ends.
 */
package kd.ai.nm.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Registry;
import kd.bos.host.Script;

class NMManageListPluginTest {
    /** A noun library "nN" (manager id N) designed as the create dialog would, and its config row. */
    static void seed(int n) {
        Script.run("user 1", "design aikm_n" + n + " KMModel N", "design aikm_n" + n + "_group BaseFormModel G",
                "data aikm_nounknl_manager {\"id\":" + n + ",\"number\":\"n" + n + "\",\"name\":\"名词" + n + "\",\"status\":\"C\",\"enable\":\"1\","
                        + "\"nounentityid\":\"aikm_n" + n + "\",\"kmgroupentityid\":\"aikm_n" + n + "_group\",\"authorizestatus\":2,\"viewuser_tag\":\"5\"}",
                "data bos_knl_kmconfig {\"id\":" + (n + 1) + ",\"number\":\"aikm_n" + n + "\",\"kmformid\":\"aikm_n" + n + "\"}");
    }

    @Test
    void listButtonsOpenTheirFormsForAnAdmin() {
        seed(310);
        // Only eleven of these commands print a line: open, the two toggles, the query and each
        // button or link that opens a form. Focus, select, view parent and close print nothing,
        // which is why the expected list has eleven entries.
        List<String> out = Script.run("open aikm_nounknl_manager", "focus 310", "click btn_disable", "query aikm_nounknl_manager enable {\"id\":310}",
                "click btn_enable", "click btn_config", "view parent", "link number", "view parent", "dblclick 310", "view parent",
                "select 310", "item hittest", "view parent", "item tblnewnm", "close", "click editnm", "close", "click btn_authorization", "close");
        // The query between the two toggles shows the disable was stored as enable 0. Both the
        // number link and a double click on row 310 open the noun list aikm_n310, and the hit test
        // receives the selected id in knowledgeids.
        assertEquals(List.of("show: aikm_nounknl_manager list {}", "success: 禁用成功。", "result: [{\"enable\":\"0\"}]", "success: 启用成功。",
                "show: bos_knl_kmconfig {\"entityNumber\":\"aikm_n310\",\"lockdesc\":true} pk=311",
                "show: aikm_n310 list {}", "show: aikm_n310 list {}", "show: bos_km_hittest {\"source\":\"nm\",\"knowledgeids\":[310]}",
                "show: aikm_noun_create {\"source\":\"noun\",\"createorg\":\"100000\",\"group\":\"0\"}",
                "show: aikm_noun_edit {\"manager_id\":310}", "show: aikm_noun_perm_update {\"manager_id\":310}"), out);
        // Manager 315 gets a noun model but no config row and no group model, and its config
        // button prints a tip to initialize the library instead of opening a form.
        Script.run("design aikm_n315 KMModel N", "data aikm_nounknl_manager {\"id\":315,\"number\":\"n315\",\"enable\":\"1\",\"nounentityid\":\"aikm_n315\"}");
        assertEquals("tip: 当前名词知识库未初始化，请先执行“初始化知识库”。", Script.last("open aikm_nounknl_manager", "focus 315", "click btn_config"));
    }

    @Test
    void listButtonsRefuseAUserWithoutTheRight() {
        seed(320);
        // As user 78, each of the four buttons prints an error naming the missing right
        // (authorize, configure, modify, add) in the order clicked, and no form is shown; the user
        // lines print nothing, and user 1 is restored at the end.
        List<String> out = Script.run("open aikm_nounknl_manager", "focus 320", "user 78", "click btn_authorization", "click btn_config",
                "click editnm", "item tblnewnm", "user 1");
        assertEquals(List.of("show: aikm_nounknl_manager list {}", "error: 无“知识库管理”的“授权”权限，请联系管理员。",
                "error: 无“知识库管理”的“配置”权限，请联系管理员。", "error: 无“知识库管理”的“修改”权限，请联系管理员。",
                "error: 无“知识库管理”的“新增”权限，请联系管理员。"), out);
    }

    @Test
    void createDialogBuildsTheLibraryAndUndoesNothingOnADuplicate() throws InterruptedException {
        Script.run("user 1", "data aikm_repo_scheme {\"id\":330,\"name\":\"旧方案\",\"q\":\"1\",\"qa\":\"0\",\"chunksize\":100}");
        Thread.sleep(5); // a save stamps modifytime: the second scheme is the newer one
        // The three commands before dump print one line each, so index 3 is the dump of the create
        // dialog.
        List<String> out = Script.run("data aikm_repo_scheme {\"id\":331,\"name\":\"新方案\",\"q\":\"1\",\"qa\":\"1\",\"chunksize\":300,\"vector\":true}",
                "open aikm_nounknl_manager", "item tblnewnm", "dump");
        String dump = out.get(3);
        // The scheme grid lists the newer scheme first, which puts it in modify time order, newest
        // first.
        assertTrue(dump.indexOf("新方案") < dump.indexOf("旧方案"), dump);
        // These four commands print nothing, so the dump is at index 0; choosing the scheme row
        // and setting only the name fills the number and an image path, checked next.
        out = Script.run("custom programme_search search {\"text\":\"新方案\"}", "rowclick programme_entryentity 0", "set knowledge_name 工程术语库",
                "set enable_perm true", "f7 perm_view_user 6", "dump");
        assertTrue(out.get(0).contains("\"knowledge_number\":\"gongchengshu\"") && out.get(0).contains("\"knowledge_image\":\"/"), out.get(0));
        // Confirming prints only the success line. The checks below read back what it stored: both
        // models, the manager row with view user 6 from the F7, the chunk size and vector flag of
        // scheme 331, and a grant for user 6.
        assertEquals(List.of("success: 创建名词知识库成功。"), Script.run("click btnok"));
        assertTrue(Registry.readMeta("aikm_gongchengshu") != null && Registry.readMeta("aikm_gongchengshu_group") != null);
        assertTrue(Script.last("query aikm_nounknl_manager status,nounentityid,kmgroupentityid,viewuser_tag {\"number\":\"gongchengshu\"}")
                .contains("\"status\":\"C\",\"nounentityid\":\"aikm_gongchengshu\",\"kmgroupentityid\":\"aikm_gongchengshu_group\",\"viewuser_tag\":\"6\""));
        assertEquals("result: [{\"chunksize\":300,\"vector\":true}]", Script.last("query bos_knl_kmconfig chunksize,vector {\"number\":\"aikm_gongchengshu\"}"));
        assertTrue(Script.last("query perm_grant user {\"entitynum\":\"aikm_gongchengshu\"}").contains("{\"user\":6}"));

        // A second create with the same name gets the same number gongchengshu, so the first
        // confirm fails as a duplicate. A number with an upper-case letter and a hyphen, and then
        // an empty one, are each refused with a tip.
        out = Script.run("item tblnewnm", "rowclick programme_entryentity 0", "set knowledge_name 工程术语库", "click btnok",
                "set knowledge_number Bad-1", "click btnok", "set knowledge_number", "click btnok", "close");
        assertEquals(List.of("show: aikm_noun_create {\"source\":\"noun\",\"createorg\":\"100000\",\"group\":\"0\"}",
                "error: kd.bos.exception.KDBizException: 知识库编码已经存在。", "tip: 知识库编码只能包含小写字母和数字。", "tip: 知识库编码不能为空。"), out);
        // split counts the occurrences of "id" in the printed rows. One means the refused creates
        // added no second manager row, and the next line checks the same for the config row.
        assertEquals(1, Script.last("query aikm_nounknl_manager id {\"number\":\"gongchengshu\"}").split("id").length - 1);
        assertEquals(1, Script.last("query bos_knl_kmconfig id {\"number\":\"aikm_gongchengshu\"}").split("id").length - 1);
    }

    @Test
    void editAndAuthorizeAreStoredAndShownOnReopening() {
        seed(340);
        // The edit dialog stores the description and view users 6 and 7.
        Script.run("open aikm_nounknl_manager", "focus 340", "click editnm", "set knowledge_desc 新描述", "f7 perm_view_user 6 7", "click btnok");
        // On reopening, the users are shown again as objects with ids, while the manager row keeps
        // them as the comma-joined tag 6,7.
        assertTrue(Script.run("click editnm", "dump", "close").get(1).contains("\"perm_view_user\":[{\"id\"") , "reopened");
        assertEquals("result: [{\"desc\":\"新描述\",\"viewuser_tag\":\"6,7\"}]", Script.last("query aikm_nounknl_manager desc,viewuser_tag {\"id\":340}"));
        Script.run("click editnm", "set knowledge_name 新名称", "click btnok");
        // Renaming through the edit dialog also renames the noun model aikm_n340 in the metadata.
        assertEquals("新名称", Registry.readMeta("aikm_n340").getString("name"));
        // The authorization dialog replaces the view users (6,7 becomes 7) and sets edit user 9.
        // The grants follow this change, so user 6 loses its grant and users 7 and 9 hold one.
        Script.run("click btn_authorization", "f7 perm_view_user 7", "f7 perm_edit_user 9", "click btnok");
        assertEquals("result: [{\"viewuser_tag\":\"7\",\"edituser_tag\":\"9\"}]", Script.last("query aikm_nounknl_manager viewuser_tag,edituser_tag {\"id\":340}"));
        String grants = Script.last("query perm_grant user {\"entitynum\":\"aikm_n340\"}");
        assertFalse(grants.contains("{\"user\":6}"), grants);
        assertTrue(grants.contains("{\"user\":7}") && grants.contains("{\"user\":9}"), grants);
    }
}
