/*
 * A selection dialog that lists operations passed in by the parent form. When confirmed, it hands
 * the focused row's key and name back to the parent. afterCreateNewData fills the entry grid from
 * the "value" custom parameter, a list of maps with name, type and key. Pressing btnok returns the
 * selection and closes the view.
 */
package kd.scmc.conm.formplugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

public class RecordRuleOptionListPlugin
  extends AbstractFormPlugin
  implements RowClickEventListener
{
  private static final String ENTRYENTITY = "entryentity";
  private static final String VALUE = "value";
  private static final String FTYPE = "ftype";
  private static final String FCODE = "fcode";
  private static final String FNAME = "fname";
  
  public void registerListener(EventObject e)
  {
    addClickListeners(new String[] { "btnok" });
    addItemClickListeners(new String[] { "advcontoolbarap" });
    EntryGrid entryGrid = getControl(ENTRYENTITY);
    entryGrid.addRowClickListener(this);
  }
  
  public void click(EventObject evt)
  {
    Button btn = (Button)evt.getSource();
    if ("btnok".equalsIgnoreCase(btn.getKey().toLowerCase())) {
      close();
    }
  }
  
  public void afterCreateNewData(EventObject e)
  {
    Object value = getView().getFormShowParameter().getCustomParams().get(VALUE);
    // A missing or non-list parameter becomes an empty list, so the grid stays empty and "[]" is
    // cached.
    List<Map<String, Object>> ops = (List)(value instanceof List ? value : new ArrayList());
    if (!ops.isEmpty())
    {
      IDataModel model = getModel();
      int[] rowKeys = model.batchCreateNewEntryRow(ENTRYENTITY, ops.size());
      int i = 0;
      for (Map<String, Object> op : ops)
      {
        // The name map is looked up in the current language first, then zh_CN, and is otherwise
        // left empty. For example, with en_US missing and zh_CN present, the zh_CN text is shown.
        Map<String, Object> opName = (Map)op.get("name");
        String operationName = "";
        String name = (String)opName.get("zh_CN");
        if (opName.containsKey(ResManager.getLanguage())) {
          operationName = (String)opName.get(ResManager.getLanguage());
        } else if (StringUtils.isNotEmpty(name)) {
          operationName = name;
        }
        model.setValue(FTYPE, op.get("type"), rowKeys[i]);
        model.setValue(FCODE, op.get("key"), rowKeys[i]);
        model.setValue(FNAME, operationName, rowKeys[i++]);
      }
    }
    // The full operation list is kept as JSON in the page cache under "value".
    getPageCache().put(VALUE, SerializationUtils.toJsonString(ops));
  }
  
  private void close()
  {
    getView().returnDataToParent(getSelectedOperation());
    getView().close();
  }
  
  /**
   * With no focused row, the focus index is below 0 and an empty map is returned to the parent.
   * Otherwise the map holds optionkey and optionname taken from that row.
   */
  private Map<String, String> getSelectedOperation()
  {
    Map<String, String> op = new HashMap();
    EntryGrid entryGrid = getView().getControl(ENTRYENTITY);
    int rowIndex = entryGrid.getEntryState().getFocusRow();
    if (rowIndex >= 0)
    {
      op.put("optionkey", getModel().getValue(FCODE, rowIndex).toString());
      op.put("optionname", getModel().getValue(FNAME, rowIndex).toString());
    }
    return op;
  }
}
