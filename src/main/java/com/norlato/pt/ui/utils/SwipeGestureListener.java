/*
 * Classifies a fling by the angle from its start point to its end point and passes the direction
 * to onDirection, which subclasses override.
 */
package com.norlato.pt.ui.utils;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Detector for handling fling direction.
 */
public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

	public enum Direction {
		UP, DOWN, LEFT, RIGHT;

		public static Direction fromAngle(double angle) {
			Direction direction;
			// Ranges are half-open, so 45 is UP, 135 is LEFT, 225 is DOWN and 315 is RIGHT.
			if (isInRange(angle, 45, 135)) {
				direction = UP;
			}
			else if (isInRange(angle, 0, 45) || isInRange(angle, 315, 360)) {
				direction = RIGHT;
			}
			else if (isInRange(angle, 225, 315)) {
				direction = DOWN;
			}
			else {
				direction = LEFT;
			}
			return direction;
		}

		private static boolean isInRange(double angle, float init, float end) {
			return angle >= init && angle < end;
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return onDirection(getDirection(e1.getX(), e1.getY(), e2.getX(), e2.getY()));
	}

	public boolean onDirection(Direction direction) {
		return false;
	}

	public Direction getDirection(float x1, float y1, float x2, float y2) {
		double angle = getAngle(x1, y1, x2, y2);
		return Direction.fromAngle(angle);
	}

	public double getAngle(float x1, float y1, float x2, float y2) {
		// Screen y grows downward, so y1-y2 makes up positive, and the added π and 180° cancel
		// under mod 360; for example, straight up gives 90 + 180 + 180 = 450, which mod 360 is 90.
		double rad = Math.atan2(y1-y2,x2-x1) + Math.PI;
		return (rad*180/Math.PI + 180)%360;
	}
}
