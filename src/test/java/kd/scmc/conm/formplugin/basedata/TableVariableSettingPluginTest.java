/*
 * Tests the column-settings dialog "conm_varsettings". It opens with leafData columns plus
 * entryEntityNumber and entityId, and shows one row per column with key, name and an editable
 * display name. OK returns the columns in row order with the edited captions, passes both ids back
 * and closes.
 */
package kd.scmc.conm.formplugin.basedata;

import static org.junit.Assert.*;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.Button;
import kd.bos.host.FormView;
import kd.bos.host.Host;

public class TableVariableSettingPluginTest {
	private FormView v;

	@Before
	public void open() {
		// Host.reset clears state from earlier tests before the dialog opens.
		Host.reset();
		v = Host.open("conm_varsettings", JSON.parseObject("{\"leafData\":[{\"id\":\"seq\",\"text\":\"序号\"},{\"id\":\"qty\",\"text\":\"物料明细.数量\"}],"
				+ "\"entryEntityNumber\":\"billentry\",\"entityId\":\"conm_purcontract\"}"));
	}

	@Test
	public void showsOneRowPerColumn() {
		assertEquals(2, v.getModel().getEntryRowCount("entryentity"));
		assertEquals("qty", v.getModel().getValue("varnumber", 1));
		assertEquals("物料明细.数量", v.getModel().getValue("varname", 1));
		// The display name starts as the column's text.
		assertEquals("物料明细.数量", v.getModel().getValue("displayname", 1));
	}

	@Test
	public void returnsTheEditedCaptionsInRowOrder() {
		// Only row 1 is edited, so row 0 comes back with its original text "序号".
		v.getModel().setValue("displayname", "数量", 1);
		((Button) v.getControl("btnok")).fireClick();
		Map<?, ?> data = (Map<?, ?>) v.returnedData();
		assertEquals("[{\"id\":\"seq\",\"text\":\"序号\"},{\"id\":\"qty\",\"text\":\"数量\"}]", JSON.toJSONString(data.get("table")));
		assertEquals("billentry", data.get("entryEntityNumber"));
		assertEquals("conm_purcontract", data.get("entityId"));
		assertTrue(v.isClosed());
	}
}
