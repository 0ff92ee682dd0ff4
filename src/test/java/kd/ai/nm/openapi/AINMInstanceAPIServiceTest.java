/*
 * Calls the noun library open API with api console lines and checks the JSON each call prints
 * after "result: ", then reads the stored rows back with query lines. api() strips that prefix
 * from the last printed line and parses the rest, so it relies on each call's output ending with
 * the result line. Refusals come back in the same JSON as an errorCode.
 */
package kd.ai.nm.openapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Script;

class AINMInstanceAPIServiceTest {
    private static JSONObject api(String path, String json) {
        return JSON.parseObject(Script.last("api " + path + " " + json).substring("result: ".length()));
    }

    @Test
    void getListNeedsTheViewRight() {
        Script.run("user 1", "data aikm_nounknl_manager {\"id\":600,\"number\":\"a6nl\",\"name\":\"NL\"}");
        assertTrue(api("ainm/getlist", "{}").getString("data").contains("a6nl"));
        // substring(8) drops the same eight-character "result: " prefix. User 74 gets errorCode
        // 1002 where user 1 got the list, and the next line restores user 1.
        assertEquals("1002", JSON.parseObject(Script.last("user 74", "api ainm/getlist {}").substring(8)).getString("errorCode"));
        Script.run("user 1");
    }

    @Test
    void uploadNounsNewNounAndDelete() throws Exception {
        Script.run("user 1", "design aikm_a7 KMModel N", "design aikm_a7_group BaseFormModel G",
                "data aikm_nounknl_manager {\"id\":700,\"number\":\"a7\",\"nounentityid\":\"aikm_a7\",\"kmgroupentityid\":\"aikm_a7_group\"}");
        // Uploading the sample workbook into group n1 returns three entries in data. The queries
        // then find noun 人工智能 stored with status C, synonyms AI and 机器智能, and subset 深度学习.
        assertEquals(3, api("ainmins/uploadfile", "{\"repoId\":700,\"groupNumber\":\"n1\",\"file\":\"@examples/nouns.xlsx\"}").getJSONArray("data").size());
        String ai = Script.last("query aikm_a7 status,synonymentity.synonym {\"noun\":\"人工智能\"}");
        assertTrue(ai.contains("\"synonymentity.synonym\":\"AI\"") && ai.contains("机器智能") && ai.contains("\"status\":\"C\""), ai);
        assertTrue(Script.last("query aikm_a7 subsetentity.subset {\"noun\":\"人工智能\"}").contains("深度学习"));
        // This is a shell file whose extension is upper case and whose name nanoTime makes unique
        // per run. Its upload result is ignored, and the walk below checks that no file under the
        // file folder has that name.
        Path blocked = Files.writeString(Files.createTempDirectory("nl").resolve("a7" + System.nanoTime() + ".SH"), "echo");
        api("ainmins/uploadfile", "{\"repoId\":700,\"groupNumber\":\"n1\",\"file\":\"@" + blocked + "\"}");
        try (Stream<Path> stored = Files.walk(Path.of(System.getProperty("host.filefolder", "target/files")))) {
            assertTrue(stored.noneMatch(f -> f.endsWith(blocked.getFileName())), "a blocked type in upper case is not stored");
        }

        // content is a JSON array held in a string, one object per sheet row keyed by cell: an
        // empty first row, then A2 the noun and B2 its synonym. The new noun's id is data[0].
        long id = api("ainmins/newnoun", "{\"repoId\":700,\"groupNumber\":\"n2\",\"content\":\"[{},{\\\"A2\\\":\\\"大模型\\\",\\\"B2\\\":\\\"LLM\\\"}]\"}")
                .getJSONArray("data").getLongValue(0);
        assertTrue(Script.last("query aikm_a7 inputcontent_tag {\"id\":" + id + "}").contains("LLM"));
        // Both uploads created their groups, which are listed as n1 then n2.
        assertEquals("[\"n1\",\"n2\"]", api("ainmins/getgroups", "{\"repoId\":700}").getString("data"));
        assertEquals("aikm_a7_group", api("ainmins/getgroupentitynumber", "{\"repoId\":700}").getString("data"));
        // A visibleRange of other is refused with errorCode 101.
        assertEquals("101", api("ainmins/newgroup", "{\"repoId\":700,\"groupNumber\":\"x\",\"visibleRange\":\"other\",\"effect\":1}").getString("errorCode"));
        // Deleting the id under group n1, which does not hold it, gives errorCode 105 and removes
        // nothing; under n2 one row is deleted and the query then finds none.
        assertEquals("105", api("ainmins/delete", "{\"repoId\":700,\"groupNumber\":\"n1\",\"ids\":[" + id + "]}").getString("errorCode"));
        assertEquals(1, api("ainmins/delete", "{\"repoId\":700,\"groupNumber\":\"n2\",\"ids\":[" + id + "]}").getIntValue("data"));
        assertEquals("result: []", Script.last("query aikm_a7 id {\"id\":" + id + "}"));
    }
}
