/*
 * Draws one day's schedule as a 24-hour ring of 96 quarter-hour dots, with an arc for each
 * interval, and lets the user edit it by touch. Two lists are kept: originalSchedules is the saved
 * state, and editedSchedules is a deep copy that touch edits change; saveCurrentSchedules,
 * revertToSaved and hasChanges copy between them or compare them. ScheduleTouchHandler turns taps
 * into new or split intervals and drags into moved handles or deletions, and SchedulePainter,
 * TimeFormatter and IntervalLabels render the result in onDraw. Hit tests use the center set by
 * onSizeChanged and the radius set by the last draw.
 */
package app.lanvaza;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.obronex.smartapp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import app.dominion.mapping.ModeSchedule;
import app.dominion.mapping.ControlSource;

public class ScheduleEditView extends View {
	/**
	 * Unit direction for each dot position, indexed by slot: a ring point is (centerX + sin*r,
	 * centerY - cos*r), so slot 0 is at the top and slots advance clockwise. Entries 0 to 95 are
	 * the quarter-hours, 96 and 97 the two extra positions filled in initTrigTables.
	 */
	private static float[] sinTable = new float[98];
	private static float[] cosTable = new float[98];

	/**
	 * The working copy that touches edit and that getModeScheduleList returns directly;
	 * mergeOverlapping, copyList and setModeSchedulesForAnimation replace it with a new list, so a
	 * reference taken earlier does not see later edits.
	 */
	private List<ModeSchedule> editedSchedules;
	/**
	 * Saved state: the animation shrinks these entries, and hasChanges compares them with the
	 * edits.
	 */
	private List<ModeSchedule> originalSchedules;
	private ModeSchedule selectedEntry;
	/**
	 * Position of selectedEntry in editedSchedules; a drag replaces the entry there and a release
	 * off the ring deletes it. findNearestHandle resets it to 0 even when nothing is hit.
	 */
	private int selectedIndex;
	/**
	 * True when the start handle of selectedEntry is held, false for the end handle.
	 */
	private boolean startHandleSelected;
	/**
	 * Non-null only while the selected entry is dragged farther than deleteDistance from the ring;
	 * the painter then offsets that arc toward the finger in the highlight color, and onDraw hides
	 * the time marker unless a fade is running.
	 */
	private MotionEvent currentTouchEvent;
    /**
     * True between the start and end of the fade animation, so the time marker stays drawn while
     * it fades.
     */
    private boolean timeMarkerVisible;

	private final SchedulePainter painter = new SchedulePainter();

	/**
	 * Pixel distance from the ring beyond which a dragged entry is lifted off, and deleted if
	 * released there.
	 */
	private int deleteDistance;
	/**
	 * Hit radius for handles, and width of the band around the ring that counts as a tap.
	 */
	private int handleTouchDistance;
	/**
	 * Set by drawTickDots on every draw, so touch math uses the radius of the last frame.
	 */
	private int clockRadius;
	private int centerX;
	private int centerY;

	private float hourTextOffset;
	private float passiveLineWidth;
	private float midnightLineLength;
	private float activeLineWidth;
	private float hourTextSize;
	private float dragTimeTextSize;
	private float handleRadius;
	private RectF arcBounds;

	/**
	 * Minute under the finger, snapped or clamped during a drag; shown by the time marker.
	 */
	private int touchMinute;
	private Paint copyWeekdayPaint;
	private Paint activePaint;
	private Paint handlePaint;
	private Paint dotPaint;
	private Paint midnightPaint;
	private Paint hourTextPaint;
	public Paint weekdayPaint;

	private Paint dragTimePaint;
	private IntervalLabels intervalLabels;
	private TimeFormatter timeFormatter = new TimeFormatter();
	/**
	 * Cap on entries: a tap that would add or split an entry is ignored once editedSchedules holds
	 * this many.
	 */
	private int maxIntervals = 2;
	private int weekDay;
	boolean copyFromState;
	/**
	 * When set, onDraw renders into an offscreen bitmap and then draws it gray.
	 */
	boolean copyDestUnselected;
	/**
	 * Driven from 1 to 0 by the fade animator through setTimeMarkerAlpha.
	 */
	private float timeMarkerAlpha = 1f;


    /**
     * Keeps the caller's list as originalSchedules by reference and edits a deep copy. initPaints
     * runs first because it creates the paints and the IntervalLabels helper that drawing and
     * setButtonAction use.
     */
    public ScheduleEditView(Context c, int weekDay, List<ModeSchedule> schedules, int maxIntervals) {
		super(c);
		initPaints(getContext());
		this.weekDay = weekDay;
		this.originalSchedules = schedules;
		editedSchedules = copyList(schedules);
		this.maxIntervals = maxIntervals;
	}

	/**
	 * Shows up to five text views outside this view with the edited intervals in time order; the
	 * views are found once through the view hierarchy and refreshed on every onDraw.
	 */
	class IntervalLabels {
		TextView[] intervalTextViews;
		View buttonView;

	    /**
	     * Searches from the third ancestor (parent of parent of parent). The lookup runs only
	     * while the array is null; later calls reuse the cached views.
	     */
	    void findViews() {
	        if (intervalTextViews == null) {
	            ViewParent parent = getParent();
	            parent = parent.getParent();
	            parent = parent.getParent();

	            if (parent instanceof ViewGroup) {
	                ViewGroup vg = (ViewGroup) parent;
	                intervalTextViews = new TextView[5];
	                intervalTextViews[0] = (TextView) vg.findViewById(R.id.interval1Tv);
	                intervalTextViews[1] = (TextView) vg.findViewById(R.id.interval2Tv);
	                intervalTextViews[2] = (TextView) vg.findViewById(R.id.interval3Tv);
	                intervalTextViews[3] = (TextView) vg.findViewById(R.id.interval4Tv);
	                intervalTextViews[4] = (TextView) vg.findViewById(R.id.interval5Tv);
	                buttonView = vg.findViewById(R.id.button);
	            }
	        }
	    }

	    void update() {
			findViews();

			// Sorts a copy so labels follow start time while editedSchedules keeps its order,
			// which selectedIndex relies on.
			List<ModeSchedule> copyList = new ArrayList<ModeSchedule>(editedSchedules);
			Collections.sort(copyList, new Comparator<ModeSchedule>() {
				@Override
				public int compare(ModeSchedule lhs, ModeSchedule rhs) {
					return lhs.getStart() - rhs.getStart();
				}
			});

			// At most five labels are filled, so extra entries go unlisted; the next loop hides
			// labels beyond the entry count.
			for (int i = 0; i < intervalTextViews.length && i < copyList.size(); i++) {
				intervalTextViews[i].setVisibility(View.VISIBLE);

				ModeSchedule modeSchedule = copyList.get(i);
				intervalTextViews[i].setText(formatInterval(modeSchedule));

				// Highlighted only for the entry currently lifted off the ring.
				boolean highlightMode = currentTouchEvent != null && modeSchedule == selectedEntry;
				intervalTextViews[i].setTextColor(getStateColor(highlightMode));
			}
			for (int i = copyList.size(); i < intervalTextViews.length; i++) {
				intervalTextViews[i].setVisibility(View.GONE);
			}
		}

		/**
		 * Example: 0..1440 gives "00:00 - 24:00", because the end is formatted with lastInterval
		 * true.
		 */
		private String formatInterval(ModeSchedule modeSchedule) {

			String interval = timeFormatter
					.formatMinutes(modeSchedule.getStart(), false);
			interval += " " + "-" + " ";
			interval += timeFormatter.formatMinutes(modeSchedule.getEnd(), true);
			return interval;
		}
	}

	/**
	 * Needs the view attached to its ancestors, since the button is found through IntervalLabels.
	 * The action runs on the press itself, and the listener returns true for every event,
	 * consuming all of them.
	 */
	public void setButtonAction(final Runnable action) {
		intervalLabels.findViews();
		intervalLabels.buttonView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					action.run();
				}
				return true;
			}
		});
	}

	/**
	 * A new handler on each call, so no fade animator carries over; null turns touch editing off.
	 */
	public void setEditState(boolean editable) {
		setOnTouchListener(editable ? new ScheduleTouchHandler() : null);
	}

	/**
	 * The given list replaces the edits, and drawing switches to the shrink-then-grow animation
	 * driven by scheduleAnimationFactor until endScheduleAnimation.
	 */
	public void setModeSchedulesForAnimation(List<ModeSchedule> modeSchedules) {
		scheduleAnimating = true;
		editedSchedules = copyList(modeSchedules);
	}

	/**
	 * Press: hitting a handle starts a drag, and otherwise a tap near the ring adds or splits an
	 * interval. Move: the held handle follows the ring, or the entry lifts off when the finger is
	 * far from the ring. Release: a lifted entry is deleted, then overlaps are merged. Returning
	 * false when no handle was pressed means the rest of that gesture is not delivered here.
	 */
	private class ScheduleTouchHandler implements OnTouchListener {
	    private ObjectAnimator alphaAnimator;

		@Override
		public boolean onTouch(View view, MotionEvent ev) {
			boolean modeTouched = false;
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			    // Stops a fade from an earlier gesture; Animator.cancel also calls onAnimationEnd,
			    // so the marker is reset to full alpha and hidden.
			    cancelFadeAnimation();
				modeTouched = findNearestHandle(ev);
				if(!modeTouched) {
				    final int closestMinuteSlot = findNearestMinuteSlot(ev);
                    if (closestMinuteSlot != -1) {
                        handleSlotTap(closestMinuteSlot);
                        invalidate();
                    }
				}
			} else if (ev.getAction() == MotionEvent.ACTION_UP) {
				modeTouched = selectedEntry != null;
				if (selectedEntry != null) {
					// The release position decides deletion, so moving back to the ring before
					// lifting the finger keeps the entry.
					if (isFarFromCircle(ev)) {
						editedSchedules.remove(selectedIndex);
					}
                    // Released on the ring: the marker that showed the dragged time fades out. If
                    // the entry was lifted, the fade already started when it left the ring.
                    if (currentTouchEvent == null) {
                        startFadeAnimation();
                    }
				}
				selectedEntry = null;
				// Clamping can leave zero-length entries, and a moved handle can run into another
				// entry; merging joins them and drops empty ones. Example: dragging the end of
				// 360..480 to 540 across 500..600 gives 360..600.
				editedSchedules = mergeOverlapping(editedSchedules);
				invalidate();
				currentTouchEvent = null;

			} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
				modeTouched = selectedEntry != null;
				if (selectedEntry != null) {
					// Leaving the ring band starts the fade once; later far moves only update
					// currentTouchEvent so the painter can shift the arc with the finger.
					if(isFarFromCircle(ev)) {
                        if (currentTouchEvent == null) {
                            startFadeAnimation();
                        }
                        currentTouchEvent = ev;
                    } else {
                        // Back on the ring: leave the lifted state and track the finger's angle.
                        currentTouchEvent = null;
                        touchMinute = angleToMinute(ev);
                        ModeSchedule newModeSchedule;
                        if (startHandleSelected) {
                            int end = selectedEntry.getEnd();
                            // A value past end means the start was moved beyond its end or
                            // backward across midnight, where angles jump near 1440. A start
                            // within 30 minutes of midnight is pinned to 0; otherwise it is pinned
                            // to end, giving an empty entry that the merge on release removes.
                            // Example: 15..120 with the finger at minute 1430 gives 0..120.
                            if (touchMinute > end) {//crossed?
                                if (selectedEntry.getStart() <= 30) {
                                    touchMinute = 0;
                                } else {
                                    touchMinute = end;
                                }
                            } else {
                                // Example: 487 snaps to 480.
                                touchMinute = roundToStep(touchMinute);
                            }
                            // The rebuilt entry always has AtHome mode, whatever mode the dragged
                            // one had.
                            newModeSchedule = new ModeSchedule(
                                    ControlSource.AtHome, touchMinute,
                                    end);
                        } else {
                            // Mirror case for the end handle: a value before start means it passed
                            // the start or crossed midnight forward. An end at or after 1410 is
                            // pinned to 1440, otherwise to start, which leaves an empty entry.
                            // Example: 1200..1425 with the finger at minute 5 gives 1200..1440.
                            if (touchMinute < selectedEntry.getStart()) {
                                if (selectedEntry.getEnd() >= 1410) {//crossed 00:00?
                                    touchMinute = 1440;
                                } else {
                                    touchMinute = selectedEntry.getStart();
                                }
                            } else {
                                touchMinute = roundToStep(touchMinute);
                            }
                            newModeSchedule = new ModeSchedule(
                                    ControlSource.AtHome,
                                    selectedEntry.getStart(), touchMinute);
                        }
                        selectedEntry = newModeSchedule;
                        // selectedEntry is a new object on each move, so the list slot is replaced
                        // to keep the identity match that draw and the labels test with ==.
                        editedSchedules.set(selectedIndex, newModeSchedule);
                    }

					invalidate();
				}
			}
			return modeTouched;
		}

		/**
		 * Counts both inside and outside the ring, since the distance is absolute.
		 */
		private boolean isFarFromCircle(MotionEvent ev) {
			int distanceFromRing = distanceFromRing(ev);
			return distanceFromRing > deleteDistance;
		}

		/**
		 * Radial gap to the ring. Example: radius 400 and a touch 430 pixels from the center give
		 * 30.
		 */
		private int distanceFromRing(MotionEvent ev) {
			int touchDistance = distanceBetween(ev.getX(), ev.getY(),
					centerX, centerY);
			return Math.abs(clockRadius - touchDistance);
		}

		/**
		 * @return the slot with the center closest to the event location, or -1 if the event is too far from the circle.
		 */
        private int findNearestMinuteSlot(MotionEvent event) {
            final int distance = distanceFromRing(event);

            if(distance < handleTouchDistance) {
                int minDist = Integer.MAX_VALUE;
                int minSlot = 0;
                // Checks each of the 96 slots; with minuteStep at its initial 15 the modulo test
                // lets every slot through. On equal distance the later slot wins.
                for (int i = 0; i < 96; i++) {
                    int slotProgressMin = minuteStep * i;
                    if (slotProgressMin % 15 != 0) {
                        continue;
                    }
                    float tempX = centerX + sinTable[i % 96] * clockRadius;
                    float tempY = centerY - cosTable[i % 96] * clockRadius;

                    int slotDistance = distanceBetween(tempX, tempY, event.getX(), event.getY());
                    minDist = Math.min(slotDistance, minDist);
                    if (minDist == slotDistance) {
                        minSlot = i;
                    }
                }
                return minSlot;
            }
            return -1;
        }

        /**
         * Animates the view property "timeMarkerAlpha" from 1 to 0 over one second; ObjectAnimator
         * sets it through setTimeMarkerAlpha, which redraws on each frame. The start makes the
         * marker visible, and the end, including a cancel, resets it.
         */
        private void startFadeAnimation() {
            alphaAnimator = new ObjectAnimator();
            alphaAnimator.setPropertyName("timeMarkerAlpha");
            alphaAnimator.setTarget(ScheduleEditView.this);
            alphaAnimator.setFloatValues(1.0f, 0.0f);
            alphaAnimator.setDuration(1000);
            alphaAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animator) {
                    timeMarkerVisible = true;
                    invalidate();
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    resetTimeMarker();
                }
            });
            alphaAnimator.start();
        }

        private void cancelFadeAnimation() {
            if (alphaAnimator != null) {
                alphaAnimator.cancel();
                alphaAnimator = null;
            }
        }
    }

	/**
	 * Adds a one-hour entry from the tapped quarter, clipped at midnight: slot 94 gives
	 * 1410..1470, cut to 1410..1440. The merge joins it with entries it overlaps or touches.
	 */
	private void addDefaultEntry(int slot) {
		int startMinute = slot * 15;
		int endMinute = startMinute + 60;
		if(endMinute > 1440) {
			endMinute = 1440;
		}
		ModeSchedule newModeSchedule = new ModeSchedule(ControlSource.AtHome, startMinute, endMinute);
		editedSchedules.add(newModeSchedule);
		editedSchedules = mergeOverlapping(editedSchedules);
	}

	/**
	 * Cuts the tapped quarter hour out of the entry. Example: 360..600 tapped at slot 32 (minute
	 * 480) leaves 360..480 and 495..600. A tap at the entry's start leaves an empty first piece,
	 * and a tap on the last quarter before midnight an empty second piece; merging drops both.
	 */
	private void splitEntryAt(ModeSchedule entry, int slot) {
		int slotStart = slot * 15;
		int entryEnd = entry.getEnd();
		int entryStart = entry.getStart();

		ModeSchedule firstPiece = new ModeSchedule(ControlSource.AtHome, entryStart, slotStart);
		ModeSchedule secondPiece = new ModeSchedule(ControlSource.AtHome, Math.min(slotStart + 15, 1440), entryEnd);
		editedSchedules.add(firstPiece);
		editedSchedules.add(secondPiece);
		editedSchedules.remove(entry);
		// The two pieces are 15 minutes apart, so merging does not rejoin them; it only drops an
		// empty piece.
		editedSchedules = mergeOverlapping(editedSchedules);
		invalidate();
	}

	/**
	 * A split also adds an entry, so at maxIntervals any tap does nothing. Because ends are
	 * exclusive, a tap on an entry's end minute adds an hour there, and the merge then joins it to
	 * the entry.
	 */
	private void handleSlotTap(int slot) {
		final ModeSchedule entry = findEntryAt(slot);

		if(editedSchedules.size() < maxIntervals) {
			if (entry != null) {
				splitEntryAt(entry, slot);
			} else {
				addDefaultEntry(slot);
			}
		}
	}

	/**
	 * Formats minutes as HH:MM with one StringBuilder that is cleared after each call.
	 */
	private class TimeFormatter {
		private StringBuilder builder = new StringBuilder();

		private String formatMinutes(int minute, boolean lastInterval) {
			// Rounding comes first, so 1439 becomes 1440 and then 0 after the modulo; with
			// lastInterval it prints "24:00", otherwise "00:00".
			minute = roundToStep(minute);
			minute %= (1440);
			// an interval ending at midnight is shown as 24:00
			if (lastInterval && minute == 0) {
				minute = 24 * 60;
			}
			// Example: 495 gives 8 and 15, printed "08:15".
			int hrs = minute / 60;
			int mins = minute - (hrs * 60);

			if (hrs < 10) {
				builder.append("0");
			}
			builder.append(hrs);

			builder.append(":");

			if (mins < 10) {
				builder.append("0");
			}
			builder.append(mins);

			String s = builder.toString();
			builder.setLength(0);
			return s;
		}

        /**
         * Draws the time at the view center, moving the baseline down by half the text height to
         * center it vertically; its alpha follows the fade.
         */
        public void drawTimeMarker(Canvas canvas, int minute, boolean last) {
			String string = formatMinutes(minute, last);
			Rect bounds = new Rect();

			dragTimePaint.getTextBounds(string, 0, string.length(), bounds);

			int alpha = (int) (timeMarkerAlpha * 255);
			dragTimePaint.setAlpha(alpha);
			
			canvas.drawText(string, centerX, centerY + bounds.height() / 2, dragTimePaint);
		}
	}

	/**
	 * Used only by the slot scan in findNearestMinuteSlot; roundToStep and the other slot
	 * arithmetic use a literal 15.
	 */
	public static int minuteStep = 15;
	/**
	 * Nearest multiple of 15: 22 gives 15, 23 gives 30, 7 gives 0.
	 */
	private int roundToStep(int minute) {
		return (int) (Math.round(minute / 15.0f) * 15.0f);
	}

	/**
	 * Keeps the canvas passed to draw in a field that the other methods use, so they only work
	 * during a draw call.
	 */
	private class SchedulePainter {
	    private final Path arcPath = new Path();
	    private Canvas canvas;
		/**
		 * @param snapToStep
		 *            - if true, the minutes are rounded to whole steps
		 * @param changingMode
		 *            - if true, paint in highlight color
		 */
		private void drawInterval(int rawStartMinute, int rawEndMinute,boolean snapToStep,
                                  boolean changingMode) {
			int startTime;
			int endTime;
			if(snapToStep) {
				startTime = roundToStep(rawStartMinute);
				endTime = roundToStep(rawEndMinute);
			} else {
				startTime = rawStartMinute;
				endTime = rawEndMinute;
			}
			// Handles are drawn only in the full layout.
			drawArc(startTime, endTime, !compactLayout, changingMode);
		}

        private void drawArc(int startTime,int endTime,boolean handles,
                             boolean changingMode) {
            try {
                // Canvas angles start at three o'clock and grow clockwise, so subtracting 90 puts
                // minute 0 at the top. Example: 360..600 starts at 0 degrees and sweeps 60.
                float startDegrees =  (startTime % 1440) * 360.0f / 1440.0f - 90;//-90 to start from top and not from the right.
                float sweepDegrees =  (endTime - startTime) % 1440 * 360.0f / 1440.0f;
                // A full day gives 0 after the modulo, so the sweep is forced to a full circle.
                if(endTime - startTime == 1440) {
                    sweepDegrees = 360;
                }
                arcPath.reset();
                arcPath.addArc(arcBounds, startDegrees, sweepDegrees);

                activePaint.setColor(getStateColor(changingMode));

                // The compact layout uses a stroke three quarters as wide.
                activePaint.setStrokeWidth(compactLayout?activeLineWidth*3/4:activeLineWidth);
                canvas.drawPath(arcPath, activePaint);
                if(handles) {
    				handlePaint.setColor(getStateColor(changingMode));
                    // Example: end 1440 gives slot 96, then 0, the top. These are the plain slots,
                    // not the separate midnight positions that findNearestHandle uses.
                    drawHandle((startTime / 15)%96); // one slot per 15 minutes
                    drawHandle((endTime / 15)%96);
                }
            } catch (Exception e) {
                Log.e("EditScheduleView", "hmm", e);
            }
        }

        private void drawHandle(int slot) {
            float x = centerX + sinTable[slot] * clockRadius;
            float y = centerY - cosTable[slot] * clockRadius;

            canvas.drawCircle(x, y, handleRadius, handlePaint);
        }

        /**
		 * This method draw the animation between the original schedule and the currently edited one. The factor goes 0 to 1.
		 * <ul>
		 * <li>From 0 to 0.5 the original schedule intervals are shrinking to an empty interval where the center of the interval
		 * is the original center.</li>
		 * <li>From 0.5 to 1 the edited schedule intervals are expanding to their defined size from center of the interval </li>
		 * </ul>
		 */
		private void drawAnimatedIntervals() {
            float factor = scheduleAnimationFactor;
			if (factor < 0.5) {
				factor *= 2.0f;
				for (ModeSchedule modeSchedule : originalSchedules) {
					// Example: original 360..600 at factor 0.25 is doubled to 0.5; half-length 120
					// and shrink 60 give 420..540. Halving uses integer division, so an odd length
					// loses a minute.
					int intervalLength = (modeSchedule.getEnd() - modeSchedule.getStart()) / 2;
					float start = modeSchedule.getStart();
					float shrink = intervalLength * factor;
					drawInterval((int) (start + shrink),
							(int) (modeSchedule.getEnd() - shrink), false, false);
				}
			} else {
				// Example: edited 360..600 at factor 0.75 becomes 0.5; middle 480 and expand 60
				// give 420..540, and factor 1 gives 360..600 again.
				factor = (factor - 0.5f) * 2.0f;
				for (ModeSchedule modeSchedule : editedSchedules) {
					int intervalLength = (modeSchedule.getEnd() - modeSchedule.getStart()) / 2;
					float middle = modeSchedule.getStart() + intervalLength;
					float expand = intervalLength * factor;
					drawInterval((int) (middle - expand),
							(int) (modeSchedule.getEnd() - intervalLength + expand), false,
							false);
				}
			}
		}

		/**
		 * Each entry is drawn snapped to quarters; only the lifted entry is drawn with the canvas
		 * shifted by getHandlePoint, and the shift is undone right after.
		 */
		public void draw(Canvas canvas) {
			this.canvas = canvas;
			if (!scheduleAnimating) {
				for (ModeSchedule modeSchedule : editedSchedules) {
					boolean isChangingSchedule = currentTouchEvent != null
			                && modeSchedule == selectedEntry;
					Point handlePoint = null;
					if(isChangingSchedule) {
						handlePoint = getHandlePoint();
						canvas.translate(handlePoint.x, handlePoint.y);
					}
					drawInterval(modeSchedule.getStart(), modeSchedule.getEnd(), true, isChangingSchedule);
					if(handlePoint != null) {
						canvas.translate(-handlePoint.x, -handlePoint.y);
					}
				}
			} else {
				drawAnimatedIntervals();
			}
		}

        /**
         * Offset from the held handle's ring position to the finger. Only valid while
         * currentTouchEvent is non-null, which draw checks before calling.
         */
        private Point getHandlePoint() {
            Point handlePoint = new Point();

    		int selectedMinutes = startHandleSelected ? selectedEntry.getStart() : selectedEntry.getEnd();
    		int minuteSlot = selectedMinutes / 15;

    		float handleCenterX = centerX + sinTable[minuteSlot % 96] * clockRadius;
    		float handleCenterY = centerY - cosTable[minuteSlot % 96] * clockRadius;

    		int dX = (int) (currentTouchEvent.getX() - handleCenterX);
    		int dY = (int) (currentTouchEvent.getY() - handleCenterY) - clockRadius; //y - radius - since the canvas is translated to be centered over the center of the handle.
    		handlePoint.x = dX;
    		handlePoint.y = dY;
            return handlePoint;
        }
	}

	/**
	 * Highlighted entries are drawn grey and normal ones red; a lifted entry is grey.
	 */
	private int getStateColor(boolean highlightMode) {
		Resources resources = getResources();
		return((resources.getColor(highlightMode ? R.color.timestamp_grey: R.color.active_red)));
	}

	/**
	 * Reads sizes from dimension resources and builds the paints. handlePaint copies activePaint,
	 * so handles share its stroke and color but are filled.
	 */
	private void initPaints(Context context) {
		Resources resources = context.getResources();
		handleTouchDistance = (int) resources
				.getDimension(R.dimen.edit_schedule_handle_max_touch_distance);
		passiveLineWidth = resources
				.getDimension(R.dimen.mainscreen_circle_passive_line_width);
		midnightLineLength = resources
				.getDimension(R.dimen.mainscreen_circle_midnightline_length);
		activeLineWidth = resources
				.getDimension(R.dimen.mainscreen_circle_active_line_width);
		hourTextOffset = resources
				.getDimension(R.dimen.edit_schedule_hour_text_offset);
		handleRadius = resources
				.getDimension(R.dimen.edit_schedule_handle_radius);
		hourTextSize = resources
				.getDimension(R.dimen.edit_schedule_hour_text_size);
		dragTimeTextSize = resources
				.getDimension(R.dimen.edit_schedule_drag_time_text_size);
		deleteDistance = (int) resources.getDimension(R.dimen.edit_schedule_distance_from_cicle_for_delete);

		dotPaint = new Paint();
		dotPaint.setColor(resources.getColor(R.color.text_black));
		dotPaint.setAntiAlias(true);
		dotPaint.setStyle(Paint.Style.FILL);

		weekdayPaint = new Paint();
		weekdayPaint.setTextSize(resources
				.getDimension(R.dimen.edit_schedule_weekday_text_size));
		weekdayPaint.setColor(getResources().getColor(R.color.text_black));
		weekdayPaint.setTextAlign(Paint.Align.CENTER);
		weekdayPaint.setAntiAlias(true);

		copyWeekdayPaint = new Paint(weekdayPaint);
		copyWeekdayPaint.setColor(getResources().getColor(R.color.active_red));
		
		midnightPaint = new Paint();
		midnightPaint.setAntiAlias(true);
		midnightPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		midnightPaint.setColor(resources.getColor(R.color.passive_grey));
		midnightPaint.setStrokeWidth(passiveLineWidth);
		midnightPaint.setStrokeCap(Paint.Cap.ROUND);

		hourTextPaint = new Paint();
		hourTextPaint.setAntiAlias(true);
		hourTextPaint.setColor(resources.getColor(R.color.text_black));
		hourTextPaint.setTextSize(hourTextSize);
		hourTextPaint.setTextAlign(Paint.Align.CENTER);

		dragTimePaint = new Paint(hourTextPaint);
		dragTimePaint.setTextSize(dragTimeTextSize);

		activePaint = new Paint();
		activePaint.setColor(resources.getColor(R.color.active_red));
	    activePaint.setStyle(Paint.Style.STROKE);
        activePaint.setStrokeWidth(activeLineWidth);
        activePaint.setAntiAlias(true);
        activePaint.setStrokeCap(Paint.Cap.ROUND);

        //fill + stroke
        handlePaint = new Paint(activePaint);
        handlePaint.setStyle(Paint.Style.FILL_AND_STROKE);

		intervalLabels = new IntervalLabels();
	}

	/**
	 * Truncated Euclidean distance in pixels.
	 */
	private int distanceBetween(float x1, float y1, float x2, float y2) {
        return (int) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }

	/**
	 * @return angle from 0 to 1440 minutes. 0 points straight up from the center point.
	 */
	private int angleToMinute(MotionEvent ev) {
		int vectorX = (int) (ev.getX() - centerX); // coordinates of the touch
													// from the center on X
													// axis
		int vectorY = (int) -(ev.getY() - centerY);// coordinates of the touch
													// from the center on Y
													// axis, Y goes from top to
													// down, so we reverse the
													// value.

		float angleRad;
		if (vectorX == 0) { // dividing by zero
			if (vectorY > 0) {
				angleRad = (float) (Math.PI / 2);
			} else {
				angleRad = (float) (3 * Math.PI / 2);
			}
		} else {
			// get angle from the tan
			angleRad = (float) Math.atan2(vectorY, vectorX);
		}
		// atan2 zero is along X axis to right ([1, 0] vector).
		// Negate so the angle grows clockwise and shift it 90 degrees so 0 is along y axis to top ([0, 1]).
		angleRad = (float) (-angleRad + Math.PI / 2);

		if (angleRad < 0) {
			angleRad = (float) (angleRad + Math.PI * 2);
		}
		// convert to minutes
		int minute = (int) ((angleRad * 1440) / (Math.PI * 2));
		return minute;
	}

	/**
	 * Each incoming entry absorbs every kept entry it overlaps and is then kept, so kept entries
	 * never overlap one another; zero-length results are dropped. Only the returned list is new;
	 * the input list is not changed. Example: 360..480, 480..600 and 700..700 give 360..600.
	 */
	public static List<ModeSchedule> mergeOverlapping(
			List<ModeSchedule> modeSchedules) {
		List<ModeSchedule> copy = new ArrayList<ModeSchedule>();
		for (ModeSchedule entry : modeSchedules) {
			Iterator<ModeSchedule> it = copy.iterator();
			while (it.hasNext()) {
				ModeSchedule modeSchedule = it.next();
				if (overlaps(modeSchedule, entry)) {
					it.remove();
					entry = mergeEntries(entry, modeSchedule);
				}
			}
			if(isNonEmpty(entry)) {
			    copy.add(entry);
			}
		}
		return copy;
	}

	private static boolean isNonEmpty(ModeSchedule entry) {
        return entry.getStart() != entry.getEnd();
    }

    /**
     * Spans from the earlier start to the later end, always with AtHome mode.
     */
    public static ModeSchedule mergeEntries(ModeSchedule entry1, ModeSchedule entry2) {
		int start = entry1.getStart();
		int end = entry1.getEnd();
		if(entry2.getStart() < start) {
			start = entry2.getStart();
		}
		if(end < entry2.getEnd()) {
			end = entry2.getEnd();
		}
		return new ModeSchedule(ControlSource.AtHome, start, end);
	}

	/**
	 * Treats ends as inclusive: 360..480 and 480..600 overlap, while 360..480 and 495..600 do not.
	 * It tests whether the later-starting entry begins no later than the other one ends.
	 */
	public static boolean overlaps(ModeSchedule e1, ModeSchedule e2) {
		if(e1.getStart() <= e2.getStart()) {
			if(e2.getStart() <= e1.getEnd()){
				return true;
			}
		} else {
			if(e1.getStart() <= e2.getEnd()) {
				return true;
			}
		}
		return false;
	}

	private boolean scheduleAnimating;
	public float scheduleAnimationFactor = 0; //from 0 to 1. 0 for original schedule, 0.5 for the middle of the animation 1 for new schedule.
	/**
	 * Redraws on each change so an animator can drive it; drawing reads it only while
	 * scheduleAnimating is set.
	 */
	public void setScheduleAnimationFactor(float scheduleAnimationFactor) {
	    this.scheduleAnimationFactor = scheduleAnimationFactor;
	    invalidate();
    }

	/**
	 * Returns to the normal drawing of editedSchedules.
	 */
	public void endScheduleAnimation() {
		scheduleAnimating = false;
		scheduleAnimationFactor = 0;
		invalidate();
	}
	/**
	 * Discards the edits by deep-copying the saved list.
	 */
	public void revertToSaved() {
		editedSchedules = copyList(originalSchedules);
		invalidate();
	}

	/**
	 * The saved state becomes a deep copy, so later edits do not alter it.
	 */
	public void saveCurrentSchedules() {
		originalSchedules = copyList(editedSchedules);
	}

	/**
	 * Creates a new ModeSchedule for each entry and keeps its mode, so the two lists never share
	 * entries.
	 */
	private List<ModeSchedule> copyList(List<ModeSchedule> src) {
		List<ModeSchedule> dest = new ArrayList<ModeSchedule>();
		for (ModeSchedule m : src) {
			dest.add(new ModeSchedule(m.getMode(), m.getStart(), m.getEnd()));
		}
		return dest;
	}

	/**
	 * Recomputed at the start of every onDraw.
	 */
	private boolean compactLayout = true;

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The ring is centered in the view.
		centerX = w / 2;
		centerY = h / 2;
	}

	private RectF circleBounds(float r) {
		return new RectF(centerX - r, centerY - r, centerX + r, centerY + r);
	}

	@Override
	protected void onDraw(Canvas viewCanvas) {
	    Canvas canvas = null;
	    Bitmap tmpBitmap = null;
	    // A new offscreen bitmap the size of the canvas is created on each frame in this state.
	    if (copyDestUnselected) {
            tmpBitmap = Bitmap.createBitmap(viewCanvas.getWidth(),
                    viewCanvas.getHeight(), Bitmap.Config.ARGB_8888);
            canvas = new Canvas(tmpBitmap);
        }

        if(!copyDestUnselected) {
            canvas = viewCanvas;
        }

        // In compact layout only every second dot is drawn and the midnight line and hour labels are left out.
        compactLayout = getScaleX() < 1 || getWidth() < (getResources().getDisplayMetrics().widthPixels/2);

		// Must run first: it sets clockRadius and arcBounds, which everything drawn after it uses.
		drawTickDots(canvas);
		drawWeekday(canvas);

		if (!compactLayout) {
			drawMidnightLine(canvas);
			drawHourLabels(canvas);
		}

		// The marker shows while a handle is held on the ring, or while the fade runs.
		if ((currentTouchEvent == null && selectedEntry != null) || timeMarkerVisible) {
			timeFormatter.drawTimeMarker(canvas, touchMinute, !startHandleSelected);
		}
		intervalLabels.update();
		painter.draw(canvas);

		if (copyDestUnselected) {
            drawGrayscaleBitmap(viewCanvas, tmpBitmap);
        }
	}

	/** Draws the bitmap desaturated, used for an unselected copy destination. */
    private void drawGrayscaleBitmap(Canvas viewCanvas, Bitmap tmpBitmap) {
        Paint grayscalePaint = new Paint();
        grayscalePaint.setAntiAlias(true);
        ColorMatrix matrix = new ColorMatrix();
        final float a = 0.5f;
        // Each of the R, G and B outputs is the same weighted sum of input R, G and B plus half
        // the input alpha, so colors become gray and lighter; the last row passes alpha through.
        matrix.set(new float[] { 0.213f, 0.715f, 0.072f, a, 0, 0.213f, 0.715f, 0.072f, a, 0, 0.213f, 0.715f, 0.072f, a, 0, 0, 0, 0, 1, 0 });
        ColorMatrixColorFilter colorMatrixColorFilter =new ColorMatrixColorFilter(matrix);
        grayscalePaint.setColorFilter(colorMatrixColorFilter);
        viewCanvas.drawBitmap(tmpBitmap, 0, 0, grayscalePaint);
    }

	private void drawHourLabels(Canvas canvas) {
		
		// Labels sit outside the outer end of the midnight line by hourTextOffset: 24 at the top,
		// 6 at the right, 12 at the bottom and 18 at the left, each centered vertically by half
		// its bounds height.
		float rIn = clockRadius + midnightLineLength / 2;
		float offsetFromIn = rIn + hourTextOffset;
		int offSetFromInY = centerY; 
		int offSetFromInX = centerX; 
		
		Rect timeBounds = new Rect();
		hourTextPaint.getTextBounds("24", 0, 2, timeBounds);
		canvas.drawText("24", centerX, offSetFromInY - offsetFromIn + timeBounds.height() / 2, hourTextPaint);
		
		timeBounds = new Rect();
		hourTextPaint.getTextBounds("6", 0, 1, timeBounds);
		canvas.drawText("6", offSetFromInX + offsetFromIn, centerY + timeBounds.height() / 2, hourTextPaint);
		
		timeBounds = new Rect();
		hourTextPaint.getTextBounds("12", 0, 2, timeBounds);
		canvas.drawText("12", centerX, offSetFromInY + offsetFromIn + timeBounds.height() / 2, hourTextPaint);
		
		timeBounds = new Rect();
		hourTextPaint.getTextBounds("18", 0, 2, timeBounds);
		canvas.drawText("18", offSetFromInX - offsetFromIn, centerY + timeBounds.height() / 2, hourTextPaint);
	}

	private void drawMidnightLine(Canvas canvas) {

		// Top point of the ring; the line is centered across it.
		float y0 = centerY - clockRadius;
		
		canvas.drawLine(centerX, y0 - midnightLineLength / 2, centerX, y0 + midnightLineLength / 2, midnightPaint);

	}

	private void drawTickDots(Canvas canvas) {
		// Example: a 1000-pixel canvas gives radius 400. The compact layout draws every second
		// dot, 48 in all, and smaller ones.
		clockRadius = (int) ((canvas.getWidth() * 0.8) / 2);
		arcBounds = circleBounds(clockRadius);
		float r = (compactLayout?passiveLineWidth/3:passiveLineWidth/2);
		int cursor = compactLayout ? 2:1;
		for (int i = 0; i < 96; i+=cursor) {
			canvas.drawCircle(centerX + sinTable[i] * clockRadius, centerY - cosTable[i] * clockRadius, r, dotPaint);
		}
	}

	private void drawWeekday(Canvas canvas) {
		String text = getWeekDayString();
		Rect r = new Rect();
		// The red paint marks the view that is the copy source.
		Paint usingPaint = copyFromState ? copyWeekdayPaint : weekdayPaint;
		usingPaint.getTextBounds(text, 0, text.length(), r);
		canvas.drawText(text, centerX, centerY + r.height() / 2, usingPaint);
	}

	/**
	 * Returns the first entry containing the slot's minute. Ends are exclusive, as in
	 * ModeSchedule.containsTime, so tapping an entry's end slot extends it by an hour.
	 */
	private ModeSchedule findEntryAt(int slot) {
		int minute = slot*15;
		for(ModeSchedule modeSchedule : editedSchedules) {
			if(containsMinute(modeSchedule, minute)) {
				return modeSchedule;
			}
		}
		return null;
	}

	private boolean containsMinute(ModeSchedule modeSchedule, int minute) {

		int start = modeSchedule.getStart();
		int end = modeSchedule.getEnd();
		// Ends are exclusive for entries in normal order; the second branch covers entries whose
		// start lies after their end.
		return  start < end && minute >= start && minute < end || //normal order
				start > end && (minute >= start && minute <= 1440 || minute <= end);//interval wrapping past midnight
	}

	/**
	 * Each index gets the sine and cosine of the index times a fixed step; entries 96 and 97 are
	 * set separately, as noted below.
	 */
	private static void initTrigTables() {
		for (int i = 0; i < 96; i++) {
			sinTable[i] = (float) Math.sin(0.06544984694978735 * i);
			cosTable[i] = (float) Math.cos(0.06544984694978735 * i);
		}
		// 97 lies just after midnight (start handle at 0), 96 just before it (end handle at 1440)
		sinTable[97] = (float) Math.sin(0.006544984694978735);
		cosTable[97] = (float) Math.cos(0.006544984694978735);
		
		sinTable[96] = (float) Math.sin(6.2766403224846075);
		cosTable[96] = (float) Math.cos(6.2766403224846075);
	}
	static {
		initTrigTables();
	}

	public void toggleCopyDestUnselected() {
		copyDestUnselected = !copyDestUnselected;
		invalidate();
	}

	public void setCopyDestUnselectedState(boolean copyDestUnselected) {
		this.copyDestUnselected = copyDestUnselected;
		invalidate();
	}

	public boolean hasChanges() {
		return !sameSchedules(originalSchedules, editedSchedules);
	}

	/**
	 * Sorts both stored lists in place by start, so their order changes. Equality then relies on
	 * List.equals, which compares elements pairwise with ModeSchedule's equals.
	 */
	private boolean sameSchedules(List<ModeSchedule> schedules, List<ModeSchedule> schedules1) {
		Comparator<ModeSchedule> comparator = new Comparator<ModeSchedule>() {
			@Override
			public int compare(ModeSchedule lhs, ModeSchedule rhs) {
				return new Integer(lhs.getStart()).compareTo(new Integer(rhs.getStart()));
			}
		};
		Collections.sort(schedules, comparator);
		Collections.sort(schedules1, comparator);
		return schedules.equals(schedules1);
	}

	public boolean isCopyFromState() {
		return copyFromState;
	}

	public void setCopyFromState(boolean copyFromState) {
		this.copyFromState = copyFromState;
	}
	public boolean isCopyDestUnselected() {
		return copyDestUnselected;
	}

	public List<ModeSchedule> getModeScheduleList() {
		return editedSchedules;
	}

	/**
	 * Gives minutes 0 and 1440 separate hit positions, so an entry starting at midnight and one
	 * ending there can be told apart.
	 */
	private int minuteToSlot(int minute) {
		if(minute == 0) {
			return 97; //minute 0 has its own handle position just after midnight
		} else if(minute == 1440) {
			return 96; //minute 1440 has its own handle position just before midnight
		} else {
			return (minute / 15 % 96);
		}
	}

	/**
	 * 0 is Monday through 6 for Sunday; any other value shows "na".
	 */
	private String getWeekDayString() {
		if (weekDay == 0) {
			return getResources().getString(R.string.schedule_monday_abbreviated);
		} else if (weekDay == 1) {
			return getResources().getString(R.string.schedule_tuesday_abbreviated);
		} else if (weekDay == 2) {
			return getResources().getString(R.string.schedule_wednesday_abbreviated);
		} else if (weekDay == 3) {
			return getResources().getString(R.string.schedule_thursday_abbreviated);
		} else if (weekDay == 4) {
			return getResources().getString(R.string.schedule_friday_abbreviated);
		} else if (weekDay == 5) {
			return getResources().getString(R.string.schedule_saturday_abbreviated);
		} else if (weekDay == 6) {
			return getResources().getString(R.string.schedule_sunday_abbreviated);
		} else {
			return "na";
		}
	}

	/**
	 * Its name matches the animator property "timeMarkerAlpha", so the fade calls it on each
	 * frame.
	 */
	public void setTimeMarkerAlpha(float alpha) {
		timeMarkerAlpha = alpha;
		invalidate();
	}

	/**
	 * Runs when the fade ends or is cancelled.
	 */
	public void resetTimeMarker() {
	    timeMarkerAlpha = 1.0f;
	    timeMarkerVisible = false;
	    invalidate();
    }

	/**
	 * Measures the distance from the touch to both handles of every entry. On a tie the handle
	 * checked later wins: the end over the start of the same entry, and later entries over earlier
	 * ones. Selection and touchMinute change only on a hit within handleTouchDistance; an empty
	 * list never hits.
	 */
	private boolean findNearestHandle(MotionEvent ev) {
		int minDistance = Integer.MAX_VALUE;
		selectedIndex = 0;
		ModeSchedule nearestEntry = null;
		boolean nearStartHandle = false;
		int idx = 0;
		for (ModeSchedule modeSchedule : editedSchedules) {
			
			int tmpStartMinute = modeSchedule.getStart();
			int tmpEndMinute = modeSchedule.getEnd();
			
			int startSlot = minuteToSlot(tmpStartMinute);
			int endSlot = minuteToSlot(tmpEndMinute);
			
			float tempStartX = centerX + sinTable[startSlot] * clockRadius;
			float tempStartY = centerY - cosTable[startSlot] * clockRadius;
			//to the start
			int startDistance = distanceBetween(tempStartX, tempStartY, ev.getX(), ev.getY());
			minDistance = Math.min(minDistance, startDistance);
			if (minDistance == startDistance) {
				nearestEntry = modeSchedule;
				nearStartHandle = true;
				selectedIndex = idx;
			}

			float tempEndX = centerX + sinTable[endSlot] * clockRadius;
			float tempEndY = centerY - cosTable[endSlot] * clockRadius;
			//to end
			int endDistance = distanceBetween(tempEndX, tempEndY, ev.getX(), ev.getY()); 
			minDistance = Math.min(minDistance, endDistance);
			if (minDistance == endDistance) {
				nearestEntry = modeSchedule;
				nearStartHandle = false;
				selectedIndex = idx;
			}
			idx++;
		}

		if (minDistance < handleTouchDistance) {
			selectedEntry = nearestEntry;
			startHandleSelected = nearStartHandle;
			touchMinute = angleToMinute(ev);
			return true;
		}
		return false;
	}

	public int getWeekDay() {
		return weekDay;
	}
}
