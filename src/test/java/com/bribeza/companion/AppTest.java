/*
 * Drives the app under Robolectric through AppHost from first launch: the consent dialog and the
 * text shown when no model is present, whether R's ids match the packaged resources, the changelog
 * shown once, and moving between pages with the bottom bar and back. Each test launches its own
 * activity, and closeAll ends them afterwards.
 */
package com.bribeza.companion;

import static com.bribeza.companion.AppHost.click;
import static com.bribeza.companion.AppHost.find;
import static com.bribeza.companion.AppHost.idle;
import static com.bribeza.companion.AppHost.page;
import static com.bribeza.companion.AppHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The start, the consent gate, the changelog and the navigation (jobs 1 to 4). */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Ends every activity launched in the test, so the next test starts without a running one.
     */
    @After
    public void close() { AppHost.closeAll(); }

    @Test
    public void firstLaunchAsksForConsentThenShowsThatNoModelIsThere() throws Exception {
        MainActivity a = AppHost.launch().get();
        assertNotNull(find(a, "用户协议与隐私政策"));
        click(a, "我已阅读并同意");
        click(a, "同意并继续");
        // With no model file in place, the status shows the missing-model error code and the input
        // stays disabled.
        assertEquals("还没下载模型 [E-1001]", AppHost.status(a));
        assertFalse(a.findViewById(R.id.chatInput).isEnabled());
    }

    @Test
    public void everyIdOfRNamesTheSameResourceInThePackagedApk() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int shipped = 0;
        for (Class<?> type : R.class.getClasses()) {
            for (Field f : type.getFields()) {
                String name = "com.bribeza.companion:" + type.getSimpleName() + "/" + f.getName();
                String atId;
                // getResourceName throws for an id the table lacks; that counts as no resource.
                try { atId = res.getResourceName(f.getInt(null)); } catch (Resources.NotFoundException e) { atId = null; }
                // A name the apk doesn't ship may leave its id empty, but nothing else may sit there.
                if (res.getIdentifier(name, null, null) != 0) { shipped++; assertEquals(name, atId); }
                else assertNull(name, atId);
            }
        }
        // The lower bound keeps the check from passing when almost nothing was compared.
        assertTrue(shipped > 120);
    }

    @Test
    public void consentNeedsTheTickOpensBothDocumentsAndDeclineCloses() throws Exception {
        MainActivity a = AppHost.launch().get();
        click(a, "同意并继续");
        // Tapping continue without the tick stores no agreement version.
        assertEquals("", new Prefs(a).agreementVersion());
        click(a, "《用户协议》");
        assertNotNull(find(a, "一、服务内容"));
        click(a, "知道了");
        click(a, "《隐私政策》");
        assertNotNull(find(a, "我们不收集你的信息"));
        click(a, "知道了");
        click(a, "不同意");
        // Declining closes the activity and still stores no agreement version.
        assertTrue(a.isFinishing());
        assertEquals("", new Prefs(a).agreementVersion());
    }

    @Test
    public void changelogShowsOnceAfterAcceptingAndAgainFromItsButton() throws Exception {
        ActivityController<MainActivity> app = AppHost.launch();
        click(app.get(), "我已阅读并同意");
        click(app.get(), "同意并继续");
        idle(300);
        assertNotNull(find(app.get(), "小意 · 更新内容"));
        assertNotNull(find(app.get(), "v" + Changelog.VERSION));
        click(app.get(), "知道了");
        app.pause().stop().destroy();

        // The second launch shares the same Prefs, so the recorded version keeps the changelog
        // from popping up again.
        MainActivity again = AppHost.launch().get();
        idle(300);
        assertNull(AppHost.dialog());
        tap(again, R.id.btnChangelog);
        assertNotNull(find(again, "小意 · 更新内容"));
    }

    @Test
    public void bottomBarStatusChipAndBack() throws Exception {
        MainActivity a = AppHost.launchAccepted().get();
        assertEquals(0, page(a));
        tap(a, R.id.navCompanion);
        assertEquals(1, page(a));
        tap(a, R.id.navSettings);
        assertEquals(2, page(a));
        tap(a, R.id.navChat);
        assertEquals(0, page(a));
        tap(a, R.id.statusChip);
        assertEquals(2, page(a));
        // Back from settings returns to the chat page; back on the chat page closes the activity.
        a.onBackPressed();
        assertEquals(0, page(a));
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
