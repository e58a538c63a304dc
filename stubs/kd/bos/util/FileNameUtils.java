// Stand-in for the host platform (kd.bos): the storage path of an attachment of a bill.
package kd.bos.util;

import java.util.StringJoiner;

public final class FileNameUtils {
    private FileNameUtils() {
    }

    /** "/tenant/account/app/entity/pk/fileName", empty parts left out. */
    public static String getAttachmentFileName(String tenantId, String accountId, String appId, String entityId,
            String pkId, String fileName) {
        StringJoiner path = new StringJoiner("/", "/", "");
        for (String part : new String[] {tenantId, accountId, appId, entityId, pkId, fileName}) {
            if (part != null && !part.isEmpty()) {
                path.add(part);
            }
        }
        return path.toString();
    }
}
