/*
 * Card view that shows the user's VIP state from the cached entitlement in VipRepository. It
 * inflates its layout and starts hidden. While attached to a window it registers refreshTask with
 * the repository so that refreshCard can be run again, and it unregisters the task on detach.
 * refreshCard picks the detail and button text for four cases: no status, gift membership, paid
 * VIP, and non-VIP.
 */
package edu.zenveza.vip.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.vip.R;
import app.vip.entitlement.Entitlement;
import app.vip.entitlement.VipRepository;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * VIP 卡片：显示会员标题、状态说明和操作按钮。
 */
public class VipMineCard extends LinearLayout {

    public TextView titleView;
    public TextView detailView;
    public Button actionButton;
    public CardClickListener clickListener;

    public interface CardClickListener {}

    public VipMineCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.mock_view_vip_expiry_card, this, true);
        titleView = (TextView) findViewById(R.id.vip_title_text);
        detailView = (TextView) findViewById(R.id.vip_detail_text);
        actionButton = (Button) findViewById(R.id.vip_action_btn);
        // 默认隐藏
        setVisibility(GONE);
    }

    public final void refreshCard() {
        Context ctx = getContext();
        Entitlement status = VipRepository.getInstance().getCachedStatus();
        titleView.setText(R.string.vip_title);
        // Without a cached status, the card shows the no-status text and a login button.
        if (status == null) {
            detailView.setText(R.string.vip_no_status);
            actionButton.setText(R.string.vip_btn_login);
            return;
        }
        if (status.isVip) {
            // GIFT_OLDUSER：老用户赠送 → 不显示到期日
            if ("GIFT_OLDUSER".equals(status.source)) {
                // Gift memberships show only the remaining days.
                detailView.setText(ctx.getString(R.string.vip_gift_olduser, status.remainDays));
            } else {
                detailView.setText(ctx.getString(R.string.vip_valid_until,
                    formatDate(status.endTime), status.remainDays));
            }
            actionButton.setText(R.string.vip_btn_renew);
        } else {
            // A non-VIP status that has an end time gets the renew button; one without an end time
            // gets the activate button.
            detailView.setText(status.endTime != null ? R.string.vip_active : R.string.vip_inactive);
            actionButton.setText(status.endTime != null ? R.string.vip_btn_renew : R.string.vip_btn_activate);
        }
    }

    /**
     * Keeps only the first 10 characters as yyyy-MM-dd, so an ISO timestamp yields its date part.
     * A null string or one shorter than 10 characters gives "-", and a prefix that fails to parse
     * is returned as it is.
     */
    public static String formatDate(String isoTime) {
        if (isoTime == null || isoTime.length() < 10) return "-";
        try {
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            Date d = in.parse(isoTime.substring(0, 10));
            // Parses and reformats with the same pattern. SimpleDateFormat is lenient by default,
            // so out-of-range fields such as month 13 roll over instead of failing.
            return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(d);
        } catch (Exception e) {
            return isoTime.substring(0, 10);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        VipRepository.getInstance().addListener(refreshTask);
    }

    @Override
    public void onDetachedFromWindow() {
        VipRepository.getInstance().removeListener(refreshTask);
        super.onDetachedFromWindow();
    }

    public void setOnCardClick(CardClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * A single instance is kept so the listener added on attach is the same one removed on detach.
     */
    public final Runnable refreshTask = new Runnable() {
        @Override public void run() { refreshCard(); }
    };
}
