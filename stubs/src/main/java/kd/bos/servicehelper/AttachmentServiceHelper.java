/* Stand-in of the platform's attachment service: bos_attachment rows (fbilltype, finterid,
 * fattachmentpanel, fattachmentname, fextname, ffileid, fattachmentsize) per record and panel. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;
import kd.bos.url.UrlService;

import org.apache.commons.io.FilenameUtils;

public class AttachmentServiceHelper {
    public static List<Map<String, Object>> upload(String entity, Object pk, String panel, List<Map<String, Object>> attachments) {
        for (Map<String, Object> a : attachments) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
            row.set("fbilltype", entity);
            row.set("finterid", String.valueOf(pk));
            row.set("fattachmentpanel", panel);
            row.set("fattachmentname", a.get("name"));
            row.set("fextname", FilenameUtils.getExtension(String.valueOf(a.get("name"))));
            row.set("fattachmentsize", a.get("size"));
            row.set("ffileid", a.get("url"));
            DataStore.save(row);
        }
        return attachments;
    }

    public static Map<String, List<Map<String, Object>>> getAttachments(String entity, Object[] pks, String panel, boolean withUrl) {
        Map<String, List<Map<String, Object>>> result = new LinkedHashMap<>();
        for (Object pk : pks) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (DynamicObject row : Query.objects("bos_attachment", new QFilter[]{new QFilter("fbilltype", "=", entity),
                    new QFilter("finterid", "=", String.valueOf(pk)), new QFilter("fattachmentpanel", "=", panel)}, null)) {
                Map<String, Object> a = new HashMap<>();
                a.put("uid", row.getPkValue());
                a.put("name", row.getString("fattachmentname"));
                a.put("size", row.getLong("fattachmentsize"));
                a.put("url", row.getString("ffileid"));
                a.put("previewurl", UrlService.getAttachmentPreviewUrl(row.getString("ffileid")));
                list.add(a);
            }
            if (!list.isEmpty()) {
                result.put(String.valueOf(pk), list);
            }
        }
        return result;
    }
}
