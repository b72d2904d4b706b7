// Stand-in for Kingdee's material standard-cost service (DispatchServiceHelper "macc","cad","MatCostInfoPriceService"): the standard cost lines of materials in force on a date.
// Reads: cad_matcostinfo (costaccount, material, effectdate, expdate; optional org, appnum, invorg, assist, configuredcode, tracknumber, lot, project; entryentity.datatype, entryentity.element, entryentity.subelement, entryentity.submaterial, entryentity.resource, entryentity.qty, entryentity.stdprice).
package macc.cad;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.cad.common.utils.DateUtils;

/**
 * A cad_matcostinfo row is one standard-cost version of a material in a cost account, valid from effectdate to
 * expdate (both inclusive; no effectdate = always began, no expdate = never expires); its entryentity lines are the
 * cost items: datatype (e.g. "4" a material line with submaterial, "2" a resource line with resource), element,
 * subelement, submaterial, resource, qty, stdprice.
 */
public class MatCostInfoPriceService {
    /** Header fields a request row must match when the cost version names them (request key = field name). */
    private static final String[] OPTIONAL_KEYS = {"invorg", "assist", "configuredcode", "tracknumber", "lot", "project"};

    /**
     * For each request row (keys uniqueID, invorg, date, material, assist, configuredcode, tracknumber, lot, project),
     * the lines of the versions of its material in the cost account (and org / app when the version names them) in
     * force on its date (today when none) that match its other keys where the version names them; of these only the
     * most specific (naming the most of those keys) count, so a version of a configured code wins over a general one. Keyed by
     * {@code String.valueOf(uniqueID)}; rows sharing an id get the lines of all of them, each line once. A line is a
     * map {datatype (String), element, subelement, material, submaterial, resource (Long, 0 when none), qty, stdprice
     * (BigDecimal, 0 when none), effectdate, expdate (Date; 1900-01-01 / 2999-12-31 when the version leaves them open)}.
     */
    public static Map<String, List<Map<String, Object>>> getMatCost(List<Map<String, Object>> params, Long orgId,
            Long costAccountId, String queryType, String appNum) {
        Map<String, List<Map<String, Object>>> result = new LinkedHashMap<>();
        Map<String, IdentityHashMap<DynamicObject, Boolean>> taken = new LinkedHashMap<>();
        if (params == null) {
            return result;
        }
        for (Map<String, Object> param : params) {
            String key = String.valueOf(param.get("uniqueID"));
            List<Map<String, Object>> lines = result.get(key);
            if (lines == null) {
                lines = new ArrayList<>();
                result.put(key, lines);
                taken.put(key, new IdentityHashMap<DynamicObject, Boolean>());
            }
            Object date = param.get("date") != null ? param.get("date") : DateUtils.getCurrentSystemDate();
            List<DynamicObject> versions = new ArrayList<>();
            int best = -1;
            for (DynamicObject version : DataStore.rows("cad_matcostinfo")) {
                if (!matches(version, param, orgId, costAccountId, appNum, date)) {
                    continue;
                }
                int score = specificity(version);
                if (score > best) {
                    versions.clear();
                    best = score;
                }
                if (score == best) {
                    versions.add(version);
                }
            }
            for (DynamicObject version : versions) {
                for (DynamicObject line : version.getDynamicObjectCollection("entryentity")) {
                    if (taken.get(key).put(line, Boolean.TRUE) == null) {
                        lines.add(toMap(version, line));
                    }
                }
            }
        }
        return result;
    }

    private static boolean matches(DynamicObject version, Map<String, Object> param, Long orgId, Long costAccountId,
            String appNum, Object date) {
        if (!DataStore.equal(version.get("costaccount"), costAccountId)
                || !DataStore.equal(version.get("material"), param.get("material"))) {
            return false;
        }
        if (named(version.get("org")) && !DataStore.equal(version.get("org"), orgId)) {
            return false;
        }
        if (named(version.get("appnum")) && appNum != null && !DataStore.equal(version.get("appnum"), appNum)) {
            return false;
        }
        for (String k : OPTIONAL_KEYS) {
            if (named(version.get(k)) && !DataStore.equal(version.get(k), param.get(k))) {
                return false;
            }
        }
        Object effect = version.get("effectdate");
        Object exp = version.get("expdate");
        return (effect == null || DataStore.compare(effect, date) <= 0)
                && (exp == null || DataStore.compare(date, exp) <= 0);
    }

    /** How many of the optional keys the version names (the most specific matching versions win). */
    private static int specificity(DynamicObject version) {
        int n = 0;
        for (String k : OPTIONAL_KEYS) {
            n += named(version.get(k)) ? 1 : 0;
        }
        return n;
    }

    /** Whether a header field names something (not null, blank or 0). */
    private static boolean named(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || v.toString().trim().isEmpty()) {
            return false;
        }
        return !(v instanceof Number) || ((Number) v).doubleValue() != 0d;
    }

    private static Map<String, Object> toMap(DynamicObject version, DynamicObject line) {
        Map<String, Object> m = new LinkedHashMap<>();
        Object datatype = line.get("datatype");
        m.put("datatype", datatype == null ? null : datatype.toString());
        m.put("element", line.getLong("element"));
        m.put("subelement", line.getLong("subelement"));
        m.put("material", version.getLong("material"));
        m.put("submaterial", line.getLong("submaterial"));
        m.put("resource", line.getLong("resource"));
        m.put("qty", decimal(line, "qty"));
        m.put("stdprice", decimal(line, "stdprice"));
        m.put("effectdate", version.getDate("effectdate") != null ? version.getDate("effectdate") : beginning());
        m.put("expdate", version.getDate("expdate") != null ? version.getDate("expdate") : DateUtils.getDeFaultExpDate());
        return m;
    }

    private static BigDecimal decimal(DynamicObject row, String field) {
        Object v = row.get(field);
        return v == null ? BigDecimal.ZERO : row.getBigDecimal(field);
    }

    private static Date beginning() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(1900, Calendar.JANUARY, 1, 0, 0, 0);
        return c.getTime();
    }
}
