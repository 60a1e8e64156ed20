/*
 * Text span that applies a font from the app's assets to both measuring and drawing. A
 * process-wide cache keyed by file name means each font file is read from assets only once,
 * however many spans use it.
 */
package mitetec.botubes.Model;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws its text in a font from assets/fonts. Each font is loaded once and kept for later spans.
 */
public class TypefaceSpan extends MetricAffectingSpan {

    /**
     * Keyed by the file name under fonts/, shared by every span, and guarded by synchronizing on
     * the map itself.
     */
    private static final Map<String, Typeface> typefaceCache = new HashMap<>();

    private final Typeface typeface;

    public TypefaceSpan(Context context, String typefaceName) {
        synchronized (typefaceCache) {
            Typeface cached = typefaceCache.get(typefaceName);
            if (cached == null) {
                // If the asset cannot be loaded, the exception leaves the constructor and nothing
                // is cached for that name.
                cached = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/" + typefaceName);
                typefaceCache.put(typefaceName, cached);
            }
            typeface = cached;
        }
    }

    /**
     * Measuring and drawing must use the same font, or the measured widths would not match the
     * drawn glyphs.
     */
    @Override
    public void updateMeasureState(TextPaint p) {
        p.setTypeface(typeface);
        // The subpixel flag is ORed in, so flags the paint already carries are kept.
        p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setTypeface(typeface);
        tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
