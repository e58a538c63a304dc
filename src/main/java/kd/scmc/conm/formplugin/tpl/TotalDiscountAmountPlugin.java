/*
 * Backs a dialog that collects a total discount amount. On creation it fills currency from the
 * opener's custom parameter and shows a notice about how the amount will be spread over the detail
 * rows. Pressing btnok runs isCheckAmtRules, and if the check passes, the amount is returned to
 * the parent under discountamount and the dialog closes.
 */
package kd.scmc.conm.formplugin.tpl;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 总折扣额录入表单：校验总折扣额并返回给父页面。
 */
public class TotalDiscountAmountPlugin extends AbstractFormPlugin {

  private static final String BTNOK = "btnok";

  /**
   * 页面加载后的初始化
   */
  @Override
  public void afterCreateNewData(EventObject e) {
    super.beforeBindData(e);
    
    Object currencyId = this.getView().getFormShowParameter().getCustomParam("currency");
    this.getModel().setValue("currency", currencyId);    
    
    String tipMsg = ResManager.loadKDString("注意：“确定”后将清除明细行已有“折扣方式”、“单位折扣(率)”、“折扣额”，并按价税合计的比例对总折扣额进行分摊。",
    		"TotalDiscountAmountPlugin_2", "scmc-conm-formplugin");
    this.getModel().setValue("textareafield", tipMsg);    
  }
  
  /**
   * 操作前的校验
   */
  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    FormOperate operate = (FormOperate) args.getSource();
    // 得到操作标识
    String operateKey = operate.getOperateKey();

    // Other operations, and a failed check, fall through, so the dialog stays open with the tip
    // showing.
    if (BTNOK.equals(operateKey) && this.isCheckAmtRules()) {
      Map<String, Object> resultMap = new HashMap<>();    
      resultMap.put("discountamount", this.getModel().getValue("discountamount"));
      this.getView().returnDataToParent(resultMap);
      this.getView().close();
    }
  }

  /**
   * Returns true only for an amount strictly above zero and no greater than 9999999999999.
   * Otherwise it shows a tip and returns false.
   */
  public boolean isCheckAmtRules() {
    BigDecimal discountAmt = (BigDecimal) this.getModel().getValue("discountamount");
    // Empty and zero are checked first and get the entry tip, so the range tip covers only
    // negatives and oversized values. For example, 0 asks for input, -5 is out of range, and
    // 120.50 passes.
    if ((discountAmt == null) || (discountAmt.compareTo(BigDecimal.ZERO) == 0)) {
      this.getView().showTipNotification(ResManager.loadKDString("请录入总折扣额。", "TotalDiscountAmountPlugin_0", "scmc-conm-formplugin"));
      return false;
    } else if ((discountAmt.compareTo(BigDecimal.ZERO) < 0) || (discountAmt.compareTo(new BigDecimal("9999999999999")) > 0)) {
      this.getView().showTipNotification(ResManager.loadKDString("“总折扣额”的值超出限定范围[0,9999999999999]。", "TotalDiscountAmountPlugin_1", "scmc-conm-formplugin"));
      return false;
    } else {
      return true;
    }
  }

}
