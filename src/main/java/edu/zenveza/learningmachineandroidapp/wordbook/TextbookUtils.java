/*
 * Loads a subject's textbook versions, picks the one matching a global version string, and serves
 * filtered views of its node tree. In that tree, nodes link to a parent id through `from`, and
 * levels 1 to 4 are read as press, book, chapter and section. All state lives in static fields, so
 * the calls must happen in order: getVersionByGlobalVersion fills the version, node list and press
 * node, getBookNodeList then builds the book list, and only after that do getChapterList and
 * getChapterSectionData return data. The class also reads and writes word-learning settings in one
 * SharedPreferences file and declares a plain event message class.
 */
package edu.zenveza.learningmachineandroidapp.wordbook;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.ralvirix.common.CommonData.Discipline;

import edu.zenveza.shared.bean.TextbookBean;
import edu.zenveza.shared.bean.TextbookNodeBean;

import app.update.TextbookManager;
import app.update.bean.SubjectBooksResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TextbookUtils {
    private static final String TAG = "TextbookUtils";
    /**
     * Holds the last loaded response; only its data list is read.
     */
    private static SubjectBooksResponse mSubjectBooksBean;//存储所有教材数据
    private static TextbookBean mTextPressBean;//用户选则的教材版本
    private static TextbookNodeBean mNodePressBean;//用户选则的教材版本对应的出版社节点
    /**
     * Nodes of the selected version. Every list getter filters this list and hands out the same
     * bean objects, so setting selected to false on them changes them for every holder.
     */
    private static List<TextbookNodeBean> mTextbookNodeList;//用户选则的教材版本对应的节点信息
    /**
     * Rebuilt by each getBookNodeList call; getChapterList only checks that it is non-empty, not
     * which version it came from.
     */
    private static List<TextbookNodeBean> mBookNodeList;//开展阶段对应的年级册数数据
    /**
     * Set by getChapterList and reused by getChapterSectionData whenever it is not null.
     */
    private static List<TextbookNodeBean> mChapterNodeList;//开展阶段对应的章数据
    private static List<TextbookBean> mVersionList;//开展阶段对应的版本信息

    /**
     * Returns the book node with the given id from a freshly built book list, or the first book
     * when bookId is -1. It returns null when there is no book list or no id matches. Example:
     * with books of ids 5 and 7, bookId 7 gives node 7 and bookId 9 gives null.
     */
    public static TextbookNodeBean getBookNodeInfo(int bookId) {
        List<TextbookNodeBean> bookBeans = getBookNodeList();
        if (bookBeans != null && !bookBeans.isEmpty()) {
            // -1 is also the default of getWordVocabularyBookId, so a book id that was never saved
            // selects the first book.
            if (bookId == -1) {
                return bookBeans.get(0);
            } else {
                Iterator iterator = bookBeans.iterator();

                while(iterator.hasNext()) {
                    TextbookNodeBean entry = (TextbookNodeBean)iterator.next();
                    if (entry.level == 2 && entry.id == bookId) {
                        return entry;
                    }
                }

                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Collects level-2 nodes whose parent is the selected press node, in node-list order, and
     * stores them in mBookNodeList as well as returning them. When no version is selected or it
     * has no nodes, it returns null and leaves mBookNodeList unchanged.
     */
    public static List<TextbookNodeBean> getBookNodeList() {
        if (mTextPressBean != null && mTextbookNodeList != null && !mTextbookNodeList.isEmpty()) {
            mBookNodeList = new ArrayList();
            Iterator iterator = mTextbookNodeList.iterator();

            while (iterator.hasNext()) {
                TextbookNodeBean bean = (TextbookNodeBean) iterator.next();
                if (bean.level == 2 && bean.from == mNodePressBean.id) {
                    mBookNodeList.add(bean);
                }
            }

            return mBookNodeList;
        } else {
            Log.e("TextbookUtils", "getBookNodeList: textbookNodeBeans is empty");
            return null;
        }
    }

    /**
     * Lists the level-3 chapter nodes under bookId, skips names starting with "Recycle", and keeps
     * the result in mChapterNodeList. A book id that matches nothing gives an empty list, not
     * null; null comes only when the book list or the node list is empty, so getBookNodeList must
     * have run first.
     */
    public static List<TextbookNodeBean> getChapterList(int bookId) {
        if (mBookNodeList != null && !mBookNodeList.isEmpty() && mTextbookNodeList != null && !mTextbookNodeList.isEmpty()) {
            mChapterNodeList = new ArrayList();
            Iterator iterator = mTextbookNodeList.iterator();

            while(iterator.hasNext()) {
                TextbookNodeBean bean = (TextbookNodeBean)iterator.next();
                if (bean.level == 3 && bean.from == bookId && !bean.name.startsWith("Recycle")) {
                    // Clears the selection on each returned chapter, resetting marks left on these
                    // shared beans by earlier use.
                    bean.selected = false;
                    mChapterNodeList.add(bean);
                }
            }

            return mChapterNodeList;
        } else {
            Log.e("TextbookUtils", "getChapterList: bookNodeData or textbookNodeBeans is empty");
            return null;
        }
    }

    /**
     * Maps each chapter id to its level-4 section nodes, each list in node-list order and with
     * selection cleared; a chapter with no sections maps to an empty list. Example: chapters 10
     * and 11, with sections 100 and 101 both having from 10, give {10: [100, 101], 11: []}.
     */
    public static Map<Integer, List<TextbookNodeBean>> getChapterSectionData(int bookId) {
        if (mTextbookNodeList != null && !mTextbookNodeList.isEmpty()) {
            // Chapters are loaded here only when none are cached; a list from an earlier
            // getChapterList call is used as it is, whatever bookId is passed in.
            if (mChapterNodeList == null) {
                getChapterList(bookId);
            }

            if (mChapterNodeList != null && !mChapterNodeList.isEmpty()) {
                Map<Integer, List<TextbookNodeBean>> chapterSectionMap = new HashMap();
                Iterator chapterIterator = mChapterNodeList.iterator();

                while(chapterIterator.hasNext()) {
                    TextbookNodeBean bean = (TextbookNodeBean)chapterIterator.next();
                    List<TextbookNodeBean> sectionList = new ArrayList();
                    Iterator nodeIterator = mTextbookNodeList.iterator();

                    while(nodeIterator.hasNext()) {
                        TextbookNodeBean bean1 = (TextbookNodeBean)nodeIterator.next();
                        // The whole node list is scanned once per chapter, so the work grows with
                        // chapters times nodes.
                        if (bean1.level == 4 && bean1.from == bean.id) {
                            bean1.selected = false;
                            sectionList.add(bean1);
                        }
                    }

                    chapterSectionMap.put(bean.id, sectionList);
                }

                return chapterSectionMap;
            } else {
                Log.e("TextbookUtils", "getChapterSectionData: mChapterNodeList is empty");
                return null;
            }
        } else {
            Log.e("TextbookUtils", "getChapterSectionData: textbookNodeBeans is empty");
            return null;
        }
    }

    public static TextbookBean getSelectedPressNode() {
        return mTextPressBean;
    }

    /**
     * Fills in the subject from Discipline and passes on to the three-string overload, which then
     * adds the stage.
     */
    public static void getVersionByGlobalVersion(Context context, String globalVersion) {
        String subject = Discipline.getSubject();
        getVersionByGlobalVersion(context, subject, globalVersion);
    }

    public static List<TextbookBean> getVersionList() {
        return mVersionList;
    }

    /**
     * Every settings helper opens the same preference file in mode 0 (private to the app). The
     * readers fall back to false, an empty string or -1 when a key is missing.
     */
    public static boolean getWordFocusModeState(Context context) {
        SharedPreferences shared = context.getSharedPreferences("word_vocabulary ", 0);
        return shared.getBoolean("learn_words_focus_mode", false);
    }

    public static String getWordPhoneticSymbols(Context context) {
        SharedPreferences shared = context.getSharedPreferences("word_vocabulary ", 0);
        return shared.getString("learn_words_phonetic_symbols", "");
    }

    public static int getWordVocabularyBookId(Context context) {
        SharedPreferences shared = context.getSharedPreferences("word_vocabulary ", 0);
        return shared.getInt("book_id", -1);
    }

    public static String getWordVocabularyGlobalVersion(Context context) {
        SharedPreferences shared = context.getSharedPreferences("word_vocabulary ", 0);
        return shared.getString("global_version", "");
    }

    public static String getWordVocabularyPlanId(Context context) {
        SharedPreferences shared = context.getSharedPreferences("word_vocabulary ", 0);
        return shared.getString("plan_id", "");
    }

    public static void setWordFocusModeState(Context context, boolean needShow) {
        SharedPreferences shared = context.getSharedPreferences("word_vocabulary ", 0);
        SharedPreferences.Editor editor = shared.edit();
        editor.putBoolean("learn_words_focus_mode", needShow);
        // apply writes to disk asynchronously, but a read made right afterwards already sees the
        // new value in memory.
        editor.apply();
    }

    public static void setWordPhoneticSymbols(Context context, String phone) {
        SharedPreferences shared = context.getSharedPreferences("word_vocabulary ", 0);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString("learn_words_phonetic_symbols", phone);
        editor.apply();
    }

    public static void setWordVocabularyBookId(Context context, int bookId) {
        SharedPreferences shared = context.getSharedPreferences("word_vocabulary ", 0);
        SharedPreferences.Editor editor = shared.edit();
        editor.putInt("book_id", bookId);
        editor.apply();
    }

    public static void setWordVocabularyGlobalVersion(Context context, String globalVersion) {
        SharedPreferences shared = context.getSharedPreferences("word_vocabulary ", 0);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString("global_version", globalVersion);
        editor.apply();
    }

    public static void setWordVocabularyLastPlan(Context context, String planId) {
        SharedPreferences shared = context.getSharedPreferences("word_vocabulary ", 0);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString("plan_id", planId);
        editor.apply();
    }

    public static void getVersionByGlobalVersion(Context context, String subject, String globalVersion) {
        String stage = Discipline.getStage();
        getVersionByGlobalVersion(context, stage, subject, globalVersion);
    }

    /**
     * Loads the subject's versions for the stage, selects the one whose globalversion equals
     * globalVersion, and then selects its level-1 node whose name equals the version's press. If
     * any argument is empty, the method only logs and leaves the earlier selection in place.
     */
    public static void getVersionByGlobalVersion(Context context, String stage, String subject, String globalVersion) {
        if (!TextUtils.isEmpty(stage) && !TextUtils.isEmpty(subject) && !TextUtils.isEmpty(globalVersion)) {
            mSubjectBooksBean = TextbookManager.loadSubjectBooks(context, stage, subject);
            // The full version list is kept even when no version matches, so getVersionList can
            // still offer the choices.
            mVersionList = mSubjectBooksBean.data;
            if (mVersionList != null && !mVersionList.isEmpty()) {
                Iterator versionIterator = mVersionList.iterator();
                // The selection is cleared before the search, so a global version that matches
                // nothing leaves the version, node list and press node all null, and
                // getBookNodeList then returns null.
                mTextPressBean = null;
                mTextbookNodeList = null;
                mNodePressBean = null;

                while(versionIterator.hasNext()) {
                    TextbookBean parseData = (TextbookBean)versionIterator.next();
                    if (TextUtils.equals(parseData.globalversion, globalVersion)) {
                        mTextPressBean = parseData;
                        mTextbookNodeList = parseData.nodes;
                        // The first match wins when several versions share a global version.
                        break;
                    }
                }

                if (mTextbookNodeList != null && !mTextbookNodeList.isEmpty()) {
                    Iterator nodeIterator = mTextbookNodeList.iterator();

                    while(nodeIterator.hasNext()) {
                        TextbookNodeBean bean = (TextbookNodeBean)nodeIterator.next();
                        if (bean.level == 1 && TextUtils.equals(bean.name, mTextPressBean.press)) {
                            mNodePressBean = bean;
                            break;
                        }
                    }
                } else {
                    Log.e("TextbookUtils", "getVersionByGlobalVersion: textbookNodeBeans is empty");
                }
            } else {
                Log.e("TextbookUtils", "getVersionByGlobalVersion: versionData is empty");
            }
        } else {
            Log.e("TextbookUtils", "getVersionByGlobalVersion: period,subject,globalVersion is empty");
        }
    }

    /**
     * Works like the id lookup but matches the book node by name; an empty or null grade selects
     * the first book, and an unknown name gives null.
     */
    public static TextbookNodeBean getBookNodeInfo(String defaultGrade) {
        List<TextbookNodeBean> bookBeans = getBookNodeList();
        if (bookBeans != null && !bookBeans.isEmpty()) {
            if (TextUtils.isEmpty(defaultGrade)) {
                return bookBeans.get(0);
            } else {
                Iterator iterator = bookBeans.iterator();

                while(iterator.hasNext()) {
                    TextbookNodeBean entry = (TextbookNodeBean)iterator.next();
                    if (entry.level == 2 && TextUtils.equals(defaultGrade, entry.name)) {
                        return entry;
                    }
                }

                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Builds the book list from the given version instead of the selected one, taking level-2
     * nodes whose parent is that version's first node. The static selection only acts as a gate
     * here, and the result replaces mBookNodeList.
     */
    public static List<TextbookNodeBean> getBookNodeList(TextbookBean selectedWordVers) {
        if (mTextPressBean != null && mTextbookNodeList != null && !mTextbookNodeList.isEmpty()) {
            mBookNodeList = new ArrayList();
            Iterator iterator = selectedWordVers.nodes.iterator();

            while (iterator.hasNext()) {
                TextbookNodeBean bean = (TextbookNodeBean) iterator.next();
                // The parent id is the first node of the given list: if that node has id 3, every
                // level-2 node with from 3 is taken.
                if (bean.level == 2 && bean.from == selectedWordVers.nodes.get(0).id) {
                    mBookNodeList.add(bean);
                }
            }

            return mBookNodeList;
        } else {
            Log.e("TextbookUtils", "getBookNodeList: textbookNodeBeans is empty");
            return null;
        }
    }

    /**
     * Works like getChapterList(int) but returns only chapters not yet in planChapters. A
     * chapter's key is its attribute uri, or its ruleUri when uri is empty; chapters with no
     * attribute, or with neither value, are left out. A null or empty planChapters returns null
     * rather than all chapters.
     */
    public static List<TextbookNodeBean> getChapterList(int bookId, List<String> planChapters) {
        if (mBookNodeList != null && !mBookNodeList.isEmpty() && mTextbookNodeList != null && !mTextbookNodeList.isEmpty()) {
            if (planChapters != null && !planChapters.isEmpty()) {
                mChapterNodeList = new ArrayList();
                Iterator iterator = mTextbookNodeList.iterator();

                while(iterator.hasNext()) {
                    TextbookNodeBean bean = (TextbookNodeBean)iterator.next();
                    String uri = null;
                    if (bean.attribute != null) {
                        uri = bean.attribute.uri;
                        if (TextUtils.isEmpty(uri)) {
                            uri = bean.attribute.ruleUri;
                        }
                    }

                    // Example: with planChapters ["u1"] and chapters whose keys are "u1" and "u2",
                    // only the "u2" chapter is returned.
                    if (bean.level == 3 && bean.from == bookId && !TextUtils.isEmpty(uri) && !planChapters.contains(uri) && !bean.name.startsWith("Recycle")) {
                        bean.selected = false;
                        mChapterNodeList.add(bean);
                    }
                }

                return mChapterNodeList;
            } else {
                Log.e("TextbookUtils", "getChapterList: plan chapters is empty");
                return null;
            }
        } else {
            Log.e("TextbookUtils", "getChapterList: bookNodeData or textbookNodeBeans is empty");
            return null;
        }
    }

    /**
     * A public-field holder for a period, grade, press and chapter list, with no logic of its own.
     */
    public static class ExpansionWordsEventMsg {
        public String period;
        public String grade;
        public String press;
        public List<String> chapters;

        public ExpansionWordsEventMsg() {
        }
    }
}
