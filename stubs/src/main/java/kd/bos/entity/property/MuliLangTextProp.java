/* Stand-in of the platform's multi-language text property; its length limit is the platform's default of 200. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;

public class MuliLangTextProp extends DynamicLocaleProperty {
    public MuliLangTextProp(String name) {
        super(name);
    }

    public int getMaxLenth() {
        return 200;
    }
}
