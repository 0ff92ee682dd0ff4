/*
 * Checks that the aikm/getlist endpoint lists user 1 the seeded knowledge base with its group
 * number, answers error code 1002 to user 71, and succeeds for user 72 once a perm_grant row on
 * aikm_knl_manager names that user. Rows are seeded with Script commands, and each reply is parsed
 * from a line beginning "result: ".
 */
package kd.ai.km.openapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Script;

class AIKMAPIServiceTest {
    private static JSONObject result(String line) {
        // Cuts the fixed "result: " prefix by its length and parses the rest as JSON.
        return JSON.parseObject(line.substring("result: ".length()));
    }

    @Test
    void getListNeedsTheViewRight() {
        Script.run("user 1",
                "data aikm_knl_group {\"id\":301,\"number\":\"grp\",\"name\":\"Group\"}",
                "data aikm_knl_manager {\"id\":300,\"number\":\"a1kb\",\"name\":\"KB\",\"group\":301,\"enable\":\"1\"}");
        JSONObject admin = result(Script.last("user 1", "api aikm/getlist {}"));
        assertTrue(admin.getBooleanValue("status"));
        assertTrue(admin.getJSONArray("data").stream().map(JSONObject.class::cast)
                .anyMatch(m -> "a1kb".equals(m.getString("number")) && "grp".equals(m.getString("group_number"))));

        assertEquals("1002", result(Script.last("user 71", "api aikm/getlist {}")).getString("errorCode"));

        // The grant is written as user 1, and only then does the script switch to user 72 to
        // repeat the call.
        JSONObject granted = result(Script.last("user 1",
                "data perm_grant {\"user\":72,\"entitynum\":\"aikm_knl_manager\",\"permitem\":\"47150e89000000ac\"}",
                "user 72", "api aikm/getlist {}"));
        assertTrue(granted.getBooleanValue("status"));
        // Switches the Script session back to user 1, so a later test does not start as user 72.
        Script.run("user 1");
    }
}
