// Stand-in for the BubbleShowCase library (not served here): shows its bubbles one after another,
// each when the one before is dismissed, passing over those whose showOnce id was seen already.
package com.elconfidencial.bubbleshowcase;

import java.util.ArrayList;
import java.util.List;

public class BubbleShowCaseSequence {
    private final List<BubbleShowCaseBuilder> showCases = new ArrayList<>();

    public BubbleShowCaseSequence addShowCase(BubbleShowCaseBuilder showCase) {
        showCases.add(showCase);
        return this;
    }

    public void show() {
        showFrom(0);
    }

    private void showFrom(int index) {
        for (int i = index; i < showCases.size(); i++) {
            if (!showCases.get(i).wasShownOnce()) {
                final int next = i + 1;
                showCases.get(i).show(() -> showFrom(next));
                return;
            }
        }
    }
}
