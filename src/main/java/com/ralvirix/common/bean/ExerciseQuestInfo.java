/*
 * Holder for one practice exercise: its id, the match result, a screenshot URL for a wrong answer,
 * and its difficulty.
 */
package com.ralvirix.common.bean;

/**
 * 智能练习题信息
 */
public class ExerciseQuestInfo {
    public String exerciseId;
    public String matchResult;
    public String errorScreenShotUrl;
    public String difficultLevel;
}
