/* Stand-in of the platform's AI licence check: no licence exists here, so it always refuses. */
package kd.bos.gptas.utils;

import kd.bos.exception.KDBizException;

public class AILicenseeUtils {
    public static boolean hasKMLicense() {
        throw new KDBizException("No licence for AI knowledge management.");
    }
}
