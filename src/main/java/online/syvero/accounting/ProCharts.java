/*
 * Three custom Android Views draw charts straight onto a Canvas from arrays fixed at construction.
 * The first is a four-bar comparison of the revenue, cogs, opEx and net values passed in. The
 * second is a donut ring with a side legend, and the third is a smoothed line over a shaded area.
 * Each constructor starts a ValueAnimator that writes a 0 to 1 animProgress and calls invalidate
 * on every frame, so onDraw scales bar heights, arc sweeps or point heights by it and the chart
 * grows in. Layout is recomputed from getWidth and getHeight on every draw, and nothing is drawn
 * while either is zero. I18n.isRtl mirrors bar order, donut side and legend alignment, and the bar
 * chart maps touches back through the same mirroring.
 */
package online.syvero.accounting;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public final class ProCharts {
    /**
     * Private so the class is never instantiated; it only groups the nested views.
     */
    private ProCharts() {
    }

    /**
     * Draws four rounded bars in equal columns over a dashed grid; one bar, chosen by
     * selectedIndex, is highlighted with a glow and stronger text.
     */
    public static class PnlComparisonChartView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final String[] labels;
        private final long[] vals;
        private final int[][] gradColors;
        private float animProgress = 0;
        private int selectedIndex = 0;

        public PnlComparisonChartView(Context context, long revenue, long cogs, long opEx, long net) {
            super(context);
            // Revenue, cogs and opEx are floored at 0, and net becomes its absolute value, so a
            // loss still draws a positive bar; the sign survives only in the label and color
            // picked below. Example: net = -500 stores 500, with the loss label and the red
            // gradient.
            this.vals = new long[]{Math.max(0, revenue), Math.max(0, cogs), Math.max(0, opEx), Math.abs(net)};
            this.labels = new String[]{
                    I18n.tr(context, "\u062F\u0631\u0622\u0645\u062F \u0641\u0631\u0648\u0634", "Revenue", "\u0627\u0644\u0625\u064A\u0631\u0627\u062F\u0627\u062A", "\u0414\u043E\u0445\u043E\u0434"),
                    I18n.tr(context, "\u0628\u0647\u0627\u06CC \u062A\u0645\u0627\u0645\u200C\u0634\u062F\u0647", "COGS", "\u0627\u0644\u062A\u0643\u0644\u0641\u0629", "\u0421\u0435\u0431\u0435\u0441\u0442."),
                    I18n.tr(context, "\u0647\u0632\u06CC\u0646\u0647 \u0639\u0645\u0644\u06CC\u0627\u062A\u06CC", "OpEx", "\u0627\u0644\u0645\u0635\u0631\u0648\u0641\u0627\u062A", "\u0420\u0430\u0441\u0445\u043E\u0434\u044B"),
                    net >= 0
                            ? I18n.tr(context, "\u0633\u0648\u062F \u062E\u0627\u0644\u0635", "Net Profit", "\u0635\u0627\u0641\u064A \u0627\u0644\u0631\u0628\u062D", "\u041F\u0440\u0438\u0431\u044B\u043B\u044C")
                            : I18n.tr(context, "\u0632\u06CC\u0627\u0646 \u062E\u0627\u0644\u0635", "Net Loss", "\u062E\u0633\u0627\u0631\u0629", "\u0423\u0431\u044B\u0442\u043E\u043A")
            };

            // Each row is {color at bar top, color at bar bottom}, and its index matches vals and
            // labels.
            gradColors = new int[][]{
                    {Color.parseColor("#60A5FA"), Color.parseColor("#2563EB")}, // Revenue (Blue)
                    {Color.parseColor("#FBBF24"), Color.parseColor("#D97706")}, // COGS (Amber)
                    {Color.parseColor("#FB7185"), Color.parseColor("#E11D48")}, // OpEx (Rose)
                    (net >= 0)
                            ? new int[]{Color.parseColor("#34D399"), Color.parseColor("#059669")} // Net Profit (Emerald)
                            : new int[]{Color.parseColor("#F87171"), Color.parseColor("#DC2626")}  // Net Loss (Rose red)
            };
            gridPaint.setStyle(Paint.Style.STROKE);
            gridPaint.setStrokeWidth(1.5f);
            // Dashes are 6 px on and 8 px off.
            gridPaint.setPathEffect(new DashPathEffect(new float[]{6f, 8f}, 0f));
            // The animation starts before the view has a size; those early frames are skipped by
            // the size check in onDraw.
            startAnim();
        }

        private void startAnim() {
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            // The animation runs 650 ms and decelerates, so most of the growth happens early.
            animator.setDuration(650);
            animator.setInterpolator(new DecelerateInterpolator(1.7f));
            animator.addUpdateListener(anim -> {
                animProgress = (Float) anim.getAnimatedValue();
                invalidate();
            });
            animator.start();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only ACTION_DOWN is handled. Hit columns split the whole view width into quarters,
            // not the padded area used for drawing. Example: width 400 gives 100 px columns, so x
            // = 250 selects column 2.
            if (event.getAction() == MotionEvent.ACTION_DOWN && getWidth() > 0) {
                int clicked = (int) (event.getX() / (getWidth() / 4f));
                // The clamp covers x at or past the right edge (x = width gives 4) and negative x.
                clicked = Math.max(0, Math.min(3, clicked));
                // Turns the screen column into the logical index, the inverse of drawIndex in
                // onDraw. In RTL, tapping screen column 0 selects index 3, the net bar.
                selectedIndex = I18n.isRtl(getContext()) ? (3 - clicked) : clicked;
                invalidate();
                // Returning true consumes the down event; every other action falls through to the
                // default handling.
                return true;
            }
            return super.onTouchEvent(event);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Context ctx = getContext();
            int w = getWidth();
            int h = getHeight();
            if (w <= 0 || h <= 0) return;

            // Starting at 1 keeps the ratio division safe when every value is zero; all bars then
            // get ratio 0 and their minimum height.
            long max = 1L;
            for (long value : vals) max = Math.max(max, value);

            int pad = UiKit.dp(ctx, 10);
            int top = UiKit.dp(ctx, 32);
            int bottom = h - UiKit.dp(ctx, 28);
            // chartH is floored at UiKit.dp(ctx, 64), so in a very short view it can be larger
            // than bottom minus top.
            int chartH = Math.max(UiKit.dp(ctx, 64), bottom - top);

            // Draw grid lines
            gridPaint.setColor(UiKit.borderSubtle(ctx));
            for (int i = 0; i <= 3; i++) {
                // Lines fall at 0, 1/3, 2/3 and the full chartH below top.
                float y = top + (chartH * i / 3f);
                canvas.drawLine(pad, y, w - pad, y, gridPaint);
            }

            int colW = (w - pad * 2) / 4;
            // The bar width is colW minus 30, clamped to the range 18 to 32 (UiKit.dp units).
            // Example: colW 100 gives 70, which is capped to 32.
            int barW = Math.min(UiKit.dp(ctx, 32), Math.max(UiKit.dp(ctx, 18), colW - UiKit.dp(ctx, 30)));
            boolean rtl = I18n.isRtl(ctx);

            for (int i = 0; i < 4; i++) {
                // i stays the logical index into vals, labels, gradColors and selectedIndex; only
                // the screen column is mirrored.
                int drawIndex = rtl ? (3 - i) : i;
                int cx = pad + (drawIndex * colW) + (colW / 2);
                int left = cx - (barW / 2);
                int right = cx + (barW / 2);

                boolean dark = UiKit.isDark(ctx);

                // Draw background ghost track for bars
                paint.setShader(null);
                paint.setStyle(Paint.Style.FILL);
                // The full-height track takes borderSubtle's RGB at alpha 45 in dark mode and 85
                // in light mode. A corner radius of barW/2 gives it pill-shaped ends.
                paint.setColor(Color.argb(dark ? 45 : 85, Color.red(UiKit.borderSubtle(ctx)), Color.green(UiKit.borderSubtle(ctx)), Color.blue(UiKit.borderSubtle(ctx))));
                rect.set(left, top, right, bottom);
                canvas.drawRoundRect(rect, barW / 2f, barW / 2f, paint);

                // Draw actual value bar
                float ratio = (float) (vals[i] * 1.0 / max);
                // Height is ratio × animProgress × chartH, floored at 12 for nonzero values and 4
                // for zero, so tiny values stay visible. Example: 250 of max 1000, chartH 300,
                // progress 0.5 gives round(37.5) = 38.
                int barH = Math.max(vals[i] > 0 ? UiKit.dp(ctx, 12) : UiKit.dp(ctx, 4), Math.round(ratio * animProgress * chartH));
                int barY = bottom - barH;

                // If Highlighted, paint glowing soft background
                if (i == selectedIndex) {
                    paint.setColor(Color.argb(42, Color.red(gradColors[i][0]), Color.green(gradColors[i][0]), Color.blue(gradColors[i][0])));
                    // The glow is 4 wider on each side, 3 above the bar top and 2 below bottom.
                    // Because it follows barY, it grows with the animation.
                    rect.set(left - UiKit.dp(ctx, 4), barY - UiKit.dp(ctx, 3), right + UiKit.dp(ctx, 4), bottom + UiKit.dp(ctx, 2));
                    canvas.drawRoundRect(rect, barW / 2f + 6f, barW / 2f + 6f, paint);
                }

                // An opaque color is set because paint alpha still applies under a shader; the
                // 42-alpha glow color left from above would fade the gradient.
                paint.setColor(Color.WHITE);
                // The gradient is rebuilt every frame because barY moves during the animation.
                paint.setShader(new LinearGradient(left, barY, left, bottom, gradColors[i][0], gradColors[i][1], Shader.TileMode.CLAMP));
                rect.set(left, barY, right, bottom);
                canvas.drawRoundRect(rect, barW / 2f, barW / 2f, paint);
                // The shader is removed so the text drawn next uses its plain color.
                paint.setShader(null);

                // Numeric Amount on Top of bar
                String amtText = PersianUtils.fmtCompact(ctx, vals[i]);
                paint.setTypeface(i == selectedIndex ? UiKit.extraBold(ctx) : UiKit.semiBold(ctx));
                paint.setTextSize(UiKit.spPx(ctx, 10));
                paint.setColor(i == selectedIndex ? gradColors[i][0] : UiKit.textPrimary(ctx));
                paint.setTextAlign(Paint.Align.CENTER);
                // The amount sits 7 above the bar top, but never higher than y = 15, so tall bars
                // keep their text inside the view.
                canvas.drawText(amtText, cx, Math.max(UiKit.dp(ctx, 15), barY - UiKit.dp(ctx, 7)), paint);

                // Label below bar
                paint.setTypeface(i == selectedIndex ? UiKit.bold(ctx) : UiKit.medium(ctx));
                paint.setTextSize(UiKit.spPx(ctx, 10));
                paint.setColor(i == selectedIndex ? UiKit.textPrimary(ctx) : UiKit.textSecondary(ctx));
                // The label baseline sits 18 below bottom, inside the 28 reserved under the chart.
                canvas.drawText(labels[i], cx, bottom + UiKit.dp(ctx, 18), paint);
            }
        }
    }

    /**
     * Draws a ring of colored arcs, one per positive value, with the total in the center and a
     * legend of up to four rows on the opposite side.
     */
    public static class DonutBreakdownChartView extends View {
        private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF oval = new RectF();
        private final String centerTitle;
        private final String[] labels;
        private final long[] values;
        private final int[] colors;
        private float animProgress = 0;

        /**
         * The arrays are stored as given. colors is read modulo its length, and values must have
         * at least min(labels.length, 4) entries for the legend.
         */
        public DonutBreakdownChartView(Context context, String centerTitle, String[] labels, long[] values, int[] colors) {
            super(context);
            this.centerTitle = centerTitle;
            this.labels = labels;
            this.values = values;
            this.colors = colors;
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            // This uses the same grow-in animation as the bar chart: 700 ms, with each update
            // repainting.
            animator.setDuration(700);
            animator.setInterpolator(new DecelerateInterpolator(1.5f));
            animator.addUpdateListener(anim -> {
                animProgress = (Float) anim.getAnimatedValue();
                invalidate();
            });
            animator.start();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Context ctx = getContext();
            int w = getWidth();
            int h = getHeight();
            if (w <= 0 || h <= 0) return;

            long total = 0;
            for (long value : values) total += Math.max(0, value);
            // Only positive values are summed. If nothing is positive, total becomes 1, so the
            // sweep and percentage divisions stay defined; the center still shows the sum, 0.
            long sum = total;
            if (total <= 0) total = 1;

            boolean rtl = I18n.isRtl(ctx);
            float stroke = UiKit.dp(ctx, 15);
            float radius = Math.min(h * 0.37f, w * 0.20f);
            // The radius is the smaller of 37% of height and 20% of width. The ring is centered at
            // 74% of width in LTR or 26% in RTL, leaving the other side for the legend.
            float cx = rtl ? (w * 0.26f) : (w * 0.74f);
            float cy = h * 0.5f;

            oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
            arcPaint.setStyle(Paint.Style.STROKE);
            arcPaint.setStrokeWidth(stroke);
            arcPaint.setStrokeCap(Paint.Cap.ROUND);

            // Background ring track
            arcPaint.setColor(UiKit.bgSubtle(ctx));
            // A full-circle track sits under the segments, so the unfilled part shows while
            // animating.
            canvas.drawArc(oval, 0, 360, false, arcPaint);

            // -90 degrees is twelve o'clock, and segments proceed clockwise.
            float start = -90f;
            for (int i = 0; i < values.length; i++) {
                // Skipped values use no angle, which matches their exclusion from total.
                if (values[i] <= 0) continue;
                // Example: 300 of total 1200 is 90 degrees, and 45 at progress 0.5.
                float sweep = (float) (values[i] * 360.0 / total) * animProgress;
                arcPaint.setColor(colors[i % colors.length]);
                // Each arc is inset 2 degrees at both ends to leave a gap before its neighbor.
                // Sweeps of 4 degrees or less are not drawn, but start still advances below, so
                // later segments keep their positions.
                if (sweep > 4f) {
                    canvas.drawArc(oval, start + 2f, sweep - 4f, false, arcPaint);
                }
                start += sweep;
            }

            // Draw Center Descriptions
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTypeface(UiKit.medium(ctx));
            textPaint.setTextSize(UiKit.spPx(ctx, 9.5f));
            textPaint.setColor(UiKit.textSecondary(ctx));
            canvas.drawText(centerTitle, cx, cy - UiKit.dp(ctx, 5), textPaint);

            textPaint.setTypeface(UiKit.extraBold(ctx));
            textPaint.setTextSize(UiKit.spPx(ctx, 11.2f));
            textPaint.setColor(UiKit.textPrimary(ctx));
            canvas.drawText(PersianUtils.fmtCompact(ctx, sum), cx, cy + UiKit.dp(ctx, 12), textPaint);

            // Draw legend
            int legendCount = Math.min(labels.length, 4);
            float lh = UiKit.dp(ctx, 28);
            // Rows are 28 apart and centered on cy. Example: four rows start at cy - 42.
            float startY = cy - ((legendCount - 1) * lh / 2f);
            for (int i = 0; i < legendCount; i++) {
                float y = startY + (i * lh);
                int color = colors[i % colors.length];
                // The percentage uses the raw value, not the clamped one. Rows are rounded
                // separately, so three equal shares show 33 each and total 99.
                int percentage = (int) Math.round(100.0 * values[i] / total);

                // Draw color bullet
                textPaint.setStyle(Paint.Style.FILL);
                textPaint.setColor(color);
                
                // In RTL, the bullet hugs the right edge and the text is right-aligned 16 to its
                // left; the else branch mirrors this on the left edge.
                if (rtl) {
                    float x = w - UiKit.dp(ctx, 8);
                    canvas.drawCircle(x - UiKit.dp(ctx, 5), y - UiKit.dp(ctx, 4), UiKit.dp(ctx, 4.5f), textPaint);

                    // Draw Label Text
                    textPaint.setTypeface(UiKit.semiBold(ctx));
                    textPaint.setTextSize(UiKit.spPx(ctx, 10.5f));
                    textPaint.setColor(UiKit.textPrimary(ctx));
                    textPaint.setTextAlign(Paint.Align.RIGHT);
                    // Only the RTL branch localizes digits, and it uses a different percent
                    // character when I18n.isPersian is true.
                    String percentStr = PersianUtils.localizeDigits(ctx, String.valueOf(percentage)) + (I18n.isPersian(ctx) ? "\u066A" : "%");
                    canvas.drawText(labels[i] + "  \u00B7  " + percentStr, x - UiKit.dp(ctx, 16), y, textPaint);
                } else {
                    float x = UiKit.dp(ctx, 8);
                    canvas.drawCircle(x + UiKit.dp(ctx, 5), y - UiKit.dp(ctx, 4), UiKit.dp(ctx, 4.5f), textPaint);

                    // Draw Label Text
                    textPaint.setTypeface(UiKit.semiBold(ctx));
                    textPaint.setTextSize(UiKit.spPx(ctx, 10.5f));
                    textPaint.setColor(UiKit.textPrimary(ctx));
                    textPaint.setTextAlign(Paint.Align.LEFT);
                    String percentStr = String.valueOf(percentage) + "%";
                    canvas.drawText(labels[i] + "  \u00B7  " + percentStr, x + UiKit.dp(ctx, 16), y, textPaint);
                }
            }
        }
    }

    /**
     * Draws a smoothed line through pointVals with a fading fill beneath it, a dot on each point,
     * labels below, and values above the first and last points.
     */
    public static class CashflowTrendChartView extends View {
        private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path linePath = new Path();
        private final Path fillPath = new Path();
        private final String[] pointLabels;
        private final long[] pointVals;
        private float animProgress = 0;

        public CashflowTrendChartView(Context context, String[] pointLabels, long[] pointVals) {
            super(context);
            this.pointLabels = pointLabels;
            this.pointVals = pointVals;
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(700);
            animator.setInterpolator(new DecelerateInterpolator(1.5f));
            animator.addUpdateListener(anim -> {
                animProgress = (Float) anim.getAnimatedValue();
                invalidate();
            });
            animator.start();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Context ctx = getContext();
            int w = getWidth();
            int h = getHeight();
            // At least two points are required, because step divides by the point count minus one.
            if (w <= 0 || h <= 0 || pointVals.length < 2) return;

            long min = Long.MAX_VALUE;
            long max = Long.MIN_VALUE;
            for (long value : pointVals) {
                min = Math.min(min, value);
                max = Math.max(max, value);
            }
            // When all values are equal, the range is widened by 100 so the ratio is defined;
            // every point then has ratio 0 and sits on the baseline.
            if (max <= min) {
                max = min + 100;
            }

            float pad = UiKit.dp(ctx, 22);
            float top = UiKit.dp(ctx, 24);
            float bottom = h - UiKit.dp(ctx, 26);
            float chartH = Math.max(UiKit.dp(ctx, 52), bottom - top);
            // Example: width 300, pad 22 and 5 points give a step of (300 - 44) / 4 = 64.
            float step = (w - pad * 2) / (pointVals.length - 1);

            float[] xs = new float[pointVals.length];
            float[] ys = new float[pointVals.length];
            for (int i = 0; i < pointVals.length; i++) {
                xs[i] = pad + (i * step);
                float ratio = (float) ((pointVals[i] - min) * 1.0 / (max - min));
                // y is measured up from bottom, so animProgress raises the whole line from the
                // baseline.
                ys[i] = bottom - (ratio * chartH * animProgress);
            }

            linePath.reset();
            fillPath.reset();

            linePath.moveTo(xs[0], ys[0]);
            // The fill starts on the baseline under the first point, then climbs to it, so the
            // closed shape covers the area under the curve.
            fillPath.moveTo(xs[0], bottom);
            fillPath.lineTo(xs[0], ys[0]);

            for (int i = 0; i < xs.length - 1; i++) {
                // Both control points share the midpoint x and hold the two endpoint y values,
                // giving flat tangents at each point. The curve therefore never leaves the range
                // between neighboring values.
                float cx1 = (xs[i] + xs[i + 1]) / 2f;
                linePath.cubicTo(cx1, ys[i], cx1, ys[i + 1], xs[i + 1], ys[i + 1]);
                fillPath.cubicTo(cx1, ys[i], cx1, ys[i + 1], xs[i + 1], ys[i + 1]);
            }

            // The fill drops to the baseline under the last point, and close() returns it to the
            // start.
            fillPath.lineTo(xs[xs.length - 1], bottom);
            fillPath.close();

            int accent = UiKit.primaryAccent(ctx);

            // Draw soft gradient under the curve
            fillPaint.setStyle(Paint.Style.FILL);
            // The gradient is tied to the chart area, not the curve, fading from alpha 90 at top
            // to 4 at bottom.
            fillPaint.setShader(new LinearGradient(0, top, 0, bottom, 
                    Color.argb(90, Color.red(accent), Color.green(accent), Color.blue(accent)),
                    Color.argb(4, Color.red(accent), Color.green(accent), Color.blue(accent)), Shader.TileMode.CLAMP));
            canvas.drawPath(fillPath, fillPaint);

            // Draw trending line curve
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(UiKit.dp(ctx, 2.8f));
            linePaint.setStrokeCap(Paint.Cap.ROUND);
            linePaint.setColor(accent);
            canvas.drawPath(linePath, linePaint);

            // Draw point bullets and labels
            textPaint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < pointVals.length; i++) {
                // Only the last point gets a translucent 9-radius halo, drawn first so the dot
                // sits on top of it.
                if (i == pointVals.length - 1) {
                    // Latest point has active indicator ring glow
                    dotPaint.setColor(Color.argb(65, Color.red(accent), Color.green(accent), Color.blue(accent)));
                    canvas.drawCircle(xs[i], ys[i], UiKit.dp(ctx, 9), dotPaint);
                }

                // A surface-colored circle with a smaller accent circle inside reads as an
                // outlined dot against the line.
                dotPaint.setStyle(Paint.Style.FILL);
                dotPaint.setColor(UiKit.bgSurface(ctx));
                canvas.drawCircle(xs[i], ys[i], UiKit.dp(ctx, 4.8f), dotPaint);
                dotPaint.setColor(accent);
                canvas.drawCircle(xs[i], ys[i], UiKit.dp(ctx, 3.2f), dotPaint);

                // Point label below
                textPaint.setTypeface(UiKit.medium(ctx));
                textPaint.setTextSize(UiKit.spPx(ctx, 9.5f));
                textPaint.setColor(UiKit.textSecondary(ctx));
                // pointLabels may be shorter than pointVals; points without a label get none.
                if (i < pointLabels.length) {
                    canvas.drawText(pointLabels[i], xs[i], bottom + UiKit.dp(ctx, 16), textPaint);
                }

                // Draw numeric value above the first and last points
                if (i == pointVals.length - 1 || i == 0) {
                    textPaint.setTypeface(UiKit.bold(ctx));
                    textPaint.setColor(UiKit.textPrimary(ctx));
                    canvas.drawText(PersianUtils.fmtCompact(ctx, pointVals[i]), xs[i], Math.max(UiKit.dp(ctx, 14), ys[i] - UiKit.dp(ctx, 9)), textPaint);
                }
            }
        }
    }
}
