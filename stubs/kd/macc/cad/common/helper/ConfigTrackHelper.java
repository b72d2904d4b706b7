// Stand-in for Kingdee's kd.macc.cad.common.helper.ConfigTrackHelper: the configured codes of materials.
// Reads: bd_configuredcode (id, material).
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ConfigTrackHelper {

    /** Ids of the configured codes (bd_configuredcode) whose material is one of the given (master) ids. */
    public static List<Object> getConfigCodeIdsByMaterial(Set<Long> materialIds) {
        List<Object> ids = new ArrayList<>();
        if (materialIds == null || materialIds.isEmpty()) {
            return ids;
        }
        for (DynamicObject row : QueryServiceHelper.query("bd_configuredcode", "id",
                new QFilter[]{new QFilter("material", "in", materialIds)})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
