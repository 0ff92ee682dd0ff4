/*
 * Opens aikm_segment_relation with a parent segment, child segments and a focus sequence, then
 * checks the rows it builds. There is one selectedrowentry row for the parent and one
 * subsegmententry row per child. focusseq 1 selects child row 1, while an empty child list with
 * focusseq -1 builds no child rows and selects nothing.
 */
package kd.ai.km.tpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Script;

class SegmentRelationFormPluginTest {
    @Test
    void rowsFromParametersAndTheFocusedRowSelected() {
        List<String> out = Script.run("open aikm_segment_relation parentsegment=501 subsegments=[502,503,504] focusseq=1", "dump",
                "open aikm_segment_relation parentsegment=501 subsegments=[] focusseq=-1", "dump");
        assertEquals(List.of("{\"selectedrowentry\":[{\"fathersegment\":501}],\"subsegmententry\":[{\"sonsegment\":502},{\"sonsegment\":503},{\"sonsegment\":504}]}",
                "dump: controls {subsegmententry=[1]}", "{\"selectedrowentry\":[{\"fathersegment\":501}]}"),
                List.of(out.get(1).replaceAll("^\\S+ \\S+ |\"id\":\\d+,", ""), out.get(2), out.get(4).replaceAll("^\\S+ \\S+ |\"id\":\\d+,", "")));
        // Five lines means the second opening printed no selection line.
        assertEquals(5, out.size());
    }
}
