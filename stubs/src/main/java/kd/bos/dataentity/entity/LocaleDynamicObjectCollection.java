/* Stand-in of the platform's per-language rows of a multi-language field (localeid, value). */
package kd.bos.dataentity.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class LocaleDynamicObjectCollection extends DynamicObjectCollection {
    public LocaleDynamicObjectCollection(Map<String, String> texts) {
        super(new DynamicObjectType("locale"), null);
        texts.forEach((lang, text) -> {
            DynamicObject row = addNew();
            row.set("localeid", lang);
            row.set("value", text);
        });
    }
}
