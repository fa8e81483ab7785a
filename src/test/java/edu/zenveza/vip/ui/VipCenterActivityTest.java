/*
 * Tests the VIP center purchase flow and the quota toasts against a fresh StubServer per test.
 * open waits for the plans, caches the VIP status and checks the agreement box; buy presses the
 * button and waits for a new dialog to show. Tests steer the flow through VipRoutes: a bound
 * guardian leads to the payment dialog, no guardian to the bind dialog, and orderSeconds sets how
 * long new orders last. tearDown clears the injected QuotaChecker so a stub from one test does not
 * carry into the next.
 */
package edu.zenveza.vip.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import app.vip.entitlement.VipRepository;
import app.vip.quota.QuotaChecker;
import app.vip.quota.QuotaToast;
import app.vip.quota.QuotaType;
import edu.zenveza.learningmachineandroidapp.Backend;
import edu.zenveza.learningmachineandroidapp.R;
import edu.zenveza.stub.AccountRoutes;
import edu.zenveza.stub.StubServer;
import edu.zenveza.stub.VipRoutes;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VipCenterActivityTest {
    private StubServer server;
    private VipRoutes vip;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        vip = VipRoutes.of(server);
        ctx = RuntimeEnvironment.getApplication();
        Backend.signIn(server, ctx, "u1", null);
        // Invalidating the singleton repository keeps a status cached by an earlier test from
        // being reused.
        VipRepository.getInstance().invalidate();
    }

    @After
    public void tearDown() {
        // The checker holder is static, so a lambda set by quotaToastOnlyAtTipOrLastThree would
        // otherwise outlive the test.
        QuotaChecker.QuotaCheckerHolder.instance = null;
        server.stop();
    }

    private VipCenterActivity open() throws Exception {
        VipCenterActivity a = Robolectric.buildActivity(VipCenterActivity.class).setup().get();
        // Two plan rows mean the plan list has loaded.
        assertTrue(Backend.idleUntil(() -> a.planGroup.getChildCount() == 2, 5000));
        // Fetches the status and then waits until it is cached, before any purchase starts.
        VipRepository.getInstance().fetchStatus(a, true, null);
        assertTrue(Backend.idleUntil(() -> VipRepository.getInstance().getCachedStatus() != null, 5000));
        a.agreementCheck.setChecked(true);
        return a;
    }

    private Dialog buy(VipCenterActivity a) throws Exception {
        // The dialog showing before the click is remembered, so a leftover one is not taken for
        // the new dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        a.buyButton.performClick();
        assertTrue(Backend.idleUntil(() -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().isShowing(), 5000));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void plansListedThenQrPaidShowsVipDays() throws Exception {
        // A guardian bound beforehand sends the purchase straight to the payment dialog.
        vip.guardians.put("u1", "13900000009");
        VipCenterActivity a = open();
        assertEquals("年卡  ¥99.00（原价 ¥198.00）", ((TextView) a.planGroup.getChildAt(1)).getText().toString());
        assertEquals("立即开通 ¥99.00", a.buyButton.getText().toString());
        Dialog d = buy(a);
        assertEquals("¥99.00", text(d, R.id.amount_text));
        assertEquals(View.VISIBLE, d.findViewById(R.id.qr_image).getVisibility());
        String no = vip.orders.keySet().iterator().next();
        // Two seconds on the main clock plus 300 ms of idling, where the condition is always
        // false, still leave the order waiting for payment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Backend.idleUntil(() -> false, 300);
        assertEquals(ctx.getString(R.string.waiting_for_payment), text(d, R.id.status_text));
        // Once the order is marked paid, advancing three seconds lets timed work run; the status
        // then turns to success.
        vip.markPaid(no);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(Backend.idleUntil(() -> text(d, R.id.status_text).equals(ctx.getString(R.string.payment_success)), 5000));
        // Another 700 ms lets the activity finish and show the purchase toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertTrue(Backend.idleUntil(a::isFinishing, 5000));
        assertEquals(ctx.getString(R.string.vip_purchase_success), ShadowToast.getTextOfLatestToast());
        // A card built after the purchase reads the updated status: 365 days left and the renew
        // label.
        VipMineCard card = new VipMineCard(a, null);
        card.refreshCard();
        assertTrue(card.detailView.getText().toString().endsWith("剩余 365 天"));
        assertEquals("续费", card.actionButton.getText().toString());
    }

    @Test
    public void expiredOrderAndCancel() throws Exception {
        vip.guardians.put("u1", "13900000009");
        VipCenterActivity a = open();
        // With orderSeconds set to 0 the new order is already expired, so the dialog shows the
        // expired status.
        vip.orderSeconds = 0;
        Dialog d = buy(a);
        assertEquals(ctx.getString(R.string.order_expired), text(d, R.id.status_text));
        String first = vip.orders.keySet().iterator().next();
        vip.orderSeconds = 900;
        Dialog d2 = buy(a);
        // The second order is the one whose key differs from the first.
        String no = vip.orders.keySet().stream().filter(k -> !k.equals(first)).findFirst().get();
        // Closing the dialog closes the order on the server as well as dismissing the dialog.
        d2.findViewById(R.id.close_button).performClick();
        assertTrue(Backend.idleUntil(() -> "CLOSED".equals(vip.orders.get(no).get("state").getAsString()), 5000));
        assertFalse(d2.isShowing());
    }

    @Test
    public void bindGuardianRefusesWrongCodeThenBinds() throws Exception {
        // No guardian is bound, so buying opens the bind dialog first.
        VipCenterActivity a = open();
        a.buyButton.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.phone_input)).setText("13900000009");
        d.findViewById(R.id.send_code_button).performClick();
        AccountRoutes acc = AccountRoutes.of(server);
        assertTrue(Backend.idleUntil(() -> acc.code("13900000009", "login") != null, 5000));
        ((EditText) d.findViewById(R.id.code_input)).setText("0000");
        View ok = ((android.app.AlertDialog) d).getButton(android.app.AlertDialog.BUTTON_POSITIVE);
        ok.performClick();
        assertTrue(Backend.idleUntil(() -> text(d, R.id.message_text).contains("4002"), 5000));
        assertNull(vip.guardians.get("u1"));
        ((EditText) d.findViewById(R.id.code_input)).setText(acc.code("13900000009", "login"));
        ok.performClick();
        assertTrue(Backend.idleUntil(() -> !d.isShowing(), 5000));
        assertEquals("13900000009", vip.guardians.get("u1"));
        // onBound re-enters purchase, which now places the order
        assertTrue(Backend.idleUntil(() -> !vip.orders.isEmpty(), 5000));
    }

    @Test
    public void quotaToastOnlyAtTipOrLastThree() {
        // With no checker injected, no toast is shown.
        QuotaToast.showQuotaToast(ctx, QuotaType.CORRECT);
        assertNull(ShadowToast.getLatestToast());
        long[] left = {4};
        // The lambda replaces the checker, so the remaining count comes from left[0] and can be
        // changed between calls.
        QuotaChecker.QuotaCheckerHolder.instance = (c, type) -> left[0];
        // With 4 left no toast shows, while 5 and 3 each show a toast containing their count.
        QuotaToast.showQuotaToast(ctx, QuotaType.CORRECT);
        assertNull(ShadowToast.getLatestToast());
        left[0] = 5;
        QuotaToast.showQuotaToast(ctx, QuotaType.CORRECT);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("5"));
        left[0] = 3;
        QuotaToast.showQuotaToast(ctx, QuotaType.AITALK);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("3"));
        // canShow answers false for CORRECT when given a null third argument.
        assertFalse(QuotaToast.canShow(ctx, QuotaType.CORRECT, null));
    }
}
