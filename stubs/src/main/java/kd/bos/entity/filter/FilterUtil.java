/* Stand-in of the platform's list filter helper: the filters of the rows a list may show (audited
 * ones when only approved rows are shown, enabled ones when only used rows are). */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class FilterUtil {
    public static List<QFilter> buildDataPermissionFilter(String entityId, boolean showUsed, boolean showApproved) {
        List<QFilter> filters = new ArrayList<>();
        if (showApproved) {
            filters.add(new QFilter("status", "=", "C"));
        }
        if (showUsed) {
            filters.add(new QFilter("enable", "=", "1"));
        }
        return filters;
    }
}
