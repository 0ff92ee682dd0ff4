/* Stand-in of the platform's parent property of a tree base data. */
package kd.bos.entity.property;

public class ParentBasedataProp extends BasedataProp {
    public ParentBasedataProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }

    public String getLongNumberDLM() {
        return ".";
    }
}
