package com.lornetro.timer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * Draws the hourglass face of a countdown: two glass bulbs in a frame, sand in the top bulb for the
 * time that remains and in the bottom bulb for the time that has run out, and a falling stream
 * while the timer runs. Every object is allocated once, since the face redraws every 34 to 50 ms.
 */
final class HourglassRenderer {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private int frame, glass, sand, highlight, deep;

    void palette(int frame, int glass, int sand, int highlight, int deep) {
        this.frame = frame; this.glass = glass; this.sand = sand; this.highlight = highlight; this.deep = deep;
    }

    /**
     * Each bulb is a triangle with its apex at the neck, so a sand level at sqrt(fraction) of the
     * bulb's height holds fraction of its area: the top triangle of sand shrinks towards the neck
     * and the bottom heap grows from the base by the same rule.
     */
    void draw(Canvas canvas, float fraction, boolean animate, boolean finished, float phase) {
        float width = canvas.getWidth(), height = canvas.getHeight();
        float top = height * 0.08f, bottom = height * 0.78f, neck = (top + bottom) / 2f;
        float half = (bottom - top) / 2f, cx = width / 2f;
        float bulb = Math.min(width * 0.62f, (bottom - top) * 0.7f) / 2f, plate = half * 0.07f;
        float level = (float) Math.sqrt(Math.max(0f, Math.min(1f, fraction)));
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(sand);
        if (level > 0f) {
            path.reset();
            path.moveTo(cx, neck); path.lineTo(cx - bulb * level, neck - half * level);
            path.lineTo(cx + bulb * level, neck - half * level); path.close();
            canvas.drawPath(path, paint);
        }
        if (level < 1f) {
            paint.setColor(finished ? highlight : sand);
            path.reset();
            path.moveTo(cx - bulb * level, neck + half * level); path.lineTo(cx + bulb * level, neck + half * level);
            path.lineTo(cx + bulb, bottom); path.lineTo(cx - bulb, bottom); path.close();
            canvas.drawPath(path, paint);
        }
        if (animate && level > 0f) {
            // Grains fall from the neck to the heap, one step further each frame of the second.
            paint.setColor(highlight);
            float fall = half * level, grain = Math.max(1f, bulb * 0.035f);
            for (int i = 0; i < 4; i++) canvas.drawCircle(cx, neck + fall * ((i + phase) / 4f), grain, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, bulb * 0.04f));
        paint.setColor(glass);
        path.reset();
        path.moveTo(cx - bulb, top); path.lineTo(cx + bulb, top); path.lineTo(cx, neck);
        path.lineTo(cx + bulb, bottom); path.lineTo(cx - bulb, bottom); path.lineTo(cx, neck); path.close();
        canvas.drawPath(path, paint);
        // The frame's plates turn to the deep accent once the sand has run out.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(finished ? deep : frame);
        float reach = bulb * 1.2f;
        canvas.drawRect(cx - reach, top - plate, cx + reach, top, paint);
        canvas.drawRect(cx - reach, bottom, cx + reach, bottom + plate, paint);
    }
}
