/*
 * Maps the names other code reads to view ids from the app's R.id. Each constant is a plain alias
 * of one R.id field, and several ids have two names here.
 */
package app.update;

import edu.zenveza.learningmachineandroidapp.R;

/**
 * Holds the view ids (R.id) that code outside R reads under these names; each is an alias of the R field.
 */
public final class ViewIds {
    /**
     * The share-dialog constants do not point at ids of the same name: the root group is the
     * wechat view, the button group the QRCode view and the detail group the big QRCode view.
     */
    public static final int SHARE_GROUP_ROOT = R.id.share_dialog_wechat;
    public static final int SHARE_BTN_GROUP = R.id.share_dialog_QRCode;
    public static final int SHARE_DETAIL_GROUP = R.id.share_dialog_QRCode_big;
    /**
     * SHARE_BIG_QR and SHARE_CLOSE take the big QRCode picture and cancel ids, and SHARE_SMALL_QR
     * takes the dialog's iv_qrcode id.
     */
    public static final int SHARE_BIG_QR = R.id.share_dialog_QRCode_big_pic;
    public static final int SHARE_CLOSE = R.id.share_dialog_QRCode_big_cancel;
    public static final int SHARE_SMALL_QR = R.id.share_dialog_iv_qrcode;
    /**
     * The snackbar's text and action ids each have two names, so a lookup under the upper-case or
     * the lower-case name reaches the same view.
     */
    public static final int SNACKBAR_MESSAGE = R.id.snackbar_text;
    public static final int SNACKBAR_ACTION = R.id.snackbar_action;
    public static final int snackbar_text = R.id.snackbar_text;
    public static final int snackbar_action = R.id.snackbar_action;
    /**
     * From here on, each constant is the camel-case form of its R.id name, one id per constant.
     */
    public static final int bottomBar = R.id.bottom_bar;
    public static final int cancelButton = R.id.cancel_button;
    public static final int close = R.id.close;
    public static final int confirm = R.id.confirm;
    public static final int count = R.id.count;
    public static final int detailsInput = R.id.details_input;
    /**
     * dialogCancel and dialogCancelText are distinct ids, as are dialogConfirm and
     * dialogConfirmText, so a button and its text are looked up separately.
     */
    public static final int dialogCancel = R.id.dialog_cancel;
    public static final int dialogCancelText = R.id.dialog_cancel_text;
    public static final int dialogConfirm = R.id.dialog_confirm;
    public static final int dialogConfirmText = R.id.dialog_confirm_text;
    public static final int dialogMessage = R.id.dialog_message;
    public static final int difficultyList = R.id.difficulty_list;
    public static final int dragView = R.id.drag_view;
    public static final int editLabel = R.id.edit_label;
    /**
     * The feedback_ ids share a prefix in R.id; details_input and problem_type_input, which lack
     * it, are separate ids.
     */
    public static final int feedbackClose = R.id.feedback_close;
    public static final int feedbackDetails = R.id.feedback_details;
    public static final int feedbackDragHandle = R.id.feedback_drag_handle;
    public static final int feedbackProblemType = R.id.feedback_problem_type;
    public static final int feedbackScreenshot = R.id.feedback_screenshot;
    public static final int feedbackSubmit = R.id.feedback_submit;
    public static final int finish = R.id.finish;
    public static final int gradeHeader = R.id.grade_header;
    public static final int gradeList = R.id.grade_list;
    public static final int header = R.id.header;
    public static final int labelAdd = R.id.label_add;
    public static final int labelDelete = R.id.label_delete;
    public static final int labelIcon = R.id.label_icon;
    public static final int labelInput = R.id.label_input;
    public static final int labelText = R.id.label_text;
    public static final int loading = R.id.loading;
    public static final int manageLabel = R.id.manage_label;
    public static final int masteryList = R.id.mastery_list;
    public static final int moduleHeader = R.id.module_header;
    public static final int moduleList = R.id.module_list;
    public static final int next = R.id.next;
    public static final int previewImage = R.id.preview_image;
    public static final int previous = R.id.previous;
    public static final int problemTypeInput = R.id.problem_type_input;
    public static final int reasonList = R.id.reason_list;
    public static final int sourceList = R.id.source_list;
    public static final int submitButton = R.id.submit_button;
    /**
     * title and header are generic R.id names, and every layout that uses one of these names
     * resolves to the same constant.
     */
    public static final int title = R.id.title;
    public static final int topicHeader = R.id.topic_header;
    public static final int topicList = R.id.topic_list;
}
