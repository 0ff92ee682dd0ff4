/* Stand-in of the platform's page manager for the host console: the open views by page id, the
 * current one, and the prefixed lines they print. */
package kd.bos.host;

import java.io.PrintStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class Views {
    private static final Map<String, FormView> PAGES = new LinkedHashMap<>();
    private static PrintStream out = System.out;
    private static FormView current;
    private static int pages;
    private static FormView confirmView;
    private static ConfirmCallBackListener confirmListener;

    public static void setOut(PrintStream stream) {
        out = stream;
    }

    public static void print(String prefix, String text) {
        out.println(prefix + ": " + text);
    }

    public static FormView current() {
        return current;
    }

    public static void setCurrent(FormView view) {
        current = view;
    }

    public static FormView get(String pageId) {
        return PAGES.get(pageId);
    }

    /** Shows a form, bill or list; a platform page the stand-in holds no metadata for opens empty; a
     * page id the parameters already hold is kept. */
    public static FormView show(FormShowParameter p, FormView parent) {
        boolean list = p instanceof ListShowParameter;
        String formId = list ? ((ListShowParameter) p).getBillFormId() : p.getFormId();
        Object pk = p instanceof BillShowParameter ? ((BillShowParameter) p).getPkId() : null;
        List<QFilter> filters = list ? ((ListShowParameter) p).getListFilterParameter().getQFilters() : List.of();
        print("show", formId + (list ? " list " : " ") + JSON.toJSONString(p.getCustomParams()) + (pk == null ? "" : " pk=" + pk)
                + (filters.isEmpty() ? "" : " " + filters));
        JSONObject meta = Registry.readMeta(formId);
        MainEntityType type = meta == null ? new MainEntityType(formId, formId, new JSONObject()) : Registry.type(formId);
        if (p.getPageId() == null) {
            p.setPageId(newPageId(formId));
        }
        p.setRootPageId(parent == null ? p.getPageId() : parent.getFormShowParameter().getRootPageId());
        FormView view = list ? new ListView((ListShowParameter) p, (JSONObject) type.getMeta(), type, parent)
                : new FormView(p, (JSONObject) type.getMeta(), type, parent);
        PAGES.put(p.getPageId(), view);
        current = view;
        try {
            view.open();
        } catch (RuntimeException e) {
            PAGES.remove(p.getPageId());
            current = parent;
            print("error", e.getMessage());
            return null;
        }
        return view;
    }

    public static String newPageId(String formId) {
        return formId + "#" + (++pages);
    }

    /** A confirm waiting for the user's answer (the console's confirm command). */
    public static void confirm(FormView view, ConfirmCallBackListener listener) {
        confirmView = view;
        confirmListener = listener;
    }

    public static void answer(boolean yes) {
        if (confirmView == null) {
            throw new IllegalStateException("no confirm is open");
        }
        FormView view = confirmView;
        confirmView = null;
        view.request();
        view.confirmed(confirmListener, yes ? MessageBoxResult.Yes : MessageBoxResult.No);
    }

    public static void closed(FormView view) {
        PAGES.remove(view.getPageId());
        if (current == view) {
            current = (FormView) view.getParentView();
        }
    }
}
