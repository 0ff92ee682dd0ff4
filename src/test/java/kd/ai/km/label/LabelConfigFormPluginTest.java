/*
 * Drives the label configuration form through scripted UI commands and compares the recorded
 * output lines with expected text. seed builds a knowledge base with two records, six label
 * definitions of different types and two schemes, then opens that base's label form from the
 * manager list; the other label test classes call it to start from the same form. The test picks
 * labels, sets a date default through its picker, adds rows by scheme, submits, reopens and
 * deletes rows.
 */
package kd.ai.km.label;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Script;

class LabelConfigFormPluginTest {
    /** A base "kN" with records N+1 and N+2, labels of every type and a scheme of owner and level. */
    static void seed(int n) {
        // The keys come from n, so seed(910) designs aikm_k910 and aikm_k910_group, while the
        // label and scheme ids 901 to 908 stay the same for every n.
        String k = "aikm_k" + n;
        // Scheme 907 is enabled and holds owner and level, while 908 is disabled and holds amount,
        // so a picker filtered on enable = 1 can offer only 907.
        Script.run("user 1", "design " + k + " KMModel K", "design " + k + "_group BaseFormModel G",
                "data aikm_knl_manager {\"id\":" + n + ",\"number\":\"k" + n + "\",\"name\":\"库\",\"enable\":\"1\",\"kmentityid\":\"" + k + "\"}",
                "data " + k + " {\"id\":" + (n + 1) + ",\"name\":\"手册\"}", "data " + k + " {\"id\":" + (n + 2) + ",\"name\":\"制度\"}",
                "data aikm_labeldefine {\"id\":901,\"number\":\"due\",\"name\":\"到期日\",\"type\":\"date\"}",
                "data aikm_labeldefine {\"id\":902,\"number\":\"owner\",\"name\":\"负责人\",\"type\":\"text\"}",
                "data aikm_labeldefine {\"id\":903,\"number\":\"level\",\"name\":\"级别\",\"type\":\"integer\"}",
                "data aikm_labeldefine {\"id\":904,\"number\":\"amount\",\"name\":\"金额\",\"type\":\"number\"}",
                "data aikm_labeldefine {\"id\":905,\"number\":\"start\",\"name\":\"开始\",\"type\":\"datetime\"}",
                "data aikm_labeldefine {\"id\":906,\"number\":\"top\",\"name\":\"置顶\",\"type\":\"bool\"}",
                "data aikm_labelscheme {\"id\":907,\"number\":\"s2\",\"name\":\"方案\",\"status\":\"C\",\"enable\":\"1\",\"entryentity\":[{\"label_id\":902},{\"label_id\":903}]}",
                "data aikm_labelscheme {\"id\":908,\"number\":\"s3\",\"name\":\"停用\",\"status\":\"C\",\"enable\":\"0\",\"entryentity\":[{\"label_id\":904}]}",
                "open aikm_knl_manager", "focus " + n, "click btn_label");
    }

    @Test
    void pickerDefaultsSchemeDeleteAndSubmit() {
        seed(910);
        // The trailing 2 in "set defaultvalue abc 2" names a row, here the level row that the
        // scheme adds after due and owner.
        List<String> out = Script.run("entry entryentity add", "f7 label 901", "entry entryentity add", "f7 label 901", "f7 label 902",
                "entry entryentity focus 0", "click defaultvalue", "set value 2024-05-01", "op dook", "close",
                "op addbyscheme", "select 907 908", "click btnok", "set defaultvalue abc 2", "dump", "op submit", "close", "click btn_label",
                "entry entryentity focus 1", "op deleteentry", "confirm no", "entry entryentity add", "op deleteentry", "entry entryentity focus 1",
                "op deleteentry", "confirm yes", "dump");
        // Once due is picked, each later label picker excludes it. The scheme picker is filtered
        // to status C and enable 1 and returns only scheme 907.
        assertEquals(List.of("f7: aikm_labeldefine []", "f7: aikm_labeldefine [number not in [due]]", "f7: aikm_labeldefine [number not in [due]]",
                "show: aikm_labelvalue_date {\"labelvalue\":\"\"}", "return: \"2024-05-01\"", "show: aikm_labelscheme list {} [status = C, enable = 1]",
                "return: [{\"name\":\"方案\",\"number\":\"s2\",\"primaryKeyValue\":907}]"), out.subList(0, 7));
        // The dump keeps the date default and lists due, owner and then level, and the level row
        // shows "0" after the text abc was set on it.
        assertTrue(out.get(7).matches(".*\"defaultvalue\":\"2024-05-01\".*\"label_id\":901.*\"label_id\":902.*\"defaultvalue\":\"0\".*\"label_id\":903}]}"), out.get(7));
        // Generated pk values are stripped. Only two confirms appear for three deletes, because
        // the empty row that was just added is removed without one.
        assertEquals(List.of("success: 操作成功", "return: \"dook\"", "show: aikm_labelconfig {}", "confirm: 标签可能已使用，请确认是否删除？",
                "confirm: 标签可能已使用，请确认是否删除？"), out.subList(8, 13).stream().map(l -> l.replaceAll(" pk=\\d+", "")).toList());
        // Answering yes removed the owner row that the earlier "no" had kept, leaving due and
        // level.
        assertTrue(out.get(13).matches(".*\"label_id\":901.*\"label_id\":903}]}") && !out.get(13).contains("902"), out.get(13));
    }
}
