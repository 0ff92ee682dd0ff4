/*
 * Seeds noun libraries through console lines and the open API, then calls AINMServiceImpl's
 * retrieval methods directly. The test checks which chunks come back for each search mode, group
 * filter and group visibility rule. terms() renders each hit as chunk type, colon, content, so the
 * expectations read SYN:... or SUB:.... The user is switched to 99 and back to admin user 1, and
 * the finally block restores it even when an assertion fails.
 */
package kd.ai.nm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.host.Script;

class AINMServiceImplTest {
    final AINMServiceImpl nm = new AINMServiceImpl();

    static List<String> terms(List<VectorResult> hits) {
        return hits.stream().map(h -> h.getChunk().getChunkType() + ":" + h.getChunk().getContent()).collect(Collectors.toList());
    }

    @Test
    void a6NounModesGroupsAndVisibility() {
        // Library 8101 has a vector config with a local model. Group it holds 笔记本电脑 with synonym
        // (B2) 手提电脑 and subset (C2) 游戏本. Group hidden is visible only under the condition of user
        // 99 and holds 台式电脑 with synonym 台式机.
        Script.run("user 1 admin", "design nm8101 KMModel 名词", "design nm8101_group BaseFormModel 分组",
                "data aikm_nounknl_manager {\"id\":8101,\"number\":\"nm8101\",\"name\":\"名词库\",\"enable\":\"1\",\"nounentityid\":\"nm8101\",\"kmgroupentityid\":\"nm8101_group\"}",
                "data bos_knl_kmconfig {\"kmformid\":\"nm8101\",\"vector\":true,\"modeltype\":\"local\"}",
                "api ainmins/newnoun {\"repoId\":8101,\"groupNumber\":\"it\",\"content\":\"[{\\\"A1\\\":\\\"名词\\\"},{\\\"A2\\\":\\\"笔记本电脑\\\",\\\"B2\\\":\\\"手提电脑\\\",\\\"C2\\\":\\\"游戏本\\\"}]\"}",
                "api ainmins/newgroup {\"repoId\":8101,\"groupNumber\":\"hidden\",\"visibleRange\":\"condition\",\"visibleOrgIds\":[],\"visibleUserIds\":[99],\"visibleRoles\":[],\"effect\":2}",
                "api ainmins/newnoun {\"repoId\":8101,\"groupNumber\":\"hidden\",\"content\":\"[{\\\"A1\\\":\\\"名词\\\"},{\\\"A2\\\":\\\"台式电脑\\\",\\\"B2\\\":\\\"台式机\\\"}]\"}");
        // Through the API this NOUN search answers with errorCode 1002, while the direct calls
        // below return hits.
        assertTrue(Script.last("api ainm/retrieval {\"query\":\"电脑\",\"knowledgeIds\":[8101],\"searchMode\":\"NOUN\",\"topK\":3}").contains("\"errorCode\":\"1002\""));
        List<Long> ids = List.of(8101L);
        // Searching the synonym itself in SYN mode finds it, and the same query in SUB mode
        // returns the subset 游戏本 of that noun.
        assertEquals(List.of("SYN:手提电脑"), terms(nm.retrieval("手提电脑", ids, "SYN", 1, null, false, null)));
        assertEquals(List.of("SUB:游戏本"), terms(nm.retrieval("手提电脑", ids, "SUB", 1, null, false, null)));
        // In NOUN mode, 游戏本电脑 hits the subset, and the hit's extend content names the noun 笔记本电脑
        // it belongs to.
        List<VectorResult> noun = nm.retrieval("游戏本电脑", ids, "NOUN", 5, null, false, null);
        assertEquals(List.of("SUB:游戏本"), terms(noun));
        assertEquals("笔记本电脑", noun.get(0).getChunk().getExtendContent());
        // Each map names a library under k and, optionally, group numbers under g; here only group
        // it of 8101 is searched.
        assertEquals(List.of("SUB:游戏本"), terms(nm.retrievalWithGroups("电脑", List.of(Map.of("k", 8101L, "g", new String[]{"it"})), "SUB", 5, null, false, null)));
        Script.run("design nm8102 KMModel 名词", "design nm8102_group BaseFormModel 分组",
                "data aikm_nounknl_manager {\"id\":8102,\"number\":\"nm8102\",\"name\":\"名词库\",\"enable\":\"1\",\"nounentityid\":\"nm8102\",\"kmgroupentityid\":\"nm8102_group\"}",
                "data bos_knl_kmconfig {\"kmformid\":\"nm8102\",\"vector\":true,\"modeltype\":\"local\"}",
                "api ainmins/newnoun {\"repoId\":8102,\"groupNumber\":\"pc\",\"content\":\"[{\\\"A1\\\":\\\"名词\\\"},{\\\"A2\\\":\\\"平板电脑\\\"}]\"}");
        // Library 8102 is searched whole, with no g. Group hidden of 8101 adds nothing for user 1,
        // so only 平板电脑 from 8102 comes back.
        assertEquals(List.of("SYN:平板电脑"), terms(nm.retrievalWithGroups("电脑", List.of(Map.of("k", 8102L), Map.of("k", 8101L, "g", new String[]{"hidden"})), "SYN", 5, null, false, null)));
        // As user 99, whom the hidden group's condition names, its synonym 台式机 is found.
        Script.run("user 99");
        try {
            assertEquals("SYN:台式机", terms(nm.retrieval("台式机", ids, "SYN", 1, null, false, null)).get(0));
        } finally {
            Script.run("user 1 admin");
        }
        // Back as user 1, a NOUN search for 台式电脑 returns nothing from the hidden group.
        assertTrue(nm.retrieval("台式电脑", ids, "NOUN", 5, null, false, null).stream().noneMatch(h -> h.getChunk().getContent().contains("台式")));
    }
}
