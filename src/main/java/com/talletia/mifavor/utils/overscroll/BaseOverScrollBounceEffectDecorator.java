/*
 * Adds a bounce-style over-scroll to a scrolling view by installing itself as the view's touch
 * listener and running a three-state machine (IdleState, OverScrollingState, BounceBackState),
 * with mCurrentState pointing at the active state. onTouch feeds each event to the velocity
 * tracker and sends MOVE to the current state's move handler and UP or CANCEL to its release
 * handler, but only for views that report they use a spring. Idle watches for a drag past the
 * adapter's absolute start or end, records pointer and direction in mStartAttr, and hands over.
 * Over-scrolling moves the view through the subclass's translate methods. On release, bounce-back
 * starts the spring with the tracked velocity and drops to idle, and the spring's end listener
 * returns to idle again.
 */
package com.talletia.mifavor.utils.overscroll;

import android.util.Log;
import android.util.Property;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;

import com.talletia.mifavor.androidx.widget.NestedScrollView;
import com.talletia.mifavor.androidx.widget.RecyclerView;
import com.talletia.mifavor.utils.Utils;
import com.talletia.mifavor.utils.overscroll.adapters.IOverScrollDecoratorAdapter;
import com.talletia.mifavor.widget.GridView;
import com.talletia.mifavor.widget.ISpringView;
import com.talletia.mifavor.widget.ListView;
import com.talletia.mifavor.widget.ScrollView;

@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class BaseOverScrollBounceEffectDecorator implements IOverScrollDecor, View.OnTouchListener {
	public static final String TAG = "Z#QScrollBaseDecorator";
	public static final boolean DEBUG = false;

	// Supplies the decorated view and tells IdleState whether the content sits at its absolute
	// start or end, which decides when over-scrolling may begin.
	public final IOverScrollDecoratorAdapter mViewAdapter;
	@NonNull
	public final OverScrollingState mOverScrollingState;
	@NonNull
	public final IdleState mIdleState;
	@NonNull
	public final BounceBackState mBounceBackState;

	// Set to 30% of the screen's height and width, so a 2400 px tall screen gives 720.
	public final float mHeightTreshold;
	public final float mWidthTreshold;
	public static final float THRESHOLD_RATIO = 0.3f;

	public static final float DEFAULT_TOUCH_DRAG_MOVE_RATIO_BCK = 1F;
	public static final float DEFAULT_TOUCH_DRAG_MOVE_RATIO_BCK_MAX = 4.5F;
	public static final float DEFAULT_TOUCH_DRAG_MOVE_RATIO_FWD = 1F;
	public static final float DEFAULT_TOUCH_DRAG_MOVE_RATIO_FWD_MAX = 4.5F;

	// Snapshot that IdleState takes when over-scrolling begins: the tracking pointer, the drag
	// direction and an offset of 0. OverScrollingState measures every later move against it.
	@NonNull
	public final OverScrollStartAttributes mStartAttr = new OverScrollStartAttributes();

	// Both listeners are non-null stubs by default, and the setters put a new stub back on null,
	// so the states call them without checks.
	@NonNull
	public IOverScrollStateListener mStateListener = new ListenerStubs.OverScrollStateListenerStub();

	@NonNull
	public IOverScrollUpdateListener mUpdateListener = new ListenerStubs.OverScrollUpdateListenerStub();

	@NonNull
	public IDecoratorState mCurrentState;

	// Becomes true once an over-scroll move has shifted the view by more than 0.01.
	// BounceBackState only runs the spring while it is set; the spring's end listener and an idle
	// UP or CANCEL clear it.
	public boolean isBeingDragged = false;
	// True when the view had no translation at the last idle move. OverScrollingState lets the
	// first move after that pass through unconsumed and clears the flag.
	public boolean isInsitu = true;
	// Divisors applied to each move delta: forward when the move keeps the starting direction,
	// backward otherwise. A value of 1 gives a 1:1 follow. BounceBackState resets both to the
	// defaults.
	public float touchDragRatioFwd = DEFAULT_TOUCH_DRAG_MOVE_RATIO_FWD;
	public float touchDragRatioBck = DEFAULT_TOUCH_DRAG_MOVE_RATIO_BCK;
	// Both may be null. BounceBackState then skips the spring and goes straight to idle, and
	// detach skips them.
	public final SpringAnimation springAnimation;
	public final VelocityTracker velocityTracker;

	@Override
	public boolean getIsBeingDragged() {
		return isBeingDragged;
	}

	@Override
	public boolean getIsInsitu() {
		return isInsitu;
	}

	@Override
	public View getView() {
		return mViewAdapter.getView();
	}

	// -- c'tor

	public BaseOverScrollBounceEffectDecorator(@NonNull IOverScrollDecoratorAdapter adapter, float decelerateFactor, float dragRatioFwd, float dragRatioBck
			, @Nullable SpringAnimation animation, @Nullable VelocityTracker velocityTracker) {
		// The three states are built here. OverScrollingState and IdleState call
		// createMotionAttributes from their field initializers and BounceBackState calls
		// createAnimationAttributes, so subclass overrides run before subclass field initializers
		// have run.
		mViewAdapter = adapter;
		springAnimation = animation;
		this.velocityTracker = velocityTracker;
		mBounceBackState = new BounceBackState(decelerateFactor);
		mOverScrollingState = new OverScrollingState(dragRatioFwd, dragRatioBck);
		mIdleState = new IdleState();

		// getView() already works here because mViewAdapter was assigned first.
		mHeightTreshold = Utils.getScreenHeight(getView().getContext()) * THRESHOLD_RATIO;
		mWidthTreshold = Utils.getScreenWidth(getView().getContext()) * THRESHOLD_RATIO;
		mCurrentState = mIdleState;
		if (animation != null) {
			// The end listener fires on both completion and cancel. It clears the drag flag and
			// returns to idle, except for a cancel during an overscroll drag.
			animation.addEndListener(new DynamicAnimation.OnAnimationEndListener() {
				@Override
				public void onAnimationEnd(DynamicAnimation dynamicAnimation, boolean canceled, float value, float velocity) {
					// The move handler cancels a running spring when a finger grabs the view
					// again. Without this return, that cancel would clear the drag flag and force
					// idle in the middle of the drag.
					if (canceled && mCurrentState == mOverScrollingState) {
						return;
					}
					isBeingDragged = false;
					Log.i(TAG, "on Animation End. +++++++++++++++++++++ mIsBeingDragged = " + isBeingDragged);
					springAnimation.cancel();
					issueStateTransition(mIdleState);
				}
			});
		}
		// Called last, so touches can only arrive once the states, thresholds and end listener
		// exist.
		attach();
	}

	// -- IOverScrollDecor

	public void attach() {
		getView().setOnTouchListener(this);
		// Turns off the platform's own over-scroll effect so that only this translation-based
		// bounce is shown.
		getView().setOverScrollMode(View.OVER_SCROLL_NEVER);
	}

	@Override
	public void detach() {
		// Stops the spring, discards tracked movement and removes the touch listener set by
		// attach.
		getView().setOnTouchListener(null);
		if (springAnimation != null) {
			springAnimation.cancel();
		}
		if (velocityTracker != null) {
			velocityTracker.clear();
		}
	}

	@Override
	public int getCurrentState() {
		// Ids are 0 for idle, 1 or 2 for over-scrolling (set by the starting direction) and 3 for
		// bounce-back.
		return mCurrentState.getStateId();
	}

	@Override
	public void setOverScrollStateListener(@Nullable IOverScrollStateListener listener) {
		mStateListener = (null == listener ? new ListenerStubs.OverScrollStateListenerStub() : listener);
	}

	@Override
	public void setOverScrollUpdateListener(@Nullable IOverScrollUpdateListener listener) {
		mUpdateListener = (null == listener ? new ListenerStubs.OverScrollUpdateListenerStub() : listener);
	}

	// These ratios last only until the next bounce-back, which restores both to 1.
	public void setmTouchDragRatioFwd(float touchDragRatioFwd) {
		this.touchDragRatioFwd = touchDragRatioFwd;
	}

	public void setmTouchDragRatioBck(float touchDragRatioBck) {
		this.touchDragRatioBck = touchDragRatioBck;
	}

	// --

	public void issueStateTransition(@NonNull IDecoratorState newState) {
		// mCurrentState is set before the entry hook runs, so a hook that transitions again wins.
		// For example, UP while over-scrolling makes bounce-back current; its hook moves to idle,
		// and idle reports 3 to 0.
		IDecoratorState oldState = mCurrentState;
		mCurrentState = newState;
		newState.handleEntryTransition(oldState);
	}

	// -- IOnTouchListener

	@Override
	public boolean onTouch(@NonNull View v, @NonNull MotionEvent event) {
		final View view = mViewAdapter.getView();
		// Views that don't use a spring get false for every event, the velocity tracker is not
		// fed, and the state machine never runs.
		boolean useSpring = isUseSpring(view);
		final int action = event.getAction();
		boolean consumed;
		if (!useSpring) {
			consumed = false;
		} else {
			if (velocityTracker != null) {
				// Every event, including DOWN, goes to the tracker so that the release velocity
				// covers the whole gesture.
				velocityTracker.addMovement(event);
			}

			// The raw action is compared, so DOWN and pointer events fall to the default branch
			// and are left unconsumed.
			switch (action) {
				case MotionEvent.ACTION_MOVE:
					consumed = mCurrentState.handleMoveTouchEvent(event);
					break;

				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					consumed = mCurrentState.handleUpOrCancelTouchEvent(event);
					break;

				default:
					consumed = false;
					break;
			}
		}
		return consumed;
	}

	// translateView places the view at an absolute offset along the subclass's axis. The
	// over-scrolling state passes the start offset plus the scaled delta, not an increment.
	public abstract void translateView(@NonNull View view, float offset);
	public abstract void translateViewAndEvent(@NonNull View view, float offset, @NonNull MotionEvent event);

	// Called once for each of OverScrollingState and IdleState, so each state keeps its own motion
	// attributes.
	@NonNull
	public abstract BaseMotionAttributes createMotionAttributes();

	@NonNull
	public abstract BaseAnimationAttributes createAnimationAttributes();

	// -- States

	public interface IDecoratorState {

		/* returns this state's identifier */
		int getStateId();

		/**
		 * Invoked by issueStateTransition after this state has become current; oldState gives the
		 * id reported to the state listener.
		 */
		void handleEntryTransition(@NonNull IDecoratorState oldState);

		/**
		 * The returned value becomes the result of onTouch: true consumes the event, false lets
		 * the view handle it.
		 */
		boolean handleMoveTouchEvent(@NonNull MotionEvent event);

		boolean handleUpOrCancelTouchEvent(@NonNull MotionEvent event);
	}

	@SuppressWarnings({"WeakerAccess"})
	public abstract static class BaseAnimationAttributes {
		@NonNull
		public Property<View, Float> mProperty = View.TRANSLATION_Y;
		public float mAbsOffset;
		public float mMaxOffset;
		public abstract void init(@NonNull View view);
	}

	@SuppressWarnings({"WeakerAccess"})
	public abstract static class BaseMotionAttributes {
		// offset, I-coord
		public float mAbsOffset;
		// curr_offset - prev_offset, D-coord
		public float mDeltaOffset;
		// direction
		public boolean mDir;

		// Returns false when the event yields no usable motion, and the callers then skip the
		// event.
		public abstract boolean init(@NonNull View view, @NonNull MotionEvent event);
	}

	public static class OverScrollStartAttributes {
		public float mAbsOffset;
		public boolean mDir;
		public int mPointerId;
	}

	public class OverScrollingState implements IDecoratorState {
		public static final String SCROLLING_TAG = "Z#QScroll-ScrolingStat";
		public final BaseMotionAttributes motionAttributes = createMotionAttributes();

		@Override
		public int getStateId() {
			return stateId;
		}
		/**
		 * Set on each entry from mStartAttr.mDir, so the id reflects the side the current
		 * over-scroll started from.
		 */
		public int stateId;

		/**
		 * Writes the constructor's drag ratios into the decorator's shared fields. Those fields
		 * have already been initialized to the defaults, so these values replace them.
		 */
		public OverScrollingState(float dragRatioFwd, float dragRatioBck) {
			setTouchDragRatioFwdOf(BaseOverScrollBounceEffectDecorator.this, dragRatioFwd);
			setTouchDragRatioBckOf(BaseOverScrollBounceEffectDecorator.this, dragRatioBck);
		}

		@Override
		public void handleEntryTransition(@NonNull IDecoratorState oldState) {
			// state transition begin: 1 = drag from start side, 2 = drag from end side
			stateId = mStartAttr.mDir ? 1 : 2;
			mStateListener.onOverScrollStateChange(BaseOverScrollBounceEffectDecorator.this, oldState.getStateId(), this.getStateId());
		}

		@Override
		public boolean handleMoveTouchEvent(@NonNull MotionEvent event) {
			// Tracks whether the event is consumed without moving the view: a null view, a changed
			// pointer or failed motion init all end up returning true.
			boolean shouldAximSelf = false;
			final View view = mViewAdapter.getView();
			if (null == view) shouldAximSelf = true;
			else {
				// Stops the parent from intercepting the drag while this view is being
				// over-scrolled.
				if (null != view.getParent()) view.getParent().requestDisallowInterceptTouchEvent(true);
				// If the first pointer is no longer the one that began the over-scroll, the
				// gesture is treated as released and bounce-back starts.
				if (mStartAttr.mPointerId != event.getPointerId(0)) {
					issueStateTransition(mBounceBackState);
					shouldAximSelf = true;
				} else if (!motionAttributes.init(view, event)) shouldAximSelf = true;
				else if (isInsituOf(BaseOverScrollBounceEffectDecorator.this)) {
					setInsituOf(BaseOverScrollBounceEffectDecorator.this, false);
					return false;
				}
				else {
					// Example: a delta of 30 with ratio 3 adds 10. With an absolute offset of 40,
					// the new offset is 50.
					final float delta = (motionAttributes.mDeltaOffset / (
							motionAttributes.mDir == mStartAttr.mDir ? touchDragRatioFwdOf(BaseOverScrollBounceEffectDecorator.this) : touchDragRatioBckOf(BaseOverScrollBounceEffectDecorator.this)));
					float offset = motionAttributes.mAbsOffset + delta;
					// A direction of 0 skips every branch below and returns false, so the view
					// keeps the event unmoved. Views of unlisted types report 1, which matches
					// neither -1 nor -2.
					final int interruptSlideDirection = interruptSlideDirectionOf(BaseOverScrollBounceEffectDecorator.this, view);
					if (interruptSlideDirection != 0) {
						boolean shouldTransContent = false;
						if (
							(motionAttributes.mDir && (offset >= mStartAttr.mAbsOffset) && (-1 == interruptSlideDirection)) ||
							(!motionAttributes.mDir && (offset <= mStartAttr.mAbsOffset) && (-2 == interruptSlideDirection))
						)
							shouldTransContent = true;
						// The drag went back to or beyond the start offset in the direction the
						// view allows (-1 for forward, -2 for backward), so the event is left for
						// the view to scroll its content.
						if (shouldTransContent) {							// abort, re-enable normal scrolling behavior from now on until next iteration

							return false;
						} else if (
							(mStartAttr.mDir && !motionAttributes.mDir && (offset <= mStartAttr.mAbsOffset)) ||
							(!mStartAttr.mDir && motionAttributes.mDir && (offset >= mStartAttr.mAbsOffset))
						) {
							// The drag has reversed past the start. For example, a start-side pull
							// at offset 5 with a delta of -8 gives -3, so the view snaps to 0, a 0
							// update is reported and the state returns to idle.
							translateViewAndEvent(view, mStartAttr.mAbsOffset, event);
							mUpdateListener.onOverScrollUpdate(BaseOverScrollBounceEffectDecorator.this, stateId, 0);
							issueStateTransition(mIdleState);
							return true;
						} else {
							if (springAnimation != null && springAnimation.isRunning()) {
								// Cancelling hands control back to the finger; the end listener
								// sees a cancel during over-scrolling and leaves the state alone.
								springAnimation.cancel();
							}
							// update offset
							boolean shouldCollapse = BaseOverScrollBounceEffectDecorator.this.isViewCollapsedOf(BaseOverScrollBounceEffectDecorator.this, view);
							boolean shouldSupportsink = isViewSupportSinkOf(BaseOverScrollBounceEffectDecorator.this, view);
							boolean disableSink = BaseOverScrollBounceEffectDecorator.this.isViewDisableSinkOf(BaseOverScrollBounceEffectDecorator.this, view);
							boolean isHorizontalOnly = BaseOverScrollBounceEffectDecorator.this.isHorizontalOnlyOf(BaseOverScrollBounceEffectDecorator.this, view);
							// Reduces to: horizontal-only, or no sink support, or sink disabled,
							// or a collapsed view moving below the start offset. Otherwise the
							// move is declined and the view is not translated.
							boolean allow =	(isHorizontalOnly || (!isHorizontalOnly && !shouldSupportsink) ||
									(!isHorizontalOnly && disableSink) ||
									(!isHorizontalOnly && (offset < mStartAttr.mAbsOffset) && shouldCollapse) );
							if (!allow) {
								return false;
							}
						}
						translateView(view, offset);
						mUpdateListener.onOverScrollUpdate(BaseOverScrollBounceEffectDecorator.this, stateId, offset);

						// Compares both the new offset and the current Y translation with 0.01, so
						// a drag that leaves the view at rest does not arm the spring.
						if (!isBeingDraggedOf(BaseOverScrollBounceEffectDecorator.this) && (Math.abs(offset) > 0.01 || Math.abs(view.getTranslationY()) > 0.01)) {
							isBeingDragged = true;
						}
						setInsituOf(BaseOverScrollBounceEffectDecorator.this, false);
						return true;
					}
				}
			}
			if (shouldAximSelf) return true;
			return false;
		}

		@Override
		public boolean handleUpOrCancelTouchEvent(@NonNull MotionEvent event) {
			// Returns false so the view still receives the release.
			issueStateTransition(mBounceBackState);
			return false;
		}
	}

	public class BounceBackState implements IDecoratorState {
		public static final String BOUNCE_BACK_TAG = "Z#QScroll-BounceSta";
		@NonNull public final BaseAnimationAttributes mAnimAttributes;
		public final float mDecelerateFactor;
		public final float mDoubleDecelerateFactor;

		public BounceBackState(float decelerateFactor) {
			mDecelerateFactor = decelerateFactor;
			mDoubleDecelerateFactor = decelerateFactor * 2.f;
			mAnimAttributes = createAnimationAttributes();
		}

		@Override
		public int getStateId() {
			return 3;
		}

		/**
		 * Bounce-back always reports id 3, but the id only reaches listeners if the spring branch
		 * runs.
		 */
		@Override
		public void handleEntryTransition(@NonNull IDecoratorState oldState) {
			// Everything is skipped unless a drag moved the view and the decorator has a spring and a
			// velocity tracker, but the state still passes straight on to IdleState. The spring keeps
			// running after that, and its end listener returns to idle again. An exception is logged and
			// swallowed; if it is thrown before the move to idle, this state stays current and keeps
			// consuming every move and up event.
			try {
				if (isBeingDraggedOf(BaseOverScrollBounceEffectDecorator.this) && springAnimationOf(BaseOverScrollBounceEffectDecorator.this) != null
						&& velocityTrackerOf(BaseOverScrollBounceEffectDecorator.this) != null) {
					mStateListener.onOverScrollStateChange(BaseOverScrollBounceEffectDecorator.this, oldState.getStateId(), getStateId());
					// Velocity is computed in pixels per second (units of 1000 ms).
					velocityTrackerOf(BaseOverScrollBounceEffectDecorator.this).computeCurrentVelocity(1000);
					final double translationY = mViewAdapter.getView().getTranslationY();
					final float velo;
					// A Y translation within 0.00001 of zero is taken to mean a horizontal bounce,
					// so the X velocity is used instead of Y.
					if (-0.00001 < translationY && translationY < 0.00001) {
						velo = velocityTrackerOf(BaseOverScrollBounceEffectDecorator.this).getXVelocity();
					} else {
						velo = velocityTrackerOf(BaseOverScrollBounceEffectDecorator.this).getYVelocity();
					}
					springAnimationOf(BaseOverScrollBounceEffectDecorator.this).setStartVelocity(velo);
					// A running spring is only given the new start velocity and is not restarted.
					if (!springAnimationOf(BaseOverScrollBounceEffectDecorator.this).isRunning()) {
						springAnimationOf(BaseOverScrollBounceEffectDecorator.this).start();
					}
					// Clearing here means the next gesture's velocity starts from nothing.
					velocityTrackerOf(BaseOverScrollBounceEffectDecorator.this).clear();
				}
				issueStateTransition(mIdleState);

				setTouchDragRatioFwdOf(BaseOverScrollBounceEffectDecorator.this, DEFAULT_TOUCH_DRAG_MOVE_RATIO_FWD);
				setTouchDragRatioBckOf(BaseOverScrollBounceEffectDecorator.this, DEFAULT_TOUCH_DRAG_MOVE_RATIO_BCK);
			} catch (Exception e) {
				Log.e(BOUNCE_BACK_TAG, "handleEntryTransition error, e = ", e);
			}
		}

		@Override
		public boolean handleMoveTouchEvent(@NonNull MotionEvent event) {
			return true;
		}

		@Override
		public boolean handleUpOrCancelTouchEvent(@NonNull MotionEvent event) {
			return true;
		}
	}

	public class IdleState implements IDecoratorState {
		public static final String IDLE_TAG = "Z#QScroll-IdleSta";
		/**
		 * Used only to detect the start of an over-scroll. It is separate from the over-scrolling
		 * state's instance.
		 */
		public final BaseMotionAttributes motionAttributes = createMotionAttributes();

		@Override
		public int getStateId() {
			return 0;
		}

		@Override
		public void handleEntryTransition(@NonNull IDecoratorState oldState) {
			mStateListener.onOverScrollStateChange(BaseOverScrollBounceEffectDecorator.this, oldState.getStateId(), getStateId());
		}

		@Override
		public boolean handleMoveTouchEvent(@NonNull MotionEvent event) {
			final View view = mViewAdapter.getView();
			// monitor attributes
			if (motionAttributes.init(view, event)) {
				if (view != null) {
					float translationX = view.getTranslationX();
					float translationY = view.getTranslationY();
					// The view counts as at rest when both translations lie within 0.0001 of zero;
					// this sets how the first over-scroll move is treated.
					if((translationX > -0.0001) && (translationX < 0.0001) && (translationY > -0.0001) && (translationY < 0.0001)) {
						isInsitu = true;
					} else {
						isInsitu = false;
					}
				}

				// Starts an over-scroll only when the move pushes past an edge: forward at the
				// absolute start, or backward at the absolute end.
				if (
					mViewAdapter.isInAbsoluteStart() && motionAttributes.mDir ||	// scrolling down from top
					mViewAdapter.isInAbsoluteEnd() && !motionAttributes.mDir	// scrolling up from bottom
				) {
					//开启OverScrollingState状态。
					mStartAttr.mPointerId = event.getPointerId(0);
					// Both offsets start at 0, so later moves are measured from the resting
					// position.
					motionAttributes.mAbsOffset = 0.F;
					mStartAttr.mAbsOffset       = 0.F;
					mStartAttr.mDir             = motionAttributes.mDir;
					issueStateTransition(mOverScrollingState);
					// The same event is passed on at once, so the move that triggered the
					// over-scroll is not lost. It may still return false if the view was at rest.
					return mOverScrollingState.handleMoveTouchEvent(event);
				}
			}

			return false;
		}

		@Override
		public boolean handleUpOrCancelTouchEvent(@NonNull MotionEvent event) {
			// A release while idle clears any leftover drag flag, so a later bounce-back won't
			// start the spring.
			isBeingDragged = false;
			return false;
		}
	}


	// These static accessors read and write the decorator's fields for the inner states. The
	// setters return the value they assigned.
	public static boolean isInsituOf(BaseOverScrollBounceEffectDecorator receiver) {

		return receiver.isInsitu;
	}

	public static boolean setInsituOf(BaseOverScrollBounceEffectDecorator receiver, boolean value) {

		return receiver.isInsitu = value;
	}

	public static boolean isBeingDraggedOf(BaseOverScrollBounceEffectDecorator receiver) {

		return receiver.isBeingDragged;
	}

	public static VelocityTracker velocityTrackerOf(BaseOverScrollBounceEffectDecorator receiver) {

		return receiver.velocityTracker;
	}

	public static boolean setBeingDraggedOf(BaseOverScrollBounceEffectDecorator receiver, boolean value) {

		return receiver.isBeingDragged = value;
	}

	public static float touchDragRatioFwdOf(BaseOverScrollBounceEffectDecorator receiver) {

		return receiver.touchDragRatioFwd;
	}

	public static float setTouchDragRatioFwdOf(BaseOverScrollBounceEffectDecorator receiver, float value) {

		return receiver.touchDragRatioFwd = value;
	}

	public static float touchDragRatioBckOf(BaseOverScrollBounceEffectDecorator receiver) {

		return receiver.touchDragRatioBck;
	}

	public static float setTouchDragRatioBckOf(BaseOverScrollBounceEffectDecorator receiver, float value) {

		return receiver.touchDragRatioBck = value;
	}

	public static int interruptSlideDirectionOf(BaseOverScrollBounceEffectDecorator receiver, View rec) {

		return receiver.getInterruptSlideDirection(rec);
	}

	// Asks the concrete widget which content direction should interrupt the over-scroll, testing
	// the listed types in order. Any other view gets 1.
	public final int getInterruptSlideDirection(View rec) {
		if (rec instanceof RecyclerView) {
			return ((RecyclerView) rec).getInterruptSlideDirection();
		}
		if (rec instanceof ListView) {
			return ((ListView) rec).getInterruptSlideDirection();
		}
		if (rec instanceof GridView) {
			return ((GridView) rec).getInterruptSlideDirection();
		}
		if (rec instanceof ScrollView) {
			return ((ScrollView) rec).getInterruptSlideDirection();
		}
		if (rec instanceof NestedScrollView) {
			return ((NestedScrollView) rec).getInterruptSlideDirection();
		}
		return 1;
	}



	public static SpringAnimation springAnimationOf(BaseOverScrollBounceEffectDecorator receiver) {

		return receiver.springAnimation;
	}
	// RecyclerView is tested before ISpringView, so a view matching both uses the RecyclerView
	// answer. Views of any other type get false and receive no over-scroll.
	public final boolean isUseSpring(View rec) {
		if (rec instanceof RecyclerView) {
			return ((RecyclerView) rec).getUseSpring();
		}
		if ((rec instanceof ISpringView)){
			return ((ISpringView)rec).getUseSpring();
		}
		if (rec instanceof GridView) {
			return ((GridView) rec).getUseSpring();
		}
		if (rec instanceof ScrollView) {
			return ((ScrollView) rec).getUseSpring();
		}
		if (rec instanceof NestedScrollView) {
			return ((NestedScrollView) rec).getUseSpring();
		}
		return false;
	}

	public static boolean isViewCollapsedOf(BaseOverScrollBounceEffectDecorator receiver, View rec) {

		return receiver.isViewCollapsed(rec);
	}
	// Each sink-related query follows the same type order and returns false for views of other
	// types.
	public final boolean isViewCollapsed(View rec) {
		if (rec instanceof RecyclerView) {
			return ((RecyclerView) rec).isCollapsed();
		}
		if ((rec instanceof ISpringView)){
			return ((ISpringView)rec).isCollapsed();
		}
		if (rec instanceof ScrollView) {
			return ((ScrollView) rec).isCollapsed();
		}

		if (rec instanceof GridView) {
			return ((GridView) rec).isCollapsed();
		}
		if (rec instanceof NestedScrollView) {
			return ((NestedScrollView) rec).isCollapsed();
		}
		return false;
	}

	public static boolean isViewSupportSinkOf(BaseOverScrollBounceEffectDecorator receiver, View rec) {

		return receiver.isViewSupportSink(rec);
	}
	public final boolean isViewSupportSink(View rec) {
		if (rec instanceof RecyclerView) {
			return ((RecyclerView) rec).isSupportSink();
		}
		if ((rec instanceof ISpringView)){
			return ((ISpringView)rec).isSupportSink();
		}
		if (rec instanceof GridView) {
			return ((GridView) rec).isSupportSink();
		}
		if (rec instanceof ScrollView) {
			return ((ScrollView) rec).isSupportSink();
		}
		if (rec instanceof NestedScrollView) {
			return ((NestedScrollView) rec).isSupportSink();
		}
		return false;
	}

	public static boolean isViewDisableSinkOf(BaseOverScrollBounceEffectDecorator receiver, View rec) {

		return receiver.isViewDisableSink(rec);
	}
	public final boolean isViewDisableSink(View rec) {
		if (rec instanceof RecyclerView) {
			return ((RecyclerView) rec).isDisableSink();
		}
		if ((rec instanceof ISpringView)){
			return ((ISpringView)rec).isDisableSink();
		}
		if (rec instanceof ListView) {
			return ((ListView) rec).isDisableSink();
		}
		if (rec instanceof GridView) {
			return ((GridView) rec).isDisableSink();
		}
		if (rec instanceof ScrollView) {
			return ((ScrollView) rec).isDisableSink();
		}
		if (rec instanceof NestedScrollView) {
			return ((NestedScrollView) rec).isDisableSink();
		}
		return false;
	}

	public static boolean isHorizontalOnlyOf(BaseOverScrollBounceEffectDecorator receiver, View rec) {

		return receiver.isHorizontalOnly(rec);
	}

	// Only a RecyclerView whose layout manager scrolls horizontally but not vertically counts. A
	// missing layout manager and every other view give false.
	public final boolean isHorizontalOnly(View rec) {
		boolean isHorizontalOnly = false;
		if (rec instanceof RecyclerView) {
			androidx.recyclerview.widget.RecyclerView.LayoutManager layoutManager = ((RecyclerView) rec).getLayoutManager();
			if (layoutManager != null && layoutManager.canScrollHorizontally() && !layoutManager.canScrollVertically())
				isHorizontalOnly = true;
		}
		return isHorizontalOnly;
	}
}
