/* Stand-in of the platform's tab control: the active tab page is its state. */
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Tab extends Control {
    public void activeTab(String tabKey) {
        state(tabKey);
    }
}
