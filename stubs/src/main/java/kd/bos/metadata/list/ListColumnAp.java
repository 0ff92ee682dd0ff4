/* Stand-in of the platform's column of a list layout: the field it lists and how. */
package kd.bos.metadata.list;

import kd.bos.metadata.form.ControlAp;

public class ListColumnAp extends ControlAp<ListColumnAp> {
    public void setListFieldId(String listFieldId) {
        json.put("listfieldid", listFieldId);
    }

    public void setSeqColumnType(String seqColumnType) {
        json.put("seqcolumntype", seqColumnType);
    }

    public void setOrder(String order) {
        json.put("order", order);
    }
}
