// Stand-in for the host platform (kd.bos): attachments of bills. Files go from the temp file cache to
// the local file folder (kd.bos.host.FileFolder); attachment panels' records are bos_attachment rows in the
// store (finterid = bill pk, fbilltype = form, fattachmentpanel = panel, fnumber = uid, ffileid = url).
package kd.bos.servicehelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FileFolder;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.util.FileNameUtils;

public final class AttachmentServiceHelper {
    /** Characters a file name in a storage path must not hold. */
    public static final String[] SPECIAL_CHARACTERS = {"/", "\\", ":", "*", "?", "\"", "<", ">", "|"};

    private AttachmentServiceHelper() {
    }

    public static String generateUid() {
        return "uid-" + FileFolder.next();
    }

    public static long getFileSizeByPath(String realPath) {
        File f = FileFolder.file(realPath);
        if (!f.isFile()) {
            throw new IllegalArgumentException("no file " + realPath);
        }
        return f.length();
    }

    /** Copies a temp file into the file service under the bill's path and returns its url. */
    public static String saveTempToFileService(String tempUrl, String appId, String formId, Object pkId, String fileName,
            boolean flag1, boolean flag2) {
        JSONObject ctx = Store.get().context();
        String path = FileNameUtils.getAttachmentFileName(ctx.getString("tenantId"), ctx.getString("accountId"), appId,
                formId, String.valueOf(pkId), FileFolder.next() + "/" + fileName);
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(tempUrl)) {
            return FileFolder.write(path, in, false);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Binds files (maps of name, url, size, uid) to a panel of a bill. */
    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        Object user = Store.get().context().get("userId");
        for (Map<String, Object> a : attachments) {
            String name = (String) a.get("name");
            DynamicObject rec = new DynamicObject(Meta.get("bos_attachment"));
            rec.set("finterid", String.valueOf(pkId));
            rec.set("fbilltype", formId);
            rec.set("fattachmentpanel", attachKey);
            rec.set("fattachmentname", name);
            rec.set("fattachmentsize", a.get("size"));
            rec.set("ffileid", a.get("url"));
            rec.set("fnumber", a.get("uid") == null ? generateUid() : a.get("uid"));
            rec.set("fextname", name == null ? "" : name.substring(name.lastIndexOf('.') + 1));
            rec.set("fcreatetime", new Date());
            if (user != null) {
                rec.set("fcreatemen", user);
            }
            Store.get().put(rec);
        }
    }

    /** Removes the attachment with the uid from a bill. */
    public static void remove(String formId, Object pkId, String uid) {
        QFilter[] filters = {new QFilter("fbilltype", "=", formId), new QFilter("finterid", "=", String.valueOf(pkId)),
                new QFilter("fnumber", "=", uid)};
        for (DynamicObject rec : Store.get().query("bos_attachment", filters)) {
            Store.get().delete("bos_attachment", rec.getPkValue());
        }
    }
}
