/*
 * One page of evaluation records, held as EvaluationBean items, with the total count, offset, page
 * size and the creation-date range of the query.
 */
package com.ralvirix.common.bean;

import androidx.annotation.Keep;

import java.io.Serializable;
import java.util.List;

/**
 * 智能测评记录信息
 */
@Keep
public class AiIntelTestRecordInfo implements Serializable {
    public List<EvaluationBean> items;       //测评记录集合
    public int total;                 // 符合条件的所有试卷数
    public int offset;                // 当前偏移位置
    public int limit;                 // 每页数量
    public long createdDateStart;  // 开始时间
    public long createdDateEnd;    // 截止时间
}
