/*
 * A superscript span that divides the text size by fontScale and raises the text so its top lines
 * up with the top of the surrounding text. shiftPercentage, kept only when it is strictly between
 * 0 and 1 (otherwise 0), lowers that raise by the same fraction. Measuring applies the same change
 * as drawing.
 */
package com.ralnoren.android.ui.widget;

import android.text.TextPaint;
import android.text.style.SuperscriptSpan;

public class TopAlignSuperscriptSpan extends SuperscriptSpan {
    private float shiftPercentage = 0;
    private double fontScale;

    public TopAlignSuperscriptSpan(float fontScale, float shiftPercentage) {
        super();
        this.fontScale = fontScale;
        if (shiftPercentage > 0.0 && shiftPercentage < 1.0) {
            this.shiftPercentage = shiftPercentage;
        }
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        float aboveBefore = tp.ascent();
        tp.setTextSize((int) (tp.getTextSize() / fontScale));
        float aboveAfter = tp.getFontMetrics().ascent;
        tp.baselineShift = (int) (tp.baselineShift + (aboveBefore - (aboveBefore * shiftPercentage) - (aboveAfter - (aboveAfter * shiftPercentage))));
    }

    @Override
    public void updateMeasureState(TextPaint tp) {
        updateDrawState(tp);
    }
}
