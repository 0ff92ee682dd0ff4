/* Stand-in of the platform's multi-language property of a dynamic type. */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicLocaleProperty extends DynamicProperty {
    public DynamicLocaleProperty(String name) {
        super(name, "multilang");
    }
}
