// Stand-in for Cosmic's kd.bos.dataentity.metadata.IDataEntityProperty: a property (field) of an entity, known by name.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}
