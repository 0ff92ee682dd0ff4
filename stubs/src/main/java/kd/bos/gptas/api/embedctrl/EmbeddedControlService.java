/* Stand-in of the platform's embedded AI assistant service: an assistant can't be had here, so it
 * records the panels shown and closed (printed as "panel:" lines), keeps what chat receives under
 * the session id it is given, and getChatData answers from that input: a type "1" entry with the
 * text and a type "2" entry whose promptOutput tags are the input's words, each a text label. */
package kd.bos.gptas.api.embedctrl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IFormView;
import kd.bos.gptas.api.embedctrl.dto.ShowStyle;
import kd.bos.gptas.api.embedctrl.dto.user.AgentParameter;
import kd.bos.host.Views;

public class EmbeddedControlService {
    private static final Map<String, ShowStyle> PANELS = new ConcurrentHashMap<>();
    private static final Map<String, String> CHATS = new ConcurrentHashMap<>();

    public static EmbeddedControlService create() {
        return new EmbeddedControlService();
    }

    public void show(IFormView view, AgentParameter parameter, ShowStyle style) {
        PANELS.put(view.getPageId() + " " + style.getControlKey(), style);
        Views.print("panel", "show " + view.getPageId() + " " + style + " " + parameter);
    }

    public void close(IFormView view, String controlKey) {
        if (PANELS.remove(view.getPageId() + " " + controlKey) != null) {
            Views.print("panel", "close " + view.getPageId() + " " + controlKey);
        }
    }

    public void chat(String sessionId, Long skillId, String input, Map<String, String> params) {
        CHATS.put(sessionId, input);
        Views.print("panel", "chat " + sessionId + " " + input);
    }

    /** The answer to the chat of that session; none without one. */
    public String getChatData(String chatTraceId) {
        String input = CHATS.get(chatTraceId);
        JSONArray answer = new JSONArray();
        if (input == null) {
            return answer.toJSONString();
        }
        JSONArray tags = new JSONArray();
        for (String word : input.trim().split("\\s+")) {
            tags.add(new JSONObject(true).fluentPut("name", word).fluentPut("number", word.toLowerCase()).fluentPut("type", "text"));
        }
        JSONObject data = new JSONObject().fluentPut("promptOutput", new JSONObject().fluentPut("tags", tags).toJSONString());
        answer.add(new JSONObject().fluentPut("type", "1").fluentPut("contentTag", input));
        answer.add(new JSONObject().fluentPut("type", "2").fluentPut("contentTag", new JSONObject().fluentPut("data", data).toJSONString()));
        return JSON.toJSONString(answer);
    }
}
