/*
 * Runs an adaptive vocabulary test over an ordered list of chapters and turns the answers into
 * per-grade vocabulary estimates. init loads the chapters, getCurChapterWordsList offers the
 * middle chapter first, and each getNextChapterWordsList call records one chapter's answers and
 * narrows a binary search between a lower and an upper chapter index, returning null once the
 * search stops. getLastMessage then reads the shared static state to compute the correct rate,
 * total vocabulary, per-grade figures and boundary chapter names, which the getters and JSON
 * methods expose. All state is static, so one test runs at a time and clearAll resets it.
 */
package edu.zenveza.learningmachineandroidapp.wordbook;

import android.util.Log;

import com.ralvirix.common.bean.GradeVocabulary;
import com.ralvirix.common.bean.VocabularyEvaluationChapter;
import com.ralvirix.common.bean.WordRecordInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WordSelectUtil {

    /**
     * Chapters in test order; indexes into this list are the keys of index2OkNumMap.
     */
    private static List<VocabularyEvaluationChapter> chapterWordList = new ArrayList<>();
    private static List<WordRecordInfo> wordRecords;
    /**
     * Current search bounds, set by init and moved by getNextChapterWordsList.
     */
    private static Integer lowerChapterIndex;
    private static Integer upperChapterIndex;
    private static List<GradeVocabulary> mGradeVocabularyList;
    /**
     * Chapter index to the number of answers with scoreDegree exactly 1.0 for that chapter; only
     * clearAll empties it, init does not.
     */
    private static final Map<Integer,Integer> index2OkNumMap = new HashMap<>();
    /**
     * Accumulated by getLastMessage and reset only by init and clearAll.
     */
    private static double vocabulary;
    private static double correctRate;
    private static String lowerChapter;
    private static String upperChapter;

    /**
     * Must run before getNextChapterWordsList and getLastMessage, since it creates wordRecords;
     * the list is copied so later changes to the caller's list do not shift indexes.
     */
    public static void init(List<VocabularyEvaluationChapter> list){
        WordSelectUtil.chapterWordList = new ArrayList<>(list);
        WordSelectUtil.lowerChapterIndex = 0;
        upperChapterIndex = WordSelectUtil.chapterWordList.size()-1;
        wordRecords = new ArrayList<>();
        vocabulary = 0;

    }

    public static void clearAll(){
        chapterWordList = new ArrayList<>();
        index2OkNumMap.clear();
        lowerChapterIndex = null;
        upperChapterIndex = null;
        wordRecords = null;
        vocabulary = 0;
        lowerChapter = null;
        upperChapter = null;
        correctRate = 0;
        if(mGradeVocabularyList!=null) mGradeVocabularyList.clear();
        mGradeVocabularyList = null;
    }

    /**
     * Returns null for an empty list; with 7 chapters the first chapter tested is index 3.
     */
    public static VocabularyEvaluationChapter getCurChapterWordsList(){

        if(chapterWordList.isEmpty()){
             return null;
        }
        int index = chapterWordList.size()/2;//取中间章节

        return chapterWordList.get(index);

    }

    /**
     * Returns the next chapter to test, or null when the search has ended or curChapter is null.
     */
    public static VocabularyEvaluationChapter getNextChapterWordsList(VocabularyEvaluationChapter curChapter, List<WordRecordInfo> localWordRecords){

        if(curChapter==null){
            Log.e("WordSelectUtil", "getNextChapterWordsList: curChapter is null!");
            return null;
        }

        // Records are kept for getLastMessage and getWordRecords, then tagged with the chapter
        // below.
        wordRecords.addAll(localWordRecords);

        int okNum = 0;
        for (WordRecordInfo wordRecordInfo : localWordRecords) {
            wordRecordInfo.chapter = curChapter.getChapter();
            if(Double.compare(wordRecordInfo.scoreDegree,1.0)==0){
                okNum++;
            }
        }

        // indexOf matches by equals, so curChapter must be an element of the list given to init.
        int curIndex = chapterWordList.indexOf(curChapter);
        Log.d("AxsEdu", "curIndex: "+curIndex);

        index2OkNumMap.put(curIndex,okNum);

        // At most one fully correct answer moves the search toward lower indexes, so curIndex
        // becomes the upper bound.
        if(okNum==0||okNum==1){
            upperChapterIndex = curIndex;
            if(curIndex==lowerChapterIndex){ //测试完成
                return null;
            }
            // Floor of the midpoint; e.g. after index 5 scores low with lower bound 3, the next
            // index is 4.
            int nxtIndex = (curIndex+lowerChapterIndex)/2;
            // Reaching an index already tested means the search has converged.
            if(index2OkNumMap.containsKey(nxtIndex)){
                return null;
            }
            else{
                return chapterWordList.get(nxtIndex);
            }
        }//too low!
        else{
            // Two or more fully correct answers move the search toward higher indexes.
            lowerChapterIndex = curIndex;
            if(curIndex==upperChapterIndex){
                return null;
            }
            // Midpoint rounded up so the search can reach upperChapterIndex; with 7 chapters,
            // curIndex 3 and upper 6 give (9/2)+1 = 5.
            int nxtIndex = ((curIndex+upperChapterIndex)/2) + ((curIndex+upperChapterIndex)%2>0?1:0);
            if(index2OkNumMap.containsKey(nxtIndex)){
                //测试完成
                return null;
            }
            else{
                return chapterWordList.get(nxtIndex);
            }
        }

    }


    public static int getVocabulary(){
        return (int)Math.ceil(vocabulary);
    }

    public static double getCorrectRate() {
        return correctRate;
    }


    /**
     * Call after the search ends; results are stored in the static fields rather than returned.
     */
    public static void getLastMessage(){


            // Counts answers scoring exactly 1.0, so correctRate is the fraction of fully correct
            // answers; with no records it is 0/0.0, i.e. NaN.
            int errorNum = 0;
            for (WordRecordInfo wordRecordInfo : wordRecords) {
                if(Double.compare(wordRecordInfo.scoreDegree,1.0)==0){
                    errorNum++;
                }
            }

            correctRate = errorNum/(wordRecords.size()*1.0);
        System.err.println(errorNum/(wordRecords.size()*1.0));

        Set<Integer> keyIndexes = index2OkNumMap.keySet();
        int upeerIndex = -1;
        int lowerIndex = -1;
        // Finds the highest index with okNum 3 and the lowest with okNum 0.
        for (Map.Entry<Integer, Integer> kv : index2OkNumMap.entrySet()) {
            if(kv.getValue()==3&&kv.getKey()>upeerIndex){
                upeerIndex = kv.getKey();
            }
            else if (kv.getValue()==0&&(lowerIndex==-1||kv.getKey()<lowerIndex)){
                lowerIndex = kv.getKey();
            }
        }

        // Without such indexes the bounds fall back to the first and last chapter.
        if(upeerIndex==-1) upeerIndex = 0;
        if(lowerIndex==-1) lowerIndex = chapterWordList.size()-1;


        Map<Integer, Map<String, List<VocabularyEvaluationChapter>>> okNum2GradeMap = new HashMap<>();

        List<String> gradeList = new ArrayList<>();
        Map<String, List<VocabularyEvaluationChapter>> curMap = new HashMap<>();
        // Word count of the chapters since the previous tested index; each tested index credits
        // that whole segment.
        int curWordSum = 0;
         for(int i=0;i<chapterWordList.size();i++){
             VocabularyEvaluationChapter vocabularyEvaluationChapter = chapterWordList.get(i);
             if(!gradeList.contains(vocabularyEvaluationChapter.getGrade())){
                 gradeList.add(vocabularyEvaluationChapter.getGrade());
             }
             if(!curMap.containsKey(vocabularyEvaluationChapter.getGrade())){
                 curMap.put(vocabularyEvaluationChapter.getGrade(),new ArrayList<VocabularyEvaluationChapter>(){{add(vocabularyEvaluationChapter);}});
             }
             else{
                 curMap.get(vocabularyEvaluationChapter.getGrade()).add(vocabularyEvaluationChapter);
             }
             curWordSum+= vocabularyEvaluationChapter.getChapterWords();
             // E.g. chapters of 10, 20 and 30 words with only index 1 tested and okNum 3 add
             // 30*3/3.0 = 30; chapters after the last tested index add nothing.
             if(keyIndexes.contains(i)){
                 int okNum = index2OkNumMap.get(i);
                 vocabulary += curWordSum*okNum/3.0;
                 // Segments sharing the same okNum are merged grade by grade, appending chapter
                 // lists for grades already present.
                 if(okNum2GradeMap.containsKey(okNum)){//可能同一个类型的不同年级
                     Map<String, List<VocabularyEvaluationChapter>> preMap = okNum2GradeMap.get(okNum);
                     Set<String> grades1 = preMap.keySet();
                     for (String s : grades1) {
                         if(curMap.containsKey(s)){
                             preMap.get(s).addAll(curMap.get(s));
                         }
                     }
                     Set<String> grades = curMap.keySet();
                     for (String grade : grades) {
                         if(!grades1.contains(grade)){
                             preMap.put(grade,curMap.get(grade));
                         }
                     }
                 }
                 else{
                     okNum2GradeMap.put(okNum,curMap);
                 }
                 // Start a fresh segment after each tested index.
                 curMap = new HashMap<>();

                 curWordSum = 0;

             }
         }

        mGradeVocabularyList = new ArrayList<>();
        Map<String,GradeVocabulary> gradeToVocabulary = new HashMap<>();

         // Per grade, standard is the word total of its chapters and each okNum group adds
         // standard*okNum/3.0 to the estimate.
         for (Map.Entry<Integer, Map<String, List<VocabularyEvaluationChapter>>> okNum2GradesMap : okNum2GradeMap.entrySet()) {
            int okNum = okNum2GradesMap.getKey();
            Map<String, List<VocabularyEvaluationChapter>> grade2ChapterMap = okNum2GradesMap.getValue();
            for (Map.Entry<String, List<VocabularyEvaluationChapter>> grade2Chapter : grade2ChapterMap.entrySet()) {
                int standard = 0;
                for (VocabularyEvaluationChapter vocabularyEvaluationChapter : grade2Chapter.getValue()) {
                    standard += vocabularyEvaluationChapter.getChapterWords();
                }
                double curVocabulary = standard*okNum/3.0;
                String grade = grade2Chapter.getKey();
                if(gradeToVocabulary.containsKey(grade)){
                    GradeVocabulary gradeVocabulary = gradeToVocabulary.get(grade);
                    gradeVocabulary.setEvaluatedDouble(gradeVocabulary.getEvaluatedDouble()+curVocabulary);
                    gradeVocabulary.setStandard(gradeVocabulary.getStandard()+standard);
                }
                else{
                    gradeToVocabulary.put(grade,new GradeVocabulary(grade,curVocabulary,standard));
                }
            }
        }

        // gradeList keeps grades in first-appearance order, so the result follows chapter order
        // rather than map order.
        for (String grade : gradeList) {
            if(gradeToVocabulary.containsKey(grade)){
                GradeVocabulary gradeVocabulary = gradeToVocabulary.get(grade);
                // Rounded up, matching getVocabulary.
                gradeVocabulary.setEvaluated((int)Math.ceil(gradeVocabulary.getEvaluatedDouble()));
                mGradeVocabularyList.add(gradeVocabulary);
            }
        }

        // lowerIndex and upeerIndex are names of the weakest and strongest chapters found.
        if(lowerIndex>=0&&lowerIndex<chapterWordList.size()&&chapterWordList.get(lowerIndex)!=null)
        lowerChapter = chapterWordList.get(lowerIndex).getChapter();
        if(upeerIndex<chapterWordList.size()&&chapterWordList.get(upeerIndex)!=null)
        upperChapter = chapterWordList.get(upeerIndex).getChapter();

    }

    public static String getLowerChapter() {
        return lowerChapter;
    }

    public static String getUpperChapter() {
        return upperChapter;
    }

    /**
     * One object per grade with grade, evaluated and standard; empty when getLastMessage has not
     * run or on a JSON error.
     */
    public static JSONArray getWordVocabulary(){
        if(mGradeVocabularyList==null||mGradeVocabularyList.isEmpty()){
            return new JSONArray();
        }
        try{
            JSONArray wordVocabulary = new JSONArray();
            //{'grade': 1, 'standard': 100, 'evaluated': 44},
            for (int i = 0; i < mGradeVocabularyList.size(); i++) {
                JSONObject vocabularyChild = new JSONObject();
                vocabularyChild.put("grade",mGradeVocabularyList.get(i).getGrade());
                vocabularyChild.put("evaluated",mGradeVocabularyList.get(i).getEvaluated());
                vocabularyChild.put("standard",mGradeVocabularyList.get(i).getStandard());
                wordVocabulary.put(vocabularyChild);
            }

            return wordVocabulary;
        }catch (JSONException e){
            Log.e("AxsEdu", "exception",e);
            return new JSONArray();
        }
    }

    /**
     * Serialises every recorded answer with the chapter tag set in getNextChapterWordsList; empty
     * when nothing was recorded.
     */
    public static JSONArray getWordRecords(){
        if(wordRecords==null||wordRecords.isEmpty()){
            return new JSONArray();
        }
        try {
            JSONArray wordRecordsJsons = new JSONArray();
            JSONObject wordRecordsChild ;
            for(int i=0;i<wordRecords.size();i++){
                wordRecordsChild = new JSONObject();
                wordRecordsChild.put("word",wordRecords.get(i).word);
                wordRecordsChild.put("scoreDegree",wordRecords.get(i).scoreDegree);
                wordRecordsChild.put("chapter",wordRecords.get(i).chapter);
                wordRecordsJsons.put(wordRecordsChild);
            }
            return wordRecordsJsons;
        } catch (JSONException e) {
            Log.e("AxsEdu", "exception",e);
            return new JSONArray();
        }
    }



}
