/*
 * Drives the aikmins endpoints end to end through Script. seed designs a knowledge form, a QA form
 * and a group form, then registers them under a repoId in aikm_knl_manager. Uploads, listing,
 * size, URLs, deletes, async status and group calls are all made against that repoId. api sends
 * one call as the current Script user and parses the JSON after "result: ". Each test uses its own
 * form names and repoId, so rows seeded by one test do not change the counts another test checks.
 */
package kd.ai.km.openapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Script;

class AIKMInstanceAPIServiceTest {
    /**
     * Does not set a user: it relies on the session user, which seed sets to user 1.
     */
    private static JSONObject api(String path, String json) {
        return JSON.parseObject(Script.last("api " + path + " " + json).substring("result: ".length()));
    }

    private static void seed(String kb, long repoId) {
        // The three designs are named from kb with the suffixes "_qa" and "_group", and the
        // manager row points at them through kmentityid, kmqaentityid and kmgroupentityid.
        Script.run("user 1", "design " + kb + " KMModel K", "design " + kb + "_qa KMModel Q", "design " + kb + "_group BaseFormModel G",
                "data aikm_knl_manager {\"id\":" + repoId + ",\"number\":\"" + kb + "\",\"kmentityid\":\"" + kb
                        + "\",\"kmgroupentityid\":\"" + kb + "_group\",\"kmqaentityid\":\"" + kb + "_qa\"}");
    }

    /**
     * Writes text as UTF-8 into a fresh temp directory and returns the path with a leading "@".
     * That is the form the upload calls take for the file argument, and doc.substring(1) later
     * turns it back into a path.
     */
    private static String file(String name, String text) throws Exception {
        Path dir = Files.createTempDirectory("kb");
        return "@" + Files.writeString(dir.resolve(name), text, StandardCharsets.UTF_8);
    }

    @Test
    void uploadListUrlAndDelete() throws Exception {
        seed("aikm_a4", 400);
        String doc = file("rules.txt", "年假天数按工龄计算。\n报销需在十五天内提交。");
        // data holds the id of the new document.
        JSONObject up = api("aikmins/uploadfile", "{\"repoId\":400,\"groupNumber\":\"g1\",\"file\":\"" + doc + "\"}");
        long id = up.getLongValue("data");
        // The same file uploaded again into the same group is refused with code 103.
        assertEquals("103", api("aikmins/uploadfile", "{\"repoId\":400,\"groupNumber\":\"g1\",\"file\":\"" + doc + "\"}").getString("errorCode"));
        // The stored document is expected audited (status C), with the file text found in its
        // segment rows.
        String row = Script.last("query aikm_a4 status,type,attachsize,segmententity.segment_tag {\"id\":" + id + "}");
        assertTrue(row.contains("\"status\":\"C\"") && row.contains("年假天数"), row);
        assertTrue(Script.last("query bos_attachment fattachmentname {\"finterid\":\"" + id + "\"}").contains("rules.txt"));
        // The upper-case extension checks that the blocked-type rule ignores case: an attachment
        // row is named, but its ffileid stays empty.
        api("aikmins/uploadfile", "{\"repoId\":400,\"groupNumber\":\"g1\",\"file\":\"" + file("a4blocked.SH", "echo") + "\"}");
        assertEquals("result: [{\"ffileid\":\"\"}]", Script.last("query bos_attachment ffileid {\"fattachmentname\":\"a4blocked.SH\"}"), "a blocked type in upper case is not stored");

        JSONObject list = api("aikmins/getlist", "{\"repoId\":400,\"groupNumber\":\"g1\",\"search\":\"年假\",\"includeChunk\":true,\"start\":0,\"rows\":5}").getJSONObject("data");
        assertEquals(1, list.getIntValue("total"));
        assertTrue(list.getJSONArray("list").getJSONObject(0).getString("content").contains("年假"));
        assertEquals(0, api("aikmins/getlist", "{\"repoId\":400,\"groupNumber\":\"g1\",\"search\":\"无此词\",\"start\":0,\"rows\":5}")
                .getJSONObject("data").getIntValue("total"));
        // Expects the byte size of rules.txt, not its character count, since the Chinese text is
        // UTF-8. The blocked .SH upload in the same group adds nothing to the total because no
        // file was stored for it.
        assertEquals(up.getString("data").length() > 0 ? Files.size(Path.of(doc.substring(1))) : -1,
                api("aikmins/getattachsize", "{\"repoId\":400,\"groupNumber\":\"g1\"}").getLongValue("data"));
        // geturl returns a map keyed by the document id as a string; with isDownload the URL ends
        // in the uploaded file name.
        assertTrue(api("aikmins/geturl", "{\"repoId\":400,\"groupNumber\":\"g1\",\"id\":[" + id + "],\"isDownload\":true}")
                .getJSONObject("data").getString(String.valueOf(id)).endsWith("rules.txt"));

        // A delete naming group g2, which does not hold the document, gives 105 and leaves it in
        // place; the same ids under g1 delete one row.
        assertEquals("105", api("aikmins/delete", "{\"repoId\":400,\"groupNumber\":\"g2\",\"ids\":[" + id + "]}").getString("errorCode"));
        assertEquals(1, api("aikmins/delete", "{\"repoId\":400,\"groupNumber\":\"g1\",\"ids\":[" + id + "]}").getIntValue("data"));
        assertEquals("result: []", Script.last("query aikm_a4 id {\"id\":" + id + "}"));
    }

    @Test
    void asyncUploadReportsFailuresUntilRemoved() throws Exception {
        seed("aikm_a4b", 401);
        String empty = file("empty.txt", " ");
        // A file holding only a space is expected to fail processing, so its status row reads E
        // and carries the returned id as fileId.
        long id = api("aikmins/uploadfileasync", "{\"repoId\":401,\"groupNumber\":\"g1\",\"file\":\"" + empty + "\"}").getLongValue("data");
        JSONArray status = api("aikmins/getuploadfilestatus", "{\"repoId\":401,\"groupNumber\":\"g1\"}").getJSONArray("data");
        assertEquals("E", status.getJSONObject(0).getString("status"));
        assertEquals(id, status.getJSONObject(0).getLongValue("fileId"));
        // The reply is the string "true", and the failure row is gone afterwards.
        assertEquals("true", api("aikmins/removeloadfilestatus", "{\"repoId\":401,\"groupNumber\":\"g1\",\"id\":" + id + "}").getString("data"));
        assertTrue(api("aikmins/getuploadfilestatus", "{\"repoId\":401,\"groupNumber\":\"g1\"}").getJSONArray("data").isEmpty());

        // A successful async upload leaves no status row yet shows up in getlist, so the status
        // list only keeps failed uploads.
        api("aikmins/uploadfileasync", "{\"repoId\":401,\"groupNumber\":\"g1\",\"file\":\"" + file("ok.txt", "内容") + "\"}");
        assertTrue(api("aikmins/getuploadfilestatus", "{\"repoId\":401,\"groupNumber\":\"g1\"}").getJSONArray("data").isEmpty());
        assertEquals(1, api("aikmins/getlist", "{\"repoId\":401,\"groupNumber\":\"g1\",\"start\":0,\"rows\":5}").getJSONObject("data").getIntValue("total"));
    }

    @Test
    void groupsAndKnowledge() {
        seed("aikm_a4c", 402);
        // A condition-visible group stores its user ids as "5,6" in visibleuser_tag. A second
        // newgroup with the same number returns the existing id instead of creating another group.
        long g = api("aikmins/newgroup", "{\"repoId\":402,\"groupNumber\":\"cond\",\"visibleRange\":\"condition\",\"visibleUserIds\":[5,6],\"effect\":1}").getLongValue("data");
        assertEquals(g, api("aikmins/newgroup", "{\"repoId\":402,\"groupNumber\":\"cond\"}").getLongValue("data"));
        assertTrue(Script.last("query aikm_a4c_group visiblerange,visibleuser_tag,effectivelogic").contains("\"visibleuser_tag\":\"5,6\""));
        // effect 3 and content made only of a space are both rejected with 101.
        assertEquals("101", api("aikmins/newgroup", "{\"repoId\":402,\"groupNumber\":\"x\",\"visibleRange\":\"condition\",\"effect\":3}").getString("errorCode"));
        assertEquals("101", api("aikmins/newknowledge", "{\"repoId\":402,\"groupNumber\":\"cond\",\"name\":\"n\",\"content\":\" \"}").getString("errorCode"));
        // "plain" was never created with newgroup, yet getgroups then lists it beside "cond", so
        // newknowledge adds a missing group.
        assertTrue(api("aikmins/newknowledge", "{\"repoId\":402,\"groupNumber\":\"plain\",\"name\":\"n\",\"content\":\"正文\"}").getBooleanValue("status"));
        assertEquals("[\"cond\",\"plain\"]", api("aikmins/getgroups", "{\"repoId\":402}").getString("data"));
        assertEquals("aikm_a4c_group", api("aikmins/getgroupentitynumber", "{\"repoId\":402}").getString("data"));
        // repoId 499 has no manager row and gives 102.
        assertEquals("102", api("aikmins/getgroups", "{\"repoId\":499}").getString("errorCode"));
        // 8 is the length of "result: ". User 73 gets 109 on the same call that succeeds for user
        // 1.
        assertEquals("109", JSON.parseObject(Script.last("user 73", "api aikmins/getgroups {\"repoId\":402}").substring(8)).getString("errorCode"));
        Script.run("user 1");
    }
}
