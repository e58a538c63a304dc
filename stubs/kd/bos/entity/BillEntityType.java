// Stand-in for the host platform (kd.bos): the type of a bill.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
}
