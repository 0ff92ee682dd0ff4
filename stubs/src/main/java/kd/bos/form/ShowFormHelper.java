/* Stand-in of the platform's show-form helper: the parameters of an entity's list, with the page id
 * it will have, so the caller can keep it before showing. */
package kd.bos.form;

import kd.bos.host.Views;
import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style, boolean showApproved) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(formId);
        p.setPageId(Views.newPageId(formId));
        return p;
    }
}
