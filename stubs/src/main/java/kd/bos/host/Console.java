/* Stand-in of the platform's web client and OpenAPI gateway: reads scripts of user actions (one
 * command a line, # comments) and prints what the platform would show, one prefixed line each.
 * Commands: user ID [admin], org ID, data ENTITY {json}, design NUMBER MODELTYPE NAME [PARENTID],
 * api PATH {json}, call CLASS METHOD [json args], query ENTITY FIELDS [{filter}] (ENTITY may be a
 * table or KSQL view of the database stand-in), task CLASS {json}, taskclick (the last dispatched job's task),
 * confirm yes|no, and on the current view: open FORMID [key=value ... from=current], set FIELD VALUE [ROW], entry ENTRY add|del|focus ROW,
 * select PK..., focus PK, node ID, click KEY (btnok on a lookup list returns its rows), item KEY, rowclick ENTRY ROW, link FIELD [ROW],
 * dblclick PK, f7 FIELD PK..., op OPERATIONKEY, upload KEY FILE..., custom KEY EVENT {json}, close,
 * view parent|PAGEID, dump. */
package kd.bos.host;

import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.openapi.common.result.OpenApiFile;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.threads.ThreadPools;

public class Console {
    private final PrintStream out;

    public Console(PrintStream out) {
        this.out = out;
        Views.setOut(out);
    }

    public static void main(String[] args) throws Exception {
        Console console = new Console(new PrintStream(System.out, true, "UTF-8"));
        for (String file : args) {
            console.run(Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8));
        }
    }

    public void run(List<String> lines) {
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out.println("> " + line);
            try {
                execute(line);
                ThreadPools.awaitAll();
            } catch (InvocationTargetException e) {
                out.println("error: " + e.getCause().getMessage());
            } catch (Exception e) {
                out.println("error: " + e.getMessage());
            }
        }
    }

    private void execute(String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        String[] args = rest.split("\\s+", 3);
        switch (words[0]) {
            case "user":
                RequestContext.get().setCurrUserId(Long.parseLong(args[0]));
                if (args.length > 1 && "admin".equals(args[1])) {
                    RequestContext.addAdmin(Long.parseLong(args[0]));
                }
                break;
            case "org":
                RequestContext.get().setOrgId(Long.parseLong(args[0]));
                break;
            case "data":
                String[] entityAndJson = rest.split("\\s+", 2);
                DynamicObject obj = toObject(entityAndJson[0], JSON.parseObject(entityAndJson[1]));
                out.println("result: " + DataStore.save(obj));
                break;
            case "design":
                String[] d = rest.split("\\s+", 4);
                out.println("result: " + Registry.design(d[0], d[1], d.length > 2 ? d[2] : d[0], null, d.length > 3 ? d[3] : null).getString("id"));
                break;
            case "api":
                String[] pathAndJson = rest.split("\\s+", 2);
                Object result = Gateway.post(pathAndJson[0], JSON.parseObject(pathAndJson.length > 1 ? pathAndJson[1] : "{}"));
                out.println("result: " + JSON.toJSONString(result));
                break;
            case "call":
                out.println("result: " + JSON.toJSONString(call(args[0], args[1], JSON.parseArray(args.length > 2 ? args[2] : "[]"))));
                break;
            case "query":
                String[] q = rest.split("\\s+", 3);
                JSONObject where = q.length > 2 ? JSON.parseObject(q[2], Feature.OrderedField) : new JSONObject();
                List<Map<String, Object>> rows;
                if (Registry.readMeta(q[0]) == null) {
                    // no form: a table or KSQL view of the database stand-in
                    rows = DB.query(new DBRoute("aidb"), "SELECT " + q[1] + " FROM " + q[0] + (where.isEmpty() ? "" : " WHERE "
                            + String.join(" = ? AND ", where.keySet()) + " = ?") + " ORDER BY 1", where.values().toArray(), Console::rows);
                } else {
                    List<QFilter> filters = new ArrayList<>();
                    where.forEach((k, v) -> filters.add(new QFilter(k, "=", v)));
                    rows = Query.select(q[0], q[1], filters.toArray(new QFilter[0]), "id", -1);
                }
                rows.forEach(r -> r.replaceAll((k, v) -> plain(v)));
                out.println("result: " + JSON.toJSONString(rows));
                break;
            case "confirm":
                Views.answer("yes".equals(args[0]));
                break;
            case "task":
                String[] t = rest.split("\\s+", 2);
                out.println("result: " + AbstractTask.run(t[0], null, JSON.parseObject(t.length > 1 ? t[1] : "{}")).getStatus());
                break;
            case "taskclick":
                AbstractTaskClick.clickLast();
                break;
            default:
                FormCommands.execute(words[0], rest);
        }
    }

    private static List<Map<String, Object>> rows(ResultSet rs) throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<>();
        while (rs.next()) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                row.put(rs.getMetaData().getColumnLabel(i), rs.getObject(i));
            }
            rows.add(row);
        }
        return rows;
    }

    /** A row as an administrator enters it: entries as arrays of objects, base data by id. */
    static DynamicObject toObject(String entity, JSONObject json) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        fill(obj, json);
        return obj;
    }

    private static void fill(DynamicObject obj, JSONObject json) {
        for (Map.Entry<String, Object> e : json.entrySet()) {
            if (e.getValue() instanceof JSONArray && !((JSONArray) e.getValue()).isEmpty()
                    && ((JSONArray) e.getValue()).get(0) instanceof JSONObject) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                for (Object row : (JSONArray) e.getValue()) {
                    fill(rows.addNew(), (JSONObject) row);
                }
            } else {
                obj.set(e.getKey(), e.getValue());
            }
        }
    }

    /** Calls a public method of an app class (simple or full name) with JSON arguments by position. */
    static Object call(String className, String methodName, JSONArray args) throws Exception {
        Class<?> type = Gateway.appClass(className);
        for (Method m : type.getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == args.size()) {
                return Gateway.invoke(m, (i, p) -> args.get(i));
            }
        }
        throw new IllegalArgumentException("no method " + methodName + " with " + args.size() + " arguments in " + className);
    }

    /** Values of an object as plain maps and lists (base data as ids) for printing. */
    static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            Map<String, Object> m = new java.util.LinkedHashMap<>();
            ((DynamicObject) v).getValues().forEach((k, x) -> m.put(k, plain(x)));
            return m;
        }
        if (v instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            ((DynamicObjectCollection) v).forEach(r -> rows.add(plain(r)));
            return rows;
        }
        return v instanceof kd.bos.dataentity.entity.ILocaleString ? v.toString() : v;
    }

    static Object readFile(String path) throws Exception {
        OpenApiFile file = new OpenApiFile();
        Path p = Paths.get(path);
        file.setFileName(p.getFileName().toString());
        file.setFileData(Files.readAllBytes(p));
        return file;
    }

    /** JSON bound to a parameter type; inside untyped maps numbers are longs and string arrays String[],
     * as a Java caller passes them. */
    static Object cast(Object raw, java.lang.reflect.Type type) {
        return raw == null ? null : TypeUtils.cast(javaValue(raw, false), type, ParserConfig.getGlobalInstance());
    }

    private static Object javaValue(Object v, boolean inMap) {
        if (v instanceof JSONObject) {
            JSONObject m = new JSONObject(new java.util.LinkedHashMap<>());
            ((JSONObject) v).forEach((k, x) -> m.put(k, javaValue(x, true)));
            return m;
        }
        if (v instanceof JSONArray) {
            JSONArray list = new JSONArray();
            ((JSONArray) v).forEach(x -> list.add(javaValue(x, false)));
            return inMap && !list.isEmpty() && list.stream().allMatch(x -> x instanceof String) ? list.toArray(new String[0]) : list;
        }
        return inMap && v instanceof Integer ? Long.valueOf((Integer) v) : v;
    }
}
