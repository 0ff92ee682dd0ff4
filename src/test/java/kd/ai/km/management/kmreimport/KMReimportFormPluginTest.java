/*
 * Uploads three text files into base 510 once for both tests, then drives the reimport form. One
 * test exports chosen rows to a .vec file and imports it into a group of base 520. The other
 * reimports rows, with refusals for rows in the wrong state, a missing or identical target and an
 * absent group. The record ids from upload live in static fields the tests share.
 */
package kd.ai.km.management.kmreimport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import kd.bos.host.Script;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The reimport form on base 510 (documents a, b in group g, c in group h) and base 520 (group g only). */
class KMReimportFormPluginTest {
    /**
     * Temporary folder that holds the uploaded files.
     */
    private static Path dir;
    /**
     * Record id of a.txt as returned by upload; b and c hold the ids of the other two files.
     */
    private static String a;
    private static String b;
    private static String c;

    /**
     * Runs once before both tests, which share these bases and records.
     */
    @BeforeAll
    static void bases() throws Exception {
        dir = Files.createTempDirectory("reimport");
        // Each entry is an entity and a manager id: aikm_r1 with 510 and aikm_r2 with 520, each
        // also getting QA and group forms.
        for (String kb : new String[]{"aikm_r1 510", "aikm_r2 520"}) {
            String[] k = kb.split(" ");
            Script.run("user 1 admin", "design " + k[0] + " KMModel K", "design " + k[0] + "_qa KMModel Q", "design " + k[0] + "_group BaseFormModel G",
                    "data aikm_knl_manager {\"id\":" + k[1] + ",\"number\":\"" + k[0] + "\",\"name\":\"" + k[0] + "\",\"kmentityid\":\"" + k[0]
                            + "\",\"kmgroupentityid\":\"" + k[0] + "_group\",\"kmqaentityid\":\"" + k[0] + "_qa\"}");
        }
        // Only base 520 gets group g (id 5201). It has no group h, so c.txt cannot be reimported
        // into it.
        Script.run("data aikm_r2_group {\"id\":5201,\"number\":\"g\",\"name\":\"G\"}");
        a = upload("a.txt", "g", "请假制度：提前三天申请。\n\n年假满一年五天。");
        b = upload("b.txt", "g", "报销制度：十五天内提交发票。");
        c = upload("c.txt", "h", "常见问题：密码可在登录页重置。");
    }

    private static String upload(String name, String group, String text) throws Exception {
        Path file = Files.writeString(dir.resolve(name), text, StandardCharsets.UTF_8);
        // Every upload goes to repo 510. The id is the first run of digits in the reply line, so a
        // reply such as "id 5123 ok" yields "5123".
        return Script.last("api aikmins/uploadfile {\"repoId\":510,\"groupNumber\":\"" + group + "\",\"file\":\"@" + file + "\"}").replaceAll("\\D*(\\d+).*", "$1");
    }

    @Test
    void exportedRowsComeBackInAFocusedGroupOfAnotherBase() {
        // The import before a base is chosen only tips.
        List<String> out = Script.run("open aikm_kmreimport", "upload btnimport " + dir.resolve("a.txt"), "set knl 510", "select " + a + " " + b, "view parent", "click btnexport");
        assertEquals(List.of("tip: 请选择知识库。", "show: aikm_r1 list {}", "success: 导出2条数据。"), out.subList(1, 4));
        // The export's download address follows the "url: " prefix and must end with .vec.
        String url = out.get(4).substring("url: ".length());
        assertTrue(url.endsWith(".vec"), url);
        // The list's page id is the second token of the dump line after switching to base 520.
        String list = Script.run("set knl 520", "dump").get(1).split(" ")[1];
        // Import is refused until a group node is focused in that list. With node 5201 focused,
        // both rows arrive; progress lines are filtered out.
        assertEquals(List.of("tip: 请选择分组节点。", "success: 导入2条数据"), Script.run("view parent", "upload btnimport " + url,
                "view " + list, "node 5201", "view parent", "upload btnimport " + url).stream().filter(l -> !l.startsWith("progress:")).toList());
        // b.txt now sits in group 5201 of base 520 with status C.
        assertEquals("result: [{\"group_id\":5201,\"status\":\"C\"}]", Script.last("query aikm_r2 group_id,status {\"name\":\"b.txt\"}"));
    }

    @Test
    void reimportIsRefusedForAuditedRowsThenSyncsAndSplitsAgain() {
        // Selecting all three rows is refused, and a and c are unaudited before the sync reimport.
        List<String> out = Script.run("open aikm_kmreimport", "set knl 510", "select " + a + " " + b + " " + c, "view parent", "click reimportselect",
                "set knl 510", "select " + a + " " + c, "op unaudit", "view parent", "set sync true", "click reimportselect",
                "set targetknl 510", "click reimportselect", "set targetknl 520", "click reimportselect",
                "set sync false", "set needsplit true", "click reimportall", "confirm yes");
        // With sync on, a target must be set and must differ from 510. Into 520 the reimport
        // completes one document, and c.txt fails for lack of group h. Reimport-all asks for
        // confirmation, then handles 3 documents. Task lines are dropped.
        assertEquals(List.of("tip: 只能选择暂存的数据。", "show: aikm_r1 list {}", "success: 操作成功", "tip: please select target knl.",
                "tip: target knl can not be same as source knl.", "success: 导入完成。1文档.c.txt: 目标知识库没有编码为h的分组。",
                "confirm: 全部重新导入会对当前知识库所有文档重新解析，耗时较长，确定全部重新导入吗?",
                "success: 导入完成。3文档."), out.subList(2, out.size()).stream().filter(l -> !l.startsWith("task:")).toList());
        // With needsplit on, the blank line in a.txt yields two segments, and the record has
        // status C.
        assertEquals("result: [{\"status\":\"C\",\"segmententity.segment_tag\":\"请假制度：提前三天申请。\"},{\"status\":\"C\",\"segmententity.segment_tag\":\"年假满一年五天。\"}]",
                Script.last("query aikm_r1 status,segmententity.segment_tag {\"name\":\"a.txt\"}"));
    }
}
