// Stand-in for the host platform (kd.bos): a field type of the form metadata.
package kd.bos.entity.property;


public class AttachmentProp extends MulBasedataProp {
}
