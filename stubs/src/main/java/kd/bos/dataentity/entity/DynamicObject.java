/* Stand-in of the platform's dynamic object: open named values over a type. A base data property
 * x keeps the referenced object in x and its id in x_id; x is read from the data store by that id
 * when no object was set, and an object without a primary key leaves x empty. Entries are
 * DynamicObjectCollections created on first use. A check box reads as the string "1" or "0". */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.DataStore;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private DynamicObject parent;
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType("") : type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public DynamicObject getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperties().containsKey(name);
    }

    /**
     * An undefined name reads as null here, or as whatever set stored under it; the platform
     * throws for a property its type does not define.
     */
    public Object get(String name) {
        IDataEntityProperty p = type.getProperty(name);
        if (p instanceof BasedataProp) {
            Object v = values.get(name);
            if (v != null) {
                return v;
            }
            Object id = values.get(name + "_id");
            return id == null || "0".equals(id.toString()) ? null
                    : DataStore.loadById(((BasedataProp) p).getBaseEntityId(), id);
        }
        if (p instanceof EntryProp) {
            return getDynamicObjectCollection(name);
        }
        if (!values.containsKey(name) && name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            Object ref = values.get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : 0L;
        }
        int dot = name.indexOf('.');
        if (dot > 0 && !values.containsKey(name)) {
            if ("id".equals(name.substring(dot + 1)) && type.getProperty(name.substring(0, dot)) instanceof BasedataProp) {
                return get(name.substring(0, dot) + "_id");
            }
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        return values.get(name);
    }

    /**
     * Any name is stored here, whether the type defines it or not; the platform throws for a
     * property the type lacks.
     */
    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperty(name);
        if (p instanceof BasedataProp) {
            Object id = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
            if (value instanceof DynamicObject && id != null && !"0".equals(id.toString())) {
                values.put(name, value);
                values.put(name + "_id", id);
            } else {
                values.remove(name);
                values.put(name + "_id", id == null || id.toString().isEmpty() ? 0L : id);
            }
            return;
        }
        if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            values.remove(name.substring(0, name.length() - 3));
        }
        if (p instanceof DynamicProperty && !(p instanceof EntryProp)) {
            value = ((DynamicProperty) p).convert(value);
        }
        values.put(name, value);
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        IDataEntityProperty p = type.getProperty(name);
        EntityType itemType = p instanceof EntryProp ? ((EntryProp) p).getItemType() : new EntityType(name);
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType, this);
        values.put(name, rows);
        return rows;
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().isEmpty() ? 0L : Long.parseLong(v.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof ILocaleString ? (ILocaleString) v : new LocaleString(v == null ? null : v.toString());
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? BigDecimal.ZERO : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Date getDate(String name) {
        Object v = get(name);
        return v instanceof Number ? new Date(((Number) v).longValue()) : (Date) v;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
