/*
 * Tests the batch value form on records of a base configured with the due and top labels. It opens
 * one row per configured label and shows a value only where all selected records agree. On dook it
 * writes the values that were set to every selected record.
 */
package kd.ai.km.label;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Script;

class LabelValueBatchEditFormPluginTest {
    @Test
    void rowsPerLabelWithCommonValuesAndOkWritesBothRecords() throws Exception {
        LabelConfigSubmitOpPluginTest.configure(930);
        // Both records have top true but different due dates, so only top shows a common value.
        List<String> out = Script.run("data aikm_k930 {\"id\":931,\"name\":\"手册\",\"lbl_due\":\"2024-05-01\",\"lbl_top\":true}",
                "data aikm_k930 {\"id\":932,\"name\":\"制度\",\"lbl_due\":\"2024-06-01\",\"lbl_top\":true}",
                "open aikm_labelvalue_batchedit editformid=aikm_k930 selectids=\"[931,932]\"", "dump", "entry entryentity focus 0", "click value",
                "set value 2024-07-01", "op dook", "close", "set value 0 1", "op dook", "query aikm_k930 id,lbl_due,lbl_top");
        // Page suffixes, ids and label objects are stripped. Clicking value on the due row opens
        // the date picker with an empty value, and the picker's return fills the row.
        assertEquals(List.of("show: aikm_labelvalue_batchedit {\"editformid\":\"aikm_k930\",\"selectids\":\"[931,932]\"}",
                "dump: aikm_labelvalue_batchedit {\"entryentity\":[{\"value\":\"\",\"label_id\":901},{\"value\":\"true\",\"label_id\":906}]}",
                "show: aikm_labelvalue_date {\"labelvalue\":\"\"}", "return: \"2024-07-01\"", "return: \"dook\""),
                out.subList(2, 7).stream().map(l -> l.replaceAll("#\\d+|\"id\":\\d+,|\"label\":\\{[^}]*},", "")).toList());
        long due = new SimpleDateFormat("yyyy-MM-dd").parse("2024-07-01").getTime();
        // Setting the top row to "0" stores false. Both records get the new due date, compared as
        // epoch milliseconds in the JVM default zone.
        assertEquals("result: [{\"id\":931,\"lbl_due\":" + due + ",\"lbl_top\":false},{\"id\":932,\"lbl_due\":" + due + ",\"lbl_top\":false}]", out.get(7));
    }

    @Test
    void aRecordWithoutTheValueDisagreesAndKeepsItsEmptyValue() {
        LabelConfigSubmitOpPluginTest.configure(935);
        // Record 936 has no label values, while 937 and 938 agree, so due still shows empty.
        List<String> out = Script.run("data aikm_k935 {\"id\":936,\"name\":\"手册\"}",
                "data aikm_k935 {\"id\":937,\"name\":\"制度\",\"lbl_due\":\"2024-06-01\",\"lbl_top\":true}",
                "data aikm_k935 {\"id\":938,\"name\":\"规范\",\"lbl_due\":\"2024-06-01\",\"lbl_top\":true}",
                "open aikm_labelvalue_batchedit editformid=aikm_k935 selectids=\"[936,937,938]\"", "dump", "op dook", "query aikm_k935 id,lbl_due {\"id\":936}");
        String dump = out.get(4).replaceAll("\"id\":\\d+,|\"label\":\\{[^}]*},", "");
        assertTrue(dump.contains("{\"value\":\"\",\"label_id\":901}"), dump);
        // A dook with the due row left empty leaves 936 without an lbl_due value.
        assertEquals("result: [{\"id\":936}]", out.get(out.size() - 1));
    }
}
