/*
 * A column the upgrade task adds: its name, its definition (type, default and constraint) and the
 * kind of table it goes to.
 */
package kd.ai.km.service;

public class DBField {
    private final String fieldName;
    private final String fieldConstraint;
    private final DBFieldType fieldType;

    public DBField(String fieldName, String fieldConstraint, DBFieldType fieldType) {
        this.fieldName = fieldName;
        this.fieldConstraint = fieldConstraint;
        this.fieldType = fieldType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFieldConstraint() {
        return fieldConstraint;
    }

    public DBFieldType getFieldType() {
        return fieldType;
    }
}
