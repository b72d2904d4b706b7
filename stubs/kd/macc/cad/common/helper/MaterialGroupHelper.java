// Stand-in for Kingdee's kd.macc.cad.common.helper.MaterialGroupHelper: the materials classified under material groups of a group standard.
// Reads: bd_materialgroupdetail (material, group, standard), bd_materialgroup (id, number, name, longnumber, parent, standard).
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.LinkedHashMap;
import java.util.Set;

import host.DataStore;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * A material is classified under a group of a standard by a bd_materialgroupdetail row (material, group, standard; a
 * row without standard takes its group's). Choosing groups means those groups and every group below them (by parent,
 * or by longnumber prefix "&lt;longnumber&gt;!"); choosing none means every group of the standard.
 */
public class MaterialGroupHelper {
    /** Separator of the levels in bd_materialgroup.longnumber, e.g. "01!0101!010101". */
    private static final String DLM = "!";

    public static String getLongNumberDLM() {
        return DLM;
    }

    /** Ids of the materials classified under the groups (and their subgroups; all when none) of the standard. */
    public static Set<Long> getClassifiedMaterialId(DynamicObjectCollection groups, boolean excludeSubGroups,
            DynamicObject groupStandard) {
        Set<Long> ids = new LinkedHashSet<>();
        for (Object[] row : classify(idOf(groupStandard), groupIds(groups), excludeSubGroups)) {
            ids.add((Long) row[0]);
        }
        return ids;
    }

    /** Rows {material, materialgroup, materialgroupnumber, materialgroupname, longnumber} of the standard's groups. */
    public static DataSet getClassifiedMaterialDataSet(long groupStandardId, List<Long> groupIds) {
        return toDataSet(classify(groupStandardId, groupIds == null ? new ArrayList<Long>() : groupIds, false));
    }

    /**
     * As the other overload; the groups are given as the rows of a multi-basedata value (each holding
     * {@code fbasedataid}) or as plain bd_materialgroup rows, whichever they are (the last flag only says which).
     */
    public static DataSet getClassifiedMaterialDataSet(DynamicObjectCollection groups, boolean excludeSubGroups,
            DynamicObject groupStandard, boolean isFromFilterInfo) {
        return toDataSet(classify(idOf(groupStandard), groupIds(groups), excludeSubGroups));
    }

    private static DataSet toDataSet(List<Object[]> rows) {
        RowMeta meta = new RowMeta(new Field[]{new Field("material", DataType.LongType),
                new Field("materialgroup", DataType.LongType), new Field("materialgroupnumber", DataType.StringType),
                new Field("materialgroupname", DataType.StringType), new Field("longnumber", DataType.StringType)});
        return Algo.create(MaterialGroupHelper.class.getName()).createDataSet(rows.iterator(), meta);
    }

    /** One row {material, group, number, name, longnumber} per classification, without repeats. */
    private static List<Object[]> classify(Long standardId, List<Long> chosen, boolean excludeSubGroups) {
        Set<Long> groups = chosen.isEmpty() ? null : expand(chosen, excludeSubGroups);
        Map<String, Object[]> rows = new LinkedHashMap<>();
        for (DynamicObject detail : DataStore.rows("bd_materialgroupdetail")) {
            Long groupId = idOf(detail.get("group"));
            Long materialId = idOf(detail.get("material"));
            if (groupId == null || materialId == null || (groups != null && !groups.contains(groupId))) {
                continue;
            }
            DynamicObject group = DataStore.find("bd_materialgroup", groupId);
            if (group == null && detail.get("group") instanceof DynamicObject) {
                group = (DynamicObject) detail.get("group");
            }
            Object standard = detail.get("standard") != null ? detail.get("standard")
                    : group == null ? null : group.get("standard");
            if (standardId == null || !DataStore.equal(standard, standardId)) {
                continue;
            }
            rows.putIfAbsent(materialId + "/" + groupId, new Object[]{materialId, groupId,
                    group == null ? null : group.getString("number"), group == null ? null : group.getString("name"),
                    group == null ? null : group.getString("longnumber")});
        }
        return new ArrayList<>(rows.values());
    }

    /** The chosen groups and, unless excluded, every bd_materialgroup below one of them. */
    private static Set<Long> expand(List<Long> chosen, boolean excludeSubGroups) {
        Set<Long> result = new HashSet<>(chosen);
        if (excludeSubGroups) {
            return result;
        }
        List<String> prefixes = new ArrayList<>();
        for (Long id : chosen) {
            DynamicObject g = DataStore.find("bd_materialgroup", id);
            if (g != null && g.getString("longnumber") != null && !g.getString("longnumber").isEmpty()) {
                prefixes.add(g.getString("longnumber") + DLM);
            }
        }
        for (DynamicObject g : DataStore.rows("bd_materialgroup")) {
            Long id = idOf(g.getPkValue());
            if (id == null || result.contains(id)) {
                continue;
            }
            boolean below = false;
            String longNumber = g.getString("longnumber");
            for (String prefix : prefixes) {
                below |= longNumber != null && longNumber.startsWith(prefix);
            }
            Set<Long> seen = new HashSet<>();
            for (Long p = idOf(g.get("parent")); !below && p != null && seen.add(p); ) {
                below = chosen.contains(p);
                DynamicObject parent = DataStore.find("bd_materialgroup", p);
                p = parent == null ? null : idOf(parent.get("parent"));
            }
            if (below) {
                result.add(id);
            }
        }
        return result;
    }

    private static List<Long> groupIds(DynamicObjectCollection groups) {
        List<Long> ids = new ArrayList<>();
        if (groups != null) {
            for (DynamicObject row : groups) {
                Object basedata = row.get("fbasedataid");
                Long id = idOf(basedata != null ? basedata : row.getPkValue());
                if (id != null && !ids.contains(id)) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    private static Long idOf(Object o) {
        if (o instanceof DynamicObject) {
            o = ((DynamicObject) o).getPkValue();
        }
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        if (o instanceof String && !((String) o).trim().isEmpty()) {
            try {
                return Long.valueOf(((String) o).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
