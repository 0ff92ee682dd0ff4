/*
 * Exercises the repository scheme form. Choosing a parser, OCR and an embedding model fills
 * derived fields, and saving checks the QA scope, the chunk size against the model's maxtoken, the
 * related-question limit, the retrieval strategy, the availability of full-text search and a
 * vector store, and the vector service.
 */
package kd.ai.km.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Script;

class RepoSchemeFormPluginTest {
    @Test
    void parsersCardsModelMaxqAndEverySaveRefusal() {
        // Model 861 has an embedding config and maxtoken 512, while model 862 has none. The
        // parameter row gives indexspan 300.
        List<String> out = Script.run("user 1", "data aicc_docparser {\"number\":\"PDFX\",\"name\":\"版式\"}",
                "data gai_model {\"id\":861,\"number\":\"bge\",\"name\":\"BGE\",\"maxtoken\":512,\"embeddingconfig\":1}",
                "data gai_model {\"id\":862,\"number\":\"raw\",\"name\":\"无向量\",\"maxtoken\":512}",
                "data bos_appparam {\"id\":863,\"appid\":\"3ACHGCGWU9MJ\",\"orgid\":100000,\"viewtype\":\"15\",\"params\":{\"indexspan\":300}}",
                "open aikm_repo_scheme", "item tblnew", "set name 通用方案", "set fileanalysis PDFX", "set enableocr true", "rowclick entryentity 1",
                "f7 modeltype 862", "f7 modeltype 861", "set enableindex true", "set chunksize 1000", "dump");
        String dump = out.get(8);
        // After 861 is picked, the index method takes its number bge, the strategy reads pson,
        // maxq reads 4.0, and the dump holds imageap twice.
        assertTrue(dump.contains("\"indexmethod\":\"bge\"") && dump.contains("\"maxq\":4.0") && dump.contains("\"devidestrategy\":\"pson\"")
                && dump.contains("\"modeltype_id\":861") && dump.split("imageap").length == 3, dump);
        assertEquals(List.of("dump: enable {maxq=true} visible {level=false}",
                "dump: controls {fileanalysis=[PDFX 版式], entryentity=[1]}"), out.subList(9, 11));
        // Saves are refused until the values fit: chunksize 1000 exceeds maxtoken 512, maxq 3
        // exceeds 2, maxq 0 is refused, and es on gives the full-text refusal twice. The stored
        // row keeps q, chunksize 400 and maxq 2.
        assertEquals(List.of("tip: QA向量范围至少选择一个。", "tip: 分块长度不能超过向量模型的维度，请检查。维度:512", "tip: 关联问题上限不能超过2，请检查。",
                "tip: 关联问题不能为0，请检查。", "tip: 检索策略至少选择一个。", "tip: 当前系统未配置全文检索，请检查。",
                "tip: 当前系统未配置全文检索，请检查。", "tip: 请选择向量服务。", "success: 操作成功", "result: [{\"q\":true,\"chunksize\":400,\"maxq\":2}]"),
                Script.run("op save", "set q true", "set vector true", "rowclick entryentity 0", "op save", "set chunksize 400", "set maxq 3", "op save",
                        "set maxq 0", "op save", "set maxq 2", "set vector false", "op save", "set es true", "op save", "set vector true",
                        "set indexmethod \"\"", "op save", "set indexmethod bge", "set es false", "op save",
                        "query aikm_repo_scheme q,chunksize,maxq {\"indexmethod\":\"bge\"}"));
        // With host.vectorstore.vector set to false, the save is refused for lack of a vector
        // store. The finally block clears the property so that later saves and tests do not see
        // it.
        System.setProperty("host.vectorstore.vector", "false");
        try {
            assertEquals("tip: 当前系统未配置向量库，请检查。", Script.last("op save"));
        } finally {
            System.clearProperty("host.vectorstore.vector");
        }
        // Clearing modeltype brings back the vector service refusal.
        assertEquals("tip: 请选择向量服务。", Script.last("set modeltype", "op save"));
    }
}
