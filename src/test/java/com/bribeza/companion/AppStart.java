package com.bribeza.companion;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (not a test): `mvn -q test -Dtest=AppStart [-Dsteps="STEP|STEP|..."]`.
 * Launches the app under Robolectric, with stubs/ as its native library dir and the model site
 * stand-in serving target/modelsite, and prints the screen at the start and after each step:
 * click:TEXT, hold:TEXT (long press), type:[N=]TEXT (N-th text field of the page), select:N=ITEM
 * (N-th spinner of the page), slide:VALUE (the page's slider), pick:FILE (answers the open
 * picker), back, wait:SECONDS.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The site's folder: a sparse model file for each name that a preset downloads.
        File site = new File("target/modelsite").getAbsoluteFile();
        Prefs prefs = new Prefs(RuntimeEnvironment.getApplication());
        for (int i = 0; i <= Prefs.PRESET_VISION3B; i++) {
            prefs.setPreset(i);
            for (String url : new String[]{prefs.presetUrl(), prefs.visionMmprojUrl()}) {
                File f = new File(site, url.substring(url.indexOf("FilePath=") + 9));
                if (!f.exists()) AppHost.model(f);
            }
        }
        prefs.setPreset(Prefs.PRESET_TURBO);
        AppHost.startModelSite(site);

        ActivityController<MainActivity> app = AppHost.launch();
        AppHost.idle(1000);
        System.out.println(AppHost.screen(app.get()));
        for (String step : System.getProperty("steps", "").split("\\|")) {
            if (step.isEmpty()) continue;
            Activity a = app.get();
            int toasts = ShadowToast.shownToastCount();
            String arg = step.substring(step.indexOf(':') + 1);
            int n = arg.matches("\\d+=.*") ? Integer.parseInt(arg.substring(0, arg.indexOf('='))) : 1;
            String value = arg.substring(arg.matches("\\d+=.*") ? arg.indexOf('=') + 1 : 0);
            View page = a.findViewById(R.id.content);
            if (step.startsWith("click:")) AppHost.click(a, arg);
            else if (step.startsWith("hold:")) {
                View v = AppHost.find(a, arg);
                while (!v.isLongClickable() && v.getParent() instanceof View) v = (View) v.getParent();
                v.performLongClick();
            }
            else if (step.startsWith("type:")) ((EditText) AppHost.nth(page, EditText.class, new int[]{n})).setText(value);
            else if (step.startsWith("slide:")) ((SeekBar) AppHost.nth(page, SeekBar.class, new int[]{1})).setProgress(Integer.parseInt(value));
            else if (step.startsWith("select:")) {
                Spinner sp = (Spinner) AppHost.nth(page, Spinner.class, new int[]{n});
                for (int i = 0; i < sp.getCount(); i++) if (value.equals(sp.getItemAtPosition(i))) sp.setSelection(i, false);
            }
            else if (step.startsWith("wait:")) AppHost.idle((long) (Double.parseDouble(arg) * 1000));
            else if (step.equals("back")) a.onBackPressed();
            else if (step.startsWith("pick:")) AppHost.pick(a, new File(arg));
            AppHost.idle(500);
            System.out.println("> " + step + "\n" + (app.get().isFinishing() ? "[closed]" : AppHost.screen(app.get()))
                    + (ShadowToast.shownToastCount() > toasts ? "[toast] " + ShadowToast.getTextOfLatestToast() + "\n" : ""));
        }
        if (!app.get().isFinishing()) app.pause().stop().destroy();
    }
}
