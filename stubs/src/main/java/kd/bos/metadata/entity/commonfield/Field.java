/* Stand-in of the platform's field of an entity made in code: a JSON object of its id, key, name,
 * column name and the field type's own keys, kept by its entity as the field's design once added
 * (see EntityMetadata.getItems). T only keeps the platform's signature. */
package kd.bos.metadata.entity.commonfield;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.EntityItem;

public class Field<T> extends EntityItem<T> {
    private static final Map<String, String> TYPES = Map.of("TextField", "string", "DecimalField", "decimal", "IntegerField", "int",
            "DateField", "date", "DateTimeField", "date", "CheckBoxField", "boolean");
    protected JSONObject json = new JSONObject(true);

    public Field() {
        super(null, "fields", null);
    }

    /** A view over a design an entity keeps. */
    public static Field<?> of(JSONObject design) {
        try {
            Field<?> field = (Field<?>) Class.forName(Field.class.getPackage().getName() + "." + design.getString("kind")).getDeclaredConstructor().newInstance();
            field.json = design;
            return field;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The design the entity keeps: the JSON with the field's kind. */
    public JSONObject design() {
        json.put("kind", getClass().getSimpleName());
        return json;
    }

    /** The value type of the entity's property. */
    public String type() {
        return TYPES.get(getClass().getSimpleName());
    }

    @Override
    public String getId() {
        return json.getString("id");
    }

    public void setId(String id) {
        json.put("id", id);
    }

    @Override
    public String getKey() {
        return json.getString("key");
    }

    public void setKey(String key) {
        json.put("key", key);
    }

    public void setName(LocaleString name) {
        json.put("name", name == null ? null : name.getLocaleValue());
    }

    public void setFieldName(String fieldName) {
        json.put("fieldname", fieldName);
    }
}
