/*
 * Draws one chart axis on a Canvas: minor and major tick marks, the axis line, the tick labels and
 * a unit title taken from unitLabels. The type argument chooses orientation and direction: even is
 * horizontal, odd is vertical, and 0–1 run forward while 2–3 run backward. side chooses which side
 * of the axis the ticks and text go. Label widths are estimated as the character count times the
 * width of "0". rangesOverlap is used to drop labels that collide with the title or with each
 * other.
 */
package com.pririvo.physicstoolboxsuite;

import android.graphics.Canvas;
import android.graphics.Paint;

abstract class ChartAxisRenderer {
    /**
     * config.labels is indexed against config.majorTicks, so there must be no more labels than
     * major ticks. scale.toPixels gives each tick's offset from (x0, y0), which is then flipped by
     * sign.
     */
    static void drawAxis(Canvas c, AxisScale scale, AxisConfig config, float x0, float y0, int type, int side,
                         Paint textPaint, Paint minorPaint, Paint majorPaint) {
        // The unit index must be 0..4, or the array lookup throws.
        String title = unitLabels[config.getUnit().getIndex()];
        // With a null argument this returns the font's recommended line spacing, which is then
        // used as the unit for text offsets.
        final float SPACING = textPaint.getFontMetrics(null);
        final float TICK_LENGTH = SPACING * 0.7f;

        // Types 0 and 2 are horizontal and 1 and 3 are vertical; sign below is +1 for types 0–1
        // and −1 for types 2–3.
        boolean isHorizontal = (type % 2 == 0);

        int sign = type <= 1 ? 1 : -1;

        // Number of following labels still to be skipped because they overlap a drawn one
        int toDejustify = 0;

        for (int tickType = 0; tickType < 2; tickType++) {
            // The first pass draws minor ticks at 60% of the major length; side flips which way
            // from the axis the ticks point.
            float length = TICK_LENGTH * (tickType == 0 ? 0.6f : 1) * side;

            Paint paint = tickType == 0 ? minorPaint : majorPaint;

            double[] ticks = tickType == 0 ? config.minorTicks : config.majorTicks;
            for (int i = 0; i < ticks.length; i++) {
                float pos = (float) scale.toPixels(ticks[i]) * sign;
                if (isHorizontal) {
                    c.drawLine(x0 + pos, y0, x0 + pos, y0 + length, paint);
                } else {
                    c.drawLine(x0, y0 + pos, x0 + length, y0 + pos, paint);
                }
            }
        }
        if (isHorizontal) {
            // (1 - type) is +1 for type 0 and −1 for type 2, so the axis line runs scale.length
            // pixels in the same direction as the ticks; (2 - type) does the same for vertical
            // types 1 and 3.
            c.drawLine(x0, y0, x0 + (float) scale.length * (1 - type), y0, textPaint);
        } else {
            c.drawLine(x0, y0, x0, y0 + (float) scale.length * (2 - type), textPaint);
        }

        float charWidth = textPaint.measureText("0");
        float titleWidth = title.length() * charWidth;
        float titleLength = titleWidth + charWidth * 0.5f;

        // With sign +1 the title ends at the far end of the axis; otherwise it sits just before
        // the origin.
        float xBase = sign == 1 ? -titleLength + (float) scale.length : -titleLength;
        float yOffset = sign == 1 ? SPACING : SPACING - (float) scale.length;

        // A DB axis puts its title 0.8 character widths short of the axis length instead of at the
        // usual offset.
        float rotatedY = config.getUnit() == AxisConfig.AxisUnit.DB ? (float) scale.length - 0.8f * charWidth : yOffset;
        // For side 1 the baseline goes below a horizontal axis, one line of spacing plus a little
        // gap; for side -1 it goes slightly above.
        float yBase = y0 + (side == 1 ? 0.1f * TICK_LENGTH + SPACING : -0.3f * TICK_LENGTH);

        for (int i = 0; i < config.labels.length; i++) {
            float pos = (float) scale.toPixels(config.majorTicks[i]);
            pos *= sign;
            // A vertical label gets a negative length of one line height, because text extends
            // upward from its baseline.
            float labelLength = isHorizontal ? config.labels[i].length() * charWidth + 0.3f * charWidth : -SPACING;
            float computedLength = isHorizontal ? titleLength : -SPACING;
            float computedBase = isHorizontal ? xBase : rotatedY;
            // A label whose range meets the title's range is never drawn.
            if (rangesOverlap(pos, labelLength, computedBase, computedLength)) {
                continue;
            }
            if (toDejustify > 0) {
                toDejustify--;
                continue;
            }
            int j;
            // Scans later labels that overlap label i. If one of them has a label and is clear of
            // the title, label i and the ones between are skipped in its favour (toDejustify = j -
            // i - 1). Otherwise label i is drawn and every overlapping successor is counted to be
            // skipped.
            for (j = i + 1; j < config.labels.length; j++) {
                float posAfter = (float) scale.toPixels(config.majorTicks[j]) * sign;
                float afterLength = isHorizontal ? config.labels[j].length() * charWidth + 0.3f * charWidth : -SPACING;

                if (!rangesOverlap(pos, labelLength, posAfter, afterLength)) {
                    break;
                }
                toDejustify++;
                if (config.hasLabel(j) && !rangesOverlap(posAfter, afterLength, computedBase, computedLength)) {
                    toDejustify = -1;
                    break;
                }
            }
            if (toDejustify == -1) {
                toDejustify = j - i - 1;
                continue;
            }
            if (isHorizontal) {
                c.drawText(config.labelTexts[i], 0, config.labels[i].length(), x0 + pos, yBase, textPaint);
            } else {
                // On the left side, text is right-aligned to the axis using the estimated width.
                float labelX = side == -1 ? x0 - TICK_LENGTH * 0.5f - config.labels[i].length() * charWidth : x0 + TICK_LENGTH * 0.5f;
                c.drawText(config.labelTexts[i], 0, config.labels[i].length(), labelX, y0 + pos, textPaint);
            }
        }
        if (isHorizontal) {
            c.drawText(title, x0 + xBase, yBase, textPaint);
        } else {
            float titleX = side == -1 ? x0 - TICK_LENGTH * 0.5f - titleWidth : x0 + TICK_LENGTH * 0.5f;
            c.drawText(title, titleX, y0 + rotatedY, textPaint);
        }
    }

    /**
     * A negative length becomes positive, and the start moves up by its magnitude. The comparison
     * is inclusive, so ranges that only touch count as overlapping: (0, 5) against (5, 3) gives 0
     * ≤ 5 ≤ 5, which is true.
     */
    private static boolean rangesOverlap(float o1Start, float o1Length, float o2Start, float o2Length) {
        if (o1Length < 0) {
            o1Start -= o1Length;
            o1Length = -o1Length;
        }
        if (o2Length < 0) {
            o2Start -= o2Length;
            o2Length = -o2Length;
        }
        return o1Start <= o2Start && o2Start <= o1Start + o1Length || o2Start <= o1Start && o1Start <= o2Start + o2Length;
    }

    private static final String[] unitLabels = {"Freq (Hz)", "dB", "t (s)", "Hz", "Pitch"};
}
