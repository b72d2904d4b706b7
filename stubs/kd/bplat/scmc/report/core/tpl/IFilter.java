// Stand-in for Cosmic's kd.bplat.scmc.report.core.tpl.IFilter: a yes/no test on one item (e.g. a big-table column).
package kd.bplat.scmc.report.core.tpl;

public interface IFilter<T> {

    boolean filter(T item);
}
