/* Stand-in of the platform's combo field editor: the items it offers (shown as "value caption"). */
package kd.bos.form.field;

import java.util.List;
import java.util.stream.Collectors;

public class ComboEdit extends FieldEdit {
    public void setComboItems(List<ComboItem> items) {
        state(items.stream().map(i -> i.getValue() + " " + i.getCaption()).collect(Collectors.toList()));
    }
}
