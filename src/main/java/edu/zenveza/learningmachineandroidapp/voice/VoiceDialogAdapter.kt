/*
 * Shows a question-and-answer chat list: each row holds the user's question, the answer and, once
 * requested, its translation. Tapping a row's translate area fetches the translation through
 * V3ApiClient. On the UI thread, the result is written into that row's bean, the row is redrawn
 * and the list is scrolled to the bottom. Without setActivity the result is never applied, and
 * without setRecyclerView the list does not scroll. onSend and onReceived fill in the last row.
 */
package edu.zenveza.learningmachineandroidapp.voice

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import lib.base.common.list.adapter.BaseRecyclerAdapter
import lib.base.common.list.ViewHolder
import app.net.V3ApiClient
import app.util.AppUtils
import edu.zenveza.learningmachineandroidapp.word.R
import org.json.JSONObject

class VoiceDialogAdapter(mContext: Context, dataList: ArrayList<VoiceDialogBean>, layoutId: Int) : BaseRecyclerAdapter<VoiceDialogBean>(mContext, dataList, layoutId){
    private var recyclerView: RecyclerView? = null
    private var activity: Activity? = null

    fun setRecyclerView(rv: RecyclerView){
        recyclerView = rv
    }

    fun setActivity(act: Activity){
        activity = act
    }

    private var nowPosition = -1
    /**
     * Scrolls in two posted steps. The first brings position into view after any pending layout.
     * The second scrolls by the whole content height, which reaches the end of the list, so the
     * bottom of the last item shows. It does nothing without a recycler view or a
     * LinearLayoutManager.
     */
    fun scrollToPositionBottom(position: Int){
        val rv = recyclerView ?: return
        val lm = rv.layoutManager as? LinearLayoutManager ?: return
        rv.post {
            lm.scrollToPosition(position)
            rv.post {
                val distance = rv.computeVerticalScrollRange()
                rv.scrollBy(0, distance)
            }
        }
    }
    /**
     * Adopts the given list and sorts it in place by id. Ids are strings, so the order is
     * lexicographic, for example "10" before "9".
     */
    fun setData(data: java.util.ArrayList<VoiceDialogBean>) {
        mData = data
        if(mData.size > 1){
            mData.sortBy { it.id }
        }
        notifyDataSetChanged()
    }

    /**
     * The bean is captured before the request, so a response that arrives after setData has
     * replaced or reordered the list still updates that same bean.
     */
    private fun getTranslation(position: Int){
        val bean = mData[position]
        val url = "/uni/v3/edu/interactive-sessions/${bean.id}/translate"
        V3ApiClient.get(mContext, url, object : V3ApiClient.ApiCallback {
            override fun onFailure(code: Int, msg: String?) {
                Log.e("VoiceDialogAdapter", "getTranslation fail: code=$code msg=$msg")
                activity?.runOnUiThread {
                    activity?.let { act ->
                        AppUtils.showToast(act, act.getString(edu.zenveza.learningmachineandroidapp.mine.R.string.ask_answer_failed))
                    }
                }
            }
            override fun onSuccess(o: Any?) {
                activity?.runOnUiThread {
                    // A payload that is not a JSONObject is logged and dropped without touching
                    // the row.
                    val json = o as? JSONObject ?: run {
                        Log.e("VoiceDialogAdapter", "getTranslation: data not JSONObject: $o")
                        return@runOnUiThread
                    }
                    // A missing key gives an empty string, which is still stored and shown.
                    val translatedText = json.optString("answerTranslatedText", "")
                    Log.i("VoiceDialogAdapter", "getTranslation ok: translatedLen=${translatedText.length} hasKey=${json.has("answerTranslatedText")}")
                    // Finds the bean by identity instead of trusting the old index. If the bean is
                    // no longer in the list, the result is discarded.
                    val pos = mData.indexOfFirst { it === bean }
                    if (pos < 0) return@runOnUiThread
                    bean.answerTranslatedText = translatedText
                    // This flag makes bindData show the translation view when the row is redrawn.
                    bean.isNeedTranslate = true
                    nowPosition = pos
                    notifyItemChanged(pos)
                    scrollToPositionBottom(pos)
                }
            }
        })
    }

    override fun bindData(holder: ViewHolder, data: VoiceDialogBean, position: Int) {
        // Removes the prompt prefix, matching case exactly, and writes the result back into the
        // bean, so later binds see the stripped text.
        data.userQuestion = data.userQuestion.replace("please give me english answer : ","",false)
        holder.getViewGroup<ConstraintLayout>(R.id.cl_sent).visibility = if(data.userQuestion.isEmpty()) View.GONE else View.VISIBLE
        holder.getViewGroup<ConstraintLayout>(R.id.cl_received).visibility = if(data.originalAnswerText.isEmpty()) View.GONE else View.VISIBLE
        holder.getView<TextView>(R.id.tv_translate).visibility = if(!data.isNeedTranslate) View.GONE else View.VISIBLE
        holder.setText(R.id.tv_translate, data.answerTranslatedText)
        holder.setText(R.id.dialog_ask_rv_sent_iv_question, data.userQuestion)
        holder.setText(R.id.dialog_ask_rv_received_iv_question, data.originalAnswerText)
        // Uses the position from this bind. getTranslation reads mData at that index when the area
        // is tapped.
        holder.getViewGroup<ConstraintLayout>(R.id.cl_translate).setOnClickListener {
            getTranslation(position)
        }
    }

    /**
     * Writes into the last row, so the list must not be empty; an empty list gives index -1 and
     * fails.
     */
    fun onSend(string: String) {
        mData[mData.size - 1].userQuestion = string
        notifyItemChanged(mData.size - 1)
    }

    /**
     * Same as onSend, but for the answer. The received bubble appears once this text is not empty.
     */
    fun onReceived(string: String) {
        mData[mData.size - 1].originalAnswerText  = string
        notifyItemChanged(mData.size - 1)
    }
}
