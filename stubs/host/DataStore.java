// Stand-in for the Cosmic database and ORM: the rows of each entity, loaded from an input file's "data", and the
// query of select paths under QFilters that QueryServiceHelper, OrmInput and BusinessDataServiceHelper answer from them.
package host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.algo.impl.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class DataStore {
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?");
    private static final Map<String, List<DynamicObject>> TABLES = new HashMap<>();

    /** The result of a query: column names in select order and one value array per row. */
    public static class Result {
        public final List<String> names = new ArrayList<>();
        public final List<Object[]> rows = new ArrayList<>();
    }

    public static void load(JsonNode data) {
        TABLES.clear();
        if (data == null) {
            return;
        }
        Iterator<Map.Entry<String, JsonNode>> it = data.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> e = it.next();
            List<DynamicObject> rows = new ArrayList<>();
            for (JsonNode row : e.getValue()) {
                rows.add(toObject(e.getKey(), row));
            }
            TABLES.put(e.getKey(), rows);
        }
    }

    public static List<DynamicObject> rows(String entity) {
        List<DynamicObject> rows = TABLES.get(entity);
        return rows == null ? new ArrayList<DynamicObject>() : rows;
    }

    public static DynamicObject find(String entity, Object id) {
        for (DynamicObject row : rows(entity)) {
            if (equal(row.getPkValue(), id)) {
                return row;
            }
        }
        return null;
    }

    /** Converts a JSON value of an input file's data: objects, entry arrays, dates, whole numbers and decimals. */
    public static Object toValue(JsonNode node) {
        if (node == null || node.isNull()) {
            return null;
        }
        if (node.isObject()) {
            return toObject(null, node);
        }
        if (node.isArray()) {
            if (node.size() > 0 && node.get(0).isObject()) {
                DynamicObjectCollection c = new DynamicObjectCollection();
                for (JsonNode n : node) {
                    c.add(toObject(null, n));
                }
                return c;
            }
            List<Object> list = new ArrayList<>();
            for (JsonNode n : node) {
                list.add(toValue(n));
            }
            return list;
        }
        if (node.isBoolean()) {
            return node.booleanValue();
        }
        if (node.isIntegralNumber()) {
            return node.longValue();
        }
        if (node.isNumber()) {
            return node.decimalValue();
        }
        String text = node.asText();
        return DATE.matcher(text).matches() ? parseDate(text) : text;
    }

    private static DynamicObject toObject(String entity, JsonNode node) {
        DynamicObject obj = new DynamicObject(entity);
        Iterator<Map.Entry<String, JsonNode>> it = node.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> e = it.next();
            obj.set(e.getKey(), toValue(e.getValue()));
        }
        return obj;
    }

    public static Date parseDate(String text) {
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    /** Selects the comma-separated paths (each "path", "path alias" or "path as alias") of the rows that pass. */
    public static Result query(String entity, String selectFields, QFilter[] filters) {
        Result result = new Result();
        List<String[]> items = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            String alias = parts.length >= 3 && "as".equalsIgnoreCase(parts[1]) ? parts[2]
                    : parts.length == 2 ? parts[1] : parts[0];
            items.add(new String[]{parts[0], alias});
            result.names.add(alias);
        }
        List<String> paths = new ArrayList<>();
        for (String[] item : items) {
            paths.add(item[0]);
        }
        if (filters != null) {
            for (QFilter f : filters) {
                collectPaths(f, paths);
            }
        }
        for (DynamicObject row : rows(entity)) {
            List<Map<String, DynamicObject>> contexts = new ArrayList<>();
            Map<String, DynamicObject> root = new LinkedHashMap<>();
            root.put("", row);
            contexts.add(root);
            for (String path : paths) {
                List<Map<String, DynamicObject>> expanded = new ArrayList<>();
                for (Map<String, DynamicObject> ctx : contexts) {
                    expand(ctx, path, expanded);
                }
                contexts = expanded;
            }
            for (Map<String, DynamicObject> ctx : contexts) {
                if (passes(filters, ctx)) {
                    Object[] values = new Object[items.size()];
                    for (int i = 0; i < values.length; i++) {
                        String path = items.get(i)[0];
                        values[i] = path.startsWith("'") ? path.substring(1, path.length() - 1)
                                : NUMBER.matcher(path).matches() // a number literal, e.g. "10 as resourceunit"
                                ? (path.contains(".") ? new BigDecimal(path) : (Object) Long.valueOf(path))
                                : resolve(ctx, path);
                    }
                    result.rows.add(values);
                }
            }
        }
        return result;
    }

    private static void collectPaths(QFilter f, List<String> paths) {
        paths.add(f.getProperty());
        for (Object[] n : f.getNests()) {
            collectPaths((QFilter) n[1], paths);
        }
    }

    /** Adds to out one context per entry line of every entry entity the path crosses (one with null for none). */
    private static void expand(Map<String, DynamicObject> ctx, String path, List<Map<String, DynamicObject>> out) {
        String prefix = boundPrefix(ctx, path);
        DynamicObject obj = ctx.get(prefix);
        String[] segs = (prefix.isEmpty() ? path : path.substring(prefix.length() + 1)).split("\\.");
        String walked = prefix;
        for (int i = 0; obj != null && i < segs.length - 1; i++) {
            walked = walked.isEmpty() ? segs[i] : walked + "." + segs[i];
            Object v = obj.get(segs[i]);
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection lines = (DynamicObjectCollection) v;
                for (int k = 0; k < Math.max(1, lines.size()); k++) {
                    Map<String, DynamicObject> next = new LinkedHashMap<>(ctx);
                    next.put(walked, lines.isEmpty() ? null : lines.get(k));
                    expand(next, path, out);
                }
                return;
            }
            obj = v instanceof DynamicObject ? (DynamicObject) v : null;
        }
        out.add(ctx);
    }

    private static String boundPrefix(Map<String, DynamicObject> ctx, String path) {
        String best = "";
        for (String p : ctx.keySet()) {
            if (p.length() > best.length() && path.startsWith(p + ".")) {
                best = p;
            }
        }
        return best;
    }

    /** The value at a path; a referenced object stands for its id. */
    public static Object resolve(Map<String, DynamicObject> ctx, String path) {
        String prefix = boundPrefix(ctx, path);
        DynamicObject obj = ctx.get(prefix);
        if (obj == null) {
            return null;
        }
        Object v = obj.get(prefix.isEmpty() ? path : path.substring(prefix.length() + 1));
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private static boolean passes(QFilter[] filters, Map<String, DynamicObject> ctx) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !test(f, ctx)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Whether a single row (its header only) passes the filters. */
    public static boolean passes(QFilter[] filters, DynamicObject row) {
        Map<String, DynamicObject> ctx = new HashMap<>();
        ctx.put("", row);
        return passes(filters, ctx);
    }

    private static boolean test(QFilter f, Map<String, DynamicObject> ctx) {
        boolean r = cond(resolve(ctx, f.getProperty()), f.getCP(), f.getValue());
        for (Object[] n : f.getNests()) {
            r = "and".equals(n[0]) ? r && test((QFilter) n[1], ctx) : r || test((QFilter) n[1], ctx);
        }
        return r;
    }

    private static boolean cond(Object v, String cp, Object value) {
        switch (cp) {
            case "=":
            case "==":
                return filterEqual(v, value);
            case "!=":
            case "<>":
                return !filterEqual(v, value);
            case ">":
                return v != null && compare(v, value) > 0;
            case ">=":
                return v != null && compare(v, value) >= 0;
            case "<":
                return v != null && compare(v, value) < 0;
            case "<=":
                return v != null && compare(v, value) <= 0;
            case "in":
                return in(v, value);
            case "not in":
                return !in(v, value);
            // Only % is a wildcard in this stub, because every other character is quoted
            // literally. In SQL LIKE, _ also matches any single character, so patterns containing
            // _ match fewer rows here.
            case "like":
                return v != null && like(v.toString(), String.valueOf(value));
            case "not like":
                return v == null || !like(v.toString(), String.valueOf(value));
            case "is null":
                return v == null || "".equals(v.toString().trim());
            case "is not null":
                return v != null && !"".equals(v.toString().trim());
            default:
                throw new IllegalArgumentException("compare operator " + cp);
        }
    }

    private static boolean in(Object v, Object value) {
        Collection<?> values = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? java.util.Arrays.asList((Object[]) value)
                : value instanceof long[] ? toList((long[]) value) : java.util.Collections.singletonList(value);
        for (Object o : values) {
            if (filterEqual(v, o)) {
                return true;
            }
        }
        return false;
    }

    /** Equality in a filter: as {@link #equal}, and an empty value meets a numeric zero (Cosmic's stored 0). */
    private static boolean filterEqual(Object v, Object value) {
        return equal(v, value) || Values.nullMeetsZero(v, value);
    }

    private static List<Object> toList(long[] values) {
        List<Object> list = new ArrayList<>();
        for (long l : values) {
            list.add(l);
        }
        return list;
    }

    private static boolean like(String text, String pattern) {
        List<String> parts = new ArrayList<>();
        for (String part : pattern.split("%", -1)) {
            parts.add(Pattern.quote(part));
        }
        return text.matches(String.join(".*", parts));
    }

    public static boolean equal(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return truth(a) == truth(b);
        }
        return compare(a, b) == 0;
    }

    private static boolean truth(Object o) {
        return o instanceof Boolean ? (Boolean) o : "true".equalsIgnoreCase(o.toString()) || "1".equals(o.toString());
    }

    public static int compare(Object a, Object b) {
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = a instanceof Date ? (Date) a : parseDate(a.toString());
            Date db = b instanceof Date ? (Date) b : parseDate(b.toString());
            return da.compareTo(db);
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static BigDecimal number(Object o) {
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        if (o instanceof Number) {
            return new BigDecimal(o.toString());
        }
        if (o instanceof String || o instanceof Character) {
            try {
                return new BigDecimal(o.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
