/* Stand-in of the platform's base data field editor (of the form or of its entry's current row):
 * the selector list opens as the before-F7 listeners prepare it, its filters are printed, and a
 * row it does not list cannot be picked. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterUtil;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.host.Views;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BasedataEdit extends FieldEdit {
    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    /** The host's pick of one row in the selector: the field takes it if the selector lists it. */
    public void select(ListSelectedRowCollection rows) {
        MainEntityType type = (MainEntityType) view.getModel().getDataEntity().getDataEntityType();
        String entity = type.getAllEntities().values().stream().map(t -> t.getProperty(key)).filter(p -> p instanceof BasedataProp)
                .map(p -> ((BasedataProp) p).getBaseEntityId()).findFirst().orElse(null);
        ListShowParameter lsp = new ListShowParameter();
        lsp.setBillFormId(entity);
        lsp.setLookUp(true);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, lsp);
        listeners(BeforeF7SelectListener.class).forEach(l -> l.beforeF7Select(e));
        List<QFilter> filters = new ArrayList<>(e.getCustomQFilters());
        filters.addAll(lsp.getListFilterParameter().getQFilters());
        filters.addAll(FilterUtil.buildDataPermissionFilter(entity, lsp.isShowUsed(), lsp.isShowApproved()));
        Views.print("f7", entity + " " + filters);
        filters.add(new QFilter("id", "=", rows.get(0).getPrimaryKeyValue()));
        if (QueryServiceHelper.exists(entity, filters.toArray(new QFilter[0]))) {
            view.getModel().setValue(key, rows.get(0).getPrimaryKeyValue());
        }
    }
}
