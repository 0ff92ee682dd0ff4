/* Stand-in of the platform's core helper that prepares forms to show. */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class CoreShowFormHelper {
    /** A list of the entity, opened in a new tab; a multi-select list lets several rows be picked. */
    public static ListShowParameter createShowListForm(String entity, boolean isMultiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entity);
        return p;
    }
}
