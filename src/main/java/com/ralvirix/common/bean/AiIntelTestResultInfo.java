/*
 * Evaluation results, one entry per answer. Each entry links procedure, exercise and
 * evaluation-exercise ids to raw JSON content and text answers.
 */
package com.ralvirix.common.bean;

import java.util.List;

import org.json.JSONObject;

/**
 * 智能测评结果信息
 */
public class AiIntelTestResultInfo {
    public List<ResultInfo> data;

    public static class ResultInfo {
        public String procedureId;
        public String id;
        public JSONObject content;
        public List<String> textAnswers;
        public String exerciseId;

        public String evaluationExerciseId;

    }
}
