// Stand-in for Cosmic's kd.bos.servicehelper.BusinessDataServiceHelper: whole rows of an entity by primary key.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Rows come from DataStore; loadSingle ignores selectProperties and returns the whole row, unlike
 * Cosmic.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return DataStore.find(entityName, pk);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject row = DataStore.find(entityName, pk);
            if (row != null) {
                rows.put(pk, row);
            }
        }
        return rows;
    }
}
