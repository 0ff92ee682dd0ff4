/* Stand-in of the platform's multi-language text property; its length limit is the platform's default of 200. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MuliLangTextProp extends DynamicProperty {
    public MuliLangTextProp(String name) {
        super(name, "multilang");
    }

    public int getMaxLenth() {
        return 200;
    }
}
