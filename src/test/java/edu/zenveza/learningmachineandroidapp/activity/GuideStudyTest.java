/*
 * Drives the guided-study screens under Robolectric with native graphics, so LaTeX formulas render
 * into real bitmap pixels that the test can inspect. One test signs in against the stub backend
 * and fetches a guide's procedure through the API client. It then opens the fill-in screen with
 * that procedure and checks that each blank's border marks it right or wrong. The other two tests
 * go through the select screen into the multiple-choice guide and check the result flag, formula
 * typesetting, restarting at the first step, and strokes on the draft pad.
 */
package edu.zenveza.learningmachineandroidapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import android.content.Intent;

import com.ralvirix.latexview.latex.LaTexEditView;
import com.ralvirix.latexview.latex.LaTexTextView;

import edu.zenveza.learningmachineandroidapp.Backend;
import edu.zenveza.learningmachineandroidapp.components.GuideLinearLayout;
import edu.zenveza.stub.GuideRoutes;
import edu.zenveza.stub.StubServer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import edu.zenveza.learningmachineandroidapp.word.R;
import edu.zenveza.shared.kg.DrawView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Guided thinking with LaTeX fill-ins and the AI learning guide demo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GuideStudyTest {

    /**
     * Clicks the select screen's button and asserts that it requests the guide activity, then
     * builds that activity separately, because Robolectric only records the start intent and
     * launches nothing. Idling the main looper lets work posted during setup finish before callers
     * inspect the views.
     */
    private static NewGuideStudyActivity guide() {
        NewGuideStudySelectActivity select = Robolectric.buildActivity(NewGuideStudySelectActivity.class).setup().get();
        select.findViewById(R.id.btn).performClick();
        assertEquals(NewGuideStudyActivity.class.getName(),
                shadowOf(select).getNextStartedActivity().getComponent().getClassName());
        NewGuideStudyActivity a = Robolectric.buildActivity(NewGuideStudyActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /**
     * Returns the resource id that the flag image's drawable was created from, so tests can
     * compare it with the ok and error mipmaps.
     */
    private static int flag(NewGuideStudyActivity a) {
        return shadowOf(((ImageView) a.findViewById(R.id.activity_iv_flag)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void guidedThinkingChecksEachFilledBlank() throws Exception {
        StubServer server = Backend.start();
        try {
            android.content.Context ctx = RuntimeEnvironment.getApplication();
            Backend.signIn(server, ctx, "u1", null);
            // The stub's worked answer for this question pairs each blank with its expected value:
            // "2x" is 4 and "x" is 2.
            GuideRoutes.of(server).workedAnswers.put("q-2x+3=7", new String[][]{{"2x", "4"}, {"x", "2"}});
            // the error book asks for the question's guide (ErrorBookActivity.drawGuideAtlas) and opens it
            JSONObject[] answer = new JSONObject[1];
            // The reply goes into a one-slot array because the callback runs later and only
            // effectively final locals can be captured. A failure leaves the slot null, and the
            // wait below then times out.
            app.net.V3ApiClient.post(ctx, "/uni/v3/edu/guide/thinking", new JSONObject().put("sessionid", "").put("textkey", "q-2x+3=7"),
                    new app.net.V3ApiClient.ApiCallback() {
                        @Override
                        public void onSuccess(Object data) {
                            answer[0] = (JSONObject) data;
                        }

                        @Override
                        public void onFailure(int code, String message) {
                        }
                    });
            assertTrue(Backend.idleUntil(() -> answer[0] != null, 5000));
            // Only the first procedure of the reply is handed over, as a JSON string under
            // "produces", together with an empty image path.
            Intent intent = new Intent(ctx, GuideStudyActivityNew.class)
                    .putExtra("produces", answer[0].getJSONArray("procedures").getJSONObject(0).toString())
                    .putExtra("img", "");
            GuideStudyActivityNew a = Robolectric.buildActivity(GuideStudyActivityNew.class, intent).setup().get();
            GuideLinearLayout atlas = a.findViewById(R.id.guide_atlas);
            // Blanks are looked up by the numeric ids 999 and 1000 that the atlas gives them.
            LaTexEditView first = atlas.findViewById(999);
            LaTexEditView second = atlas.findViewById(1000);
            first.requestFocus();
            first.setText("4");
            second.requestFocus(); // leaving a blank checks it
            second.setText("3");
            // "4" matches 2x=4 and "3" misses x=2, so after the last button the items 9999 and
            // 10000 should get the ok and error borders. The check is polled because the marking
            // may finish asynchronously.
            a.findViewById(R.id.lastbtn).performClick();
            int right = edu.zenveza.learningmachineandroidapp.mine.R.drawable.ok_border;
            int wrong = edu.zenveza.learningmachineandroidapp.mine.R.drawable.error_border;
            assertTrue(Backend.idleUntil(() -> border(atlas, 9999) == right && border(atlas, 10000) == wrong, 5000));
        } finally {
            server.stop();
        }
    }

    /**
     * Gives 0 while the item's body has no background, so the poll above keeps waiting instead of
     * failing on a null drawable.
     */
    private static int border(GuideLinearLayout atlas, int item) {
        android.graphics.drawable.Drawable d = atlas.findViewById(item).findViewById(R.id.body).getBackground();
        return d == null ? 0 : shadowOf(d).getCreatedFromResId();
    }

    @Test
    public void rightChoiceIsMarkedRightAndFormulasAreTypeset() {
        NewGuideStudyActivity a = guide();
        a.findViewById(R.id.activity_rl_submit).performClick();
        // Submitting before any option is chosen only shows this toast; nothing is marked.
        assertEquals("请选择答案后提交", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.activity_select_A).performClick();
        a.findViewById(R.id.activity_rl_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Option A is the right choice here, so the flag shows the ok image and the continue
        // button appears.
        assertEquals(R.mipmap.img_guide_ok, flag(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.activity_rl_continue).getVisibility());
        // "两边同时减去 $3$": the formula is drawn as an image with ink in it
        LaTexTextView option = a.findViewById(R.id.activity_select_A);
        // With native graphics the span's bitmap holds real pixels. The scan stops at the first
        // pixel with non-zero alpha, so a fully transparent image fails.
        ImageSpan[] spans = ((Spanned) option.getText()).getSpans(0, option.getText().length(), ImageSpan.class);
        assertTrue(spans.length > 0);
        Bitmap b = ((android.graphics.drawable.BitmapDrawable) spans[0].getDrawable()).getBitmap();
        boolean ink = false;
        for (int x = 0; x < b.getWidth() && !ink; x++) {
            for (int y = 0; y < b.getHeight() && !ink; y++) ink = Color.alpha(b.getPixel(x, y)) > 0;
        }
        assertTrue(ink);
        // left after the first step, the guide opens at its first step again
        a.findViewById(R.id.activity_rl_continue).performClick();
        a.finish();
        // A fresh guide opened after finishing must accept A again as right, which holds only if
        // it restarted at the first step.
        NewGuideStudyActivity again = guide();
        again.findViewById(R.id.activity_select_A).performClick();
        again.findViewById(R.id.activity_rl_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.mipmap.img_guide_ok, flag(again));
    }

    @Test
    public void wrongChoiceIsMarkedWrongAndTheDraftPadTakesStrokes() {
        NewGuideStudyActivity a = guide();
        // B is a wrong choice, so the flag must show the error image.
        a.findViewById(R.id.activity_select_B).performClick();
        a.findViewById(R.id.activity_rl_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.mipmap.img_guide_error, flag(a));
        a.findViewById(R.id.activity_iv_draft_btn).performClick();
        DrawView pad = a.findViewById(R.id.activity_dv_draft);
        assertEquals(View.VISIBLE, pad.getVisibility());
        // One down, move and up sequence from (10,10) to (60,40) forms a single stroke. The undo
        // button then removes it, leaving zero strokes.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 60, 40, 0));
        assertEquals(1, pad.strokes.size());
        a.findViewById(R.id.activity_iv_draft_revoke_left).performClick();
        assertEquals(0, pad.strokes.size());
    }
}
