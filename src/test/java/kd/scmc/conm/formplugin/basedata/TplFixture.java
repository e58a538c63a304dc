package kd.scmc.conm.formplugin.basedata;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.WebOffice;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.Store;

/** The templates tests' data and the user's actions the runner's commands do (upload, item). */
final class TplFixture {
    private TplFixture() {
    }

    static void load(boolean treeVariable) {
        Host.reset();
        String d = new Scanner(TplFixture.class.getResourceAsStream("/templates/data.json"), "UTF-8").useDelimiter("\\A").next();
        Store.get().loadData(JSON.parseObject(d.replace("\"treevariable\":false", "\"treevariable\":" + treeVariable)));
    }

    static FormView editor(Object entryId) {
        Map<String, Object> p = new HashMap<>();
        p.put("templateID", 11L);
        p.put("entryid", entryId);
        return Host.open("conm_templateedit", p);
    }

    static WebOffice office(FormView v) {
        return v.getControl("webofficeap");
    }

    static void item(FormView v, String bar, String item) {
        ((Toolbar) v.getControl(bar)).fireItemClick(item);
    }

    /** As the runner's upload: the editor's saved document goes to the temp file cache and comes back to the form. */
    static void upload(FormView v, String content) {
        String name = office(v).saveName();
        Map<String, Object> f = new HashMap<>();
        f.put("url", CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, new ByteArrayInputStream(content.getBytes())));
        f.put("name", name);
        f.put("uid", "u" + content.length());
        f.put("size", (long) content.length());
        office(v).fireUpload(f);
    }

    static boolean logged(FormView v, String text) {
        return v.events().stream().anyMatch(e -> e.contains(text));
    }
}
