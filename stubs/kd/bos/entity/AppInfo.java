// Stand-in for the host platform (kd.bos): an app of the platform (a bos_devportal_bizapp record) and its cloud.
package kd.bos.entity;

public class AppInfo {
    private final String id;
    private final String cloudId;

    public AppInfo(String id, String cloudId) {
        this.id = id;
        this.cloudId = cloudId;
    }

    public String getId() {
        return id;
    }

    public String getCloudId() {
        return cloudId;
    }
}
