/*
 * Checks how label values are validated and converted according to each label's type. The first
 * test types a default into a row for each type, overwriting some, and sees which text each row
 * keeps. The second submits a datetime label and a date label, batch edits two records and queries
 * what was stored.
 */
package kd.ai.km.label;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Script;

class LabelTypeEnumTest {
    @Test
    void aDefaultInvalidForItsTypeBecomesTheTypesDefault() {
        LabelConfigFormPluginTest.seed(960);
        // After a focus command, row indices count from the first added row, so 1 is start
        // (datetime), 2 is level (integer) and 3 is amount (number). Their first values are
        // overwritten before the dump.
        String dump = Script.last("entry entryentity add", "f7 label 901", "set defaultvalue 2024-13-01", "entry entryentity add", "f7 label 905",
                "set defaultvalue 2024-05-01", "entry entryentity add", "f7 label 903", "set defaultvalue 1.5", "entry entryentity add", "f7 label 904",
                "set defaultvalue 3.", "entry entryentity add", "f7 label 906", "set defaultvalue yes",
                "entry entryentity focus 1", "set defaultvalue \"2024-05-01 08:30:00\"", "entry entryentity focus 2", "set defaultvalue +7",
                "entry entryentity focus 3", "set defaultvalue -3.25", "dump");
        // Generated ids, two flags and nested label objects are stripped before the tail is
        // compared. 2024-13-01 is not a valid date, so due keeps an empty default, while +7, -3.25
        // and yes stay exactly as typed.
        assertTrue(dump.replaceAll("\"id\":\\d+,|,\"canedit\":false,\"issave\":false|\"label\":\\{[^}]*},", "").endsWith("\"entryentity\":[{\"defaultvalue\":\"\",\"label_id\":901},"
                + "{\"defaultvalue\":\"2024-05-01 08:30:00\",\"label_id\":905},{\"defaultvalue\":\"+7\",\"label_id\":903},{\"defaultvalue\":\"-3.25\",\"label_id\":904},"
                + "{\"defaultvalue\":\"yes\",\"label_id\":906}]}"), dump);
    }

    @Test
    void datesAreConvertedAndFormattedAndAnUnreadableOneLeavesEachRecordsValue() throws Exception {
        LabelConfigFormPluginTest.seed(970);
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        List<String> out = Script.run("entry entryentity add", "f7 label 905", "entry entryentity add", "f7 label 901", "op submit", "close",
                "data aikm_k970 {\"id\":971,\"lbl_start\":\"2024-05-01 08:30:00\",\"lbl_due\":\"2024-05-01\"}",
                "data aikm_k970 {\"id\":972,\"lbl_start\":\"2024-05-01 08:30:00\",\"lbl_due\":\"2024-05-02\"}",
                "open aikm_labelvalue_batchedit editformid=aikm_k970 selectids=\"[971,972]\"", "dump", "set value \"2024-06-01 09:00:00\" 0", "set value 2024-06 1", "op dook",
                "query aikm_k970 lbl_start,lbl_due");
        // The two records share their start value but differ in due, so the dump shows start's
        // common value and an empty value for due.
        assertTrue(out.get(7).matches(".*\"value\":\"2024-05-01 08:30:00\",.*\"label_id\":905},\\{[^{]*\"value\":\"\",.*\"label_id\":901}]}"), out.get(7));
        // Times are parsed in the JVM default zone and compared as epoch milliseconds.
        long start = time.parse("2024-06-01 09:00:00").getTime();
        // The new start reaches both records. "2024-06" is not a readable date for due, so each
        // record keeps its own due at midnight.
        assertEquals("result: [{\"lbl_start\":" + start + ",\"lbl_due\":" + time.parse("2024-05-01 00:00:00").getTime() + "},{\"lbl_start\":" + start
                + ",\"lbl_due\":" + time.parse("2024-05-02 00:00:00").getTime() + "}]", out.get(out.size() - 1));
    }
}
