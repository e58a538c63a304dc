// Stand-in for the host platform (kd.bos): a field type of the form metadata.
package kd.bos.entity.property;


public class OrgProp extends BasedataProp {
    private String orgFunc;

    public void setOrgFunc(String orgFunc) {
        this.orgFunc = orgFunc;
    }

    public String getOrgFunc() {
        return orgFunc;
    }
}
