/*
 * Drives the QA bill aikm_k870_qa, built on aikm_kmqa_tpl, through Script. Saving without a group
 * fails. A pair created from the list with groupId 871 switches between edit and preview, and
 * saves with its name, number, Q/A JSON and attachment count filled in. While open, the bill holds
 * its id in a shared cache under the list page id. resetqa then clears a new pair and restores a
 * saved one.
 */
package kd.ai.km.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.host.Script;
import kd.bos.host.Views;

class KMBaseQAFormPluginTest {
    @Test
    void aPairSavedFromTheListInAGroupAndTheResets() {
        Script.run("user 1", "design aikm_k870 KMModel K", "design aikm_k870_group BaseFormModel G", "design aikm_k870_qa KMModel Q aikm_kmqa_tpl",
                "data bos_org {\"id\":100000,\"name\":\"总部\"}", "data aikm_k870_group {\"id\":871,\"name\":\"报销\"}",
                "data aikm_k870 {\"id\":872,\"name\":\"报销制度\",\"group_id\":871,\"org_id\":100000}",
                "data aikm_k870 {\"id\":873,\"name\":\"旧制度\",\"group_id\":871,\"expiretime\":1577836800000}");
        // Opened without groupId, the bill refuses to save and shows the form's group message.
        assertEquals("error: 未获取到分组信息，请选择分组。", Script.last("open aikm_k870_qa", "item tblnew", "set question_tag 问", "op save", "close"));

        // 873, which has expiretime set, is picked first, yet the dumped data holds 872 as
        // associateknl_id.
        List<String> out = Script.run("open aikm_k870_qa groupId=871", "item tblnew", "dump", "set question_tag 差旅费怎么报销",
                "set answermk 填写报销单后提交", "click previewap", "f7 associateknl 873", "f7 associateknl 872", "set attachment [71,72]", "dump");
        // In edit mode, previewap shows and editap is hidden.
        assertEquals(List.of("dump: enable {} visible {previewap=true, editap=false}", "dump: controls {answermk=edit, wordcount=0字符}"), out.subList(3, 5));
        assertTrue(out.get(7).contains("\"question\":\"差旅费怎么报销\"") && out.get(7).contains("\"associateknl_id\":872"), out.get(7));
        // After clicking previewap the two buttons swap, answermk turns to preview and wordcount
        // is recounted.
        assertEquals(List.of("dump: enable {} visible {previewap=false, editap=true}", "dump: controls {answermk=preview, wordcount=7字符}"), out.subList(8, 10));
        String listPage = Views.current().getParentView().getPageId();
        out = Script.run("op save", "query aikm_k870_qa id,number,name,answer,inputcontent_tag,attachcount,group_id,org_id,status");
        // Pulls the new id from the query line to build the expected number "QA-" plus id.
        String id = out.get(1).replaceAll(".*\"id\":(\\d+).*", "$1");
        // name copies the question, inputcontent_tag holds the pair as [{"Q","A"}], attachcount
        // counts the two attachment ids, and the status is A.
        assertEquals("result: [{\"id\":" + id + ",\"number\":\"QA-" + id + "\",\"name\":\"差旅费怎么报销\",\"answer\":\"填写报销单后提交\","
                + "\"inputcontent_tag\":\"[{\\\"Q\\\":\\\"差旅费怎么报销\\\",\\\"A\\\":\\\"填写报销单后提交\\\"}]\",\"attachcount\":2,\"group_id\":871,"
                + "\"org_id\":100000,\"status\":\"A\"}]", out.get(1));
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(null, null);
        // The cache key is "openedQADataId_" plus the list page id; closing the bill removes it.
        assertEquals(id, cache.get("openedQADataId_" + listPage));
        Script.run("close");
        assertNull(cache.get("openedQADataId_" + listPage));

        // A new pair reset with resetqa loses the typed question, while a saved pair reopened and
        // reset gets back its stored question.
        out = Script.run("item tblnew", "set question_tag 问题", "op resetqa", "dump", "close", "open aikm_k870_qa pk=" + id + " from=current",
                "set question_tag 改过", "click editap", "op resetqa", "dump");
        assertTrue(!out.get(1).contains("问题") && out.get(3).equals("dump: controls {answermk=preview, wordcount=0字符}"), out.toString());
        assertTrue(out.get(5).contains("\"question_tag\":\"差旅费怎么报销\""), out.get(5));
        assertEquals("dump: controls {wordcount=15字符, answermk=preview}", out.get(7));
    }
}
