// Stand-in for Cosmic's kd.bos.entity.datamodel.IDataModel: a form's data model (field values by key).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;

public interface IDataModel {
    /** The form's data: one property per field, holding the field's current value. */
    DynamicObject getDataEntity();

    EntityType getDataEntityType();

    Object getValue(String key);

    /** Sets a field; fires propertyChanged on the form's plug-ins when the value changes. */
    void setValue(String key, Object value);
}
