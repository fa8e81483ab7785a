/*
 * Shows a list of payment goods with a back action, and can open a full-screen paying dialog.
 * onCreate caches the context, user id and, if the host implements StateListener, the listener
 * used for back navigation. onViewCreated binds the list and buttons, calls getPayGoods, which
 * only logs, and attaches the back listener. showPayingDialog builds a non-cancelable dialog
 * showing the chosen duration and price. Both of its close buttons dismiss it, clear payingGoods
 * and call getPayGoods again.
 */
package edu.zenveza.learningmachineandroidapp.mine;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.cache.FullScreenDialog;
import app.prefs.UserSession;
import app.update.StateListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentTypeFragment extends Fragment {
    private StateListener mineActivity;
    private PaymentTypeGoodsAdapter adapter;

    private Activity mActivity;
    private Context mContext;
    private RecyclerView mRvGoods;
    private FullScreenDialog mDialog;
    private TextView mTvPay;
    private TextView mTvBack;
    private TextView mTvPayStatus;

    private TextView mDialogTvBack;
    private ViewGroup mClQRCode;
    private ViewGroup mClPayStatus;

    private ImageView mIvQRCode;
    private ImageView mIvPayStatus;
    private ImageView mIvCloseDialog;

    /**
     * Keyed by field name; the dialog's close button reads its "orderCode" entry, and both close
     * buttons clear it.
     */
    private Map<String, String> payingGoods;
    private TextView payTime, payPrice, payTimeEnd;
    private String mUserId;
    private String flag;
    private Thread thread;
    private NumberManageFragment numberManageFragment;

    public static PaymentTypeFragment newInstance() {
        return new PaymentTypeFragment();
    }

    private JSONObject getPayQRCodeContent(String mUserId, int payType, String payCode, int payGoodsId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId", Integer.parseInt(mUserId));
            jsonObject.put("payType", payType);
            jsonObject.put("paySmallType", payCode);
            jsonObject.put("payGoodsId", payGoodsId);
        } catch (JSONException e) {
            return null;
        }
        return jsonObject;
    }

    private JSONObject closeOrderContent(String mUserId, String orderCode) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId", mUserId);
            jsonObject.put("orderCode", orderCode);
        } catch (JSONException e) {
            return null;
        }
        return jsonObject;
    }

    private void getPayGoods() {
        // Payment goods fetch disabled (payment offline)
        Log.d("dev", "getPayGoods skipped, payment offline");
    }

    public void getPayQRCode() {
        // no-op
    }

    private void closeOrder(String orderCode) {
        // no-op
    }

    private void startCheckPayStatus(String orderCode, Integer orderId) {
        // no-op
    }

    private int getSelectedGoods() {
        return adapter.getSelectedGoods();
    }

    private void initListener() {
        // Back sends progress code 1 to the host listener and does nothing if the host is not a
        // StateListener.
        mTvBack.setOnClickListener(v -> {
            if (null != mineActivity) {
                mineActivity.onProgress(1);
            }
        });
    }

    /**
     * Only called with an empty string, from the dialog's back button.
     */
    private void setFlag(String flag) {
        this.flag = flag;
    }

    public PaymentTypeFragment() {}

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mContext = getContext();
        this.mUserId = UserSession.getUserId(mContext);
        payingGoods = new HashMap<>();
        mActivity = getActivity();
        // The listener is taken from the context once, here, so mTvBack's click relies on onCreate
        // having run before onViewCreated.
        if (mContext instanceof StateListener) {
            mineActivity = ((StateListener) mContext);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_payment_type, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRvGoods = view.findViewById(R.id.fragment_payment_type_rv_goods);
        mTvPay = view.findViewById(R.id.fragment_payment_type_tv_pay);
        mTvBack = view.findViewById(R.id.fragment_payment_type_tv_back);
        getPayGoods();
        initListener();
    }

    /**
     * Each call creates a new FullScreenDialog and binds its widgets again, replacing the fields
     * from any earlier dialog. The type maps 1, 2, 3 and 4 to durations of 1, 3, 6 and 12 months.
     * Any other type leaves pay_time as the layout sets it, while price is shown as given.
     */
    public void showPayingDialog(int type, String price) {
        mDialog = new FullScreenDialog(mContext, R.style.mydialog);
        mDialog.setContentView(R.layout.dialog_paying);
        mClQRCode = mDialog.findViewById(R.id.dialog_paying_cl_QRCode);
        mIvQRCode = mDialog.findViewById(R.id.dialog_paying_iv_QRCode);
        mClPayStatus = mDialog.findViewById(R.id.dialog_paying_cl_pay_status);
        mIvPayStatus = mDialog.findViewById(R.id.dialog_paying_iv_pay_status);
        mClPayStatus.setVisibility(View.GONE);
        mTvPayStatus = mDialog.findViewById(R.id.dialog_paying_tv_pay_status);
        mIvCloseDialog = mDialog.findViewById(R.id.dialog_paying_iv_back);
        payTime = mDialog.findViewById(R.id.pay_time);
        payPrice = mDialog.findViewById(R.id.pay_price);
        payTimeEnd = mDialog.findViewById(R.id.pay_time_end);
        mDialogTvBack = mDialog.findViewById(R.id.dialog_paying_back);

        switch (type) {
            case 1:
                payTime.setText("1个月");
                break;
            case 2:
                payTime.setText("3个月");
                break;
            case 3:
                payTime.setText("6个月");
                break;
            case 4:
                payTime.setText("12个月");
                break;
        }

        payPrice.setText(price);

        // With cancel disabled, back and outside touches do not close the dialog, so only the two
        // buttons below can.
        mDialog.setCancelable(false);
        mIvCloseDialog.setOnClickListener(v -> {
            // Interrupts the thread only if it exists and is still running, so pressing close with
            // no thread set does nothing here.
            if (thread != null && thread.isAlive()) {
                thread.interrupt();
            }
            mDialog.dismiss();
            // The stored order code is passed even when absent, in which case Map.get yields null.
            closeOrder(payingGoods.get("orderCode"));
            payingGoods.clear();
            getPayGoods();
        });
        mDialogTvBack.setOnClickListener(v -> {
            if (thread != null && thread.isAlive()) {
                thread.interrupt();
            }
            mDialog.dismiss();
            payingGoods.clear();
            setFlag("");
            getPayGoods();
        });
        getPayQRCode();
        mDialog.show();
    }

}
