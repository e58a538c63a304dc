/*
 * Describes one attachment file as an immutable value. Every field is set once in the constructor
 * and only read afterwards, with no setters.
 */
package kd.scmc.conm.business.pojo;

/**
 * 合同模板附件的一个文件
 */
public class ContractAttData {
    private final String uid;
    private final String creatorName;
    /**
     * createTime is typed as Object, so whatever the caller passes is kept unchanged.
     */
    private final Object createTime;
    private final String url;
    private final String fileName;
    private final String type;
    /**
     * The size is kept as text, not as a number.
     */
    private final String size;

    public ContractAttData(String uid, String creatorName, Object createTime, String url, String fileName, String type,
            String size) {
        this.uid = uid;
        this.creatorName = creatorName;
        this.createTime = createTime;
        this.url = url;
        this.fileName = fileName;
        this.type = type;
        this.size = size;
    }

    public String getUid() {
        return uid;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public Object getCreateTime() {
        return createTime;
    }

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }

    public String getType() {
        return type;
    }

    public String getSize() {
        return size;
    }
}
