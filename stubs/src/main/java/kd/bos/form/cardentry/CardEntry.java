/* Stand-in of the platform's card entry (an entry grid shown as cards): the selected card is a selected row. */
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    public void selectCard(int row) {
        selectRows(row);
    }
}
