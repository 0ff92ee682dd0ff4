/* Stand-in of the platform's core helper that prepares forms to show. */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class CoreShowFormHelper {
    /** A lookup list of the entity whose OK returns its selected rows; a multi-select list lets several rows be picked. */
    public static ListShowParameter createShowListForm(String entity, boolean isMultiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entity);
        p.setLookUp(true);
        return p;
    }
}
