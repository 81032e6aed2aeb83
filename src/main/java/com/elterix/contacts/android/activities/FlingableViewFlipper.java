/*
 * A ViewFlipper that turns horizontal swipes into moves to the next or previous child. A
 * GestureDetector built in the constructor sees touches through onInterceptTouchEvent and calls
 * showNext or showPrevious for a long enough, flat enough scroll or fling. The overridden showNext
 * and showPrevious stop at the first and last child instead of wrapping. Before each move they
 * tell the optional listener the index about to be shown. Debug builds show a toast for every
 * swipe.
 */
package com.elterix.contacts.android.activities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.widget.Toast;
import android.widget.ViewFlipper;

public class FlingableViewFlipper extends ViewFlipper {
	
	GestureDetector gestureDetector;
	/**
	 * Distances are in pixels from the gesture's down event: at least 120 horizontally, and at
	 * most 250 of vertical drift. The 200 limit applies to the horizontal fling velocity from
	 * GestureDetector.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	/**
	 * Optional; while it is null, page changes happen without any callback.
	 */
	private FlipperViewChangeListener mListener;
	
	Animation mRightInAnimation;
	Animation mRightOutAnimation;
	Animation mLeftInAnimation;
	Animation mLeftOutAnimation;
	
	
	public interface FlipperViewChangeListener {
		public void onViewChange(int newViewNum);
	}
	
	public FlingableViewFlipper(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    // Ten times the platform's scaled minimum fling velocity. In onFling it is both the
	    // horizontal speed a fling must exceed and the vertical speed it must stay under.
	    int minVel = ViewConfiguration.get(context).getScaledMinimumFlingVelocity()*10;
	    // Gesture detection
	    gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
	        @Override
	        public boolean onDown(MotionEvent e) {
	            return super.onDown(e);
	        }
	        
	        @Override
	        public boolean onSingleTapConfirmed(MotionEvent e) {
	            return super.onSingleTapConfirmed(e);
	        }
	        @Override
	        public boolean onSingleTapUp(MotionEvent e) {
	            return super.onSingleTapUp(e);
	        }

	        @Override
	        public boolean onDoubleTap(MotionEvent e) {
	            return super.onDoubleTap(e);
	        }
	        
	        @Override
	        public boolean onDoubleTapEvent(MotionEvent e) {
	            return super.onDoubleTapEvent(e);
	        }
	        
	        @Override
	        public void onLongPress(MotionEvent e) {
	        	super.onLongPress(e);
	        }
	        
	        @Override
	        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
	            // Determine if swipe was too steep (up or down), if so do nothing
	            try {
	                 // A drag is handled while it is still in progress. For example, a start at
	                 // x=400 and a current x=250 is a 150-pixel move to the left, more than 120,
	                 // so the next child is shown. The same move to the right shows the previous
	                 // one.
	                 if (Math.abs(e1.getY() - e2.getY()) <= SWIPE_MAX_OFF_PATH) {
	                	if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE) {
	                        // Right to left
	                		if (Elterix.getIsDebug()) {
		                		Toast toast = Toast.makeText(getContext(), "Swipe to left in scroll", Toast.LENGTH_SHORT);
		                		toast.show();
	                		}
	                        FlingableViewFlipper.this.showNext();
	                        return true;
	                    } else if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE) {
	                        // Left to right
	                        if (Elterix.getIsDebug()) {
		                        Toast toast = Toast.makeText(getContext(), "Swipe to right in scroll", Toast.LENGTH_SHORT);
		                        toast.show();
	                        }
	                        FlingableViewFlipper.this.showPrevious();
	                        return true;
	                    }
	                }
	            } catch (Exception e) {
	            	// Any exception is shown in a toast, and the event then falls through to the
	            	// default handling below.
	            	Toast toast = Toast.makeText(getContext(), e.toString(), Toast.LENGTH_SHORT);
	                toast.show();
	            }
	            return super.onScroll(e1, e2, distanceX, distanceY);
	        }
	        @Override
	        public void onShowPress(MotionEvent e) {
	        	super.onShowPress(e);
	        }
	        
	        
	        
	        @Override
	        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

	        	// Ignore flings that are too slow horizontally or too fast vertically.
	        	if (Math.abs(velocityX) <= minVel) {
	        		// Flings that fail the speed test go straight to the default handler without
	        		// any distance check.
	        		return super.onFling(e1, e2, velocityX, velocityY); 
	        	} else if (Math.abs(velocityY) >= minVel) {
	        		return super.onFling(e1, e2, velocityX, velocityY); 
	        	}
	            // Determine if swipe was too steep (up or down), if so do nothing
	            try {
	                 if (Math.abs(e1.getY() - e2.getY()) <= SWIPE_MAX_OFF_PATH) {
	                	// A fling flips only when both the horizontal distance and the horizontal
	                	// speed pass their thresholds, with the same vertical-drift limit as
	                	// onScroll.
	                	if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	                        // Right to left
	                		if (Elterix.getIsDebug()) {
		                		Toast toast = Toast.makeText(getContext(), "Swipe to left in Fling", Toast.LENGTH_SHORT);
		                		toast.show();
	                		}
	                        FlingableViewFlipper.this.showNext();
	                        return true;
	                    } else if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	                        // Left to right
	                        if (Elterix.getIsDebug()) {
		                        Toast toast = Toast.makeText(getContext(), "Swipe to right in fling", Toast.LENGTH_SHORT);
		                        toast.show();
	                        }
	                        FlingableViewFlipper.this.showPrevious();
	                        return true;
	                    }
	                }
	            } catch (Exception e) {
	            	Toast toast = Toast.makeText(getContext(), e.toString(), Toast.LENGTH_SHORT);
	                toast.show();
	            }
	            
	            return super.onFling(e1, e2, velocityX, velocityY);
	        }
	    });
	}

	@Override
	public void showNext() {
				// Stops at the last child, so with 3 children and index 2 showing, nothing
				// happens. Otherwise the listener hears the new index before the flip runs.
				int currViewNum = this.getDisplayedChild();
		       
	            if (currViewNum < (this.getChildCount() - 1)) {
                    updateNextChild(currViewNum + 1);
	                super.showNext();
	            }
	        
	}


	@Override
	public void showPrevious() {
		int currViewNum = this.getDisplayedChild();
		
		if (currViewNum > 0) {
			// At index 0 nothing happens and no callback fires, so the listener never receives -1.
			updateNextChild(currViewNum - 1);
            super.showPrevious();
		}
	        
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
	    // The detector returns true only when a callback reports the event as handled, such as a
	    // scroll or fling that flipped the view. Returning true then takes the gesture away from
	    // the children; other touches still reach them.
	    if (gestureDetector.onTouchEvent(ev)) {
	        return true;
	    }
	    return super.onInterceptTouchEvent(ev);
	}

	private void updateNextChild(int nextChild) {
		
	    if (mListener != null) {
	        mListener.onViewChange(nextChild);
	    }
	}

	public void setOnViewChangeListener(FlipperViewChangeListener listener) {
	    mListener = listener;
	}
	
}
