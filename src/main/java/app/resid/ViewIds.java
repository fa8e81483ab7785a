/*
 * Holds integer view ids as static finals. The first groups are set from literals in a static
 * block, and the last group is read from the generated R class while the class initialises.
 * KnowledgeMasteryView's findViewById calls use the named fields assigned at the end of the static
 * block. Values set in a static block are not compile-time constants, so callers read them at run
 * time and cannot use them as switch case labels.
 */
package app.resid;

public final class ViewIds {
    /**
     * Each numbered field's suffix is the same as the literal it is given in the static block, so
     * a name and its value can be matched by eye.
     */
    public static final int viewId2131296421;
    public static final int viewId2131297964;
    public static final int viewId2131298514;
    public static final int viewId2131296422;
    public static final int viewId2131297965;
    public static final int viewId2131298597;
    public static final int viewId2131296423;
    public static final int viewId2131297967;
    public static final int viewId2131298599;
    public static final int viewId2131296474;
    public static final int viewId2131297968;
    public static final int viewId2131298611;
    public static final int viewId2131296722;
    public static final int viewId2131297969;
    public static final int viewId2131298612;
    public static final int viewId2131297034;
    public static final int viewId2131297970;
    public static final int viewId2131298613;
    public static final int viewId2131297096;
    public static final int viewId2131297976;
    public static final int viewId2131298725;
    public static final int viewId2131297103;
    public static final int viewId2131298006;
    public static final int viewId2131297106;
    public static final int viewId2131298007;
    public static final int viewId2131297115;
    public static final int viewId2131298009;
    public static final int viewId2131298741;
    public static final int viewId2131297126;
    public static final int viewId2131298025;
    public static final int viewId2131297128;
    public static final int viewId2131298026;
    public static final int viewId2131297129;
    public static final int viewId2131298033;
    public static final int viewId2131298763;
    public static final int viewId2131298114;
    public static final int viewId2131298766;
    public static final int viewId2131297144;
    public static final int viewId2131298158;
    public static final int viewId2131297256;
    public static final int viewId2131298159;
    public static final int viewId2131297260;
    public static final int viewId2131298160;
    public static final int viewId2131297280;
    public static final int viewId2131298199;
    public static final int viewId2131298852;
    public static final int viewId2131297284;
    public static final int viewId2131298210;
    public static final int viewId2131298853;
    public static final int viewId2131297294;
    public static final int viewId2131298212;
    public static final int viewId2131298866;
    public static final int viewId2131297296;
    public static final int viewId2131298213;
    public static final int viewId2131298900;
    public static final int viewId2131297297;
    public static final int viewId2131298232;
    public static final int viewId2131297336;
    public static final int viewId2131298233;
    public static final int viewId2131297451;
    public static final int viewId2131298246;
    public static final int viewId2131297551;
    public static final int viewId2131298251;
    public static final int viewId2131297552;
    public static final int viewId2131298252;

    /**
     * Blank lines only separate groups. Every blank final declared here must be assigned exactly
     * once in the static block, or the class does not compile.
     */
    public static final int viewId2131296261;
    public static final int viewId2131297558;
    public static final int viewId2131298253;
    public static final int viewId2131296262;
    public static final int viewId2131297559;
    public static final int viewId2131298254;
    public static final int viewId2131296272;
    public static final int viewId2131297560;
    public static final int viewId2131298313;
    public static final int viewId2131296273;
    public static final int viewId2131297561;
    public static final int viewId2131298325;
    public static final int viewId2131296393;
    public static final int viewId2131297565;
    public static final int viewId2131298329;
    public static final int viewId2131296395;
    public static final int viewId2131297572;
    public static final int viewId2131298332;
    public static final int viewId2131296397;
    public static final int viewId2131297574;
    public static final int viewId2131298334;
    public static final int viewId2131296398;
    public static final int viewId2131297595;
    public static final int viewId2131298335;
    public static final int viewId2131296399;
    public static final int viewId2131297614;
    public static final int viewId2131298337;
    public static final int viewId2131296401;
    public static final int viewId2131297693;
    public static final int viewId2131298338;
    public static final int viewId2131296402;
    public static final int viewId2131297716;
    public static final int viewId2131298339;
    public static final int viewId2131296403;
    public static final int viewId2131297727;
    public static final int viewId2131298404;
    public static final int viewId2131296404;
    public static final int viewId2131297728;
    public static final int viewId2131298419;
    public static final int viewId2131296406;
    public static final int viewId2131297729;
    public static final int viewId2131298420;
    public static final int viewId2131296409;
    public static final int viewId2131297730;
    public static final int viewId2131298421;
    public static final int viewId2131296410;
    public static final int viewId2131297731;
    public static final int viewId2131298422;
    public static final int viewId2131296411;
    public static final int viewId2131297774;
    public static final int viewId2131298423;
    public static final int viewId2131296412;
    public static final int viewId2131297837;
    public static final int viewId2131298426;
    public static final int viewId2131296413;
    public static final int viewId2131297840;
    public static final int viewId2131298427;
    public static final int viewId2131296414;
    public static final int viewId2131297954;
    public static final int viewId2131298474;
    public static final int viewId2131296415;
    public static final int viewId2131297957;

    /**
     * Declaration order has no effect on values; only the assignments in the static block decide
     * them.
     */
    public static final int viewId2131296416;
    public static final int viewId2131297958;
    public static final int viewId2131298509;
    public static final int viewId2131296417;
    public static final int viewId2131296418;
    public static final int viewId2131297960;
    public static final int viewId2131298511;
    public static final int viewId2131296419;
    public static final int viewId2131297961;
    public static final int viewId2131298512;
    public static final int viewId2131296420;
    public static final int viewId2131297962;
    public static final int viewId2131298513;
    /**
     * The named ids from here on are the ones KnowledgeMasteryView looks up; like the numbered
     * ones, they get their values from literals in the static block.
     */
    public static final int startLabelView;

    public static final int endLabelView;
    /**
     * initViews searches for recyclerView and chartView, together with placeholderView and the two
     * label ids, in the activity's hierarchy.
     */
    public static final int recyclerView;
    public static final int chartView;
    /**
     * MasteryViewHolder searches for these six in each inflated row. They must exist in that item
     * layout, or the holder's fields stay null and binding throws.
     */
    public static final int lastBarView;
    public static final int curBarView;
    public static final int nameView;
    public static final int curScoreView;
    public static final int rowView;
    public static final int lastScoreView;
    public static final int placeholderView;

    static {
        // Runs once when the class is first initialised and sets every blank final declared above
        // before any of them can be read from outside.
        viewId2131296421 = 2131296421;
        viewId2131297964 = 2131297964;
        viewId2131298514 = 2131298514;
        viewId2131296422 = 2131296422;
        viewId2131297965 = 2131297965;
        viewId2131298597 = 2131298597;
        viewId2131296423 = 2131296423;
        viewId2131297967 = 2131297967;
        viewId2131298599 = 2131298599;
        viewId2131296474 = 2131296474;
        viewId2131297968 = 2131297968;
        viewId2131298611 = 2131298611;
        viewId2131296722 = 2131296722;
        viewId2131297969 = 2131297969;
        viewId2131298612 = 2131298612;
        viewId2131297034 = 2131297034;
        viewId2131297970 = 2131297970;
        viewId2131298613 = 2131298613;
        viewId2131297096 = 2131297096;
        viewId2131297976 = 2131297976;
        viewId2131298725 = 2131298725;
        viewId2131297103 = 2131297103;
        viewId2131298006 = 2131298006;
        viewId2131297106 = 2131297106;
        viewId2131298007 = 2131298007;
        viewId2131297115 = 2131297115;
        viewId2131298009 = 2131298009;
        viewId2131298741 = 2131298741;
        viewId2131297126 = 2131297126;
        viewId2131298025 = 2131298025;
        viewId2131297128 = 2131297128;
        viewId2131298026 = 2131298026;
        viewId2131297129 = 2131297129;
        viewId2131298033 = 2131298033;
        viewId2131298763 = 2131298763;
        viewId2131298114 = 2131298114;
        viewId2131298766 = 2131298766;
        viewId2131297144 = 2131297144;
        viewId2131298158 = 2131298158;
        viewId2131297256 = 2131297256;
        viewId2131298159 = 2131298159;
        viewId2131297260 = 2131297260;
        viewId2131298160 = 2131298160;
        viewId2131297280 = 2131297280;
        viewId2131298199 = 2131298199;
        viewId2131298852 = 2131298852;
        viewId2131297284 = 2131297284;
        viewId2131298210 = 2131298210;
        viewId2131298853 = 2131298853;
        viewId2131297294 = 2131297294;
        viewId2131298212 = 2131298212;
        viewId2131298866 = 2131298866;
        viewId2131297296 = 2131297296;
        viewId2131298213 = 2131298213;
        viewId2131298900 = 2131298900;
        viewId2131297297 = 2131297297;
        viewId2131298232 = 2131298232;
        viewId2131297336 = 2131297336;
        viewId2131298233 = 2131298233;
        viewId2131297451 = 2131297451;
        viewId2131298246 = 2131298246;
        viewId2131297551 = 2131297551;
        viewId2131298251 = 2131298251;
        viewId2131297552 = 2131297552;
        viewId2131298252 = 2131298252;

        // Assigned in the same order as the declarations, though any order works as long as each
        // field is set once.
        viewId2131296261 = 2131296261;
        viewId2131297558 = 2131297558;
        viewId2131298253 = 2131298253;
        viewId2131296262 = 2131296262;
        viewId2131297559 = 2131297559;
        viewId2131298254 = 2131298254;
        viewId2131296272 = 2131296272;
        viewId2131297560 = 2131297560;
        viewId2131298313 = 2131298313;
        viewId2131296273 = 2131296273;
        viewId2131297561 = 2131297561;
        viewId2131298325 = 2131298325;
        viewId2131296393 = 2131296393;
        viewId2131297565 = 2131297565;
        viewId2131298329 = 2131298329;
        viewId2131296395 = 2131296395;
        viewId2131297572 = 2131297572;
        viewId2131298332 = 2131298332;
        viewId2131296397 = 2131296397;
        viewId2131297574 = 2131297574;
        viewId2131298334 = 2131298334;
        viewId2131296398 = 2131296398;
        viewId2131297595 = 2131297595;
        viewId2131298335 = 2131298335;
        viewId2131296399 = 2131296399;
        viewId2131297614 = 2131297614;
        viewId2131298337 = 2131298337;
        viewId2131296401 = 2131296401;
        viewId2131297693 = 2131297693;
        viewId2131298338 = 2131298338;
        viewId2131296402 = 2131296402;
        viewId2131297716 = 2131297716;
        viewId2131298339 = 2131298339;
        viewId2131296403 = 2131296403;
        viewId2131297727 = 2131297727;
        viewId2131298404 = 2131298404;
        viewId2131296404 = 2131296404;
        viewId2131297728 = 2131297728;
        viewId2131298419 = 2131298419;
        viewId2131296406 = 2131296406;
        viewId2131297729 = 2131297729;
        viewId2131298420 = 2131298420;
        viewId2131296409 = 2131296409;
        viewId2131297730 = 2131297730;
        viewId2131298421 = 2131298421;
        viewId2131296410 = 2131296410;
        viewId2131297731 = 2131297731;
        viewId2131298422 = 2131298422;
        viewId2131296411 = 2131296411;
        viewId2131297774 = 2131297774;
        viewId2131298423 = 2131298423;
        viewId2131296412 = 2131296412;
        viewId2131297837 = 2131297837;
        viewId2131298426 = 2131298426;
        viewId2131296413 = 2131296413;
        viewId2131297840 = 2131297840;
        viewId2131298427 = 2131298427;
        viewId2131296414 = 2131296414;
        viewId2131297954 = 2131297954;
        viewId2131298474 = 2131298474;
        viewId2131296415 = 2131296415;
        viewId2131297957 = 2131297957;
        // Unlike the earlier groups, this run has no blank line before the next group; the
        // grouping has no effect on the values.
        viewId2131296416 = 2131296416;
        viewId2131297958 = 2131297958;
        viewId2131298509 = 2131298509;
        viewId2131296417 = 2131296417;
        viewId2131296418 = 2131296418;
        viewId2131297960 = 2131297960;
        viewId2131298511 = 2131298511;
        viewId2131296419 = 2131296419;
        viewId2131297961 = 2131297961;
        viewId2131298512 = 2131298512;
        viewId2131296420 = 2131296420;
        viewId2131297962 = 2131297962;
        viewId2131298513 = 2131298513;

        // findViewById returns null rather than failing when no view in the searched hierarchy
        // carries one of these literal ids.
        startLabelView = 2131298751;
        endLabelView = 2131298777;
        // This is the int id. KnowledgeMasteryView has a RecyclerView field of the same name and
        // refers to this one as ViewIds.recyclerView.
        recyclerView = 2131298508;
        placeholderView = 2131297959;
        chartView = 2131298510;
        // These are the two views whose widths onBindViewHolder scales from the mastery values;
        // their parent must be a LinearLayout for its cast.
        lastBarView = 2131298826;
        curBarView = 2131298825;
        nameView = 2131298748;
        curScoreView = 2131298727;
        // rowView receives the click listener that opens the knowledge graph. The holder types it
        // as TextView, so a view with this id of another type makes the holder's assignment throw
        // ClassCastException.
        rowView = 2131297142;
        lastScoreView = 2131298740;
    }

    /**
     * These are read straight from R, so they follow the ids the layouts carry.
     */
    public static final int history_back = R.id.history_back;
    /**
     * R is named without an import, so it resolves to a class R in this same package. Static
     * initialisers run in textual order, so the static block above has finished before these
     * fields are read.
     */
    public static final int history_recyclerview = R.id.history_recyclerview;
    public static final int delete_all = R.id.delete_all;
    public static final int delete_history = R.id.delete_history;
    public static final int handle = R.id.handle;
    public static final int history_null = R.id.history_null;
    public static final int wait_bg = R.id.wait_bg;
    public static final int wait = R.id.wait;
    public static final int history_close = R.id.history_close;
    public static final int history_title = R.id.history_title;
    /**
     * The dialog ids name the confirm dialog's text, message and button views; each resolves
     * through R.id under the same name.
     */
    public static final int dialog_cancel_text = R.id.dialog_cancel_text;
    public static final int dialog_confirm_text = R.id.dialog_confirm_text;
    public static final int dialog_message = R.id.dialog_message;
    public static final int dialog_confirm = R.id.dialog_confirm;
    public static final int dialog_cancel = R.id.dialog_cancel;
    /**
     * The item_ ids keep the R names unchanged, so a layout search by field name finds them
     * directly.
     */
    public static final int item_time = R.id.item_time;
    public static final int item_correct_status = R.id.item_correct_status;
    public static final int item_history_img = R.id.item_history_img;
    public static final int item_img_select = R.id.item_img_select;
    public static final int item_status_point = R.id.item_status_point;
    public static final int item_del_img = R.id.item_del_img;
    /**
     * From here the camelCase field names map to snake_case R ids; for example, totalTime reads
     * R.id.total_time, so search the layouts by the R name.
     */
    public static final int totalTime = R.id.total_time;
    public static final int timeBarLayout = R.id.time_bar_layout;
    public static final int firstTime = R.id.first_time;
    public static final int weakCount = R.id.weak_count;
    public static final int secondTime = R.id.second_time;
    public static final int subtitle = R.id.subtitle;
    public static final int statsLayout = R.id.stats_layout;
    public static final int questionCount = R.id.question_count;
    public static final int questionChange = R.id.question_change;
    public static final int knowledgeCount = R.id.knowledge_count;
    public static final int knowledgeChange = R.id.knowledge_change;
    public static final int accuracy = R.id.accuracy;
    public static final int accuracyChange = R.id.accuracy_change;
    public static final int learnedCount = R.id.learned_count;
    /**
     * pieChart and rootLayout follow the same camelCase-to-snake_case mapping, here pie_chart and
     * root_layout.
     */
    public static final int pieChart = R.id.pie_chart;
    public static final int rootLayout = R.id.root_layout;
    public static final int divider = R.id.divider;
    /**
     * firstBar and secondBar read R.id.first_bar and R.id.second_bar; like every field in this
     * group, they are set only when the class initialises.
     */
    public static final int firstBar = R.id.first_bar;
    public static final int secondBar = R.id.second_bar;
}
