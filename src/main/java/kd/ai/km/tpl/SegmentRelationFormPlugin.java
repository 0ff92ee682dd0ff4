/*
 * Fills a segment-relation form from the caller's custom parameters. It writes one
 * selectedrowentry row with the parent segment and one subsegmententry row per given sub-segment
 * id, then selects the row named by focusseq after binding.
 */
package kd.ai.km.tpl;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class SegmentRelationFormPlugin extends AbstractFormPlugin implements RowClickEventListener {

    @Override
    public void registerListener(EventObject e) {
        EntryGrid entryGrid = this.getControl("subsegmententry");
        entryGrid.addRowClickListener(this);
    }

    /**
     * 根据CustomParams值填充父切片和子切片分录
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        // 父切片id
        Object parentSegment = formShowParameter.getCustomParam("parentsegment");
        // 选中的子切片id
        List subSegments = (List) formShowParameter.getCustomParam("subsegments");

        this.getModel().batchCreateNewEntryRow("selectedrowentry", 1);
        this.getModel().setValue("fathersegment", parentSegment, 0);

        // subsegments must be a non-null list. Its rows are created in one batch and the ids are
        // written by index, so row i holds element i.
        int size = subSegments.size();
        if (size > 0) {
            this.getModel().batchCreateNewEntryRow("subsegmententry", size);
        }
        for (int i = 0; i < subSegments.size(); i++) {
            this.getModel().setValue("sonsegment", subSegments.get(i), i);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // focusseq must be present, because it is unboxed to int. A negative value leaves no row
        // selected.
        int focusSeq = (Integer) this.getView().getFormShowParameter().getCustomParam("focusseq");

        if (focusSeq >= 0) {
            EntryGrid grid = this.getControl("subsegmententry");
            grid.selectRows(focusSeq);
        }
    }
}
