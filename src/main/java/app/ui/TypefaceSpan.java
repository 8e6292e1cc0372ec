/*
 * A text span that applies one typeface when drawing and when measuring text. It fakes bold or
 * italic when the paint's previous style had them but the new typeface lacks them.
 */
package app.ui;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * A Span that allows to set the {@link Typeface}.
 *
 */
public final class TypefaceSpan extends MetricAffectingSpan {

    private final Typeface typeface;

    public TypefaceSpan(Typeface typeface) {
        this.typeface = typeface;
    }

    private void applyTypeface(Paint p) {
        final Typeface tf = p.getTypeface();
        final int oldStyle = tf != null ? tf.getStyle() : 0;
        // Styles held before but missing now: an old BOLD_ITALIC (3) with a new BOLD (1) gives 2,
        // so only italic is faked by skew.
        final int fake = oldStyle & ~typeface.getStyle();

        if ((fake & Typeface.BOLD) != 0) {
            p.setFakeBoldText(true);
        }

        if ((fake & Typeface.ITALIC) != 0) {
            p.setTextSkewX(-0.25f);
        }

        p.setTypeface(typeface);
    }

    @Override
    public void updateDrawState(TextPaint p) {
        applyTypeface(p);
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        applyTypeface(p);
    }
}
