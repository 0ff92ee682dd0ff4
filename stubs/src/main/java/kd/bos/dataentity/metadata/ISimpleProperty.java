/* Stand-in of the platform's marker for plain value properties. */
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
