/*
 * Checks that each of the three agreement screens loads its HTML asset into the web view, that the
 * asset holds the expected heading and at least one paragraph, and that the screen's back control
 * finishes it.
 */
package edu.zenveza.learningmachineandroidapp.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import edu.zenveza.learningmachineandroidapp.R;
import edu.zenveza.shared.ProgressWebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AgreementPagesTest {

    /**
     * The web view only records the URL it was asked to load, so the page content is checked by
     * reading the asset directly.
     */
    private void pageShows(Class<? extends Activity> page, String asset, String title, int back) throws Exception {
        Activity a = Robolectric.buildActivity(page).setup().get();
        ProgressWebView web = a.findViewById(R.id.idWebView);
        assertEquals("file:///android_asset/" + asset, shadowOf(web).getLastLoadedUrl());
        try (InputStream in = a.getAssets().open(asset)) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html.contains("<h1>" + title + "</h1>") && html.contains("<p>"));
        }
        // The back control is clicked directly, without the tap helpers, and the page must then be
        // finishing.
        a.findViewById(back).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void theThreeAgreementsOpenFromTheAssets() throws Exception {
        pageShows(UserServiceAgreementActivity.class, "serviceAgreement.html", "用户服务协议", R.id.userback);
        pageShows(PrivacyPolicyActivity.class, "userAgreement.html", "隐私政策", R.id.privacyback);
        pageShows(ChildPrivacyPolicyActivity.class, "childAgreement.html", "儿童隐私政策", R.id.childback);
    }
}
