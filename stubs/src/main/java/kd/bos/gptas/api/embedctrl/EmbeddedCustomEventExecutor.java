/* Stand-in of the platform's executor of an embedded assistant's own events: the assistant can't be
 * had here, so the event its panel would get is printed. */
package kd.bos.gptas.api.embedctrl;

import kd.bos.host.Views;

public class EmbeddedCustomEventExecutor {
    public static void execute(EmbeddedCustomEventArgs args) {
        Views.print("panel", "event " + args);
    }
}
