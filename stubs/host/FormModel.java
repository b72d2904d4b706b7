// Stand-in for the Cosmic client's form data model (behind kd.bos.entity.datamodel.IDataModel): the fields of a form
// declared by its view file, their values, and the propertyChanged event every change fires on the form's plug-ins.
package host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;

public class FormModel implements IDataModel {

    /** A field of the view file: key, type (basedata, mulbasedata, text, combo, checkbox, date, integer), entity. */
    public static class Field {
        public final String key;
        public final String type;
        public final String entity;

        Field(String key, String type, String entity) {
            this.key = key;
            this.type = type;
            this.entity = entity;
        }

        public boolean isBasedata() {
            return "basedata".equals(type);
        }

        public boolean isMulti() {
            return "mulbasedata".equals(type);
        }
    }

    private final String formId;
    private final Map<String, Field> fields = new LinkedHashMap<>();
    private final DynamicObject dataEntity;
    private final FormHost host;

    /** Creates the model of the view's "fields" object with every default applied (no event fires). */
    FormModel(String formId, JsonNode fieldsNode, FormHost host) {
        this.formId = formId;
        this.host = host;
        this.dataEntity = new DynamicObject(formId);
        if (fieldsNode != null) {
            java.util.Iterator<Map.Entry<String, JsonNode>> it = fieldsNode.fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> e = it.next();
                JsonNode spec = e.getValue();
                String entity = spec.hasNonNull("entity") ? spec.get("entity").asText() : null;
                Field f = new Field(e.getKey(), spec.path("type").asText("text"), entity);
                if ((f.isBasedata() || f.isMulti()) && entity == null) {
                    throw new IllegalArgumentException("field " + f.key + " of form " + formId + " names no entity");
                }
                fields.put(f.key, f);
                if (f.isMulti()) {
                    dataEntity.set(f.key, new DynamicObjectCollection());
                }
                store(f, convert(f, jsonValue(f, spec.get("default"))));
            }
        }
    }

    public Field field(String key) {
        return fields.get(key);
    }

    public Collection<Field> fields() {
        return fields.values();
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public EntityType getDataEntityType() {
        return new EntityType(formId);
    }

    @Override
    public Object getValue(String key) {
        check(key);
        return dataEntity.getValues().get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        Field f = check(key);
        Object old = snapshot(f);
        Object converted = convert(f, value);
        if (same(f, old, converted)) {
            return;
        }
        store(f, converted);
        host.fireChanged(key, old, dataEntity.getValues().get(key));
    }

    /** Sets a field without firing propertyChanged (a preset value, as the client binds it before the plug-ins see it). */
    void setQuietly(String key, Object value) {
        Field f = check(key);
        store(f, convert(f, value));
    }

    /** The value as a query filter holds it: mulbasedata as a collection of the basedata objects themselves. */
    Object filterValue(Field f) {
        Object v = dataEntity.getValues().get(f.key);
        if (!f.isMulti()) {
            return v;
        }
        DynamicObjectCollection objs = new DynamicObjectCollection();
        for (DynamicObject link : (DynamicObjectCollection) v) {
            DynamicObject obj = basedataOf(link);
            if (obj != null) {
                objs.add(obj);
            }
        }
        return objs;
    }

    private Field check(String key) {
        Field f = fields.get(key);
        if (f == null) {
            throw new IllegalArgumentException("field " + key + " is not on form " + formId);
        }
        return f;
    }

    /** The current value; for mulbasedata a copy of the link rows (the live collection changes in place). */
    private Object snapshot(Field f) {
        Object v = dataEntity.getValues().get(f.key);
        if (f.isMulti()) {
            DynamicObjectCollection copy = new DynamicObjectCollection();
            copy.addAll((DynamicObjectCollection) v);
            return copy;
        }
        return v;
    }

    @SuppressWarnings("unchecked")
    private void store(Field f, Object converted) {
        if (f.isMulti()) {
            DynamicObjectCollection live = (DynamicObjectCollection) dataEntity.getValues().get(f.key);
            live.clear();
            for (DynamicObject obj : (List<DynamicObject>) converted) {
                DynamicObject link = new DynamicObject(null);
                link.set("fbasedataid", obj);
                link.set("fbasedataid_id", obj.getPkValue());
                live.add(link);
            }
        } else {
            dataEntity.set(f.key, converted);
        }
    }

    private boolean same(Field f, Object old, Object converted) {
        if (f.isMulti()) {
            List<Object> oldIds = new ArrayList<>();
            for (DynamicObject link : (DynamicObjectCollection) old) {
                DynamicObject obj = basedataOf(link);
                oldIds.add(obj == null ? null : obj.getPkValue());
            }
            List<Object> newIds = new ArrayList<>();
            for (Object obj : (List<?>) converted) {
                newIds.add(((DynamicObject) obj).getPkValue());
            }
            if (oldIds.size() != newIds.size()) {
                return false;
            }
            for (int i = 0; i < oldIds.size(); i++) {
                if (!DataStore.equal(oldIds.get(i), newIds.get(i))) {
                    return false;
                }
            }
            return true;
        }
        if (f.isBasedata()) {
            return DataStore.equal(old, converted);
        }
        return Objects.equals(old, converted);
    }

    /** The basedata object of a mulbasedata link row, or the row itself when it is no link row. */
    static DynamicObject basedataOf(DynamicObject row) {
        if (row == null) {
            return null;
        }
        Object inner = row.getValues().get("fbasedataid");
        if (inner instanceof DynamicObject) {
            return (DynamicObject) inner;
        }
        return row.getValues().containsKey("fbasedataid") ? null : row;
    }

    /** Converts what plug-ins and steps pass to setValue into the field's value type. */
    Object convert(Field f, Object v) {
        if (v instanceof StringBuffer || v instanceof StringBuilder) {
            v = v.toString();
        }
        switch (f.type) {
            case "basedata":
                return load(f, v instanceof Object[] && ((Object[]) v).length > 0 ? ((Object[]) v)[0] : v);
            case "mulbasedata": {
                List<DynamicObject> objs = new ArrayList<>();
                Collection<?> items = v == null ? new ArrayList<Object>()
                        : v instanceof Object[] ? java.util.Arrays.asList((Object[]) v)
                        : v instanceof Collection ? new ArrayList<Object>((Collection<?>) v)
                        : java.util.Collections.singletonList(v);
                for (Object item : items) {
                    DynamicObject obj = load(f, item);
                    if (obj != null && !containsId(objs, obj.getPkValue())) {
                        objs.add(obj);
                    }
                }
                return objs;
            }
            case "text":
            case "combo":
                return v == null ? null : v.toString();
            case "checkbox":
                if (v instanceof Boolean) {
                    return v;
                }
                if (v instanceof Number) {
                    return ((Number) v).intValue() != 0;
                }
                return v != null && ("true".equalsIgnoreCase(v.toString().trim()) || "1".equals(v.toString().trim()));
            case "date":
                if (v == null || v instanceof Date) {
                    return v;
                }
                if (v instanceof Number) {
                    return new Date(((Number) v).longValue());
                }
                return v.toString().trim().isEmpty() ? null : DataStore.parseDate(v.toString().trim());
            case "integer":
                if (v == null || v.toString().trim().isEmpty()) {
                    return 0;
                }
                return v instanceof Number ? ((Number) v).intValue() : new BigDecimal(v.toString().trim()).intValue();
            default:
                return v;
        }
    }

    private static boolean containsId(List<DynamicObject> objs, Object id) {
        for (DynamicObject o : objs) {
            if (DataStore.equal(o.getPkValue(), id)) {
                return true;
            }
        }
        return false;
    }

    /** A basedata value: the data store's row of the field's entity by id (an object given is re-read by its id). */
    private static DynamicObject load(Field f, Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject obj = basedataOf((DynamicObject) v);
            if (obj == null) {
                return null;
            }
            DynamicObject stored = obj.getPkValue() == null ? null : DataStore.find(f.entity, obj.getPkValue());
            return stored != null ? stored : obj;
        }
        if (v == null || v.toString().trim().isEmpty()) {
            return null;
        }
        Object id = v;
        if (!(v instanceof Number)) {
            try {
                id = Long.valueOf(v.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return DataStore.find(f.entity, id);
    }

    /** A JSON value (a view default or a step's value) as the Java value setValue takes for the field. */
    static Object jsonValue(Field f, JsonNode node) {
        if (node == null || node.isNull() || node.isMissingNode()) {
            return null;
        }
        if (f.isMulti()) {
            List<Object> ids = new ArrayList<>();
            if (node.isArray()) {
                for (JsonNode n : node) {
                    ids.add(scalar(n));
                }
            } else {
                ids.add(scalar(node));
            }
            return ids.toArray();
        }
        if (node.isArray()) {
            return node.size() == 0 ? null : scalar(node.get(0));
        }
        return scalar(node);
    }

    static Object scalar(JsonNode n) {
        if (n.isBoolean()) {
            return n.booleanValue();
        }
        if (n.isIntegralNumber()) {
            return n.longValue();
        }
        if (n.isNumber()) {
            return n.decimalValue();
        }
        return n.isNull() ? null : n.asText();
    }
}
