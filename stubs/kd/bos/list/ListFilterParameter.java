// Stand-in for Cosmic's kd.bos.list.ListFilterParameter: the filters a list form applies to its rows.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private final List<QFilter> qFilters = new ArrayList<>();

    /** The live, mutable list of filters. */
    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
