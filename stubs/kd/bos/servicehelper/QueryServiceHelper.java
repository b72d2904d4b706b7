// Stand-in for Cosmic's kd.bos.servicehelper.QueryServiceHelper: queries of the in-memory data store (host.DataStore).
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.Date;

import host.DataStore;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        DataStore.Result result = DataStore.query(entityName, selectFields, filters);
        Field[] fields = new Field[result.names.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(result.names.get(i), typeOf(result, i));
        }
        DataSet ds = Algo.create(algoKey).createDataSet(result.rows.iterator(), new RowMeta(fields));
        return orderBy == null || orderBy.trim().isEmpty() ? ds : ds.orderBy(orderBy.split(","));
    }

    /** The column's type from its values; whole numbers become decimals where the column also holds decimals. */
    private static DataType typeOf(DataStore.Result result, int col) {
        DataType type = null;
        for (Object[] row : result.rows) {
            Object v = row[col];
            DataType t = v instanceof BigDecimal ? DataType.BigDecimalType
                    : v instanceof Number ? DataType.LongType
                    : v instanceof Boolean ? DataType.BooleanType
                    : v instanceof Date ? DataType.DateType : v == null ? null : DataType.StringType;
            if (type == null || t == DataType.BigDecimalType) {
                type = t == null ? type : t;
            }
        }
        // The whole-number cells of a decimal column are rewritten in the store's result rows
        // themselves, so a 3 beside 2.50 reads back as BigDecimal 3. Cosmic takes a column's type
        // from the entity's field metadata, not from the values found.
        if (type == DataType.BigDecimalType) {
            for (Object[] row : result.rows) {
                if (row[col] instanceof Number && !(row[col] instanceof BigDecimal)) {
                    row[col] = new BigDecimal(row[col].toString());
                }
            }
        }
        // A column with no rows, or with only nulls, becomes a string column.
        return type == null ? DataType.StringType : type;
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        DataSet ds = queryDataSet(QueryServiceHelper.class.getName(), entityName, selectFields, filters, orderBy);
        String[] names = ds.getRowMeta().getFieldNames();
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Row row : ds) {
            DynamicObject obj = new DynamicObject(entityName);
            for (int i = 0; i < names.length; i++) {
                obj.set(names[i], row.get(i));
            }
            rows.add(obj);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
