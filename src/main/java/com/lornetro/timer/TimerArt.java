/*
 * Paints a timer face onto a canvas in one of eight palettes, chosen by the item's theme or by the
 * global "theme" preference. Countdowns with the "hourglass" face hand drawing to
 * HourglassRenderer. All other items get a dial with 60 ticks, a progress arc and a hand, and
 * stopwatches also get a crown on top. A logo bitmap is decoded once per instance and drawn near
 * the bottom edge. The Paint and rects are fields reused on every draw.
 */
package com.lornetro.timer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;

public final class TimerArt {
    /**
     * Each name's index selects the matching PALETTES row. Entry 0 is the background and inner
     * disc, 1 the ring, ticks and crown, and 2 the arc and hand; 3 and 4 are used only by the
     * hourglass.
     */
    static final String[] NAMES = {
        "lornetro", "brass", "silver", "blueprint", "forest", "cosmic", "ember", "pop"
    };
    private static final int[][] PALETTES = {
        {0xFF071A33, 0xFFF5EFDB, 0xFF35DED4, 0xFFB2FFF2, 0xFF008F95},
        {0xFF241D16, 0xFFB68745, 0xFFEBBF60, 0xFFFFE3A2, 0xFFA56A20},
        {0xFF222932, 0xFFD9E2EA, 0xFFA1C7E0, 0xFFEDF8FF, 0xFF6384A2},
        {0xFF092A56, 0xFFE5F2FF, 0xFF65C7FF, 0xFFD6F2FF, 0xFF1487D0},
        {0xFF092C22, 0xFFECF6CC, 0xFF8FE784, 0xFFD3FFD5, 0xFF218E6F},
        {0xFF211037, 0xFFEEE4FF, 0xFFC688FF, 0xFFFFD8FD, 0xFF7655E4},
        {0xFF32150E, 0xFFFCE3C0, 0xFFFF8C45, 0xFFFFDDA2, 0xFFCD3930},
        {0xFF252044, 0xFFFFFFDF, 0xFFFF4CA0, 0xFFFFE950, 0xFF5FCEEE}
    };
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private final RectF logoTarget = new RectF();
    private final HourglassRenderer hourglass = new HourglassRenderer();
    private Bitmap logo;
    private static int[] colors(Context context, TimerItem item) {
        // A null or "follow" theme uses the preference, defaulting to "lornetro"; names not in
        // NAMES fall back to palette 0.
        String theme = item.theme == null || item.theme.equals("follow")
            ? TimerStore.preferences(context).getString("theme", "lornetro") : item.theme;
        int index = 0;
        for (int candidate = 0; candidate < NAMES.length; candidate++)
            if (NAMES[candidate].equals(theme)) index = candidate;
        return PALETTES[index];
    }
    public static int background(Context context, TimerItem item) { return colors(context, item)[0]; }

    public void draw(Canvas canvas, TimerItem item, Context context, boolean animate) {
        int[] c = colors(context, item);
        canvas.drawColor(c[0]);
        float width = canvas.getWidth();
        float height = canvas.getHeight();
        if (width <= 0 || height <= 0) return;
        float cx = width / 2f;
        if (!item.stopwatch && item.face.equals("hourglass")) {
            hourglass.palette(c[1], c[1], c[2], c[3], c[4]);
            hourglass.draw(canvas, item.fraction(), animate && item.state.equals("running"),
                item.state.equals("finished"), (SystemClock.uptimeMillis() % 1000) / 1000f);
        } else {
            float cy = height / 2f;
            float radius = Math.min(width, height) * 0.39f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(c[1]); canvas.drawCircle(cx, cy, radius, paint);
            paint.setColor(c[0]); canvas.drawCircle(cx, cy, radius * 0.88f, paint);
            paint.setColor(c[1]);
            paint.setStrokeWidth(Math.max(1f, radius * 0.013f));
            for (int tick = 0; tick < 60; tick++) {
                // Each tick is 6 degrees from the last, and the -90 offset puts tick 0 at twelve
                // o'clock. Every fifth tick starts further in, at 0.69 instead of 0.76 of the
                // radius.
                double angle = Math.toRadians(tick * 6 - 90);
                float inner = radius * (tick % 5 == 0 ? 0.69f : 0.76f);
                float outer = radius * 0.82f;
                canvas.drawLine(cx + (float) Math.cos(angle) * inner, cy + (float) Math.sin(angle) * inner,
                    cx + (float) Math.cos(angle) * outer, cy + (float) Math.sin(angle) * outer, paint);
            }
            // A stopwatch hand turns once per minute: 75 s elapsed leaves 15000 ms, which is a
            // quarter turn. A countdown uses 1 minus item.fraction().
            float progress = item.stopwatch ? (item.elapsed() % 60000) / 60000f : 1f - item.fraction();
            ring.set(cx - radius * 0.91f, cy - radius * 0.91f, cx + radius * 0.91f, cy + radius * 0.91f);
            paint.setStyle(Paint.Style.STROKE); paint.setColor(c[2]);
            paint.setStrokeWidth(radius * 0.06f);
            // The arc starts at twelve o'clock and sweeps clockwise through progress times 360
            // degrees.
            canvas.drawArc(ring, -90, progress * 360, false, paint);
            double radians = Math.toRadians(progress * 360 - 90);
            paint.setStrokeWidth(radius * 0.035f);
            canvas.drawLine(cx, cy, cx + (float) Math.cos(radians) * radius * 0.64f,
                cy + (float) Math.sin(radians) * radius * 0.64f, paint);
            paint.setStyle(Paint.Style.FILL); canvas.drawCircle(cx, cy, radius * 0.065f, paint);
            if (item.stopwatch) {
                paint.setColor(c[1]);
                // The stopwatch crown spans 0.99 to 1.18 radii above the centre, just beyond the
                // dial.
                canvas.drawRoundRect(cx - radius * 0.16f, cy - radius * 1.18f,
                    cx + radius * 0.16f, cy - radius * 0.99f, radius * 0.04f, radius * 0.04f, paint);
            }
        }
        if (logo == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inSampleSize 4 decodes the logo at a quarter of its width and height. If decoding
            // returns null, the next draw tries again.
            options.inSampleSize = 4;
            logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.lornetro_icon, options);
        }
        if (logo != null) {
            float size = Math.min(width, height) * 0.10f;
            paint.setAlpha(230);
            // The logo is 10% of the shorter side and its top sits at 85% of the height.
            logoTarget.set(cx - size / 2f, height * 0.85f, cx + size / 2f, height * 0.85f + size);
            canvas.drawBitmap(logo, null, logoTarget, paint);
            paint.setAlpha(255);
        }
    }
}
