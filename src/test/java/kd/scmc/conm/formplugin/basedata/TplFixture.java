/*
 * Test fixture for the template editor tests. load seeds the shared store with the templates data
 * set plus one conm system parameter row. editor opens the template edit form on template 11, and
 * the other helpers drive its toolbar and WebOffice control and read back what happened.
 */
package kd.scmc.conm.formplugin.basedata;

import java.io.ByteArrayInputStream;
import java.util.*;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.form.control.*;
import kd.bos.host.*;
import kd.scmc.conm.formplugin.TestData;

/** The templates tests' data, and what the runner's item and upload commands do. */
final class TplFixture {
	static void load(boolean treeVariable) {
		TestData.load("templates");
		// The flag is spliced into the JSON unquoted, so it reaches the treevariable column as a
		// JSON boolean.
		Store.get().loadData(JSON.parseObject("{\"bos_sysparam\":[{\"id\":1,\"app\":\"conm\",\"treevariable\":" + treeVariable + "}]}"));
	}

	static FormView editor(Object entryId) {
		return Host.open("conm_templateedit", JSON.parseObject("{\"templateID\":11,\"entryid\":\"" + entryId + "\"}"));
	}

	static WebOffice office(FormView v) {
		return v.getControl("webofficeap");
	}

	static void item(FormView v, String bar, String item) {
		((Toolbar) v.getControl(bar)).fireItemClick(item);
	}

	static void upload(FormView v, String text) {
		Map<String, Object> f = new HashMap<>();
		f.put("name", office(v).saveName());
		f.put("url", CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(office(v).saveName(), new ByteArrayInputStream(text.getBytes())));
		// The uid is derived from the text length, so "abc" gives u3, and two texts of equal
		// length share a uid.
		f.put("uid", "u" + text.length());
		office(v).fireUpload(f);
	}

	/**
	 * Gives the business exception's message, or null when the action completes; exceptions of any
	 * other type propagate to the test.
	 */
	static String thrown(Runnable r) {
		try {
			r.run();
			return null;
		} catch (kd.bos.exception.KDBizException e) {
			return e.getMessage();
		}
	}

	static boolean logged(FormView v, String text) {
		return v.events().stream().anyMatch(e -> e.contains(text));
	}
}
