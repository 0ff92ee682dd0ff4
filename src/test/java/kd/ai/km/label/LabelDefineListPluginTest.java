/*
 * Runs the AI creation panel of the label definition list. newbyai shows a custom control panel,
 * the chat, doCopy and doOk events go through that panel, and doOk saves a new label and closes
 * the panel.
 */
package kd.ai.km.label;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Script;

class LabelDefineListPluginTest {
    @Test
    void theAssistantPanelChatCopyOkAndClose() {
        List<String> out = Script.run("user 1", "open aikm_labeldefine", "op newbyai", "custom customcontrolap chat {\"id\":\"t950\",\"skillId\":7,\"input\":\"Region 区域\"}",
                "custom customcontrolap doCopy {\"chatTraceId\":\"t950\"}", "custom customcontrolap doOk {\"chatTraceId\":\"t950\"}",
                "query aikm_labeldefine number,name,type,status,enable {\"name\":\"Region\"}", "op newbyai", "close");
        // The panel's page id is the third space-separated token of the show line, and later
        // expected lines reuse it.
        String page = out.get(1).split(" ")[2];
        assertTrue(out.get(1).startsWith("panel: show " + page + " customcontrolap toolbarap true null ") && out.get(1).endsWith(" [PROCESS 2299506351140784128]"), out.get(1));
        // doCopy sends the chat content back with the page id. doOk turns the input into a text
        // label named Region, with number region, status A, enabled.
        assertEquals(List.of("panel: chat t950 Region 区域",
                "action: copyLocal {\"data\":{\"content\":\"Region 区域\"},\"pageId\":\"" + page + "\"}", "success: 保存成功。", "panel: close " + page + " customcontrolap",
                "result: [{\"number\":\"region\",\"name\":\"Region\",\"type\":\"text\",\"status\":\"A\",\"enable\":\"1\"}]"), out.subList(2, 7));
        // After newbyai reopens the panel, closing the list reports the panel closed on the same
        // page id.
        assertEquals(List.of("panel: close " + page + " customcontrolap"), out.subList(8, 9));
    }
}
