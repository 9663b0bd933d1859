// Stand-in for the BubbleShowCase library (not served here): one bubble of a first-run guide, with
// its title, description and image, pointing at its target view. Tapping it or outside dismisses it.
package com.elconfidencial.bubbleshowcase;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class BubbleShowCaseBuilder {
    private static final String PREFS = "BubbleShowCasePrefs";
    private final Activity activity;
    private String title;
    private String description;
    private String showOnceId;
    private int imageResourceId;
    private View targetView;

    public BubbleShowCaseBuilder(Activity activity) {
        this.activity = activity;
    }

    public BubbleShowCaseBuilder title(String title) {
        this.title = title;
        return this;
    }

    public BubbleShowCaseBuilder description(String description) {
        this.description = description;
        return this;
    }

    /** The bubble is shown once only under this id. */
    public BubbleShowCaseBuilder showOnce(String id) {
        this.showOnceId = id;
        return this;
    }

    public BubbleShowCaseBuilder imageResourceId(int imageResourceId) {
        this.imageResourceId = imageResourceId;
        return this;
    }

    public BubbleShowCaseBuilder targetView(View targetView) {
        this.targetView = targetView;
        return this;
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    boolean wasShownOnce() {
        return showOnceId != null && prefs().getBoolean(showOnceId, false);
    }

    /** Shows the bubble below its target once the target is laid out; onDismiss runs when it goes. */
    void show(PopupWindow.OnDismissListener onDismiss) {
        // The library's show() is public and takes no listener; here it is package-private and
        // reports dismissal to its argument.
        LinearLayout bubble = new LinearLayout(activity);
        bubble.setOrientation(LinearLayout.VERTICAL);
        // Colour and padding are fixed here, where the library's builder lets callers choose the
        // background colour.
        bubble.setBackgroundColor(0xFF303F9F);
        int padding = (int) (12 * activity.getResources().getDisplayMetrics().density);
        bubble.setPadding(padding, padding, padding, padding);
        if (imageResourceId != 0) {
            ImageView image = new ImageView(activity);
            image.setImageResource(imageResourceId);
            bubble.addView(image);
        }
        for (String text : new String[]{title, description}) {
            TextView view = new TextView(activity);
            view.setText(text);
            view.setTextColor(0xFFFFFFFF);
            bubble.addView(view);
        }
        final PopupWindow popup = new PopupWindow(bubble, LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, true);
        popup.setOutsideTouchable(true);
        popup.setOnDismissListener(onDismiss);
        bubble.setOnClickListener(v -> popup.dismiss());
        targetView.post(() -> {
            if (!activity.isFinishing()) {
                if (showOnceId != null) {
                    prefs().edit().putBoolean(showOnceId, true).apply();
                }
                popup.showAsDropDown(targetView);
            }
        });
    }
}
