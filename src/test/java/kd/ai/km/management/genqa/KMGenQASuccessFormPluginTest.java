/*
 * Checks the QA generation success form. It fills its fields from the parameters it is opened
 * with. Its view button either switches an open base list to the QA tab or opens that list with
 * showQAList.
 */
package kd.ai.km.management.genqa;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Script;

class KMGenQASuccessFormPluginTest {
    @Test
    void fieldsFromParametersAndTheViewButtonSwitchesOrOpensTheQaList() {
        // Opened without parameters, the form only tips that no generation info was received.
        List<String> out = Script.run("user 1", "design aikm_k880 KMModel K", "open aikm_genqa_success", "open aikm_k880",
                "open aikm_genqa_success from=current qaCount=12 knlNames=[\"采购管理办法.docx\",\"供应商准入规范.pdf\",\"招标流程说明.txt\"] questionType=事实 "
                        + "contentFormat=文本 kmEntityNumber=aikm_k880", "dump", "click btnok", "dump");
        // Three file names shorten to the first two joined by 、 followed by "…等3个文档". The replace
        // drops the dump line's first two tokens.
        assertEquals(List.of("tip: 未获取到生成信息。", "{\"qacount\":12,\"knlname\":\"采购管理办法.docx、供应商准入规范.pdf…等3个文档\","
                        + "\"questiontype\":\"事实\",\"contentformat\":\"文本\"}", "dump: controls {tabap=tabqa}"),
                List.of(out.get(2), out.get(5).replaceAll("^\\S+ \\S+ ", ""), out.get(7)));
        // When the base's list was open before the manager, OK switches that list to tabqa. From a
        // freshly opened manager list, it opens the list with showQAList "true". Without
        // kmEntityNumber, it tips that no base info was received.
        assertEquals(List.of("show: aikm_k880 list {}", "show: aikm_knl_manager list {}",
                        "show: aikm_genqa_success {\"qaCount\":3,\"kmEntityNumber\":\"aikm_k880\"}", "dump: controls {tabap=tabqa}",
                        "show: aikm_knl_manager list {}", "show: aikm_genqa_success {\"qaCount\":3,\"kmEntityNumber\":\"aikm_k880\"}",
                        "show: aikm_k880 list {\"showQAList\":\"true\"}", "show: aikm_genqa_success {\"qaCount\":3}", "tip: 未获取到知识库信息。"),
                Script.run("open aikm_k880", "open aikm_knl_manager from=current", "open aikm_genqa_success from=current qaCount=3 kmEntityNumber=aikm_k880", "click btnok",
                        "dump", "open aikm_knl_manager", "open aikm_genqa_success from=current qaCount=3 kmEntityNumber=aikm_k880", "click btnok",
                        "open aikm_genqa_success from=current qaCount=3", "click btnok").stream().filter(l -> !l.startsWith("dump: aikm_k880")
                        && !l.startsWith("dump: node")).toList());
    }
}
