/*
 * Keeps textbook data and the user's grade choices in static, process-wide state that every method
 * shares. Book lists come through loadSubjectBooks, which keeps each stage_subject response in
 * memory for an hour after the loader's last check and otherwise loads it again; lookups of
 * presses, versions, nodes and rule URIs all read through it. Grade choices live in
 * gradeSelections as subject to version to {grade, uri, version}: updateGradeSelection fills them
 * from a grade number, buildDefaultGrades fills defaults from each book's first level-2 node, and
 * only saveGradeUri writes them to preferences. Preferred presses per stage sit in
 * selectedPresses, which getDefaultPress and resolveVersion use to pick the current version. Most
 * methods read the current stage, subject and textbook from Discipline, so their results follow
 * whatever is set there when they run.
 */
package app.update;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ralvirix.common.CommonData.Discipline;
import com.google.gson.Gson;

import edu.zenveza.shared.bean.TextbookBean;
import edu.zenveza.shared.bean.TextbookLinkBean;
import edu.zenveza.shared.bean.TextbookNodeBean;

import app.prefs.UserSession;
import app.prefs.AppPrefs;

import app.update.bean.SubjectBooksResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TextbookManager {
    /**
     * Stage name to (subject to press) map of chosen presses; cachePress is its only writer shown
     * here, and getDefaultPress reads it.
     */
    public final static Map<String, Map<String, String>> selectedPresses = new HashMap<>();

    public final static Gson gson =new Gson();
    /**
     * Book lists keyed "stage_subject"; every entry put by loadSubjectBooks has a non-null data
     * list.
     */
    public static final HashMap<String, SubjectBooksResponse> subjectBooksCache = new HashMap<>();

    /**
     * Subject to (globalversion to {grade, uri, version}) selections; it is reassigned from
     * preferences when empty, so it is not final.
     */
    public static JSONObject gradeSelections = new JSONObject();

    /**
     * Turns a grade number (1 to 12) into per-book grade selections for every subject of the
     * stage. applyGradeStage may switch the stage and reset the subject to math, then each book's
     * children under its first level-1 node are indexed by getNodeIndex. Selections stay in memory
     * only; nothing here saves them to preferences.
     */
    public static void updateGradeSelection(Context context, int position) {
        applyGradeStage(position);
        // Sets the current textbook before the loop, from the preferred press of the subject as it
        // stands after any stage switch.
        Discipline.setTextbook(context, getCurrentVersion(context));
        Log.d("updateSubject", "selected item: ----  " + position);

        List<String> subjects = getSubjects();
        if (subjects == null || subjects.isEmpty())
            return;
        Log.d("updateSubject", "current subject: ----  " + subjects);
        try {
            //遍历所有学科教材，缓存年级、rule信息
            for (String currentSubject : subjects) {
                SubjectBooksResponse data = loadSubjectBooks(context, Discipline.getStage(), currentSubject);
                // An empty book list stops the whole loop, so later subjects keep their older
                // selections.
                if (data == null)
                    break;
                if (data.data == null || data.data.isEmpty())
                    break;
                JSONObject currentSubjectGradeSelt = new JSONObject();
                //分学科获取各年级rule信息
                for (TextbookBean bookBean : data.data) {
                    String currentBook = bookBean.globalversion;
                    Log.d("updateSubject", "current book: ----  " + currentBook);
                    //获取当前教材定义的一级节点
                    TextbookNodeBean attachNode = null;
                    // Only the first level-1 node is used; a book without one gives getChildBook a
                    // null node and is skipped below.
                    for (TextbookNodeBean nodeBean : bookBean.nodes) {
                        if (nodeBean.level == 1) {
                            attachNode = nodeBean;
                            break;
                        }
                    }
                    // Children are taken with the current Discipline subject, not currentSubject,
                    // which matters because math and chinese drop single-child lists.
                    TextbookBean subjectBook = getChildBook(bookBean, attachNode, Discipline.getSubject());
                    Log.d("updateSubject", "nextLevelNodes: ----  " + subjectBook);
                    //没有二级节点时跳过该教材
                    if (subjectBook == null || subjectBook.nodes == null || subjectBook.nodes.isEmpty()) {
                        continue;
                    }
                    int selectIndex = getNodeIndex(currentSubject, currentBook, position);

                    // The index is clamped to [0, size-2]. Example: grade 4 in math gives 6; with
                    // 12 children node 6 is chosen, with 5 children min(6,3)=3, and with one child
                    // min(6,-1)=-1 is raised to 0.
                    TextbookNodeBean selectNode = subjectBook.nodes.get(Math.max(Math.min(selectIndex, subjectBook.nodes.size() - 2), 0));
                    if (selectNode == null)
                        continue;
                    Log.d("updateSubject", "selectNode: ----  " + selectNode);
                    String grade = selectNode.name;
                    String selectedUri = selectNode.attribute.ruleUri;
                    JSONObject selection = new JSONObject();
                    selection.put("grade", grade)
                            .put("uri", selectedUri)
                            .put("version", currentBook);
                    // Books sharing a globalversion overwrite each other here; the last one wins.
                    currentSubjectGradeSelt.put(currentBook, selection);
                }
                // Replaces the subject's whole map, so versions not rebuilt in this pass are
                // dropped.
                gradeSelections.put(currentSubject, currentSubjectGradeSelt);
            }
            Log.d("updatedSubject", "subjectGrade: ----  " + gradeSelections.toString());

        } catch (JSONException e) {
            Log.e("LearnApp", "exception", e);
        }

    }

    /**
     * Saves the grade index in the session before recomputing, so both see the same number; an
     * unknown name becomes 7 through gradeToLevel.
     */
    public static void selectGradeByName(Context context, String grade) {
        int gradeIndex = gradeToLevel(grade);
        UserSession.saveGrade(context, gradeIndex);
        updateGradeSelection(context, gradeIndex);
    }

    /**
     * Writes one selection for the current subject and textbook and, unlike updateGradeSelection,
     * persists all of gradeSelections. A grade ending in 上 saves semester 1, any other grade saves
     * 2; an empty grade or uri changes nothing.
     */
    @Deprecated
    public static void saveGradeUri(Context context, String grade, String uri) {
        if (TextUtils.isEmpty(grade) || TextUtils.isEmpty(uri)) {
            return;
        }
        UserSession.saveSemester(context, grade.endsWith("上") ? 1 : 2);

        try {
            //save grade select
            JSONObject subjectGrade = new JSONObject();
            // Other versions already stored for the subject are kept; only the current textbook's
            // entry is replaced.
            if (gradeSelections.has(Discipline.getSubject())) {
                subjectGrade = gradeSelections.getJSONObject(Discipline.getSubject());
            }
            JSONObject selection = new JSONObject();
            selection.put("grade", grade);
            selection.put("version", Discipline.getTextbook());
            selection.put("uri", uri);

            subjectGrade.put(Discipline.getTextbook(), selection);
            gradeSelections.put(Discipline.getSubject(), subjectGrade);
            AppPrefs.saveSubjectJson(context, gradeSelections);

        } catch (JSONException e) {
            Log.e("LearnApp", "exception", e);
        }

    }

    public static String getPress(Context context, String version) {
        return findPress(context, Discipline.getStage(), Discipline.getSubject(), version);
    }

    /**
     * Returns the press of the first book whose globalversion equals version, or null when any
     * argument is empty, the book list is empty or nothing matches.
     */
    public static String findPress(Context context, String stage, String subject, String version) {
        if (stage == null || subject == null || version == null || TextUtils.isEmpty(stage) || TextUtils.isEmpty(subject) || TextUtils.isEmpty(version))
            return null;
        SubjectBooksResponse periodSubjectBooks = loadSubjectBooks(context, stage, subject);
        if (periodSubjectBooks == null || periodSubjectBooks.data == null || periodSubjectBooks.data.isEmpty()) {
            return null;
        }
        for (TextbookBean textBook : periodSubjectBooks.data) {
            if (version.equals(textBook.globalversion)) {
                return textBook.press;
            }
        }
        return null;
    }

    /**
     * Grades 1 to 6 map to primary, 7 to 9 to middle, 10 to 12 to high. The subject is reset to
     * math only when the stage actually changes; any other number, such as 0 or 13, leaves stage
     * and subject as they are.
     */
    public static void applyGradeStage(int gradeIndex) {
        switch (gradeIndex) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                if (!Discipline.getStage().equals("primary")) {
                    Discipline.setStage("primary");
                    Discipline.setSubject("math");
                }
                break;
            case 7:
            case 8:
            case 9:
                if (!Discipline.getStage().equals("middle")) {
                    Discipline.setStage("middle");
                    Discipline.setSubject("math");
                }
                break;
            case 10:
            case 11:
            case 12:
                if (!Discipline.getStage().equals("high")) {
                    Discipline.setStage("high");
                    Discipline.setSubject("math");
                }
                break;
        }
    }

    /**
     * Maps a Chinese grade name to 1 to 12. The default shares the 七年级 branch, so any unknown name
     * returns 7 and the starting 11 is always overwritten; a null grade throws
     * NullPointerException from the string switch.
     */
    public static int gradeToLevel(String grade) {
        int position = 11;
        switch (grade) {
            case "高三年级":
                position = 12;
                break;
            case "高二年级":
                position = 11;
                break;
            case "高一年级":
                position = 10;
                break;
            case "九年级":
                position = 9;
                break;
            case "八年级":
                position = 8;
                break;
            case "七年级":
            default:
                position = 7;
                break;
            case "六年级":
                position = 6;
                break;
            case "五年级":
                position = 5;
                break;
            case "四年级":
                position = 4;
                break;
            case "三年级":
                position = 3;
                break;
            case "二年级":
                position = 2;
                break;
            case "一年级":
                position = 1;
                break;
        }
        return position;
    }

    /**
     * Returns the stage's stored press for subject; when missing, it builds a map by scanning
     * every stage subject's books for one preferred press each. That map is local and is not put
     * into selectedPresses, so later calls scan again until cachePress fills the stage. A subject
     * outside getSubjects() gets null.
     */
    public static String getDefaultPress(Context context, String subject) {
        Map<String, String> stagePresses = selectedPresses.get(Discipline.getStage());
        if (stagePresses == null || stagePresses.get(subject) == null) {
            stagePresses = new HashMap<>();
            List<String> subjects = getSubjects();
            for (String currentSubject : subjects) {

                SubjectBooksResponse data = loadSubjectBooks(context, Discipline.getStage(), currentSubject);
                // The break after the chain is reached only after a put, so the first matching
                // book wins; books that don't match hit continue.
                for (TextbookBean tBook : data.data) {
                    if ("math".equals(currentSubject)) {
                        //math-primary
                        if (Discipline.getStage().equals("primary")) {
                            if ("人教版".equals(tBook.press)) {
                                stagePresses.put(currentSubject, tBook.press);
                            } else {
                                continue;
                            }
                        } else {//math-middle
                            // This branch covers every non-primary stage, so high-school math also
                            // looks for this 2012 edition.
                            if ("人教版（2012）".equals(tBook.press)) {
                                stagePresses.put(currentSubject, tBook.press);
                            } else {
                                continue;
                            }
                        }
                    } else if ("english".equals(currentSubject)) {
                        //english-primary
                        if (Discipline.getStage().equals("primary")) {
                            if ("人教PEP版".equals(tBook.press))
                                stagePresses.put(currentSubject, tBook.press);
                            else continue;
                        } else {//english-middle
                            if ("人教新目标Go For It!".equals(tBook.press)) {
                                stagePresses.put(currentSubject, tBook.press);
                            } else continue;
                        }

                    } else if ("chinese".equals(currentSubject)) {
                        //chinese-primary
                        if (Discipline.getStage().equals("primary")) {
                            if ("统编版".equals(tBook.press)) {
                                stagePresses.put(currentSubject, tBook.press);

                            } else continue;
                        } else {//chinese-middle
                            if ("统编版".equals(tBook.press)) {
                                stagePresses.put(currentSubject, tBook.press);
                            } else continue;
                        }
                    } else if ("physics".equals(currentSubject)) {
                        //physics-middle
                        if ("人教版".equals(tBook.press)) {
                            stagePresses.put(currentSubject, tBook.press);

                        } else continue;
                    } else if ("chemistry".equals(currentSubject)) {
                        //chemistry-middle
                        if ("人教版".equals(tBook.press)) {
                            stagePresses.put(currentSubject, tBook.press);
                        } else continue;
                    } else continue;
                    break;
                }
                // Only the current subject falls back to its first book's press; other subjects
                // without a preferred press stay absent and yield null.
                if (currentSubject.equals(Discipline.getSubject()) && !stagePresses.containsKey(currentSubject)) {
                    if (data.data != null && !data.data.isEmpty()) {
                        stagePresses.put(currentSubject, data.data.get(0).press);

                    }
                }
            }
        }
        return stagePresses.get(subject);
    }

    public static List<TextbookBean> getTextbookList(Context context) {
        return getBooks(context, Discipline.getStage(), Discipline.getSubject());
    }

    /**
     * Never returns null: loadSubjectBooks always sets data, at worst to an empty list.
     */
    public static List<TextbookBean> getBooks(Context context, String stage, String subject) {
        SubjectBooksResponse subjectBooks = loadSubjectBooks(context, stage, subject);
        return subjectBooks.data;
    }

    /**
     * 根据科目和教版，返回选择课标的年级所引
     */
    public static int getNodeIndex(String currentSubject, String currentBook, int selectIndex) {
        // Each grade step moves the index by two. Primary uses (grade-1)*2, so grade 4 gives 6;
        // middle and high restart from their first grade, so grade 8 gives 2 and grade 11 gives 2.
        int index;
        if (selectIndex <= 6) {//小学6个年级
            //小学阶段选择的课标年级
            index = (selectIndex - 1) * 2;
            //这些英语教材从三年级开始
            if (currentSubject.equals("english")) {
                // Versions containing these markers count from grade 3: grade 4 gives (4-3)*2=2,
                // and grades 1 and 2 go negative and end at 0.
                if (currentBook.contains("pep") || currentBook.contains("sannianjiqidian") || currentBook.contains("sanqi") || currentBook.contains("PEP")
                        || currentBook.contains("primary-beishidaban-english") || currentBook.contains("xiangluban-english") || currentBook.contains("renjiaojingtongban-english") || currentBook.contains("kepuban-english")) {
                    index = (selectIndex - 3) * 2;
                }

            }
            //五四制语文教材，索引上限为8
            if (currentSubject.equals("chinese") && (currentBook.equals("primary-renjiaowusi-chinese") || currentBook.equals("wusizhi"))) {
                // Caps the index at 8 for these two versions, so grade 6 gives 8 instead of 10.
                index = Math.min(index, 8);
            }
        } else if (selectIndex <= 9) {//初中3个年级
            // Physics counts from grade 8 and chemistry from grade 9: grade 9 physics gives 2,
            // grade 9 chemistry gives 0, and grade 7 physics gives -2, which ends at 0.
            index = (selectIndex - 7) * 2;
            if (currentSubject.equals("physics"))
                index = (selectIndex - 8) * 2;
            if (currentSubject.equals("chemistry")) {
                index = (selectIndex - 9) * 2;
            }

        } else if (selectIndex <= 12) {
            index = (selectIndex - 10) * 2;

        } else {
            // Grades above 12 start at the first node; grade 0 or below reaches 0 through the
            // clamp that follows.
            index = 0;
        }
        // Clamps every negative result to 0, so callers never get an index below the list.
        index = Math.max(index, 0);
        return index;
    }

    /**
     * Returns the first node whose rule URI equals uri, compared null-safely, or null when none
     * does.
     */
    public static TextbookNodeBean findNodeByUri(TextbookBean textBook, String uri) {
        for (TextbookNodeBean node : textBook.nodes) {
            if (TextUtils.equals(uri, node.attribute.ruleUri)) {
                return node;
            }
        }
        return null;
    }

    /**
     * Returns the first node with this id, or null; getChildBook adds that null to its list as it
     * is.
     */
    public static TextbookNodeBean findNodeById(TextbookBean textBook, int id) {
        for (TextbookNodeBean node : textBook.nodes) {
            if (id == node.id) {
                return node;
            }
        }
        return null;
    }

    /**
     * Serves the cached response only if present and fewer than 1000*60*60 = 3,600,000 ms have
     * passed since TextbookKgLoader.lastCheckTime; that timestamp is shared, so all keys expire
     * together. Otherwise it reloads, passing the loader a callback that empties the whole cache,
     * and returns a response with a non-null data list even when loading yields nothing.
     */
    public static SubjectBooksResponse loadSubjectBooks(Context context, String stage, String subject) {
        SubjectBooksResponse booksResponse = null;
        String key = stage + "_" + subject;
        if (subjectBooksCache.containsKey(key) && (System.currentTimeMillis() - TextbookKgLoader.lastCheckTime) <1000 * 60 * 60) {
            booksResponse = subjectBooksCache.get(key);
            Log.i("getPeriodSubjectBooks: ", key + "  from memory");

        } else {
            JSONObject data = TextbookKgLoader.loadKgData(context,stage,subject, subjectBooksCache::clear);
            if (data != null)
                booksResponse = gson.fromJson(data.toString(), SubjectBooksResponse.class);
            if (booksResponse == null) {
                booksResponse = new SubjectBooksResponse();
            }
            if (booksResponse.data == null) {
                booksResponse.data = new ArrayList<>();
            }
            // An empty result is cached too, so it is served for the rest of the hour.
            subjectBooksCache.put(key, booksResponse);
            Log.i("getPeriodSubjectBooks: ", key + "  from local file");

        }
        return booksResponse;
    }

    public static String getLocalConfig(Context context) {
        // The subject's grade selections ({textbook: {grade, uri, version}}), as its readers parse them.
        try {
            return getGradeSelection(context, Discipline.getSubject(), Discipline.getTextbook()).toString();
        } catch (JSONException e) {
            // A subject missing from the selections ends here as an empty object string.
            return "{}";
        }
    }

    /**
     * Loads selections from preferences when empty; if the current subject or textbook has no
     * entry, defaults are rebuilt for every subject of the stage, replacing their existing maps.
     * getJSONObject then throws JSONException when the subject is still missing, for example when
     * it is not in getSubjects().
     */
    @Deprecated
    public static JSONObject getCurrentGradeSelection(Context context) throws JSONException {
        if (gradeSelections == null || gradeSelections.length() == 0) {
            gradeSelections = AppPrefs.getSubjectJson(context);
        }

        if (gradeSelections.length() == 0 ||
                !gradeSelections.has(Discipline.getSubject()) ||
                !gradeSelections.getJSONObject(Discipline.getSubject()).has(Discipline.getTextbook())) {

            List<String> subjects = getSubjects();

            for (String subject : subjects) {
                JSONObject subjectGrade = buildDefaultGrades(context, subject);
                gradeSelections.put(subject, subjectGrade);
            }
        }
        return gradeSelections.getJSONObject(Discipline.getSubject());
    }

    /**
     * One missing subject or textbook rebuilds defaults for all stage subjects, overwriting
     * choices made by updateGradeSelection or saveGradeUri. A textbook still absent after the
     * rebuild raises no error here; callers check has() on the result.
     */
    public static JSONObject getGradeSelection(Context context, String subject, String textbook) throws JSONException {
        if (gradeSelections == null || gradeSelections.length() == 0) {
            gradeSelections = AppPrefs.getSubjectJson(context);
        }

        if (gradeSelections.length() == 0 ||
                !gradeSelections.has(subject) ||
                !gradeSelections.getJSONObject(subject).has(textbook)) {

            List<String> subjects = getSubjects();

            for (String currentSubject : subjects) {
                JSONObject subjectGrade = buildDefaultGrades(context, currentSubject);
                gradeSelections.put(currentSubject, subjectGrade);
            }
        }
        return gradeSelections.getJSONObject(subject);
    }

    /**
     * Follows the current textbook's stored grade URI down two levels: the grade node's first
     * child, then that child's first child. The result is the grandchild's rule URI, or the
     * child's when there is no grandchild. An empty result or a JSON error falls back to the
     * book's first level-4 node, while an empty child list continues the loop and returns an empty
     * string.
     */
    public static String getDefaultRuleUri(Context context) {
        String uri = "";
        for (TextbookBean textBooks : getTextbookList(context)) {
            if (TextUtils.equals(textBooks.globalversion, Discipline.getTextbook())) {
                try {
                    JSONObject gradeRela = getCurrentGradeSelection(context);
                    JSONObject versionRela = gradeRela.getJSONObject(Discipline.getTextbook());
                    String defaultUri = "";
                    if (versionRela.has("uri")) {
                        defaultUri = versionRela.getString("uri");
                    }

                    // An unmatched URI gives a null node, for which getChildBook returns null, so
                    // the loop continues past this book.
                    TextbookNodeBean defaultYearNode = findNodeByUri(textBooks, defaultUri);
                    TextbookBean nextLevelNodes = getChildBook(textBooks, defaultYearNode, Discipline.getSubject());
                    if (nextLevelNodes == null || nextLevelNodes.nodes == null || nextLevelNodes.nodes.isEmpty())
                        continue;

                    // This first child can be null because getChildBook keeps link targets that
                    // match no node; the check below then gives an empty URI.
                    TextbookNodeBean defaultLessonNode = nextLevelNodes.nodes.get(0);
                    TextbookBean defaultLevelNodes = getChildBook(textBooks, defaultLessonNode, Discipline.getSubject());
                    if (defaultLevelNodes == null || defaultLevelNodes.nodes == null || defaultLevelNodes.nodes.isEmpty())
                        uri = defaultLessonNode == null ? "" : defaultLessonNode.attribute.ruleUri;
                    else
                        uri = defaultLevelNodes.nodes.get(0).attribute.ruleUri;
                } catch (JSONException e) {
                    Log.e("LearnApp", "exception", e);
                }

                if (TextUtils.isEmpty(uri)) {
                    for (TextbookNodeBean node : textBooks.nodes) {
                        if (node.level == 4) {
                            uri = node.attribute.ruleUri;
                            break;
                        }
                    }
                }
                break;
            }
        }
        return uri;
    }

    /**
     * Primary has three subjects, middle four, and any other stage, high included, all five; the
     * returned lists are fixed-size.
     */
    public static List<String> getSubjects() {
        List<String> subjects = Arrays.asList("math", "english",  "chinese", "physics", "chemistry");

        if (Discipline.getStage().equals("primary"))
            subjects = Arrays.asList("math", "english", "chinese");
        if (Discipline.getStage().equals("middle"))
            subjects = Arrays.asList("math", "english", "chinese", "physics");
        return subjects;
    }

    public static TextbookBean getCurrentTextbook(Context context, String uri) {
        return findTextbook(context, uri, Discipline.getStage(), Discipline.getSubject(), Discipline.getTextbook());
    }

    /**
     * Returns the child book under the node with uri in the matching version, or null when the
     * version is absent or uri matches no node. The time the lookup took is logged.
     */
    public static TextbookBean findTextbook(Context context, String uri, String stage, String subject, String version) {
        long currentTimeMillis = System.currentTimeMillis();
        SubjectBooksResponse booksResponse = loadSubjectBooks(context, stage, subject);
        for (TextbookBean textBook : booksResponse.data) {
            if (TextUtils.equals(textBook.globalversion, version)) {
                TextbookNodeBean currentNode = findNodeByUri(textBook, uri);
                Log.e("getTextbookDataByUri: ", "get Uri:   " + uri + " consume time: " + (System.currentTimeMillis() - currentTimeMillis));

                return getChildBook(textBook, currentNode, subject);
            }
        }
        return null;
    }

    public static String getLevelOneUri(Context context, String version) {
        return findLevelOneUri(context, Discipline.getStage(), Discipline.getSubject(), version);
    }

    /**
     * Returns the matching version's first level-1 node rule URI, or an empty string when the
     * version or such a node is absent.
     */
    public static String findLevelOneUri(Context context, String stage, String subject, String version) {
        String uri = "";
        SubjectBooksResponse booksResponse = loadSubjectBooks(context, stage, subject);
        for (TextbookBean textBook : booksResponse.data) {
            if (TextUtils.equals(version, textBook.globalversion)) {
                for (TextbookNodeBean nodeBean : textBook.nodes) {
                    if (nodeBean.level == 1) {
                        uri = nodeBean.attribute.ruleUri;
                        break;
                    }
                }
                break;
            }
        }
        return uri;
    }

    /**
     * Fills or refreshes the cache for each subject of the current stage so later lookups read
     * from memory.
     */
    public static void preloadSubjects(Context context) {
        for (String subject : getSubjects()) {
            loadSubjectBooks(context, Discipline.getStage(), subject);
        }
    }

    /**
     * For each book of subject, takes the first level-2 node's name and rule URI, empty strings
     * when none, as the default selection keyed by globalversion. It also passes the book's press
     * to cacheDefaultPress, so selectedPresses gains the preferred presses as a side effect.
     */
    @Deprecated
    public static JSONObject buildDefaultGrades(Context context, String subject) {

        JSONObject subjectGrade = new JSONObject();
        try {
            //遍历该学科所有教材，缓存年级、rule信息
            SubjectBooksResponse data = loadSubjectBooks(context, Discipline.getStage(), subject);
            //分教材获取默认年级rule信息
            for (TextbookBean bookBean : data.data) {
                String defaultGrade = "";
                String defaultGradeUri = "";
                for (TextbookNodeBean nodeBean : bookBean.nodes) {
                    if (nodeBean.level == 2) {
                        defaultGrade = nodeBean.name;
                        defaultGradeUri = nodeBean.attribute.ruleUri;
                        break;
                    }
                }
                JSONObject currentSubjectGradeSelt = new JSONObject();
                currentSubjectGradeSelt.put("grade", defaultGrade);
                currentSubjectGradeSelt.put("version", bookBean.globalversion);
                currentSubjectGradeSelt.put("uri", defaultGradeUri);
                subjectGrade.put(bookBean.globalversion, currentSubjectGradeSelt);

                cacheDefaultPress(subject, bookBean.press);
            }
        } catch (JSONException e) {
            Log.e("LearnApp", "exception", e);
        }

        return subjectGrade;
    }

    /**
     * Builds a book from the links leaving gradeNode and the nodes they point to, in link order.
     * Returns null for a null book, no links or a null node.
     */
    public static TextbookBean getChildBook(TextbookBean textBook, TextbookNodeBean gradeNode, String subject) {
        if (textBook == null || textBook.links == null || textBook.links.isEmpty() || gradeNode == null)
            return null;
        TextbookBean book = new TextbookBean();
        List<TextbookLinkBean> links = new ArrayList<>();
        List<TextbookNodeBean> yearChild = new ArrayList<>();
        for (TextbookLinkBean link : textBook.links) {
            if (gradeNode.id == link.from) {
                links.add(link);
                yearChild.add(findNodeById(textBook, link.to));
            }
        }

        //数学、语文只在子节点多于一个时填充节点并调整层级
        if (!"math".equals(subject) && !"chinese".equals(subject) || yearChild.size() > 1) {
            for (TextbookNodeBean node : yearChild) {
                if (node == null)
                    continue;
                // These are the same node objects the cached book holds, so the level written here
                // stays on them; null targets are skipped.
                if (node.id == gradeNode.id) {
                    node.attribute.level = 1;
                } else
                    node.attribute.level = 2;
            }

            // Set only when the condition holds, read as (neither math nor chinese) or more than
            // one child; otherwise the returned book has null nodes and links, which callers treat
            // as no children.
            book.nodes = yearChild;
            book.links = links;
        }
        return book;
    }


    /**
     * Creates the stage map when absent and stores press under the current stage, replacing any
     * earlier press for subject.
     */
    public static void cachePress(String subject, String press) {
        Map<String, String> stagePresses = null;
        if (selectedPresses.containsKey(Discipline.getStage()))
            stagePresses = selectedPresses.get(Discipline.getStage());
        if (stagePresses == null) {
            stagePresses = new HashMap<>();
        }
        stagePresses.put(subject, press);
        selectedPresses.put(Discipline.getStage(), stagePresses);
    }

    /**
     * Stores press only when it is the preferred one for subject and stage, the same table
     * getDefaultPress scans; other presses and subjects are ignored, and non-primary math and
     * english use the middle-school editions.
     */
    public static void cacheDefaultPress(String subject, String press) {
        switch (subject) {
            case "math":
                //math-primary
                if (Discipline.getStage().equals("primary")) {
                    if ("人教版".equals(press))
                        cachePress(subject, press);
                } else {//math-middle
                    if ("人教版（2012）".equals(press))
                        cachePress(subject, press);
                }
                break;
            case "english":
                //english-primary
                if (Discipline.getStage().equals("primary")) {
                    if ("人教PEP版".equals(press))
                        cachePress(subject, press);
                } else {//english-middle
                    if ("人教新目标Go For It!".equals(press))
                        cachePress(subject, press);
                }

                break;
            case "chinese":
                //chinese-primary
                if (Discipline.getStage().equals("primary")) {
                    if ("统编版".equals(press))
                        cachePress(subject, press);

                } else {//chinese-middle
                    if ("统编版".equals(press))
                        cachePress(subject, press);
                }
                break;
            case "physics"://physics-middle
                if ("人教版".equals(press))
                    cachePress(subject, press);
                break;
            case "chemistry"://chemistry-middle
                if ("人教版".equals(press))
                    cachePress(subject, press);
                break;
        }
    }

    public static String getCurrentVersion(Context context) {
        return getVersion(context, Discipline.getSubject());
    }

    public static String getVersion(Context context, String subject) {
        return resolveVersion(context, Discipline.getStage(), subject);
    }

    /**
     * Picks the first book of stage and subject whose press equals the default press, else the
     * first book's version, or an empty string when there are no books. The default press is
     * looked up for the Discipline stage, not the stage argument.
     */
    public static String resolveVersion(Context context, String stage, String subject) {
        String press = getDefaultPress(context, subject);
        String version = "";
        SubjectBooksResponse booksResponse = loadSubjectBooks(context, stage, subject);
        if (booksResponse != null && booksResponse.data != null && !booksResponse.data.isEmpty()) {
            for (TextbookBean textBook : booksResponse.data) {
                if (TextUtils.equals(textBook.press, press)) {
                    version = textBook.globalversion;
                    return version;
                }
            }
            version = booksResponse.data.get(0).globalversion;
        }
        return version;
    }

    /** The textbook stored for the current subject, applied when the home page starts. */
    public static String getInitialConfig(Context context) {
        return AppPrefs.getSubject(context);
    }

    /** The textbook of the current stage and subject, applied after a subject switch. */
    public static String getCurrentConfig(Context context) {
        return AppPrefs.getTextbook(context, Discipline.getStage(), Discipline.getSubject());
    }

    public static void setGrade(Context context, String grade) {
        selectGradeByName(context, grade);
    }

    public static void saveGrade(Context context, String grade) {
        selectGradeByName(context, grade);
    }

    /**
     * Maps each subject of the stage to its selection {grade, uri, version} for that subject's
     * current textbook version; subjects without one are left out.
     */
    public static JSONObject getSubjectGrades(Context context) throws JSONException {
        JSONObject result = new JSONObject();
        for (String subject : getSubjects()) {
            String version = getVersion(context, subject);
            JSONObject bySubject = getGradeSelection(context, subject, version);
            if (bySubject != null && bySubject.has(version)) {
                result.put(subject, bySubject.getJSONObject(version));
            }
        }
        return result;
    }

    /** The press (textbook name) of the subject's current version, or null. */
    public static String getTextbookName(Context context, String subject) {
        return getTextbookName(context, Discipline.getStage(), subject);
    }

    public static String getTextbookName(Context context, String stage, String subject) {
        return findPress(context, stage, subject, resolveVersion(context, stage, subject));
    }

    /** The globalversion of the subject's current textbook. */
    public static String getTextbookId(Context context, String subject) {
        return getVersion(context, subject);
    }

    /** The current stage and subject's book with this globalversion, or null. */
    public static TextbookBean getTextbook(Context context, String id) {
        for (TextbookBean book : getTextbookList(context)) {
            if (TextUtils.equals(book.globalversion, id)) {
                return book;
            }
        }
        return null;
    }

    /** Keeps press as the subject's press for the current stage. */
    public static void refreshTextbook(String subject, String press) {
        if (TextUtils.isEmpty(subject) || TextUtils.isEmpty(press)) return;
        cachePress(subject, press);
    }

    /** The textbook saved for the current subject in this stage. */
    public static String loadTextbook(Context context, String stage) {
        return AppPrefs.getTextbook(context, stage, Discipline.getSubject());
    }

    /** Makes textbook the current one when subject is the current subject. */
    public static void saveTextbook(String subject, String textbook) {
        if (TextUtils.equals(subject, Discipline.getSubject()) && !TextUtils.isEmpty(textbook)) {
            // Writes the field directly rather than through Discipline.setTextbook; other subjects
            // and empty textbooks leave it unchanged.
            Discipline.textbook = textbook;
        }
    }

    public static List<TextbookBean> load(Context context, String stage, String subject) {
        return getBooks(context, stage, subject);
    }

    /** The stored user JSON, or null when logged out. */
    public static JSONObject getUserInfo(Context context) {
        return UserSession.getUserObject(context);
    }

    public static boolean isParentalControlEnabled(Context context) {
        // Only Boolean.TRUE counts; a null or false flag returns false.
        return Boolean.TRUE.equals(UserSession.getControlFlag(context));
    }
}
