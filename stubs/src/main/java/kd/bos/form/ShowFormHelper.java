/* Stand-in of the platform's helper that prepares forms to show. */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    /** A list of the entity; a lookup list is a selector. */
    public static ListShowParameter createShowListForm(String entity, boolean isLookUp, int f7ClickByFilter, boolean isTreeList) {
        ListShowParameter p = CoreShowFormHelper.createShowListForm(entity, false);
        p.setLookUp(isLookUp);
        return p;
    }
}
