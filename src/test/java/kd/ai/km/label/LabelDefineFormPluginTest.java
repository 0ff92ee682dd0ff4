/*
 * Checks two rules. A scheme's label picker excludes labels the scheme already holds, and a
 * definition number must start with a letter and hold only letters and digits, being stored
 * lowercased.
 */
package kd.ai.km.label;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Script;

class LabelDefineFormPluginTest {
    @Test
    void schemePickerLeavesOutChosenLabelsAndDefinitionNumbersAreLoweredAndChecked() {
        LabelConfigFormPluginTest.seed(940);
        List<String> out = Script.run("open aikm_labelscheme pk=907", "entry entryentity add", "f7 label 902", "f7 label 901", "dump",
                "open aikm_labeldefine", "item tblnew", "set name 部门", "set type text", "set number 1abc", "op save", "set number a-b", "op save",
                "set number DeptNo", "op save", "query aikm_labeldefine number,type {\"number\":\"deptno\"}");
        // Scheme 907 already holds owner and level, so both pickers on the new row exclude them;
        // the second pick replaces 902 with 901 on that row.
        assertEquals(List.of("f7: aikm_labeldefine [number not in [owner, level]]", "f7: aikm_labeldefine [number not in [owner, level]]"), out.subList(1, 3));
        assertTrue(out.get(3).matches(".*\"label_id\":902}.*\"label_id\":903}.*\"label_id\":901}].*"), out.get(3));
        String refused = "编码录入不符合规范：仅支持输入英文字母和数字，且必须以英文字母开头。";
        // 1abc starts with a digit and a-b holds a hyphen, so each gives a tip and a save error.
        // DeptNo passes and is stored as deptno.
        assertEquals(List.of("tip: " + refused, "error: " + refused, "tip: " + refused, "error: " + refused, "success: 操作成功",
                "result: [{\"number\":\"deptno\",\"type\":\"text\"}]"), out.subList(6, 12));
    }
}
