/*
 * Screen for buying VIP. onCreate binds the views and fetches plans; VipInfoCallback stores the
 * reply in vipInfo and calls renderPlans, which builds one radio button per plan and keeps
 * planCode and planPriceFen in step with the selection. purchase checks the agreement box, the
 * cached entitlement and guardian verification before it creates an order. OrderCallback and
 * PayResultCallback carry the order and payment results back, ending in completeActivation. The
 * public view fields are shared with those callback classes, so they must be bound in onCreate
 * before any callback runs.
 */
package edu.zenveza.vip.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.vip.R;
import app.vip.entitlement.Entitlement;
import app.vip.entitlement.VipApi;
import app.vip.entitlement.VipRepository;
import app.vip.ui.BindPhoneDialog;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * VIP 购买中心：套餐列表 + 同意勾选 + 购买按钮 + 状态文字 + 支付弹窗。
 */
public class VipCenterActivity extends Activity {

    public RadioGroup planGroup;
    public TextView discountBadge;
    public TextView statusText;
    public CheckBox agreementCheck;
    public Button buyButton;
    public JSONObject vipInfo;
    public String planCode;
    /**
     * Price of the selected plan in fen, already chosen between the first-purchase price and the
     * regular price. A value of 0 shows the button without a price.
     */
    public int planPriceFen;
    public boolean firstDiscount;

    /**
     * Converts fen to yuan with two decimals. For example, with the discount on, a title, a price
     * of 1500 and a first price of 990 give the first price ¥9.90 followed by the original ¥15.00
     * in brackets. Without the discount, or when both prices are equal, only the original price is
     * shown.
     */
    public final String formatPlanLabel(String title, int priceFen, int firstPriceFen) {
        String original = "¥" + String.format(Locale.CHINA, "%.2f", priceFen / 100.0);
        if (firstDiscount && firstPriceFen != priceFen) {
            String first = "¥" + String.format(Locale.CHINA, "%.2f", firstPriceFen / 100.0);
            return title + "  " + first + "（原价 " + original + "）";
        }
        return title + "  " + original;
    }

    public final void renderPlans() {
        planGroup.removeAllViews();
        JSONArray plans = vipInfo.optJSONArray("plans");
        // Either key can carry the first-purchase flag, and it falls back to false when both are
        // absent. The badge follows the flag even when no plans are shown.
        firstDiscount = vipInfo.optBoolean("firstDiscount", vipInfo.optBoolean("firstPurchaseAvailable", false));
        discountBadge.setVisibility(firstDiscount ? View.VISIBLE : View.GONE);
        // With no plans, the buy button keeps whatever text and listener it already had.
        if (plans == null || plans.length() == 0) {
            statusText.setText(R.string.vip_load_failed);
            return;
        }
        buyButton.setText(R.string.vip_buy_now);
        for (int i = 0; i < plans.length(); i++) {
            JSONObject plan = plans.optJSONObject(i);
            if (plan == null) continue;
            String code = plan.optString("planCode", "");
            String title = plan.optString("name", code);
            // The price falls back from priceFen to price to 0, and the first price from
            // payableFen to firstPrice to the regular price. A plan with no discount field
            // therefore shows a single price. Long values are narrowed to int.
            int price = (int) plan.optLong("priceFen", plan.optLong("price", 0));
            int firstPrice = (int) plan.optLong("payableFen", plan.optLong("firstPrice", price));
            int payable = firstDiscount ? firstPrice : price;

            RadioButton option = new RadioButton(this);
            option.setId(View.generateViewId());
            // Tag 同时保存套餐编码和价格（分）
            option.setTag(new String[]{code, String.valueOf(payable)});
            option.setTextSize(14);
            option.setText(formatPlanLabel(title, price, firstPrice));
            option.setPadding(0, 16, 0, 16);
            planGroup.addView(option);
            // The last option is checked before the change listener is attached. So planCode is
            // set by the block further down rather than by the listener.
            if (i == plans.length() - 1) option.setChecked(true);
        }
        planGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton checked = group.findViewById(checkedId);
                if (checked != null && checked.getTag() instanceof String[]) {
                    String[] tag = (String[]) checked.getTag();
                    planCode = tag[0];
                    planPriceFen = Integer.parseInt(tag[1]);
                    updateBuyButtonText();
                }
            }
        });
        // 默认选中最后一个，并同步初始化 planCode/planPriceFen
        RadioButton defaultChecked = planGroup.findViewById(planGroup.getCheckedRadioButtonId());
        if (defaultChecked != null && defaultChecked.getTag() instanceof String[]) {
            String[] tag = (String[]) defaultChecked.getTag();
            planCode = tag[0];
            planPriceFen = Integer.parseInt(tag[1]);
        }
        // Puts the purchase handler back, replacing the retry handler that VipInfoCallback.onError
        // may have set.
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { purchase(); }
        });
        updateBuyButtonText();
    }

    /**
     * Clears the old status text and requests plans. The reply is handled by VipInfoCallback on
     * the UI thread.
     */
    public final void fetchVipInfo() {
        statusText.setText("");
        VipApi.fetchPlans(this, new VipInfoCallback(this));
    }

    public final void purchase() {
        // There is nothing to buy until renderPlans has set a plan.
        if (planCode == null) return;
        // 未勾选协议时提示并返回
        if (!agreementCheck.isChecked()) {
            Toast.makeText(this, R.string.vip_select_plan, Toast.LENGTH_SHORT).show();
            return;
        }
        // 下单前读取缓存的 VIP 状态，缺失时强制刷新
        Entitlement latest = VipRepository.getInstance().getCachedStatus();
        if (latest == null) {
            statusText.setText(R.string.vip_load_failed);
            // The forced refresh has no listener, so the user has to tap again once it finishes.
            VipRepository.getInstance().fetchStatus(this, true, null);
            return;
        }
        // 未通过验证 → 弹出绑定对话框
        if (!latest.guardianVerified) {
            new BindPhoneDialog(this, new BindPhoneDialog.BindListener() {
                @Override
                public void onBound() {
                    // 绑定后读取缓存状态，已验证则继续下单
                    Entitlement e = VipRepository.getInstance().getCachedStatus();
                    if (e != null && e.guardianVerified) {
                        // Re-entering purchase repeats every check, including the agreement box.
                        purchase();
                        return;
                    }
                    statusText.setText(R.string.vip_bind_required);
                }
            }).showDialog();
            return;
        }
        // Disabled to prevent duplicate orders. OrderCallback enables it again on both success and
        // error.
        buyButton.setEnabled(false);
        VipApi.createOrder(this, planCode, new OrderCallback(this));
    }

    // ---------- Lifecycle ----------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mock_activity_vip_center);
        planGroup = (RadioGroup) findViewById(R.id.vip_plan_group);
        discountBadge = (TextView) findViewById(R.id.vip_discount_badge);
        statusText = (TextView) findViewById(R.id.vip_status_text);
        agreementCheck = (CheckBox) findViewById(R.id.vip_agreement);
        buyButton = (Button) findViewById(R.id.vip_buy_button);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { purchase(); }
        });
        // Plans load right after the views are bound. The buy button already calls purchase, which
        // returns early until a plan is selected.
        fetchVipInfo();
    }

    /**
     * 支付完成后强制刷新 VIP 状态，刷新结束即提示激活成功并关闭页面。
     */
    public final void completeActivation() {
        VipRepository.getInstance().invalidate();
        VipRepository.getInstance().fetchStatus(this, true, new VipRepository.StatusListener() {
            @Override
            public void onResult(Entitlement status, boolean changed, boolean needForce) {
                // The toast and finish run on any fetch result, whatever status or flags it
                // reports.
                Toast.makeText(VipCenterActivity.this, R.string.vip_purchase_success, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    public final void updateBuyButtonText() {
        // For example, 990 fen shows ¥9.90 in the button text. Zero or below shows the plain buy
        // text.
        if (planPriceFen > 0) {
            buyButton.setText(getString(R.string.vip_buy_now_with_price,
                    "¥" + String.format(Locale.CHINA, "%.2f", planPriceFen / 100.0)));
        } else {
            buyButton.setText(getString(R.string.vip_buy_now));
        }
    }
}
