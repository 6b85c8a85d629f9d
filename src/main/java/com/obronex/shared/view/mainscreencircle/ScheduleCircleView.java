package com.obronex.shared.view.mainscreencircle;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import app.circle.CircleState;
import app.resources.ColorIds;
import app.resources.DimenRes;
import app.resources.IntegerRes;
import app.schedule.QuarterHourSlot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Day dial of 96 quarter-hour segments with index 0 at the top, running clockwise. Segment states:
 * 0 hidden, 1 elapsed, 2 upcoming, 3 current outside a period, 4 inside a period.
 */
public class ScheduleCircleView extends View {

    /**
     * Last state set.
     */
    private CircleState nextState = createUnknownState();

    /**
     * State that is being drawn right now.
     */
    private CircleState currentState;

    /**
     * State of each quarter of a day.
     */
    private final byte[] segmentStates = new byte[96];

    /**
     * Pre-calculated values of the X-axis offset for each quarter of a day.
     */
    private final float[] xOffsets = new float[96];

    /**
     * Pre-calculated values of the Y-axis offset for each quarter of a day.
     */
    private final float[] yOffsets = new float[96];

    /**
     * Width of the screen.
     */
    private int screenWidth;

    /**
     * Per mille of the screen width used as the outer circle diameter.
     */
    private int outerRadiusRatio;

    /**
     * Per mille of the screen width used as the inner circle diameter.
     */
    private int innerRadiusRatio;

    /**
     * Pixel radius for circle outer edge.
     */
    private int outerRadius;

    /**
     * Pixel radius for the inner edge of the circle.
     */
    private int innerRadius;

    /**
     * Paint used for drawing text labels.
     */
    private Paint textPaint;

    /**
     * Paint for the upcoming period arcs.
     */
    private Paint arcStrokePaint;

    /**
     * Paint for the elapsed period arcs.
     */
    private Paint secondaryArcPaint;

    /**
     * Paint for the elapsed period arc end dots.
     */
    private Paint fillPaint;

    /**
     * Paint for the upcoming period arc end dots.
     */
    private Paint activeFillPaint;

    /**
     * Background arc stroke paint.
     */
    private Paint inactiveArcPaint;

    /**
     * Paint for the marker at the top of the circle.
     */
    private Paint markerPaint;

    /**
     * Paint for the elapsed segment dots.
     */
    private Paint tickPaint;

    /**
     * Paint for the upcoming segment dots.
     */
    private Paint upcomingDotPaint;

    /**
     * Paint for the faded current segment dot.
     */
    private Paint activeDotFaded;

    /**
     * Paint for the current segment dot inside an active period.
     */
    private Paint activeDotOpaque;

    /**
     * Length of the top marker.
     */
    private float markerLength;

    /**
     * Width of the marker and size of the segment dots.
     */
    private float markerStrokeWidth;

    /**
     * Width of the circle arcs.
     */
    private float arcStrokeWidth;

    /**
     * Size of the current segment dot.
     */
    private float dotSize;

    /**
     * Central point of the X coordinate.
     */
    private float centerX;

    /**
     * Central point of the Y coordinate.
     */
    private float centerY;

    /**
     * Geometric bounds of the inner dial line.
     */
    private RectF innerBounds;

    /**
     * Geometric bounds of the outer dial line.
     */
    private RectF outerBounds;

    /**
     * Tells whether the last touch event was inside the circle.
     */
    private boolean pressedOnCircle;

    /**
     * AT_HOME period that can be drawn stretched.
     */
    private QuarterHourSlot atHomeInterval;

    /**
     * Fraction of the AT_HOME period that is drawn.
     */
    private float atHomeStretch = 0f;

    /**
     * Transparency of the active periods.
     */
    private int activePeriodsAlpha = 255;

    /**
     * Reused on every draw. The canvas it holds is only valid during drawPeriods.
     */
    private final PeriodArcRenderer periodRenderer = new PeriodArcRenderer();

    private final TimeLabelRenderer labelRenderer = new TimeLabelRenderer();

    /**
     * Angle in radians of one quarter-hour segment.
     */
    private static final double RADIANS_PER_TICK = 0.06544984694978735;

    /**
     * Prints the time labels around the circle.
     */
    private class TimeLabelRenderer {

        /**
         * Buffer used to store output digits in the right order.
         */
        private StringBuilder labelBuilder = new StringBuilder();

        /**
         * Path used to draw curved labels.
         */
        private Path labelPath = new Path();

        public void drawTimeLabels(Canvas canvas, List<Integer> labelTimes) {
            textPaint.setAlpha(activePeriodsAlpha);

            for (int labelTime : labelTimes) {
                // A period end past midnight wraps to the next day, e.g. 1500 prints as 01:00. A
                // midnight label prints as 24:00 and still lands at the top, since 1440 minutes
                // is a full turn.
                labelTime %= 1440;
                if (labelTime == 0) labelTime = 1440;

                int hours = labelTime / 60;
                int minutes = labelTime - hours * 60;

                if (hours < 10) labelBuilder.append('0');
                labelBuilder.append(hours);
                labelBuilder.append(':');

                if (minutes < 10) labelBuilder.append('0');
                labelBuilder.append(minutes);

                String label = labelBuilder.toString();

                // Minutes become canvas degrees with 0 at the top. The 40° path is centered on the
                // time, so centered text sits over it; 06:00 gives -20° to +20°, at three o'clock.
                float arcStart = (float) (labelTime * 360.0 / 1440.0 - 20.0 - 90.0);
                float arcAngle = 40f;

                labelPath.addArc(outerBounds, arcStart, arcAngle);
                canvas.drawTextOnPath(label, labelPath, 0f, 0f, textPaint);

                // Both buffers are reused per label. addArc appends, so without the reset the
                // paths would accumulate.
                labelBuilder.setLength(0);
                labelPath.reset();
            }
        }
    }

    /**
     * Draws curved period lines around the circle.
     */
    private class PeriodArcRenderer {

        /**
         * Target canvas to draw onto.
         */
        private Canvas canvas;

        /**
         * Radius of the filled dot drawn in the place of an arc at its end.
         */
        private float dotRadius;

        /**
         * Buffer reused when drawing multiple arcs.
         */
        private final Path arcPath = new Path();

        private void drawPeriodArc(int beginIndex, int endIndex, boolean highlighted,
                                   boolean drawBeginDot, boolean drawEndDot) {
            // An exception in one arc is logged, so the remaining arcs and dots still draw.
            try {
                Paint arcPaint = highlighted ? arcStrokePaint : secondaryArcPaint;
                arcPaint.setAlpha(activePeriodsAlpha);

                // angular start of the arc
                float arcBegin = (float) (beginIndex % 96 * 360.0 / 96.0 - 90.0);

                // angular length (span) of the arc
                float arcAngle = (float) ((endIndex - beginIndex) * 360.0 / 96.0);

                arcPath.reset();
                arcPath.addArc(innerBounds, arcBegin, arcAngle);
                canvas.drawPath(arcPath, arcPaint);

                Paint fillPaint = highlighted ? activeFillPaint : ScheduleCircleView.this.fillPaint;
                fillPaint.setAlpha(activePeriodsAlpha);

                if (drawBeginDot) {
                    float cx = centerX + xOffsets[beginIndex % 96];
                    float cy = centerY - yOffsets[beginIndex % 96];
                    canvas.drawCircle(cx, cy, dotRadius, fillPaint);
                }

                if (drawEndDot) {
                    float cx = centerX + xOffsets[endIndex % 96];
                    float cy = centerY - yOffsets[endIndex % 96];
                    canvas.drawCircle(cx, cy, dotRadius, fillPaint);
                }
            } catch (Exception ex) {
                Log.e("ScheduleCircleView", "hmm", ex);
            }
        }

        /**
         * In a running period the elapsed part has no end dot and the upcoming part no begin dot,
         * leaving the split point to the current-segment dot. A period starting at the current
         * segment is drawn wholly upcoming.
         */
        private void drawPeriod(int currentSegment, int beginSegment, int endSegment) {
            // period in progress: elapsed part and upcoming part
            if (beginSegment < currentSegment && currentSegment < endSegment) {
                drawPeriodArc(beginSegment, currentSegment, false, true, false);
                drawPeriodArc(currentSegment, endSegment, true, false, true);
            } else if (endSegment <= currentSegment) {
                drawPeriodArc(beginSegment, endSegment, false, true, true);
            } else {
                drawPeriodArc(beginSegment, endSegment, true, true, true);
            }
        }

        /**
         * Draws the arc portions without filling the areas between them and the center.
         *
         * @param canvas         drawing target
         * @param currentSegment segment number at which the currentSegment time is marked
         * @param periods        periods to draw
         */
        public void drawPeriods(Canvas canvas, int currentSegment, List<QuarterHourSlot> periods) {
            this.canvas = canvas;
            this.dotRadius = markerStrokeWidth / 2f;

            for (QuarterHourSlot period : periods) {
                // lengthMinutes is used as a length in minutes. For start 360 and length 120 the arc
                // spans segments 24 to 32.
                int begin = period.startMinute / 15;
                int end = (period.startMinute + period.lengthMinutes) / 15;

                drawPeriod(currentSegment, begin, end);
            }

            // stretched AT_HOME period
            if (isAtHomeStretched()) {
                // starts later than the current segment
                // - drawing the stretched part from the beginning of the period
                if (atHomeInterval.startMinute / 15 > currentSegment) {
                    int begin = atHomeInterval.startMinute / 15;
                    int end = (atHomeInterval.startMinute + (int) (atHomeInterval.lengthMinutes * atHomeStretch)) / 15;

                    // Skips empty arcs when the stretch is too small to cover a whole segment.
                    if (begin < end) {
                        drawPeriod(currentSegment, begin, end);
                    }
                } else {
                    // - otherwise drawing the stretched part back from the end of the period
                    int end = (atHomeInterval.startMinute + atHomeInterval.lengthMinutes) / 15;
                    int begin = end - Math.round(atHomeInterval.lengthMinutes * atHomeStretch) / 15;

                    if (begin < end) {
                        drawPeriod(currentSegment, begin, end);
                    }
                }
            }
        }

        /**
         * Draws the background ring (inactive).
         *
         * @param canvas target to draw onto
         */
        public void drawBackgroundRing(Canvas canvas, int currentSegment) {
            arcPath.reset();

            // Leaves a gap of one segment (3.75°) centered on the top, where the marker is drawn.
            float arcStart = -88.125f;
            float arcAngle = 356.25f;

            arcPath.addArc(innerBounds, arcStart, arcAngle);
            canvas.drawPath(arcPath, inactiveArcPaint);
        }
    }

    public ScheduleCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromResources(context);
    }

    private CircleState createUnknownState() {
        CircleState state = new CircleState();
        state.setMode(ScheduleMode.UNKNOWN);
        return state;
    }

    private void markIntervalSegments(List<QuarterHourSlot> intervals) {
        for (QuarterHourSlot slot : intervals) {
            int s = slot.startMinute / 15;
            // lengthMinutes is again a length. Segments past 95 are clipped rather than wrapped to the
            // next day.
            int e = slot.lengthMinutes / 15 + s;
            if (e >= 96) {
                e = 95;
            }
            for (; s <= e; ++s) {
                segmentStates[s] = 4;
            }
        }
    }

    /**
     * Must run after markIntervalSegments, so that a current segment inside a period keeps state
     * 4.
     */
    private void markCurrentSegment(int currentSegment) {
        if (segmentStates[currentSegment] != 4) {
            segmentStates[currentSegment] = 3;
        }

        // the top segment dot is hidden unless it is the current one
        if (currentSegment != 0) {
            segmentStates[0] = 0;
        }
    }

    /**
     * The current segment counts as elapsed until markCurrentSegment overrides it.
     */
    private void fillStateSegments(int currentSegment) {
        int i = 0;
        for (; i <= currentSegment; ++i) {
            segmentStates[i] = 1;
        }

        for (; i < segmentStates.length; ++i) {
            segmentStates[i] = 2;
        }
    }

    private void resetSegments() {
        for (int i = 0; i < segmentStates.length; ++i) {
            segmentStates[i] = 1;
        }
    }

    /**
     * In MANUAL mode only the current segment is set. The other states keep their previous values,
     * and drawSegments is not called in that mode.
     */
    private void updateSegments(int currentSegment, List<QuarterHourSlot> intervals) {
        if (currentState.getMode() == ScheduleMode.MANUAL) {
            segmentStates[currentSegment] = 3;
        } else {
            fillStateSegments(currentSegment);
            markIntervalSegments(intervals);
            markCurrentSegment(currentSegment);
        }
    }

    /**
     * Precomputes the offset X/Y values for each day segment.
     */
    private void computeSegmentOffsets() {
        for (int i = 0; i < 96; i++) {
            double angle = RADIANS_PER_TICK * i;
            // Sin for x and cos for y, with y subtracted in drawing, puts index 0 at the top and
            // advances clockwise.
            xOffsets[i] = (float) (Math.sin(angle) * innerRadius);
            yOffsets[i] = (float) (Math.cos(angle) * innerRadius);
        }
    }

    private RectF createCircleBounds(float radius) {
        return new RectF(
                centerX - radius, centerY - radius,
                centerX + radius, centerY + radius);
    }

    private void drawCurrentDot(Canvas canvas, int currentSegment) {
        float cx = centerX + xOffsets[currentSegment];
        float cy = centerY - yOffsets[currentSegment];
        float radius = dotSize / 2.0f;

        // Below alpha 128 the faded paint is used, so a dimmed period does not leave a bright dot.
        if (segmentStates[currentSegment] == 4 || isAtHomeStretched()) {
            if (activePeriodsAlpha >= 128) {
                activeDotOpaque.setAlpha(activePeriodsAlpha);
                canvas.drawCircle(cx, cy, radius, activeDotOpaque);
            } else {
                canvas.drawCircle(cx, cy, radius, activeDotFaded);
            }
        } else if (segmentStates[currentSegment] == 3) {
            canvas.drawCircle(cx, cy, radius, activeDotFaded);
        }
    }

    /**
     * Draws the marker at the top of the circle.
     *
     * @param canvas Area to draw on
     */
    private void drawPointer(Canvas canvas) {
        float markerStartX = centerX;
        float markerStartY = centerY - innerRadius;

        canvas.drawLine(
                markerStartX,
                markerStartY - markerLength / 2.0f,
                markerStartX,
                markerStartY + markerLength / 2.0f,
                markerPaint);
    }

    private void drawSegments(Canvas canvas, int currentSegment) {
        float radius = markerStrokeWidth / 2.0f;

        for (int i = 0; i < 96; i++) {
            if (segmentStates[i] > 0) {
                float cx = centerX + xOffsets[i];
                float cy = centerY - yOffsets[i];

                switch (segmentStates[i]) {
                    case 1:
                        canvas.drawCircle(cx, cy, radius, tickPaint);
                        break;

                    case 2:
                        canvas.drawCircle(cx, cy, radius, upcomingDotPaint);
                        break;

                    case 4:
                        // Dots under a period arc show only once the arcs are dimmed below alpha
                        // 150. They are then colored by their position relative to the current
                        // segment.
                        if (activePeriodsAlpha < 150) {
                            if (i < currentSegment) {
                                canvas.drawCircle(cx, cy, radius, tickPaint);
                            } else {
                                canvas.drawCircle(cx, cy, radius, upcomingDotPaint);
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Every other mode gets no arcs. computeLabelTimes still adds the midnight label for an empty
     * list.
     */
    private List<QuarterHourSlot> getIntervalsForMode(ScheduleMode mode) {
        if (mode != ScheduleMode.AT_HOME && mode != ScheduleMode.ASLEEP && mode != ScheduleMode.AWAY) {
            return Collections.emptyList();
        }

        return currentState.getPeriods();
    }

    /**
     * Calculates time labels to be drawn near a circle based on active periods. Returns a list of minutes.
     *
     * @return list of minutes
     */
    private List<Integer> computeLabelTimes(List<QuarterHourSlot> periods) {
        List<Integer> times = new ArrayList<Integer>();

        int lastStartLabel = -9999;
        int lastEndLabel = -9999;

        // With at most one period a midnight label is seeded. The first period may remove it again
        // if it starts within 90 minutes.
        if (periods.size() <= 1) {
            // midnight: a 0h label
            times.add(lastEndLabel = 0);
        }

        // Labels are kept at least 90 minutes apart. For one period starting at 30 and lasting
        // 120, the label at 0 is dropped and the result is [30, 150].
        for (QuarterHourSlot period : periods) {
            int periodDistance = period.startMinute - lastEndLabel;

            if (periodDistance < 90) {
                // too close to another label (midnight or from the previous period)
                // - remove the previous label (at period or midnight)
                times.remove(Integer.valueOf(lastEndLabel));
                lastEndLabel = -9999;
            }

            if (period.startMinute - lastStartLabel >= 90) {
                // far enough from the last period start label
                // - show this period start label
                times.add(lastStartLabel = period.startMinute);
            }

            if (period.lengthMinutes >= 90) {
                // period at least an hour and a half long
                // - show a label on the period end
                times.add(lastEndLabel = period.startMinute + period.lengthMinutes);
            }
        }

        // first and last labels around midnight
        if (times.size() >= 2) {
            int lastTime = times.get(times.size() - 1);
            // Java % keeps the sign, hence abs. For a first label at 30 and a last at 1410 this
            // gives 1380, which exceeds 1350, so the last label is dropped as being 60 minutes
            // from the first across midnight.
            int midnightDist = Math.abs((times.get(0) - lastTime) % 1440);

            if (midnightDist < 90 || midnightDist > 1350) {
                // too close to the first label - hide the last one
                times.remove(times.size() - 1);
            }
        }

        return times;
    }

    private void initFromResources(Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        screenWidth = metrics.widthPixels;
        innerRadiusRatio = resources.getInteger(IntegerRes.innerCircleRatio);
        outerRadiusRatio = resources.getInteger(IntegerRes.outerCircleRatio);

        dotSize = resources.getDimension(DimenRes.currentDotSize);
        markerStrokeWidth = resources.getDimension(DimenRes.markerStrokeWidth);
        markerLength = resources.getDimension(DimenRes.markerLength);
        arcStrokeWidth = resources.getDimension(DimenRes.arcStrokeWidth);

        // Radii come from the screen width, not the view size. Multiplying before dividing keeps
        // precision: a width of 1080 and a ratio of 700 give 378.
        innerRadius = screenWidth * innerRadiusRatio / 1000 / 2;
        outerRadius = screenWidth * outerRadiusRatio / 1000 / 2;

        // Paint for the text
        textPaint = new Paint();
        textPaint.setTextSize(resources.getDimension(DimenRes.labelTextSize));
        textPaint.setColor(resources.getColor(ColorIds.labelText));
        textPaint.setTextAlign(Paint.Align.CENTER);

        // Common to all period dials
        arcStrokePaint = new Paint();
        arcStrokePaint.setColor(resources.getColor(ColorIds.activeArc));
        arcStrokePaint.setStyle(Paint.Style.STROKE);
        arcStrokePaint.setStrokeWidth(arcStrokeWidth);
        arcStrokePaint.setAntiAlias(true);

        // Inactive dial circle
        inactiveArcPaint = new Paint(arcStrokePaint);
        inactiveArcPaint.setColor(resources.getColor(ColorIds.inactiveArc));

        // Elapsed period dial
        secondaryArcPaint = new Paint(arcStrokePaint);
        secondaryArcPaint.setColor(resources.getColor(ColorIds.elapsedArc));


        // Elapsed period arc end dots
        fillPaint = new Paint();
        fillPaint.setColor(resources.getColor(ColorIds.elapsedArc));
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);

        activeFillPaint = new Paint(fillPaint);
        activeFillPaint.setColor(resources.getColor(ColorIds.activeArc));

        upcomingDotPaint = new Paint(fillPaint);
        upcomingDotPaint.setColor(resources.getColor(ColorIds.inactiveArc));

        activeDotOpaque = new Paint(activeFillPaint);
        activeDotFaded = new Paint(upcomingDotPaint);

        // Elapsed segment dots
        tickPaint = new Paint(fillPaint);
        tickPaint.setColor(resources.getColor(ColorIds.elapsedSegment));

        // The marker at the top of the circle
        markerPaint = new Paint();
        markerPaint.setAntiAlias(true);
        markerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        markerPaint.setColor(resources.getColor(ColorIds.inactiveArc));
        markerPaint.setStrokeWidth(markerStrokeWidth);
        markerPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    private boolean isTouchInside(float x, float y) {
        double xDiff = centerX - x;
        double yDiff = centerY - y;

        // Squared distances avoid a sqrt. Only points strictly inside the inner circle count.
        return xDiff * xDiff + yDiff * yDiff < innerRadius * innerRadius;
    }

    /**
     * Tells whether a stretched AT_HOME period is drawn.
     *
     * @return true if the AT_HOME period is drawn stretched, false otherwise
     */
    public boolean isAtHomeStretched() {
        return currentState.getMode() == ScheduleMode.AT_HOME && atHomeInterval != null && atHomeStretch > 0;
    }

    public float getActivePeriodsAlpha() {
        return activePeriodsAlpha / 255f;
    }

    public QuarterHourSlot getAtHomeModeInterval() {
        return atHomeInterval;
    }

    public float getAtHomeModeStretch() {
        return atHomeStretch;
    }

    @Override // View
    protected void onDraw(Canvas canvas) {
        // The state is latched once per frame. setNextState does not invalidate, so a new state
        // appears on the next draw.
        currentState = nextState;

        if (currentState.getMode() == ScheduleMode.UNKNOWN || currentState.isInactive()) {
            resetSegments();
            drawSegments(canvas, 0);
        } else {
            int currentSegment = currentState.getCurrentSegment();
            List<QuarterHourSlot> periods = getIntervalsForMode(currentState.getMode());

            // update the segment states around the current segment
            updateSegments(currentSegment, periods);

            // Dots are drawn before arcs so the arcs cover them, and the current dot is drawn
            // last, on top.
            drawPointer(canvas);

            if (currentState.getMode() == ScheduleMode.MANUAL) {
                periodRenderer.drawBackgroundRing(canvas, currentSegment);
            } else {
                // segment dots
                drawSegments(canvas, currentSegment);

                // draw the time labels on the outer arc
                labelRenderer.drawTimeLabels(canvas, computeLabelTimes(periods));

                // drawing arcs for the given period slots
                periodRenderer.drawPeriods(canvas, currentSegment, periods);

                Log.d("ScheduleCircleView", "Drew arcs!");
            }

            drawCurrentDot(canvas, currentSegment);
        }
    }

    @Override // View
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getResources().getDisplayMetrics().widthPixels;

        // 80% of the screen
        width = (width * 8) / 10 & 0xfff8;

        setMeasuredDimension(width, width);
    }

    @Override // View
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        centerX = w / 2;
        centerY = h / 2;

        // Offsets and bounds must exist before onDraw, which reads innerBounds and the offset
        // tables.
        computeSegmentOffsets();

        innerBounds = createCircleBounds(innerRadius);
        outerBounds = createCircleBounds(outerRadius);
    }

    /**
     * Intercepts the touch event for detection of touches inside the circle.
     */
    @Override // View
    public boolean onTouchEvent(MotionEvent event) {
        pressedOnCircle = isTouchInside(event.getX(), event.getY());
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        if (pressedOnCircle) {
            return super.performClick();
        }

        // A touch that ended outside the inner circle produces no click.
        return false;
    }

    public void setActivePeriodsAlpha(float alpha) {
        // Maps 0..1 to 0..255, so 0.5 becomes 128. A redraw is requested only when the value
        // changes.
        int ival = Math.round(alpha * 255f);

        if (activePeriodsAlpha != ival) {
            invalidate();
        }

        activePeriodsAlpha = ival;
    }

    public void setAtHomeModeInterval(QuarterHourSlot interval) {
        atHomeInterval = interval;
    }

    public void setAtHomeModeStretch(float frac) {
        if (atHomeStretch != frac) invalidate();

        atHomeStretch = frac;
    }

    public void setNextState(CircleState state) {
        nextState = state;
    }
}
