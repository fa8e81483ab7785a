/*
 * Binds membership goods into list cards. Each card shows the name and a price converted from
 * hundredths of a yuan, and its colours cycle by position. A click on a card stores its position.
 * If the purchase limit check passes, the click asks the fragment given to setFragment to open its
 * paying dialog with the goods id and price text. Until setFragment is called, clicks that pass
 * the check do nothing.
 */
package edu.zenveza.learningmachineandroidapp.mine

import android.annotation.SuppressLint
import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import lib.base.common.list.adapter.BaseRecyclerAdapter
import lib.base.common.list.ViewHolder
import app.update.bean.PayGoodsBean

open class PaymentTypeGoodsAdapter(mContext: Context, dataList: ArrayList<PayGoodsBean>, layoutId: Int) : BaseRecyclerAdapter<PayGoodsBean>(mContext, dataList, layoutId) {

    /**
     * Takes the given list itself as the backing data and redraws every row.
     */
    fun setData(data: java.util.ArrayList<PayGoodsBean>) {
        mData.clear()
        mData = data
        notifyDataSetChanged()
    }

    /**
     * Index into mData of the last accepted click. It starts at 0 and only the click handler
     * changes it.
     */
    private var selectedPosition = 0
    fun getSelectedGoods(): Int{ // 返回当前选中的会员商品的 id 而不是在 mData 中的索引号
        return mData[selectedPosition].id
    }

    private var mFragment: PaymentTypeFragment? = null
    fun setFragment(fragment: PaymentTypeFragment) {
        mFragment = fragment
    }

    @SuppressLint("ResourceAsColor")
    override fun bindData(holder: ViewHolder, data: PayGoodsBean, position: Int) {
        holder.setText(R.id.pay_goods_tv_goods_name, data.name)
        val priceText = StringBuilder()
        // Prices are in hundredths. 2000 passes this check and, through integer division, gives
        // ¥20元. 1990 falls to the double branch and gives ¥19.9元.
        if(data.price % 100 == 0){
            priceText.append("¥")
            priceText.append(data.price / 100)
            priceText.append("元")
        }else{
            priceText.append("¥")
            priceText.append(data.price / 100.0)
            priceText.append("元")
        }
        setMultiSizeText(holder.getView(R.id.pay_goods_tv_goods_price), priceText.toString())

        val background: Int
        val color: Int
        // The card style repeats every three rows, so positions 0, 3 and 6 share the first
        // background and price colour. The else branch is there only because when must be
        // exhaustive.
        when(position % 3){
            0 -> {
                background = R.drawable.img_pay_goods_bg_1
                color = R.color.blue_279
            }
            1 -> {
                background = R.drawable.img_pay_goods_bg_2
                color = R.color.red_f50
            }
            2 -> {
                background = R.drawable.img_pay_goods_bg_3
                color = R.color.purple_65f
            }
            else -> {
                background = R.drawable.img_pay_goods_bg_1
                color = R.color.blue_279
            }
        }
        val cl = holder.getViewGroup<ConstraintLayout>(R.id.pay_goods_cl_wrapper)
        cl.setBackgroundResource(background)
        holder.getView<TextView>(R.id.pay_goods_tv_goods_price).setTextColor(mContext.resources.getColor(color))

        // A missing purchasedNumber counts as 100 and a missing quota as 0, so a card with neither
        // value stays fully opaque. A card is dimmed when purchasedNumber is at most quota, for
        // example 1 and 3.
        if((data.purchasedNumber ?: 100) <= (data.quota ?: 0)){
            cl.alpha = 0.5f
        }else{
            cl.alpha = 1f
        }

        // The same comparison as the dimming decides whether a click opens the dialog. position is
        // captured at bind time, so the stored index is the one this row had when it was last
        // bound.
        holder.setOnItemClickListener {
            if((data.purchasedNumber ?: 100) > (data.quota ?: 0)){
                selectedPosition = position
                mFragment?.showPayingDialog(getSelectedGoods(), priceText.toString())
            }else{
                Toast.makeText(mContext, "体验卡限购，请选择其它类型！", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Doubles the size of every character except the last, so in ¥20元 the ¥20 is enlarged and 元
     * stays normal. fullString must not be empty.
     */
    private fun setMultiSizeText(view: TextView, fullString: String){
        val priceString = SpannableString(fullString)
        priceString.setSpan(RelativeSizeSpan(2f), 0, fullString.length - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        view.text = priceString
    }
}
