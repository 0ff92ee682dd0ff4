/* Stand-in of the platform's data model of a view: one object of the form's entity; setValue
 * tells the view's plug-ins (propertyChanged) of a change unless the model is initialising. New
 * data starts with the default of each field designed in code, else the empty value of its type,
 * and a loaded record shows its unset fields so. A large text field x shows the text that its
 * x_tag field is given. */
package kd.bos.mvc.form;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormDataModel implements IDataModel {
    private final MainEntityType type;
    private final FormView view;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int init;
    private boolean changed;

    public FormDataModel(MainEntityType type, FormView view) {
        this.type = type;
        this.view = view;
        this.data = new DynamicObject(type);
    }

    /** New data: the default values of the fields designed in code, then the empty values. */
    public void createNewData() {
        data = new DynamicObject(type);
        Map<?, ?> designs = (Map<?, ?>) type.getMeta().get("fielddesigns");
        if (designs != null) {
            designs.forEach((k, d) -> {
                Map<?, ?> design = (Map<?, ?>) d;
                Object date = design.get("defvaluedesign") == null ? null : ((Map<?, ?>) design.get("defvaluedesign")).get("funcParameter");
                Object v = date != null ? JSON.parseObject(date.toString()).get("dateString") : design.get("defvalue");
                if (v != null) {
                    data.set((String) k, v);
                }
            });
        }
        defaults(data, type);
    }

    public void load(DynamicObject loaded) {
        data = loaded;
        defaults(data, type);
    }

    private static void defaults(DynamicObject obj, DynamicObjectType t) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof DynamicProperty && !(p instanceof EntryProp) && ((DynamicProperty) p).getType() != null && !"id".equals(p.getName())
                    && !obj.getValues().containsKey(p.getName())) {
                switch (((DynamicProperty) p).getType()) {
                    case "string":
                        obj.set(p.getName(), "");
                        break;
                    case "boolean":
                        obj.set(p.getName(), false);
                        break;
                    case "int":
                    case "long":
                        obj.set(p.getName(), 0);
                        break;
                    case "decimal":
                        obj.set(p.getName(), BigDecimal.ZERO);
                        break;
                    case "multilang":
                        obj.set(p.getName(), new OrmLocaleValue());
                        break;
                    case "mulbasedata":
                        obj.set(p.getName(), new Object[0]);
                        break;
                    default:
                }
            }
        }
    }

    /** The entry holding a field, or null for a field of the form itself. */
    private String entryOf(String key) {
        if (type.getProperty(key) != null) {
            return null;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType().getProperty(key) != null) {
                return p.getName();
            }
        }
        return null;
    }

    private DynamicObject target(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
        int index = row < 0 ? getEntryCurrentRowIndex(entry) : row;
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject target = target(key, row);
        return target == null ? null : target.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject target = target(key, row);
        if (target == null) {
            return;
        }
        Object old = target.get(key);
        target.set(key, value);
        IDataEntityProperty text = key.endsWith("_tag") ? target.getDataEntityType().getProperty(key.substring(0, key.length() - 4)) : null;
        if (text instanceof DynamicProperty && "largetext".equals(((DynamicProperty) text).getType())) {
            target.set(text.getName(), value);
        }
        changed = true;
        Object now = target.get(key);
        if (init == 0 && !Objects.equals(old, now)) {
            IDataEntityProperty p = target.getDataEntityType().getProperty(key);
            String entry = entryOf(key);
            int index = row >= 0 ? row : entry == null ? 0 : Math.max(getEntryCurrentRowIndex(entry), 0);
            ChangeData change = new ChangeData(index, target, old,
                    now instanceof OrmLocaleValue ? new LocaleDynamicObjectCollection((OrmLocaleValue) now) : now);
            view.firePropertyChanged(new PropertyChangedArgs(p == null ? new DynamicProperty(key, null) : p, new ChangeData[]{change}));
        }
    }

    /** The row of the field's base data with that number becomes the field's value at the row. */
    @Override
    public void setItemValueByNumber(String key, String number, int row, int parentRow, boolean isBatch) {
        // The parentRow and isBatch arguments play no part in this stub, while the platform's
        // model uses parentRow to find the parent entry row of a sub-entry field; here the row
        // comes only from row, or from the entry's current row when row is negative.
        DynamicObject target = target(key, row);
        BasedataProp p = (BasedataProp) target.getDataEntityType().getProperty(key);
        setValue(key, BusinessDataServiceHelper.loadSingle(p.getBaseEntityId(), new QFilter[]{new QFilter("number", "=", number)}), row);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return data.getDynamicObjectCollection(entry);
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    @Override
    public int createNewEntryRow(String entry) {
        // No afterAddRow event reaches the plug-ins here, unlike the platform's model, which tells
        // its plug-ins of each row it adds; the new row also becomes the entry's current row, so
        // later calls with row -1 land on it.
        DynamicObject row = getEntryEntity(entry).addNew();
        defaults(row, row.getDataEntityType());
        int index = getEntryRowCount(entry) - 1;
        currentRows.put(entry, index);
        return index;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entry);
        }
        return rows;
    }

    @Override
    public void deleteEntryRow(String entry, int row) {
        // Rows go without the beforeDeleteRow and afterDeleteRow events that the platform's model
        // raises for its plug-ins; the current row is then clamped to the new last row, or -1 once
        // the entry is empty.
        getEntryEntity(entry).remove(row);
        currentRows.put(entry, Math.min(getEntryCurrentRowIndex(entry), getEntryRowCount(entry) - 1));
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
        currentRows.remove(entry);
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        return currentRows.getOrDefault(entry, getEntryRowCount(entry) > 0 ? 0 : -1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }

    public boolean isDataChanged() {
        return changed;
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init--;
    }
}
