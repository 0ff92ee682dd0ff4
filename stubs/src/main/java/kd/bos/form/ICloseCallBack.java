/* Stand-in of the platform's close callback handled by a class of its own. */
package kd.bos.form;

import kd.bos.form.events.ClosedCallBackEvent;

public interface ICloseCallBack {
    void closedCallBack(ClosedCallBackEvent evt);
}
