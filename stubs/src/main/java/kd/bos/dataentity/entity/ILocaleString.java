/* Stand-in of the platform's multi-language text: texts by language id, one current language. */
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
    String CURRENT = "zh_CN";

    default String getLocaleValue() {
        return get(CURRENT);
    }
}
