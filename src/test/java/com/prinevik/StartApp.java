/*
 * Launches PrineVik once under Robolectric and prints a row for each listed view with its resource
 * entry name, class, whether it is shown and its state, then the dialog and guide bubble left on
 * top. It asserts nothing, so it fails only if the activity cannot start or a listed id is missing
 * from the layout, when findViewById gives null.
 */
package com.prinevik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sackcentury.shinebuttonlib.ShineButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Starts PrineVik in Robolectric and prints what its screen shows (see README). */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        PrineVik activity = Robolectric.buildActivity(PrineVik.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        int[] ids = {R.id.onOffBtn, R.id.chipGroup, R.id.chipDots, R.id.chipHLine, R.id.chipVLine, R.id.chipSquare,
                R.id.plain, R.id.seekArcAlpha, R.id.seekBarSmog, R.id.seekBarBrightness, R.id.decreaseBtn,
                R.id.increaseBtn, R.id.rate, R.id.share, R.id.help_text, R.id.cvHelp, R.id.help, R.id.adView};
        for (int id : ids) {
            View view = activity.findViewById(id);
            String state = "";
            if (view instanceof ShineButton) {
                state = ((ShineButton) view).isChecked() ? "on" : "off";
            } else if (view instanceof TextView) {
                state = "\"" + ((TextView) view).getText() + "\"";
                // CompoundButton is a TextView, so chips and checkable buttons print their text
                // and then checked or unchecked.
                if (view instanceof CompoundButton) {
                    state += ((CompoundButton) view).isChecked() ? " checked" : " unchecked";
                }
            } else if (view instanceof ProgressBar) {
                state = "progress " + ((ProgressBar) view).getProgress();
            }
            // Fixed column widths of 18, 21 and 7 characters keep the rows aligned.
            System.out.printf("%-18s %-21s %-7s %s%n", activity.getResources().getResourceEntryName(id),
                    view.getClass().getSimpleName(), view.isShown() ? "shown" : "hidden", state);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that was created but is no longer showing prints as none.
        System.out.println("dialog on top: " + (dialog != null && dialog.isShowing() ? dialog : "none"));
        PopupWindow bubble = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Only a showing bubble is printed; its TextView children give the title and description.
        if (bubble != null && bubble.isShowing()) {
            ViewGroup content = (ViewGroup) bubble.getContentView();
            StringBuilder text = new StringBuilder("guide bubble on top:");
            for (int i = 0; i < content.getChildCount(); i++) {
                if (content.getChildAt(i) instanceof TextView) {
                    text.append(" \"").append(((TextView) content.getChildAt(i)).getText()).append('"');
                }
            }
            System.out.println(text);
        }
    }
}
