/*
 * Drives the knowledge base manager list and its actions. seed builds a base as its designers
 * leave it, with main, group and QA forms, two index config rows and a view grant for user 6, and
 * the upgrade tests reuse it. The tests cover the counts, each toolbar button as admin and the
 * refusals for a user without rights, the upgrade prompt by stored version, entity deletion, and
 * the label config that the first click creates.
 */
package kd.ai.km.management;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Script;

class KMManageListPluginTest {
    /** A knowledge base "kN" (manager id N) as its designers leave it: forms, config rows (N+1, N+2), user 6 may view it. */
    static void seed(int n) {
        // For seed(810), the forms are aikm_k810, aikm_k810_group and aikm_k810_qa, the QA form
        // being built from aikm_kmqa_tpl. The config rows get ids 811 (main form, index on,
        // chunksize 300) and 812 (QA form, chunksize 100).
        String k = "aikm_k" + n;
        Script.run("user 1", "design " + k + " KMModel K", "design " + k + "_group BaseFormModel G", "design " + k + "_qa KMModel Q aikm_kmqa_tpl",
                "data aikm_knl_manager {\"id\":" + n + ",\"number\":\"k" + n + "\",\"name\":\"库" + n + "\",\"enable\":\"1\",\"kmentityid\":\"" + k
                        + "\",\"kmgroupentityid\":\"" + k + "_group\",\"kmqaentityid\":\"" + k + "_qa\",\"viewuser_tag\":\"6\"}",
                "data bos_knl_kmconfig {\"id\":" + (n + 1) + ",\"number\":\"" + k + "\",\"kmformid\":\"" + k + "\",\"enableindex\":true,\"chunksize\":300}",
                "data bos_knl_kmconfig {\"id\":" + (n + 2) + ",\"number\":\"" + k + "_qa\",\"kmformid\":\"" + k + "_qa\",\"chunksize\":100}",
                "data perm_grant {\"user\":6,\"entitynum\":\"" + k + "\",\"permitem\":\"47150e89000000ac\"}");
    }

    @Test
    void everyButtonForAnAdminAndTheRefusalsForAUserWithoutTheRight() {
        seed(810);
        // Two documents plus one QA record of status C make knlcount 3, and the two gai_refrence
        // rows naming manager 810 make assistantcount 2.
        Script.run("data aikm_k810 {\"name\":\"手册\"}", "data aikm_k810 {\"name\":\"制度\"}", "data aikm_k810_qa {\"name\":\"年假\",\"status\":\"C\"}",
                "data gai_refrence {\"formid\":\"aikm_knl_manager\",\"dataid\":810,\"name\":\"人事助手\"}",
                "data gai_refrence {\"formid\":\"aikm_knl_manager\",\"dataid\":810,\"name\":\"IT助手\"}");
        // Config dumps and bare "result: 1" lines are filtered out. The config form opens on row
        // 811 with its description locked and with index method, vector and es disabled. The
        // create form gets org 100000 and group "0", and one more QA record raises knlcount to 4.
        assertEquals(List.of("show: aikm_knl_manager list {}", "result: [{\"knlcount\":3,\"assistantcount\":2}]", "success: 禁用成功。", "success: 启用成功。",
                        "show: bos_knl_kmconfig {\"entityNumber\":\"aikm_k810\",\"lockdesc\":true} pk=811",
                        "dump: enable {indexmethod=false, vector=false, es=false} visible {}", "success: 操作成功",
                        "result: [{\"chunksize\":500,\"enableindex\":false}]", "show: aikm_k810 list {}", "show: aikm_k810 list {}",
                        "show: aikm_knl_eidt {\"manager_id\":810}", "show: aikm_knl_perm_update {\"manager_id\":810}",
                        "show: bos_km_hittest {\"source\":\"km\",\"knowledgeids\":[810]}", "show: gai_repo_info list {}",
                        "show: aikm_knl_create {\"createorg\":\"100000\",\"group\":\"0\"}", "result: [{\"knlcount\":4,\"assistantcount\":2}]"),
                Script.run("open aikm_knl_manager", "query aikm_knl_manager knlcount,assistantcount {\"id\":810}", "focus 810", "click btn_disable",
                                "click btn_enable", "click btn_config", "dump", "set chunksize 500", "op save", "query bos_knl_kmconfig chunksize,enableindex {\"id\":812}",
                                "view parent", "link number", "view parent", "dblclick 810", "view parent", "click editkm", "close",
                                "click btn_authorization", "close", "select 810", "item hittest", "view parent", "item switch", "view parent",
                                "item tblnewkm", "close", "data aikm_k810_qa {\"name\":\"加班\"}", "item tblrefresh",
                                "query aikm_knl_manager knlcount,assistantcount {\"id\":810}")
                        .stream().filter(l -> !l.startsWith("dump: bos_knl_kmconfig") && !l.startsWith("result: 1")).toList());
        // For user 78, each button is refused with the name of the missing right. The script
        // switches back to user 1 so that later steps run as admin.
        assertEquals(List.of("error: 无“知识库管理”的“授权”权限，请联系管理员。", "error: 无“知识库管理”的“配置”权限，请联系管理员。",
                "error: 无“知识库管理”的“修改”权限，请联系管理员。", "error: 无“知识库管理”的“标签配置”权限，请联系管理员。",
                "error: 无“知识库管理”的“新增”权限，请联系管理员。"), Script.run("user 78", "click btn_authorization", "click btn_config",
                "click editkm", "click btn_label", "item tblnewkm", "user 1"));
        Script.run("design aikm_k815 KMModel K", "data aikm_knl_manager {\"id\":815,\"number\":\"k815\",\"enable\":\"1\",\"kmentityid\":\"aikm_k815\"}");
        // Base 815 has no bos_knl_kmconfig rows, so the config button only tips that the base is
        // not initialized.
        assertEquals("tip: 当前知识库未初始化。", Script.last("open aikm_knl_manager", "focus 815", "click btn_config"));
    }

    @Test
    void theUpgradePromptOpensBelowVersion4AndClosingItClosesTheList() {
        seed(820);
        // The "org 820" command makes parameter row 821, holding knlversion 3, apply, so opening
        // the list also opens the upgrade prompt.
        List<String> out = Script.run("org 820", "data bos_appparam {\"id\":821,\"appid\":\"3ACHGCGWU9MJ\",\"orgid\":820,\"viewtype\":\"15\",\"params\":{\"knlversion\":3}}",
                "open aikm_knl_manager", "close", "dump", "data bos_appparam {\"id\":821,\"appid\":\"3ACHGCGWU9MJ\",\"orgid\":820,\"viewtype\":\"15\",\"params\":{\"knlversion\":4}}",
                "open aikm_knl_manager", "org 100000");
        // Closing the prompt closed the list too, so dump finds no view. With knlversion 4, the
        // list opens without the prompt. Org 100000 is restored at the end.
        assertEquals(List.of("show: aikm_knl_manager list {}", "show: aikm_upgrade_kmentity {\"appid\":\"gai\",\"needcompareversion\":true}",
                "error: no view is open", "result: 821", "show: aikm_knl_manager list {}"), out.subList(1, 6));
    }

    @Test
    void deleteEntityRemovesTheConfigsGrantsOfTheNamedUsersAndFormsOfTheSelectedBases() {
        seed(830);
        seed(840);
        // Base 830 is rewritten to name admin users 5 and x next to viewer 6, and user 7 gets a
        // grant without being named in either tag.
        Script.run("data aikm_knl_manager {\"id\":830,\"number\":\"k830\",\"enable\":\"1\",\"kmentityid\":\"aikm_k830\",\"kmgroupentityid\":\"aikm_k830_group\",\"kmqaentityid\":\"aikm_k830_qa\","
                + "\"viewuser_tag\":\"6\",\"adminuser_tag\":\"5,x\"}", "data perm_grant {\"user\":7,\"entitynum\":\"aikm_k830\",\"permitem\":\"47150e89000000ac\"}");
        // With nothing selected, deleteentity gives no message. Once 830 is deleted, its QA config
        // row is gone, only user 7's grant remains, base 840's form is untouched, and following
        // the link of the deleted row finds no entity.
        assertEquals(List.of("show: aikm_knl_manager list {}", "success: 删除实体成功", "result: []", "result: [{\"user\":7}]", "result: [{\"number\":\"aikm_k840\"}]",
                        "tip: 编码为“null”的知识库实体不存在。"),
                Script.run("open aikm_knl_manager", "item deleteentity", "select 830", "item deleteentity", "query bos_knl_kmconfig id {\"kmformid\":\"aikm_k830_qa\"}",
                        "query perm_grant user {\"entitynum\":\"aikm_k830\"}", "query bos_formmeta number {\"number\":\"aikm_k840\"}", "link number"));
        // The group form of base 830 is removed as well.
        assertEquals("result: []", Script.last("query bos_formmeta id {\"number\":\"aikm_k830_group\"}"));
    }

    @Test
    void theLabelButtonCreatesTheBaseLabelConfigOnceAndOpensIt() {
        seed(850);
        // btn_label is clicked twice, with a close between the clicks.
        List<String> out = Script.run("open aikm_knl_manager", "focus 850", "click btn_label", "close", "click btn_label", "close",
                "query aikm_labelconfig id,knl_id {\"knl_id\":\"aikm_k850\"}");
        String id = out.get(3).replaceAll(".*\"id\":(\\d+).*", "$1");
        // Both clicks open the same pk, and the query finds a single config row for the base, so
        // the second click reuses the row the first one created.
        assertEquals(List.of("show: aikm_labelconfig {} pk=" + id, "show: aikm_labelconfig {} pk=" + id), out.subList(1, 3));
        assertEquals("result: [{\"id\":" + id + ",\"knl_id\":\"aikm_k850\"}]", out.get(3));
    }
}
