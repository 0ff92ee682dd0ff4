/* Stand-in of the platform's entry grid: selected rows (its state), row click and hyperlink listeners. */
package kd.bos.form.control;

import java.util.Arrays;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public void addRowClickListener(RowClickEventListener listener) {
        listeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        listeners.add(listener);
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int... rows) {
        selectRows = rows;
        state(Arrays.toString(rows));
        if (rows.length > 0) {
            view.getModel().setEntryCurrentRowIndex(key, rows[0]);
        }
    }

    /** The host's row click: selects the row, then tells the listeners. */
    public void rowClick(int row) {
        selectRows(row);
        listeners(RowClickEventListener.class).forEach(l -> l.entryRowClick(new RowClickEvent(this, row)));
    }

    public void hyperLinkClick(String field, int row) {
        listeners(HyperLinkClickListener.class).forEach(l -> l.hyperLinkClick(new HyperLinkClickEvent(this, field, row)));
    }
}
