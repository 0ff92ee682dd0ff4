/*
 * Checks what submitting a label configuration writes into a knowledge base: one field and one
 * list column per configured label, with the configured defaults on new records. configure, which
 * the batch-edit tests reuse, seeds a base and submits the due and top labels. The first test then
 * deletes rows and resubmits, to see fields hidden and columns dropped. The second submits two
 * stored configurations at once from the list.
 */
package kd.ai.km.label;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Script;

class LabelConfigSubmitOpPluginTest {
    /** Configures base N's labels: due (default 2024-05-01) and top (default TRUE), submitted. */
    static void configure(int n) {
        LabelConfigFormPluginTest.seed(n);
        Script.run("entry entryentity add", "f7 label 901", "set defaultvalue 2024-05-01", "entry entryentity add", "f7 label 906",
                "set defaultvalue TRUE", "op submit", "close");
    }

    @Test
    void submitsWriteTheLabelPanelFieldsColumnsAndDefaultsIntoTheBase() throws Exception {
        configure(920);
        List<String> out = Script.run("open aikm_k920", "dump", "item tblnew", "dump", "close", "close", "open aikm_knl_manager", "focus 920", "click btn_label",
                "entry entryentity focus 1", "op deleteentry", "confirm yes", "op submit", "close", "open aikm_k920", "dump", "close",
                "open aikm_knl_manager", "focus 920", "click btn_label", "op deleteentry", "confirm yes", "op submit", "close", "open aikm_k920 pk=921", "dump");
        // Defaults are compared as epoch milliseconds, so the date is parsed with SimpleDateFormat
        // in the JVM's default time zone; lbl_top carries the boolean default true.
        String defaults = "{\"lbl_due\":" + new SimpleDateFormat("yyyy-MM-dd").parse("2024-05-01").getTime() + ",\"lbl_top\":true,";
        // Two dumps of the base must carry the defaults, and the list shows one column per label,
        // named listlbl_ plus the field key.
        assertEquals(List.of(true, "dump: controls {billlistap=[listlbl_lbl_due, listlbl_lbl_top]}", true),
                List.of(out.get(1).contains(defaults), out.get(2), out.get(5).contains(defaults)));
        // After the top row is deleted and the form resubmitted, lbl_top is hidden and only the
        // due column stays in the list.
        assertEquals(List.of("dump: enable {} visible {lbl_top=false}", "dump: controls {billlistap=[listlbl_lbl_due]}"), out.subList(13, 15));
        // With no labels left, the label panel labelap and both label fields are hidden on record
        // 921.
        assertEquals("dump: enable {} visible {labelap=false, lbl_due=false, lbl_top=false}", out.get(out.size() - 1));
    }

    @Test
    void aBatchSubmitBindsEachConfigurationToItsOwnBase() {
        LabelConfigFormPluginTest.seed(940);
        // The two configurations are written directly as data, each naming a different base in
        // knl, and are submitted together from the list view.
        List<String> out = Script.run("close", "design aikm_k945 KMModel K",
                "data aikm_labelconfig {\"id\":946,\"knl\":\"aikm_k940\",\"entryentity\":[{\"label_id\":901}]}",
                "data aikm_labelconfig {\"id\":947,\"knl\":\"aikm_k945\",\"entryentity\":[{\"label_id\":902}]}",
                "open aikm_labelconfig", "select 946 947", "op submit", "open aikm_k940", "dump", "close", "open aikm_k945", "dump");
        // Only outcome and control lines are kept. Each base lists exactly the column of its own
        // configuration's label.
        assertEquals(List.of("success: 操作成功", "dump: controls {billlistap=[listlbl_lbl_due]}", "dump: controls {billlistap=[listlbl_lbl_owner]}"),
                out.stream().filter(l -> l.startsWith("success") || l.startsWith("error") || l.startsWith("dump: controls")).toList());
    }
}
