/*
 * Shows one content view inside an internal LinearLayout container and pans and zooms it by giving
 * the container a scale and a translation: view properties on Honeycomb and later, canvas
 * transforms before that. Touches go through TouchListener into a GestureDetector and a
 * ScaleGestureDetector. These change the shared mScrollX, mScrollY, mScale and pivot fields,
 * mostly through updateScroll. calculateAndApplyTransformations then recomputes the initial fit,
 * the pivot-preserving translation and the boundary clamps, in that order, and applies them.
 * Animated moves run as ScrollRunnable and ZoomRunnable posted to the view's queue, and listeners
 * hear of settling, page changes and zoom tool events. In zoom tool mode ZoomToolOnTouchListener
 * replaces the touch listener, and swipes step through a list of scenes, zooming to each scene's
 * rectangle under an animated overlay.
 */
package com.zenratra.keosklib.viewer.scrollview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Scroller;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.magelements.PageView;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Util;
import com.zenratra.keosklib.util.ValueChangeRunnable;
import com.zenratra.keosklib.viewer.scrollview.content.ZoomContentFrameLayout;
import com.zenratra.keosklib.viewer.scrollview.content.ZoomContentInterface;
import com.zenratra.keosklib.viewer.scrollview.content.ZoomContentLinearLayout;
import com.zenratra.keosklib.viewer.scrollview.content.ZoomSceneObject;
import com.zenratra.keosklib.viewer.scrollview.content.ZoomToolAnimatedLayout;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * ZoomScrollView contains the page content and displays it in a zoomable way. It also
 * supports the GoToZoomScene feature.
 */
public class ZoomScrollView extends ZoomContentFrameLayout {

  private static final String LOG_TAG = "ZoomScrollView";
  /**
   * For use with setInitialScale
   */
  public static final byte SCALE_DEFAULT = 0x01;
  /**
   * For use with setInitialScale
   */
  public static final byte SCALE_FIT_WIDTH = 0x02;
  /**
   * For use with setInitialScale
   */
  public static final byte SCALE_FIT_WIDTH_STRICT = 0x06;
  /**
   * For use with setInitialScale
   */
  public static final byte SCALE_FIT_HALF_WIDTH = 0x10;
  /**
   * For use with setInitialScale
   */
  public static final byte SCALE_FIT_HEIGHT = 0x08;
  /**
   * For use with setInitialScale
   */
  public static final byte SCALE_CENTER = 0x20;

  /**
   * GALLERY stops showTurnWhileZoomButtons from showing either page-turn button; MAGAZINE is the
   * default set below.
   */
  public enum ZoomParentType {
    GALLERY, MAGAZINE
  }

  /**
   * Read by zoomToNextZoomScene. USE_CURRENT_POSITION matches no case there, so it keeps the scene
   * index that checkIfZoomToolClicked stored.
   */
  public enum ZoomToolSceneMove {
    MOVE_NEXT, MOVE_PREVIOUS, USE_LAST_POSITION, USE_FIRST_POSITION, USE_CURRENT_POSITION
  }

  /**
   * Pixels added to a scene's origin when zoomToNextZoomScene builds a tap point, so the point
   * lies inside the scene and its page side is judged from inside it rather than from its edge.
   */
  private final static int ZOOM_TOOL_CLICK_PADDING = 5;

  /**
   * True from the start of closeZoomTool until its delayed rescale has run;
   * ZoomToolOnTouchListener drops touches while it is set.
   */
  private boolean mZoomToolIsClosing;
  /**
   * Set from outside through onConfigurationChangedOccured; while true, ZoomToolOnTouchListener
   * drops touches.
   */
  private boolean mConfigurationChanged;

  /**
   * Tells getPivotForRect which axis gets a centring offset. zoomToZoomScene picks WIDTH when the
   * height limits the scene's scale, so the scene is narrower than the view and is centred across
   * it.
   */
  public enum ZoomRectCenter {
    WIDTH, HEIGHT
  }

  /**
   * Stored by openZoomTool and used only in addZoomToolAnimatedLayout when it places the overlay.
   */
  private int mActionBarHeight;

  /**
   * Both page flags are set by the host. They stop the turn buttons and zoom scene stepping from
   * moving past the first or last page.
   */
  private boolean mIsLastPage;

  private boolean mIsFirstPage;

  /**
   * Scene coordinates are in unscaled content units; getZoomSceneRect multiplies them by mScale.
   * Entries are indexed by mCurrentZoomScene.
   */
  private List<ZoomSceneObject> mZoomScenesList;

  private Point mMenuDragSize;

  /**
   * Each callback is sent to every registered listener in the order they were added. isInZoomTool
   * is polled, and one listener answering true is enough to put this view in zoom tool mode.
   */
  public interface ZoomScrollViewListener {
    void onVisiblePageChanged(boolean isRightPage);

    void onDominantPageChanged(boolean isRightPage);

    void onSettle(String message);

    void onZoomToolEntered();

    /**
     * setActiveScene is passed through unchanged from closeZoomTool.
     */
    void onZoomToolClosed(boolean setActiveScene);

    void onSingleTapUp(ZoomScrollView zoomScrollView);

    void openZoomTool(ZoomToolSceneMove zoomToolSceneMove);

    void onZoomToolSceneChanged(String sceneDisplayName);

    boolean isInZoomTool();

    void scrollToNextPage();

    void scrollToPreviousPage();
  }

  /**
   * initialize replaces this list with a new one, so listeners can only be added after
   * construction.
   */
  public ArrayList<ZoomScrollViewListener> mListeners = new ArrayList<>();

  private GestureDetector mGestureDetector = null;
  private GestureListener mGestureListener = null;
  private ScaleGestureDetector mScaleGestureDetector = null;
  /**
   * The running animations are kept so a new touch, fling or double tap can stop them before
   * starting another.
   */
  private ScrollRunnable mScrollRunnable = null;
  private ZoomRunnable mZoomRunnable = null;

  /**
   * At most one size watcher exists; rescale(true) stops the previous one before posting a new
   * one.
   */
  private ValueChangeRunnable<Integer> mRescaleRunnable = null;

  /**
   * The content view is the only child added to this container, and every scale and translation is
   * applied to the container, not to the content.
   */
  private ZoomContentLinearLayout mContentLayoutContainer = null;
  private View mContentLayout = null;
  /**
   * Hidden by default. updateScroll shows them when a pan is blocked at a horizontal edge while
   * zoomed in; clicking one hides it and asks listeners to turn the page.
   */
  private ImageButton mTurnWhileZoomedLeftButton;
  private ImageButton mTurnWhileZoomedRightButton;

  // Index of the current zoom scene in mZoomScenesList
  private int mCurrentZoomScene = 0;
  /**
   * The overlay is found among the children or inflated in addZoomToolAnimatedLayout, and
   * removeAnimationLayout detaches it.
   */
  private ZoomToolAnimatedLayout mAnimatedLayout = null;
  private ZoomToolGestureListener mZoomToolGestureListener = null;
  /**
   * Used only by ZoomToolOnTouchListener. It reacts to a double tap by closing the zoom tool.
   */
  private GestureDetector mZoomToolGestureDetector = null;

  /**
   * Smallest scale allowed
   */
  private float mMinScale = 0.2F;

  /**
   * Biggest scale allowed
   */
  private final float mMaxScale = AppConfig.getInstance().getAppSettings() == null || !AppConfig.getInstance().getAppSettings().getHighResolutionImages() ? 8.0F : 18.0F;

  /**
   * Current x,y-translation
   */
  private float mScrollX = 0.0F;
  /**
   * In view pixels. When the scaled content is wider than the view, calculateBoundaries keeps
   * mScrollX between view width minus scaled width and 0; when it is narrower, between 0 and that
   * positive difference. The Y axis follows the same rule.
   */
  private float mScrollY = 0.0F;
  /**
   * Current scaling
   */
  private float mScale = 1.0F;
  /**
   * Pivot point for scaling
   */
  private float mScalePivotX = 0.0F;
  /**
   * Both pivot values are in view coordinates. calculateScaleTranslate shifts the scroll so the
   * content point under the pivot stays put while mScale changes.
   */
  private float mScalePivotY = 0.0F;
  /**
   * Scale prior to scaling
   */
  private float mPrevScale = 1.0F;
  /**
   * Flags for scaling
   */
  public boolean mScaling = false;
  /**
   * mScaleBegin asks the next calculateScaleTranslate to snapshot mPrevScale. mScaleEnd asks for
   * one final pivot pass, after which mScaling is cleared.
   */
  private boolean mScaleBegin = false;
  private boolean mScaleEnd = true;

  /**
   * Default and initial scale
   */
  private byte mInitialScale = SCALE_FIT_WIDTH;
  /**
   * True when initial scale updated
   */
  private boolean mInitialScaleUpdated = false;

  /**
   * Filled by calculateGeometryTransformations and read either as container view properties or as
   * canvas transforms in dispatchDraw.
   */
  private GeometryTransformations mGeomTransforms = null;

  /**
   * Flags for boundaries reached
   */
  private boolean mLeftBoundaryReached = false;
  /**
   * These flags are recomputed on each calculateBoundaries pass. updateScroll reads the values
   * from the previous pass to decide whether a move is allowed.
   */
  private boolean mTopBoundaryReached = false;
  private boolean mRightBoundaryReached = false;
  private boolean mBottomBoundaryReached = false;

  /**
   * True when the content container consumed the current touch. onScroll and onScale then leave
   * the view still.
   */
  private boolean mTouchHandledByContentLayout = false;
  /**
   * True from an ACTION_DOWN on a ProgressBar until ACTION_UP. Move events then go to the content,
   * and pans and pinches are ignored.
   */
  private boolean mInSeekable = false;
  /**
   * Set once a pan, pinch or fling actually moved the view. It stops the gesture from also
   * counting as a tap, and it triggers an onSettle at the gesture's end.
   */
  private boolean mTouchIsScrollingOrZooming = false;

  /**
   * Set by onScroll for finger pans. ScrollRunnable clears it after each step, so animated
   * scrolling does not count as a manual scroll.
   */
  private boolean mManualScrollStarted = false;
  /**
   * True while a ScrollRunnable or ZoomRunnable is animating. Taps, gesture-end settling and zoom
   * tool swipes wait until it clears.
   */
  private boolean mRunnableStarted = false;

  /**
   * Flags used on start
   */
  private boolean mShowRightPage = false;
  /**
   * One-shot requests consumed by calculateInitialScale, which scrolls to the requested page and
   * then clears the flag.
   */
  private boolean mShowLeftPage = false;
  private boolean mStartsWith2Pages = false;

  /**
   * Default is MAGAZINE, so the turn buttons can appear unless a host switches it to GALLERY.
   */
  private ZoomParentType mZoomParentType = ZoomParentType.MAGAZINE;

  /**
   * All three constructors finish with initialize, which adds the container and the two buttons as
   * the first three children.
   */
  public ZoomScrollView(Context context) {
    super(context);
    initialize();
  }

  public ZoomScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialize();
  }

  public ZoomScrollView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initialize();
  }

  /**
   * A content view declared in XML is added as child 3 after the container and the two page-turn
   * buttons added in initialize. It is moved into the container on first access.
   */
  public View getContentLayout() {
    // With no XML child and no setContentLayout call this returns null, and padding, margin and
    // fit code skip their content-dependent work.
    if (mContentLayout == null && getChildCount() > 3) {
      mContentLayout = getChildAt(3);
      removeView(mContentLayout);
      mContentLayoutContainer.addView(mContentLayout);
    }
    return mContentLayout;
  }

  public void setZoomParentType(ZoomParentType zoomParentType) {
    this.mZoomParentType = zoomParentType;
  }

  public boolean isInPortrait() {
    // A square view counts as portrait.
    return getWidth() <= getHeight();
  }

  public void onConfigurationChangedOccured(boolean configurationChanged) {
    this.mConfigurationChanged = configurationChanged;
  }

  public boolean isLeftPagePortrait(float x) {
    // Adds the scroll distance to the view x and compares the sum with one scaled view width, plus
    // the right-page compensation. Example at fit scale with width 800 and no compensation:
    // mScrollX 0 and x 300 gives 300 - 800 < 0, so left page; mScrollX -800 and x 300 gives 1100 -
    // 800 > 0, so right page.
    return Math.abs(mScrollX) + x + getScaleOnHeightCompensation(true) - getScaledWidth() < 0.0F;
  }

  public boolean isLeftPageLandscape(float x) {
    // Unlike the portrait test, no scroll offset is added; x is compared directly with half the
    // scaled width.
    return x < getScaledWidth() / 2.0F;
  }

  public void setIsLastPage(boolean isLastPage) {
    this.mIsLastPage = isLastPage;
  }

  public void setIsFirstPage(boolean isFirstPage) {
    this.mIsFirstPage = isFirstPage;
  }

  private void removeAnimationLayout() {
    // The field still points at the removed overlay. addZoomToolAnimatedLayout searches the
    // current children and inflates a new overlay when none is attached.
    if (mAnimatedLayout != null) {
      removeView(mAnimatedLayout);
      invalidate();
    }
  }

  private boolean isInZoomTool() {
    boolean isZoomTool = false;
    // Every listener is asked, with no early exit; one true answer is enough.
    for (ZoomScrollView.ZoomScrollViewListener listener : mListeners) {
      if (listener.isInZoomTool()) {
        isZoomTool = true;
      }
    }
    return isZoomTool;
  }

  public void closeZoomTool(final boolean setActiveScene, final boolean resetDx) {
    // The flag makes ZoomToolOnTouchListener ignore touches until the delayed reset below
    // finishes.
    mZoomToolIsClosing = true;
    removeAnimationLayout();
    for (ZoomScrollView.ZoomScrollViewListener listener : mListeners) {
      listener.onZoomToolClosed(setActiveScene);
    }
    // The normal touch listener comes back only once no listener still reports zoom tool mode
    // after the onZoomToolClosed callbacks.
    if (!isInZoomTool()) {
      setOnTouchListener(new TouchListener());
    }
    // getHandler is null when the view is detached, so this method needs an attached view.
    // rescale(false) clears the fitted flag and recomputes the initial fit, and resetDx first
    // moves the view back to the left edge.
    getHandler().postDelayed(new Runnable() {
      public void run() {
        if (resetDx) {
          mScrollX = 0.0F;
        }
        rescale(false);
        mZoomToolIsClosing = false;
      }
    }, 100L);
  }

  public void openZoomTool(int actionBarHeight, ZoomToolSceneMove jumpToScene) {
    mActionBarHeight = actionBarHeight;
    // The touch listener is swapped before the first scene zoom, so later swipes step through
    // scenes instead of panning.
    setOnTouchListener(new ZoomToolOnTouchListener());
    zoomToNextZoomScene(jumpToScene);
  }

  public void setContentLayout(View contentLayout) {
    if (mContentLayout != null) {
      // The old content leaves the container first, so the container holds at most one content
      // view through this method.
      mContentLayoutContainer.removeView(mContentLayout);
    }
    if (contentLayout == null) {
      mContentLayout = null;
    } else {
      mContentLayout = contentLayout;
      mContentLayoutContainer.addView(mContentLayout);
      // a fit worked out before the content was there is not kept
      mInitialScaleUpdated = false;
    }
  }

  public byte getInitialScale() {
    return mInitialScale;
  }

  public void setInitialScale(byte initialScale) {
    mInitialScale = initialScale;
  }

  public void setShowRightPage(boolean showRightPage) {
    // On Honeycomb and later this runs calculateInitialScale right away, which acts on the flag if
    // the view has been measured; on older versions the flag is read at the next draw.
    mShowRightPage = showRightPage;
    calculateAndApplyTransformations();
  }

  public void setShowLeftPage(boolean showLeftPage) {
    mShowLeftPage = showLeftPage;
    calculateAndApplyTransformations();
  }

  public void setZoomScenes(List<ZoomSceneObject> zoomScenes) {
    mZoomScenesList = zoomScenes;
  }

  public void setStartsWith2Pages(boolean startsWith2Pages) {
    mStartsWith2Pages = startsWith2Pages;
  }

  public float getZoomScale() {
    return mScale;
  }

  public boolean checkIsRightPage() {
    // Landscape always reports false. Portrait tests the view's horizontal centre.
    if (!isInPortrait()) {
      return false;
    }
    return !isLeftPagePortrait(getWidth() / 2);
  }

  public void addListener(ZoomScrollView.ZoomScrollViewListener listener) {
    mListeners.add(listener);
  }

  public void removeListener(ZoomScrollView.ZoomScrollViewListener listener) {
    mListeners.remove(listener);
  }

  public Rect getVisibleRectInContentCoordinates() {
    float[] padding = calculatePadding();
    // Adds the centring padding to the translation and divides by the scale. Size is the view size
    // divided by the scale. Example: padding 0, mScrollX -400, scale 2, view width 800 gives left
    // -200 and right 200.
    int left = (int) ((mScrollX + padding[0]) / mScale);
    int top = (int) ((mScrollY + padding[1]) / mScale);
    int right = (int) (getMeasuredWidth() / mScale) + left;
    int bottom = (int) (getMeasuredHeight() / mScale) + top;
    return new Rect(left, top, right, bottom);
  }

  public Rect getVisibleRectInViewCoordinates() {
    float[] padding = calculatePadding();
    // The int cast happens before negation, so the offset is truncated and then made positive.
    // Right and bottom reach 50 pixels past the view. Example: translation (-400, -100), padding
    // 0, view 800x600 gives (400, 100, 1250, 750).
    int left = (int) (mScrollX + padding[0]) * -1;
    int top = (int) (mScrollY + padding[1]) * -1;
    int right = left + getMeasuredWidth() + 50;
    int bottom = top + getMeasuredHeight() + 50;
    return new Rect(left, top, right, bottom);
  }

  public Rect getContentRectInViewCoordinates() {
    float[] padding = calculatePadding();
    int left = (int) (mScrollX + padding[0]);
    int top = (int) (mScrollY + padding[1]);
    // The centring padding is removed from both sides of the scaled container, so the rectangle
    // covers only the content itself.
    int right = (int) (mContentLayoutContainer.getMeasuredWidth() * mScale - padding[0] * 2.0F) + left;
    int bottom = (int) (mContentLayoutContainer.getMeasuredHeight() * mScale - padding[1] * 2.0F) + top;
    return new Rect(left, top, right, bottom);
  }

  public void rescale(boolean recursively) {
    // Recursive mode hands the current measured size to a ValueChangeRunnable whose callback runs
    // a plain rescale and returns true once both the measured width and height differ from those
    // stored values.
    if (recursively) {
      if (mRescaleRunnable != null) {
        mRescaleRunnable.stop();
        mRescaleRunnable = null;
      }
      // A detached view has no handler, so nothing is scheduled.
      if (getHandler() == null) {
        return;
      }
      mRescaleRunnable = new ValueChangeRunnable<>(getHandler(), new ValueChangeRunnable.ValueChangeCallback<Integer>() {
        public boolean valuesChanged(Integer... values) {
          if ((values[0] != getMeasuredWidth()) && (values[1] != getMeasuredHeight())) {
            rescale(false);
            return true;
          }
          return false;
        }
      }, new Integer[]{getMeasuredWidth(), getMeasuredHeight()});
      post(mRescaleRunnable);
    } else {
      // Clearing the flag makes the next calculateInitialScale recompute the fit from the current
      // sizes before the new transform is applied.
      mInitialScaleUpdated = false;
      calculateAndApplyTransformations();
      requestLayout();
    }
  }

  public void requestDrawRegion() {
    super.requestDrawRegion();
    // After the base class runs, the current visible rectangle and scale are pushed to a content
    // view that implements ZoomContentInterface.
    sendDrawRegion();
  }

  public float getScale() {
    return mScale;
  }

  public int getContentTopPadding() {
    if ((getContentLayout() != null) && (getContentLayout().getLayoutParams() != null)) {
      // The content's layout params must be MarginLayoutParams, or this cast throws. The margins
      // are the ones the SCALE_CENTER fit writes.
      return ((ViewGroup.MarginLayoutParams) getContentLayout().getLayoutParams()).topMargin;
    }
    return 0;
  }

  public int getContentLeftPadding() {
    if ((getContentLayout() != null) && (getContentLayout().getLayoutParams() != null)) {
      return ((ViewGroup.MarginLayoutParams) getContentLayout().getLayoutParams()).leftMargin;
    }
    return 0;
  }

  public float[] getPivotForRect(Rect rect, float scale, float x, float y, boolean overflow,
                                 ZoomRectCenter center) {
    // sx and sy offset the target so the rectangle is centred on one axis. Example: rect width 300
    // at mScale 1, target scale 2, view width 800 gives ceil((600 - 800) / 2 / 2 * 1) = -50, so
    // the pivot aims 50 current-scale pixels left of the rectangle.
    int sx = 0;
    int sy = 0;
    if (center != null) {
      switch (center) {
        case WIDTH:
          sx = (int) Math.ceil((rect.width() * (scale / mScale) - getWidth()) / 2.0F / scale * mScale);
          break;
        case HEIGHT:
          sy = (int) Math.ceil((rect.height() * (scale / mScale) - getHeight()) / 2.0F / scale * mScale);
          break;
      }
    }
    float dx;
    if (isInPortrait()) {
      if (!isLeftPagePortrait(x)) {
        // A right-hand rectangle sits one scaled page width further along. The exception is a
        // first page that does not start as a spread, where the page is shown alone and needs no
        // offset.
        int turnPageSpace = mIsFirstPage && !mStartsWith2Pages ? 0 : (int) getScaledWidth();
        dx = Math.abs(mScrollX) - (rect.left + sx + turnPageSpace);
        dx = dx + getScaleOnHeightCompensation(true);
      } else {
        dx = Math.abs(mScrollX) - (rect.left + sx + getLeftPadding());
      }
    } else if (!isLeftPageLandscape(x)) {
      dx = Math.abs(mScrollX) - (rect.left + sx + getScaledWidth() / 2.0F);
      dx = dx + getScaleOnHeightCompensation(true);
    } else {
      dx = Math.abs(mScrollX) - (rect.left + sx + getLeftPadding());
    }
    // dx is the gap, in current-scale pixels, between the scroll position and the rectangle's
    // page-adjusted left edge. Dividing by the scale change and multiplying by the target scale
    // turns it into a pivot for calculateScaleTranslate. Callers pass a scale different from
    // mScale; zoomToZoomScene skips this call when the two match.
    dx /= mContentLayoutContainer.getMeasuredWidth() * (mScale - scale);
    float psx = dx * mContentLayoutContainer.getMeasuredWidth() * scale;

    float dy = (Math.abs(mScrollY) - (rect.top + mContentLayout.getTop() * mScale + sy));
    dy /= mContentLayoutContainer.getMeasuredHeight() * (mScale - scale);
    float psy = dy * mContentLayoutContainer.getMeasuredHeight() * scale;

    // A positive scroll, meaning content pushed right of the view edge, always yields a
    // non-negative X pivot.
    return new float[]{mScrollX > 0.0F ? Math.abs(psx) : psx, psy};
  }

  protected void onFinishInflate() {
    super.onFinishInflate();
  }

  @SuppressLint({"NewApi"})
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    // Before Honeycomb only the fit is computed here, because dispatchDraw applies the transform
    // at draw time. Later versions set the container's view properties before children are laid
    // out.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      calculateInitialScale();
    } else {
      calculateAndApplyTransformations();
    }
    super.onLayout(changed, left, top, right, bottom);
  }

  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // Both specs are 0, which is UNSPECIFIED, so the container measures to its full natural size
    // whatever this view's bounds are. All the scale and boundary math relies on that size.
    mContentLayoutContainer.measure(0, 0);
  }

  protected void dispatchDraw(Canvas canvas) {
    // The canvas is scaled first and translated second, so the translation is in scaled units.
    // That is why calculateGeometryTransformations divides the scroll by mScale on these versions.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      calculateGeometryTransformations();
      canvas.save();
      canvas.scale(mGeomTransforms.getScale(), mGeomTransforms.getScale());
      canvas.translate(mGeomTransforms.getTranslateX(), mGeomTransforms.getTranslateY());
      mContentLayoutContainer.draw(canvas);
      canvas.restore();
    } else {
      super.dispatchDraw(canvas);
    }
  }

  public boolean onInterceptTouchEvent(MotionEvent event) {
    // Always intercepts, so children never get touches directly. TouchListener and the tap
    // handling pass converted copies to the container when the content should react.
    super.onInterceptTouchEvent(event);
    return true;
  }

  private void initialize() {
    // Child order matters: the container is index 0 and the buttons are 1 and 2, so content
    // inflated from XML after construction lands at index 3, where getContentLayout looks for it.
    setWillNotDraw(true);
    mListeners = new ArrayList<>();

    mContentLayoutContainer = new ZoomContentLinearLayout(getContext());
    ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    mContentLayoutContainer.setLayoutParams(params);
    mContentLayoutContainer.setBackgroundColor(Color.TRANSPARENT);
    addView(mContentLayoutContainer);

    // The two page-turn buttons float over the content, vertically centred 10 dp from each side
    // edge, and stay invisible until a blocked pan reveals one.
    mTurnWhileZoomedLeftButton = new ImageButton(getContext());
    mTurnWhileZoomedRightButton = new ImageButton(getContext());
    FrameLayout.LayoutParams leftButtonParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    leftButtonParam.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
    leftButtonParam.leftMargin = Util.convertDpToPx(getContext(), 10);
    FrameLayout.LayoutParams rightButtonParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    rightButtonParam.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
    rightButtonParam.rightMargin = Util.convertDpToPx(getContext(), 10);
    mTurnWhileZoomedLeftButton.setLayoutParams(leftButtonParam);
    mTurnWhileZoomedRightButton.setLayoutParams(rightButtonParam);
    mTurnWhileZoomedLeftButton.setVisibility(INVISIBLE);
    mTurnWhileZoomedRightButton.setVisibility(INVISIBLE);
    mTurnWhileZoomedLeftButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // The button hides itself before listeners turn the page, so it does not stay on screen
        // over the new page.
        v.setVisibility(View.INVISIBLE);
        for (ZoomScrollViewListener listener : mListeners) {
          listener.scrollToPreviousPage();
        }
      }
    });

    mTurnWhileZoomedRightButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        v.setVisibility(View.INVISIBLE);
        for (ZoomScrollViewListener listener : mListeners) {
          listener.scrollToNextPage();
        }
      }
    });

    mTurnWhileZoomedLeftButton.setBackgroundResource(R.drawable.page_turn_left_arrow);
    mTurnWhileZoomedRightButton.setBackgroundResource(R.drawable.page_turn_right_arrow);
    addView(mTurnWhileZoomedLeftButton);
    addView(mTurnWhileZoomedRightButton);

    mGeomTransforms = new GeometryTransformations();
    setOnTouchListener(new TouchListener());
    mGestureListener = new GestureListener();
    mGestureDetector = new GestureDetector(getContext(), mGestureListener);

    mZoomToolGestureListener = new ZoomToolGestureListener();
    mZoomToolGestureDetector = new GestureDetector(getContext(), mZoomToolGestureListener);
    // With long press off, a finger held still before it moves still produces onScroll events on
    // both detectors.
    mGestureDetector.setIsLongpressEnabled(false);
    mZoomToolGestureDetector.setIsLongpressEnabled(false);

    // TouchListener feeds this detector only events with two or more pointers.
    mScaleGestureDetector = new ScaleGestureDetector(getContext(), new SimpleScaleGestureListener());

    // On older versions DrawRunnable redraws and relayouts on a fixed interval so the canvas-based
    // transform keeps up.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      post(new DrawRunnable());
    }
  }

  private void calculateInitialScale() {
    // Once the fit is done, only a pending page request lets the method run again.
    if (mInitialScaleUpdated && !mShowRightPage && !mShowLeftPage) {
      return;
    }
    Log.d(LOG_TAG, String.format(Locale.US, "Old scale: %.1f - parent size: (%d, %d)", mScale, getMeasuredWidth(), getMeasuredHeight()));
    // While the view is unmeasured nothing happens, and the fitted flag stays clear, so a later
    // layout retries.
    if ((getMeasuredWidth() != 0) && (getMeasuredHeight() != 0)) {
      if (!mInitialScaleUpdated) {
        // The flag is set even without content; setContentLayout clears it again so the fit is
        // redone for new content.
        mInitialScaleUpdated = true;
        if (getContentLayout() != null) {
          if ((mInitialScale & SCALE_FIT_WIDTH) == SCALE_FIT_WIDTH) {
            if (getContentLayout().getMeasuredWidth() != 0) {
              mScale = ((float) getMeasuredWidth() / getContentLayout().getMeasuredWidth());
              // SCALE_FIT_WIDTH_STRICT holds the SCALE_FIT_WIDTH bit, so strict mode enters this
              // branch, and its extra bit skips the height cap. Example: view 800x1200 with
              // content 800x2000 gives 1.0, whose height of 2000 is over 1200, so the non-strict
              // scale drops to 0.6. mMinScale becomes the fitted value, so pinching cannot shrink
              // below the fit.
              if (((mInitialScale & SCALE_FIT_WIDTH_STRICT) != SCALE_FIT_WIDTH_STRICT) && ((mScale * getContentLayout().getMeasuredHeight()) > getMeasuredHeight())) {
                mScale = ((float) getMeasuredHeight() / getContentLayout().getMeasuredHeight());
              }
              mMinScale = mScale;
            }
          } else if ((mInitialScale & SCALE_FIT_HALF_WIDTH) == SCALE_FIT_HALF_WIDTH) {
            if (getContentLayout().getMeasuredWidth() != 0) {
              // The content width is halved, so one page of a spread fills the view. Example: view
              // 800 and content 1600 gives 800 / 800 = 1.0, capped by height as in the fit-width
              // branch.
              mScale = ((float) getMeasuredWidth() / (float) (getContentLayout().getMeasuredWidth() / 2.0));
              if ((mScale * getContentLayout().getMeasuredHeight()) > getMeasuredHeight()) {
                mScale = ((float) getMeasuredHeight() / getContentLayout().getMeasuredHeight());
              }
              mMinScale = mScale;
            }
          } else if (((mInitialScale & SCALE_FIT_HEIGHT) == SCALE_FIT_HEIGHT) && (getContentLayout().getMeasuredHeight() != 0)) {
            // Reached only when neither width bit is set. SCALE_DEFAULT matches no branch at all,
            // so the scale is left unchanged.
            mScale = ((float) getMeasuredHeight() / getContentLayout().getMeasuredHeight());
            mMinScale = mScale;
          }
          if ((mInitialScale & SCALE_CENTER) == SCALE_CENTER) {
            // Margins are written in unscaled units because the container scales them. Example:
            // view 800x1200, content 1600x1000, scale 0.5 gives px 0 and py 350, so the top and
            // bottom margins are 700.
            float px = (getMeasuredWidth() - getContentLayout().getMeasuredWidth() * mScale) / 2.0F;
            if (px < 0.0F) {
              px = 0.0F;
            }
            float py = (getMeasuredHeight() - getContentLayout().getMeasuredHeight() * mScale) / 2.0F;
            if (py < 0.0F) {
              py = 0.0F;
            }
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getContentLayout().getLayoutParams();
            params.leftMargin = ((int) (px / mScale));
            params.topMargin = ((int) (py / mScale));
            params.rightMargin = params.leftMargin;
            params.bottomMargin = params.topMargin;
          }
        }
      }

      Log.d(LOG_TAG, String.format(Locale.US, "New scale: %.1f - parent size: (%d, %d)", mScale, getMeasuredWidth(), getMeasuredHeight()));

      // A left-page request only resets vertical scroll and notifies listeners. A right-page
      // request takes priority over it.
      if (!mShowRightPage) {
        if (mShowLeftPage) {
          mShowLeftPage = false;
          updateScroll(mScrollX, 0);
          for (ZoomScrollViewListener listener : mListeners) {
            listener.onVisiblePageChanged(false);
          }
        }
      } else {
        mShowRightPage = false;
        // Asks to scroll by half the scaled container width, one page of a spread, so the right
        // half moves into view. updateScroll still applies its boundary rules to the request.
        updateScroll(mContentLayoutContainer.getMeasuredWidth() * mScale / 2.0F, 0.0F);
        for (ZoomScrollViewListener listener : mListeners) {
          listener.onVisiblePageChanged(true);
        }
      }

      // Reached after the first fit and after each page request, because the early return skips
      // every later call.
      for (ZoomScrollViewListener listener : mListeners) {
        listener.onSettle("first onSettle");
      }

      sendScaleChanged();
      calculateAndApplyTransformations();
      sendDrawRegion();
    }
  }

  private float[] calculatePadding() {
    float px = 0.0F;
    float py = 0.0F;
    if (getContentLayout() != null) {
      // Half of the scaled difference between container and content sizes, clamped at zero. This
      // is the content's centring margin in view pixels. Example: container 1700, content 1600,
      // scale 2 gives px 100.
      px = (mContentLayoutContainer.getMeasuredWidth() * mScale - getContentLayout().getMeasuredWidth() * mScale) / 2.0F;
      if (px < 0.0F) {
        px = 0.0F;
      }
      py = (mContentLayoutContainer.getMeasuredHeight() * mScale - getContentLayout().getMeasuredHeight() * mScale) / 2.0F;
      if (py < 0.0F) {
        py = 0.0F;
      }
    }
    return new float[]{px, py};
  }

  private void calculateScaleTranslate() {
    // Runs only while scaling or once after a scale ends. On that final pass both flags are
    // cleared, so later calls return at once.
    if ((!mScaling) && (!mScaleEnd)) {
      return;
    }
    if (mScaleEnd) {
      mScaling = (mScaleEnd = false);
    }
    // The first pass of a gesture snapshots the current scale, so the translation below starts
    // from zero change.
    if (mScaleBegin) {
      mScaleBegin = false;
      mPrevScale = mScale;
    }
    // The pivot's offset from the translation, divided by the old scale, is the unscaled content
    // point under the pivot.
    float lx = mScalePivotX - mScrollX;
    float ly = mScalePivotY - mScrollY;
    lx /= mPrevScale;
    ly /= mPrevScale;

    float rx = 0.0F;
    float ry = 0.0F;
    // Zero offsets are skipped, which also avoids dividing by a zero measured container size when
    // the pivot equals the scroll.
    if (lx != 0.0F) {
      rx = lx / mContentLayoutContainer.getMeasuredWidth();
    }
    if (ly != 0.0F) {
      ry = ly / mContentLayoutContainer.getMeasuredHeight();
    }
    float tx = 0.0F;
    float ty = 0.0F;
    if (rx != 0.0F) {
      tx = rx * (mContentLayoutContainer.getMeasuredWidth() * (mPrevScale - mScale));
    }
    if (ry != 0.0F) {
      ty = ry * (mContentLayoutContainer.getMeasuredHeight() * (mPrevScale - mScale));
    }
    // The shift equals the content offset times the scale change. Example: pivot 400, scroll 0,
    // scale 1 to 2 gives a shift of 400 * (1 - 2) = -400, and content point 400 then lands at 800
    // - 400 = 400, still under the pivot.
    mScrollX += tx;
    mScrollY += ty;

    mPrevScale = mScale;
  }

  private void calculateBoundaries() {
    // All four flags are cleared first, so each pass reports only the edges clamped this time.
    mLeftBoundaryReached = (mRightBoundaryReached = mTopBoundaryReached = mBottomBoundaryReached = false);

    // Narrow content is kept inside the view. If it is exactly as wide as the view, both left and
    // right flags can end up set.
    if (mContentLayoutContainer.getMeasuredWidth() * mScale <= getMeasuredWidth()) {
      if (mScrollX <= 0.0F) {
        mLeftBoundaryReached = true;
        mScrollX = 0.0F;
      }
      if (mScrollX + mContentLayoutContainer.getMeasuredWidth() * mScale >= getMeasuredWidth()) {
        mRightBoundaryReached = true;
        mScrollX = (getMeasuredWidth() - mContentLayoutContainer.getMeasuredWidth() * mScale);
      }
    } else if (mContentLayoutContainer.getMeasuredWidth() * mScale > getMeasuredWidth()) {
      // Wide content must cover the view, so at most one horizontal edge is flagged. Example:
      // container 1600, scale 1, view 800: scroll 20 becomes 0 with the left flag; scroll -900
      // leaves 700 visible, so it becomes -800 with the right flag.
      if (mScrollX >= 0.0F) {
        mLeftBoundaryReached = true;
        mScrollX = 0.0F;
      } else if (mScrollX + mContentLayoutContainer.getMeasuredWidth() * mScale <= getMeasuredWidth()) {
        mRightBoundaryReached = true;
        mScrollX = (getMeasuredWidth() - mContentLayoutContainer.getMeasuredWidth() * mScale);
      }
    }
    // The vertical clamp mirrors the horizontal one, with the top and bottom flags.
    if (mContentLayoutContainer.getMeasuredHeight() * mScale <= getMeasuredHeight()) {
      if (mScrollY <= 0.0F) {
        mTopBoundaryReached = true;
        mScrollY = 0.0F;
      }
      if (mScrollY + mContentLayoutContainer.getMeasuredHeight() * mScale >= getMeasuredHeight()) {
        mBottomBoundaryReached = true;
        mScrollY = (getMeasuredHeight() - mContentLayoutContainer.getMeasuredHeight() * mScale);
      }
    } else if (mContentLayoutContainer.getMeasuredHeight() * mScale > getMeasuredHeight()) {
      if (mScrollY >= 0.0F) {
        mTopBoundaryReached = true;
        mScrollY = 0.0F;
      } else if (mScrollY + mContentLayoutContainer.getMeasuredHeight() * mScale <= getMeasuredHeight()) {
        mBottomBoundaryReached = true;
        mScrollY = (getMeasuredHeight() - mContentLayoutContainer.getMeasuredHeight() * mScale);
      }
    }
  }

  private void calculateGeometryTransformations() {
    // Order matters: the fit may change mScale, the pivot pass needs that scale, and the clamp
    // must see the scroll after the pivot shift.
    calculateInitialScale();
    calculateScaleTranslate();
    calculateBoundaries();

    mGeomTransforms.setScale(mScale);
    // Pre-Honeycomb drawing scales the canvas before translating, so the scroll is divided by the
    // scale there.
    mGeomTransforms.setTranslateX(mScrollX / (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? mScale : 1.0F));
    mGeomTransforms.setTranslateY(mScrollY / (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? mScale : 1.0F));
  }

  @SuppressLint({"NewApi"})
  private void calculateAndApplyTransformations() {
    // These are the previous pass's flags, since they are recomputed below. The buttons are hidden
    // unless a horizontal edge was reached while zoomed past the fit; showing them happens only in
    // updateScroll.
    if ((!mLeftBoundaryReached && !mRightBoundaryReached) || mScale == mMinScale) {
      mTurnWhileZoomedLeftButton.setVisibility(INVISIBLE);
      mTurnWhileZoomedRightButton.setVisibility(INVISIBLE);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      calculateGeometryTransformations();
      mContentLayoutContainer.setX(mGeomTransforms.getTranslateX());
      mContentLayoutContainer.setY(mGeomTransforms.getTranslateY());
      // A top-left pivot makes the container grow from its corner, so mScrollX and mScrollY stay
      // the plain translation of that corner.
      mContentLayoutContainer.setPivotX(0.0F);
      mContentLayoutContainer.setPivotY(0.0F);
      mContentLayoutContainer.setScaleX(mGeomTransforms.getScale());
      mContentLayoutContainer.setScaleY(mGeomTransforms.getScale());
    } else {
      // Older versions apply the transform in dispatchDraw, so a redraw is enough.
      invalidate();
    }
  }

  private void scroll(float distanceX, float distanceY) {
    // Animated scrolling goes through the same onScroll path as a finger pan, which keeps
    // page-dominance tracking current. onScroll does not read its event arguments, so null is
    // acceptable.
    mGestureListener.onScroll(null, null, distanceX, distanceY);
  }

  public void scrollToRightPage(boolean right) {
    if (right) {
      // Requests a shift of one full view width. Listeners hear of the page change even if
      // updateScroll's boundary rules block the move.
      updateScroll(getMeasuredWidth(), 0.0F);
      for (ZoomScrollViewListener listener : mListeners) {
        listener.onVisiblePageChanged(true);
      }
    } else {
      updateScroll(-getMeasuredWidth(), 0.0F);
      for (ZoomScrollViewListener listener : mListeners) {
        listener.onVisiblePageChanged(false);
      }
    }
  }

  public void updateScroll(float dx, float dy) {
    // Distances follow GestureDetector's convention: a positive dx means the finger moved left, so
    // the translation decreases and the content moves left.
    float x = mScrollX - dx;
    float y = mScrollY - dy;

    // Narrow content moves only when it is pinned at exactly one edge and the move leads away from
    // that edge.
    if (mContentLayoutContainer.getMeasuredWidth() * mScale <= getMeasuredWidth()) {
      if (((mLeftBoundaryReached) && (x > mScrollX) && (!mRightBoundaryReached)) || ((mRightBoundaryReached) && (x < mScrollX) && (!mLeftBoundaryReached))) {
        mScrollX = x;
        mScalePivotX -= dx;
        mTouchIsScrollingOrZooming = true;
      } else {
        // At the fitted scale a blocked pan lets the parent intercept the gesture. When zoomed in,
        // it reveals the page-turn button for that edge instead.
        if (mScale == mMinScale) {
          requestDisallowInterceptTouchEvent(false);
        } else {
          showTurnWhileZoomButtons();
        }
      }
    } else if (((mLeftBoundaryReached) && (x < mScrollX)) || ((mRightBoundaryReached) && (x > mScrollX)) || ((!mLeftBoundaryReached) && (!mRightBoundaryReached))) {
      // Wide content moves when no edge is reached or when the move leads away from the reached
      // edge. Example: at the left edge with mScrollX 0, dx 10 gives -10, which is accepted; dx
      // -10 gives 10, which is refused. The pivot moves with the content, so a later pinch keeps
      // its anchor.
      mScrollX = x;
      mScalePivotX -= dx;
      mTouchIsScrollingOrZooming = true;
    } else {
      if (mScale == mMinScale) {
        requestDisallowInterceptTouchEvent(false);
      } else {
        showTurnWhileZoomButtons();
      }
    }

    if (mContentLayoutContainer.getMeasuredHeight() * mScale <= getMeasuredHeight()) {
      if (((mTopBoundaryReached) && (y > mScrollY) && (!mTopBoundaryReached)) || ((mBottomBoundaryReached) && (y < mScrollY) && (!mBottomBoundaryReached))) {
        mScrollY = y;
        mScalePivotY -= dy;
        mTouchIsScrollingOrZooming = true;
      }
    } else if (((mTopBoundaryReached) && (y < mScrollY)) || ((mBottomBoundaryReached) && (y > mScrollY)) || ((!mTopBoundaryReached) && (!mBottomBoundaryReached))) {
      // Vertical moves follow the same rule but never release the parent or show a button.
      mScrollY = y;
      mScalePivotY -= dy;
      mTouchIsScrollingOrZooming = true;
    }
  }

  private void showTurnWhileZoomButtons() {
    // When both edges are flagged the left edge wins. Each side stays hidden on the first or last
    // page, in zoom tool mode, and in a gallery parent.
    if (mLeftBoundaryReached || mRightBoundaryReached) {
      if (mLeftBoundaryReached) {
        mTurnWhileZoomedRightButton.setVisibility(INVISIBLE);
        if (mIsFirstPage || isInZoomTool() || mZoomParentType == ZoomParentType.GALLERY) {
          return;
        }
        mTurnWhileZoomedLeftButton.setVisibility(VISIBLE);
      } else {
        mTurnWhileZoomedLeftButton.setVisibility(INVISIBLE);
        if (mIsLastPage || isInZoomTool() || mZoomParentType == ZoomParentType.GALLERY) {
          return;
        }
        mTurnWhileZoomedRightButton.setVisibility(VISIBLE);
      }
    }
  }

  private boolean handleSingleTapOrGestureEnd(MotionEvent e) {
    // For a plain tap, which means no movement and no animation, the copy is sent to the container
    // twice. The first dispatch carries e's own action; the second is forced to ACTION_UP so the
    // content sees a completed press.
    mTouchHandledByContentLayout = false;
    MotionEvent ce = null;
    if (e != null) {
      ce = copyMotionEventForContent(e);
      if ((!mTouchIsScrollingOrZooming) && (!mRunnableStarted)) {
        mTouchHandledByContentLayout = mContentLayoutContainer.dispatchTouchEvent(ce);
        ce.setAction(MotionEvent.ACTION_UP);
        mContentLayoutContainer.dispatchTouchEvent(ce);
      }
    }
    // onSingleTapUp fires only when the content ignored the tap and nothing scrolled, zoomed or
    // animated.
    if ((!mTouchHandledByContentLayout) && (!mTouchIsScrollingOrZooming) && (!mRunnableStarted) && (!mManualScrollStarted)) {
      for (ZoomScrollViewListener listener : mListeners) {
        listener.onSingleTapUp(this);
      }
    }
    // Ends a pan or pinch. While a fling runs, settling is left to ScrollRunnable.onPostRun. A
    // null event, as onScaleEnd passes, skips the dispatch and does only this part.
    if ((mTouchIsScrollingOrZooming) && (!mRunnableStarted)) {
      mTouchIsScrollingOrZooming = false;
      for (ZoomScrollViewListener listener : mListeners) {
        listener.onSettle("onTouch ACTION_UP");
      }
      sendDrawRegion();
    }
    return mTouchHandledByContentLayout;
  }

  private View getChildAtCoordinates(ViewGroup viewGroup, int eventX, int eventY) {
    // Searches from the topmost child down. Groups are not tested against their own bounds; their
    // children are searched with the point shifted into the group's coordinates. Only leaf views
    // are returned, never a ViewGroup.
    for (int i = viewGroup.getChildCount() - 1; i >= 0; i--) {
      View child = viewGroup.getChildAt(i);
      if ((child instanceof ViewGroup)) {
        Rect rect = new Rect();
        child.getHitRect(rect);

        View descendant = getChildAtCoordinates((ViewGroup) child, eventX - rect.left, eventY - rect.top);
        if (descendant != null) {
          return descendant;
        }
      } else {
        Rect rect = new Rect();
        child.getHitRect(rect);
        if (rect.contains(eventX, eventY)) {
          return child;
        }
      }
    }
    return null;

  }

  public int[] getXYScaledCoords(int x, int y) {
    float accurateX = 0;
    // Gives coordinates within the tapped page at the current scale, not divided by it, matching
    // getZoomSceneRect. Example in portrait at fit with width 800 and mScrollX -800: a tap at x
    // 300 is on the right page and maps to 300 - (-800 + 800) = 300.
    if (isInPortrait()) {
      accurateX = isLeftPagePortrait(x) ? x - getLeftPadding() + Math.abs(mScrollX) : x - (mScrollX + getScaledWidth());
    } else {
      accurateX = isLeftPageLandscape(x) ? x + Math.abs(mScrollX) - getLeftPadding() : x + Math.abs(mScrollX) - getScaledWidth() / 2.0F;
    }

    // The top content margin is subtracted after the int cast, so Y is measured from the page top.
    float accurateY = y + Math.abs(mScrollY);
    return new int[]{(int) accurateX, (int) accurateY - (int) getTopPadding()};
  }

  public float getScaleForRectWidth(Rect rect) {
    // Works out to view width times mScale divided by the rectangle width: the scale at which the
    // rectangle fills the view width. Example: width 800, mScale 1, rect width 400 gives 2.0.
    return getScaledWidth() / rect.width() * mMinScale;
  }

  public float getScaleForRectHeight(Rect rect) {
    return getScaledHeight() / rect.height() * mMinScale;
  }

  private Rect getZoomSceneRect(ZoomSceneObject scene) {
    // Each edge is floored, so scene rectangles are whole pixels relative to their page.
    int x = (int) Math.floor(scene.getMagazineScene().getSceneX() * mScale);
    int y = (int) Math.floor(scene.getMagazineScene().getSceneY() * mScale);
    int width = (int) Math.floor(scene.getMagazineScene().getSceneWidth() * mScale);
    int height = (int) Math.floor(scene.getMagazineScene().getSceneHeight() * mScale);
    return new Rect(x, y, x + width, y + height);
  }

  private boolean checkIfZoomToolClicked(float x, float y) {
    // Always false before Honeycomb, so a double tap there never opens the zoom tool.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      return false;
    }

    // The first scene whose rectangle contains the point and whose page side matches the tapped
    // side wins. Its index is stored so USE_CURRENT_POSITION opens on it. A null scene list gives
    // false.
    int[] xy = getXYScaledCoords((int) x, (int) y);
    int eventX = xy[0];
    int eventY = xy[1];

    if (mZoomScenesList != null) {
      for (int i = 0; i < mZoomScenesList.size(); i++) {
        ZoomSceneObject scene = mZoomScenesList.get(i);
        Rect rect = getZoomSceneRect(scene);
        if (rect.contains(eventX, eventY)) {
          if (isInPortrait()) {
            if ((isLeftPagePortrait(x)) && (scene.getPage() == ZoomSceneObject.Page.LEFT)) {
              mCurrentZoomScene = i;
              return true;
            }
            if ((!isLeftPagePortrait(x)) && (scene.getPage() == ZoomSceneObject.Page.RIGHT)) {
              mCurrentZoomScene = i;
              return true;
            }
          } else {
            if ((isLeftPageLandscape(x)) && (scene.getPage() == ZoomSceneObject.Page.LEFT)) {
              mCurrentZoomScene = i;
              return true;
            }
            if ((!isLeftPageLandscape(x)) && (scene.getPage() == ZoomSceneObject.Page.RIGHT)) {
              mCurrentZoomScene = i;
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  public boolean zoomToZoomScene(float centerX, float centerY, ZoomSceneObject zoomScene) {
    // A null scene skips the scaling and returns false, leaving state unchanged.
    float newScale = mMinScale;
    boolean scaling = true;
    Rect rect = null;
    ZoomRectCenter zoomRectCenter = null;
    if (zoomScene != null) {
      rect = getZoomSceneRect(zoomScene);
    }
    if (rect != null) {
      // The smaller of the width and height fits keeps the whole scene visible. Example: view
      // 800x1200, mScale 1, scene 400x300 gives 2 for width and 4 for height, so newScale is 2 and
      // the scene is centred vertically.
      newScale = getScaleForRectWidth(rect);
      float heightScale = getScaleForRectHeight(rect);
      if (heightScale < newScale) {
        zoomRectCenter = ZoomRectCenter.WIDTH;
        newScale = heightScale;
      } else {
        zoomRectCenter = ZoomRectCenter.HEIGHT;
      }
      // A scene too big to fit at the fitted scale still zooms slightly, to 0.1 above mMinScale.
      if (newScale < mMinScale) {
        newScale = mMinScale + 0.1F;
      }
      // Both scales are floored to seven decimal places, so floats that agree that far count as
      // equal and the scene is scrolled to rather than zoomed.
      BigDecimal currentBigDecimalScale = new BigDecimal(mScale, MathContext.DECIMAL32).setScale(7, BigDecimal.ROUND_FLOOR);
      BigDecimal newBigDecimalScale = new BigDecimal(newScale, MathContext.DECIMAL32).setScale(7, BigDecimal.ROUND_FLOOR);
      if (currentBigDecimalScale.compareTo(newBigDecimalScale) == 0) {
        scaling = false;
      } else {
        // Only a real scale change computes pivots, which keeps the scale difference in
        // getPivotForRect non-zero.
        float[] pivots = getPivotForRect(rect, newScale, centerX, centerY, false, zoomRectCenter);
        mScalePivotX = pivots[0];
        mScalePivotY = pivots[1];
      }
      // The overlay is placed on both the zoom path and the scroll-only path.
      addZoomToolAnimatedLayout(zoomScene, newScale, zoomRectCenter);
    }
    if (zoomScene != null) {
      // Scale already matches the scene: only scroll to it
      if (!scaling) {
        // Scroll-only path: the target is the scene's edge plus the page offset, then centred on
        // the axis that has room. Example: top 900, scene height 300, view height 1200 gives a
        // centre at 1050, which is 600 or more, so the target is 450.
        int transitionX;
        int transitionY;
        if (isInPortrait()) {
          if (isLeftPagePortrait(centerX)) {
            transitionX = (int) (getLeftPadding() + rect.left);
          } else {
            transitionX = (int) (getScaledWidth() + rect.left);
          }
        } else {
          if (isLeftPageLandscape(centerX)) {
            transitionX = (int) (getLeftPadding() + rect.left);
          } else {
            transitionX = (int) (getScaledWidth() / 2.0F + rect.left);
          }
        }
        transitionY = (int) (getTopPadding() + rect.top);
        // zoomRectCenter is always set here, because a non-null scene always yields a rectangle
        // above.
        switch (zoomRectCenter) {
          case WIDTH:
            int centerXScroll = (transitionX + rect.width() / 2);
            if (centerXScroll < getWidth() / 2) {
              transitionX = 0;
            } else {
              transitionX = centerXScroll - getWidth() / 2;
            }
            break;
          case HEIGHT:
            int centerYScroll = (transitionY + rect.height() / 2);
            if (centerYScroll < getHeight() / 2) {
              transitionY = 0;
            } else {
              transitionY = centerYScroll - getHeight() / 2;
            }
        }
        // ScrollRunnable animates from the current scroll toward this target through updateScroll,
        // so boundary clamps still apply.
        mRunnableStarted = true;
        mScrollRunnable = new ScrollRunnable(transitionX, transitionY);
        post(mScrollRunnable);
      } else {
        // The begin flags make the first transform pass snapshot the old scale. ZoomRunnable then
        // moves mScale each frame, and calculateScaleTranslate keeps the pivot fixed.
        mScaleBegin = true;
        mScaling = true;
        calculateAndApplyTransformations();
        mRunnableStarted = true;
        mZoomRunnable = new ZoomRunnable(mScale, newScale);
        post(mZoomRunnable);
      }
      // Listeners hear the scene's display text on both paths, even before the animation finishes.
      for (ZoomScrollViewListener listener : mListeners) {
        listener.onZoomToolSceneChanged(zoomScene.getZoomToolSceneDisplayText());
      }
      return true;
    } else {
      return false;
    }
  }

  private void addZoomToolAnimatedLayout(ZoomSceneObject zoomScene, float newScale, ZoomRectCenter zoomRectCenter) {

    Rect zoomSceneRect = getZoomSceneRect(zoomScene);

    // Multiplying by mMinScale / mScale maps current-scale pixels back to fit-scale pixels.
    // Example: mScale 2, mMinScale 1, left 400 gives 200.
    int sceneLeft = (int) Math.floor(zoomSceneRect.left * (mMinScale / mScale));
    int sceneTop = (int) Math.floor(zoomSceneRect.top * (mMinScale / mScale));
    int sceneRight = (int) Math.floor(zoomSceneRect.right * (mMinScale / mScale));
    int sceneBottom = (int) Math.floor(zoomSceneRect.bottom * (mMinScale / mScale));
    int topPadding = (int) Math.floor(getTopPadding() * (mMinScale / mScale));
    int leftPadding = (int) Math.floor(getLeftPadding() * (mMinScale / mScale));
    // The content area is the view minus twice the fit-scale margins, halved in landscape so it
    // covers one page of the spread.
    int contentHeight = (int) Math.floor(getHeight() - 2 * topPadding);
    int contentWidth = (int) Math.floor(getWidth() - 2 * leftPadding);
    contentWidth = (int) Math.floor(contentWidth / (isInPortrait() ? 1 : 2));

    Rect sceneRect = new Rect(sceneLeft, sceneTop, sceneRight, sceneBottom);

    // Fit-scale sizes are multiplied by newScale / mMinScale to get sizes at the target zoom.
    int menuHeight = (int) Math.floor(sceneRect.height() * (newScale / mMinScale));
    int menuWidth = (int) Math.floor(sceneRect.width() * (newScale / mMinScale));
    float scaledContentHeight = (contentHeight - (sceneRect.bottom - mActionBarHeight) + topPadding) * (newScale / mMinScale);
    float scaledContentTop = (sceneRect.top + topPadding) * (newScale / mMinScale);
    float scaledContentLeft = (sceneRect.left + leftPadding) * (newScale / mMinScale);
    float scaledContentRight = (contentWidth - sceneRect.right + leftPadding) * (newScale / mMinScale);

    // These values measure, at the target scale, the content below, above, left and right of the
    // scene plus half the scene's size. The bottom measure also includes mActionBarHeight.
    scaledContentHeight = scaledContentHeight + (menuHeight / 2);
    scaledContentTop = scaledContentTop + (menuHeight / 2);
    scaledContentLeft = scaledContentLeft + (menuWidth / 2);
    scaledContentRight = scaledContentRight + (menuWidth / 2);

    // Only the centred axis is tested. A measure of at most half the view means centring would
    // reach past that content edge.
    boolean menuNearTop = scaledContentHeight <= getHeight() / 2 && zoomRectCenter == ZoomRectCenter.HEIGHT;
    boolean menuNearBottom = scaledContentTop <= getHeight() / 2 && zoomRectCenter == ZoomRectCenter.HEIGHT;
    boolean menuNearStart = scaledContentLeft <= getWidth() / 2 && zoomRectCenter == ZoomRectCenter.WIDTH;
    boolean menuNearEnd = scaledContentRight <= getWidth() / 2 && zoomRectCenter == ZoomRectCenter.WIDTH;

    float parentTopPadding = 0.0F;
    float parentStartPadding = 0.0F;

    // Only the first matching case sets an offset, the shortfall against half the view. Example:
    // view height 1200 and a bottom measure of 500 give a top offset of 100.
    if (menuNearTop) {
      parentTopPadding = getHeight() / 2 - scaledContentHeight;
    } else if (menuNearBottom) {
      parentTopPadding = scaledContentTop - getHeight() / 2;
    } else if (menuNearStart && ((zoomScene.getPage() == ZoomSceneObject.Page.RIGHT
      && mIsFirstPage && isInPortrait() && !mStartsWith2Pages)
      || zoomScene.getPage() == ZoomSceneObject.Page.LEFT)) {
      // Horizontal offsets apply only on the matching page side and include the right-page
      // letterbox compensation.
      parentStartPadding = scaledContentLeft - getWidth() / 2
          + (getScaleOnHeightCompensation(zoomScene.getPage() == ZoomSceneObject.Page.RIGHT));
    } else if (menuNearEnd && ((zoomScene.getPage() == ZoomSceneObject.Page.LEFT
      && mIsLastPage) || zoomScene.getPage() == ZoomSceneObject.Page.RIGHT)) {
      parentStartPadding = getWidth() / 2 - scaledContentRight
          + (getScaleOnHeightCompensation(zoomScene.getPage() == ZoomSceneObject.Page.RIGHT));
    }

    // An overlay already attached is reused; otherwise a new one is inflated and added on top of
    // the other children.
    boolean zoomToolLayoutCreated = true;
    for (int i = 0; i < getChildCount(); i++) {
      if (getChildAt(i) instanceof ZoomToolAnimatedLayout) {
        mAnimatedLayout = (ZoomToolAnimatedLayout) this.getChildAt(i);
        zoomToolLayoutCreated = false;
        break;
      }
    }
    if (zoomToolLayoutCreated) {
      mAnimatedLayout = (ZoomToolAnimatedLayout) LayoutInflater.from(getContext()).inflate(R.layout.zoom_tool_animation_container_layout, null);
      addView(mAnimatedLayout);
    }
    if (mAnimatedLayout != null) {
      mAnimatedLayout.invalidate();
      // The overlay is given the scene's size at the target scale, the two offsets and the action
      // bar height.
      mAnimatedLayout.startAnimation(
        zoomSceneRect.width() / mScale * newScale,
        zoomSceneRect.height() / mScale * newScale,
        parentTopPadding,
        parentStartPadding,
        mActionBarHeight);
    }
  }

  public void zoomToNextZoomScene(ZoomToolSceneMove zoomToolSceneMove) {
    // An empty scene list closes the tool at once, keeping the scene active.
    if (mZoomScenesList != null && mZoomScenesList.size() == 0) {
      closeZoomTool(true, false);
      return;
    }

    switch (zoomToolSceneMove) {
      case MOVE_NEXT:
        // Past the last scene: a right-page scene on a non-last page asks listeners for the next
        // page without closing the tool here. A left-page scene closes the tool and resets
        // horizontal scroll; otherwise the tool closes and the scroll is kept.
        if (mCurrentZoomScene == mZoomScenesList.size() - 1) {
          if (!mIsLastPage && mZoomScenesList.get(mCurrentZoomScene).getPage() == ZoomSceneObject.Page.RIGHT) {
            for (ZoomScrollViewListener listener : mListeners) {
              listener.scrollToNextPage();
            }
          } else if (!mIsLastPage && mZoomScenesList.get(mCurrentZoomScene).getPage() == ZoomSceneObject.Page.LEFT) {
            closeZoomTool(true, true);
          } else {
            closeZoomTool(true, false);
          }
          return;
        }
        mCurrentZoomScene++;
        break;
      case MOVE_PREVIOUS:
        // Before the first scene: a left-page scene on a non-first page asks for the previous
        // page. A right-page scene on a non-last page returns to the left edge and closes the
        // tool; otherwise it just closes.
        if (mCurrentZoomScene == 0) {
          if (!mIsFirstPage && mZoomScenesList.get(mCurrentZoomScene).getPage() == ZoomSceneObject.Page.LEFT) {
            for (ZoomScrollViewListener listener : mListeners) {
              listener.scrollToPreviousPage();
            }
          } else if (!mIsLastPage && mZoomScenesList.get(mCurrentZoomScene).getPage() == ZoomSceneObject.Page.RIGHT) {
            mScrollX = 0;
            closeZoomTool(true, true);
          } else {
            closeZoomTool(true, false);
          }
          return;
        }
        mCurrentZoomScene--;
        break;
      // Jumping to either end never leaves the current page.
      case USE_LAST_POSITION:
        mCurrentZoomScene = mZoomScenesList.size() - 1;
        break;
      case USE_FIRST_POSITION:
        mCurrentZoomScene = 0;
        break;
    }
    ZoomSceneObject zoomScene = mZoomScenesList.get(mCurrentZoomScene);
    float x;
    if (isInPortrait()) {
      if (zoomScene.getPage() == ZoomSceneObject.Page.RIGHT) {
        // Builds a tap point in view coordinates inside the scene so zoomToZoomScene judges the
        // right page side. In portrait the right page is offset by one scaled view width, and both
        // sides add the scroll.
        x = getScaledWidth() + (zoomScene.getMagazineScene().getSceneX() * mScale + ZOOM_TOOL_CLICK_PADDING) + mScrollX;
      } else {
        x = zoomScene.getMagazineScene().getSceneX() * mScale + ZOOM_TOOL_CLICK_PADDING + mScrollX;
      }
    } else if (zoomScene.getPage() != ZoomSceneObject.Page.RIGHT) {
      // In landscape the scroll is not added; the right page is offset by half the scaled width.
      x = zoomScene.getMagazineScene().getSceneX() * mScale + ZOOM_TOOL_CLICK_PADDING;
    } else {
      x = getScaledWidth() / 2 + (zoomScene.getMagazineScene().getSceneX() * mScale + ZOOM_TOOL_CLICK_PADDING);
    }
    // The vertical point never includes the scroll.
    float y = zoomScene.getMagazineScene().getSceneY() * mScale + ZOOM_TOOL_CLICK_PADDING;
    zoomToZoomScene(x, y, zoomScene);
  }

  private float getScaledWidth() {
    // Equals the view width at the fit scale and grows with zoom; at twice the fit it is double.
    // Portrait code treats it as the left page's extent, and landscape code halves it.
    return getWidth() * (mScale / mMinScale);
  }

  private float getScaleOnHeightCompensation(boolean isRightPage) {
    // Left-page requests always get zero.
    float compensation = 0;
    if (!isRightPage) {
      return compensation;
    }
    float height = mContentLayout.getMeasuredHeight();
    float width = mContentLayout.getMeasuredWidth() / (isInPortrait() ? 2 : 1);
    // Applies only when the height limits the fit, which leaves empty space beside the content. In
    // portrait, half of the content's width is compared, one page of it.
    if (getHeight() / height < getWidth() / width) {
      // The empty width at fit scale, multiplied by the zoom ratio. Example in landscape: view
      // 1000x600, content 1600x1200 with left 0, mMinScale 0.5 gives 600 / 1200 < 1000 / 1600, so
      // 1000 - 800 = 200, which is 400 at mScale 1.
      float newWidth = getWidth() - (mContentLayout.getMeasuredWidth() + 2 * mContentLayout.getLeft()) * mMinScale / (isInPortrait() ? 2 : 1);
      compensation = (mScale / mMinScale) * newWidth;
    }
    return compensation;
  }

  private float getScaledHeight() {
    return getHeight() * (mScale / mMinScale);
  }

  private float getLeftPadding() {
    // The content's left margin at the current scale, floored to whole pixels. getTopPadding does
    // the same with the top margin.
    return (int) Math.floor(mContentLayout.getLeft() * mScale);
  }

  private float getTopPadding() {
    return (int) Math.floor(mContentLayout.getTop() * mScale);
  }

  private void sendDrawRegion() {
    try {
      // Exceptions from the content are logged, not rethrown, so a failing content view does not
      // stop the touch or animation code that calls this.
      if ((getContentLayout() instanceof ZoomContentInterface)) {
        ((ZoomContentInterface) getContentLayout()).drawRegion(getVisibleRectInViewCoordinates(), mScale);
      }
    } catch (Exception e) {
      Log.e(LOG_TAG, e.getMessage());
    }
  }

  private void sendScaleChanged() {
    try {
      if ((getContentLayout() instanceof ZoomContentInterface)) {
        ((ZoomContentInterface) getContentLayout()).onScaleChanged(mScale);
      }
    } catch (Exception e) {
      Log.e(LOG_TAG, e.getMessage());
    }
  }

  private MotionEvent copyMotionEventForContent(MotionEvent e) {
    // Applies the inverse of the container transform: subtract the translation, then divide by the
    // scale. Example: mScrollX -400, scale 2, x 100 gives (100 + 400) / 2 = 250 in content
    // coordinates.
    MotionEvent ce = MotionEvent.obtain(e);
    float cex = ce.getX();
    float cey = ce.getY();
    cex -= mScrollX;
    cey -= mScrollY;
    cex /= mScale;
    cey /= mScale;
    ce.setLocation(cex, cey);
    return ce;
  }

  private class DrawRunnable
    implements Runnable {
    private DrawRunnable() {
    }

    public void run() {
      // invalidate drives the canvas transform in dispatchDraw; requestLayout lets onLayout
      // refresh the fit.
      invalidate();
      requestLayout();
      // Reposts itself every 40 ms with no stop condition.
      postDelayed(this, 40L);
    }
  }

  private class GeometryTransformations {
    /**
     * A plain holder for the last computed transform. Its mScale shadows the outer field and is
     * written only by calculateGeometryTransformations.
     */
    private float mScale = 1.0F;
    private float mTranslateX = 0.0F;
    private float mTranslateY = 0.0F;

    public GeometryTransformations() {
    }

    public float getScale() {
      return mScale;
    }

    public void setScale(float scale) {
      mScale = scale;
    }

    public float getTranslateX() {
      return mTranslateX;
    }

    public void setTranslateX(float translateX) {
      mTranslateX = translateX;
    }

    public float getTranslateY() {
      return mTranslateY;
    }

    public void setTranslateY(float translateY) {
      mTranslateY = translateY;
    }
  }

  private class GestureListener extends GestureDetector.SimpleOnGestureListener {
    /**
     * Captured when initialize creates this listener, after the outer field initializers have run,
     * so it holds the final mMaxScale.
     */
    private final float mDoubleTapScale = mMaxScale;
    /**
     * Reset to mMinScale on each double-tap event, so it follows any fit computed after
     * construction.
     */
    private float mOrigScale = mMinScale;

    /**
     * These flags make listeners hear only when dominance or single-page visibility actually
     * changes, not on every scroll event.
     */
    private boolean mRightPageDominant = false;
    private boolean mLeftPageDominant = false;
    private boolean mRightPageOnlyVisible = false;
    private boolean mLeftPageOnlyVisible = false;

    private GestureListener() {
    }

    public boolean onDoubleTap(MotionEvent e) {
      return false;
    }

    public boolean onDoubleTapEvent(MotionEvent e) {
      // DOWN anchors the zoom at the finger; UP decides the target and starts ZoomRunnable.
      mOrigScale = mMinScale;
      switch (e.getAction()) {
        case MotionEvent.ACTION_DOWN:
          if (mZoomRunnable != null)
            mZoomRunnable.stop();
          // Any running zoom animation is stopped first so its frames do not fight the new pivot.
          mScalePivotX = e.getX();
          mScalePivotY = e.getY();
          mScaleBegin = true;
          mScaling = true;
          calculateAndApplyTransformations();
          Log.i(LOG_TAG, String.format(Locale.US, "onDoubleTap ACTION_DOWN"));
          break;
        case MotionEvent.ACTION_UP:
          MotionEvent ce = copyMotionEventForContent(e);
          Log.i(LOG_TAG, String.format(Locale.US, "onDoubleTap (%.1f, %.1f), %.1f", mScalePivotX, mScalePivotY, mScale));
          // Within 0.1 of the fit the tap zooms to the maximum; otherwise it returns to the fit.
          // Example: fit 0.5 and scale 0.55 zooms in; scale 2 zooms back to 0.5.
          float newScale = (mScale > mOrigScale - 0.1F) && (mScale < mOrigScale + 0.1F) ? mDoubleTapScale : mOrigScale;
          // A tap on a zoom scene opens the zoom tool instead of zooming. The listener calls are
          // posted so they run after this touch event is finished.
          boolean zoomToolClicked = checkIfZoomToolClicked(e.getX(), e.getY());
          if (zoomToolClicked) {
            getHandler().post(new Runnable() {
              public void run() {
                for (ZoomScrollViewListener listener : mListeners) {
                  listener.openZoomTool(ZoomToolSceneMove.USE_CURRENT_POSITION);
                }
              }
            });
            return true;
          }

          Rect rect = null;
          // The hit view's parent is expected to be a PageView; when it is not, the cast throws,
          // the exception is logged and rect stays null, so a plain zoom follows.
          View v = getChildAtCoordinates(mContentLayoutContainer, (int) ce.getX(), (int) ce.getY());
          if (v != null) {
            try {
              int[] xy = getXYScaledCoords((int) e.getX(), (int) e.getY());
              rect = ((PageView) v.getParent()).getSmartZoomRect(xy[0], xy[1]);
            } catch (Exception ex) {
              Log.d(LOG_TAG, ex.toString());
            }
          }

          // A smart rectangle only changes a zoom-in. Its scale fits the rectangle's width and is
          // raised to just above the fit if it would fall below.
          if ((rect != null) && (newScale == mDoubleTapScale)) {
            newScale = getScaleForRectWidth(rect);
            if (newScale < mOrigScale) {
              newScale = mOrigScale + 0.1F;
            }
            float[] pivots = getPivotForRect(rect, newScale, e.getX(), e.getY(), true, ZoomRectCenter.WIDTH);
            // Only the X pivot is replaced; the Y pivot stays where the finger went down.
            mScalePivotX = pivots[0];
          }
          // Marking the animation as running stops the rest of the double tap from being handled
          // as a tap or a settle.
          mRunnableStarted = true;
          mZoomRunnable = new ZoomRunnable(mScale, newScale);
          post(mZoomRunnable);
      }
      return true;
    }

    public boolean onSingleTapConfirmed(MotionEvent e) {
      // Content hits are tested in content coordinates, and button hits in this view's
      // coordinates, where the turn buttons sit above the container.
      MotionEvent ce = copyMotionEventForContent(e);
      View v = getChildAtCoordinates(mContentLayoutContainer, (int) ce.getX(), (int) ce.getY());
      View vButton = getChildAtCoordinates(ZoomScrollView.this, (int) e.getX(), (int) e.getY());
      // A visible page-turn button takes the tap. Hidden buttons fail the visibility check, so the
      // tap goes on to the content.
      if (vButton != null && vButton instanceof ImageButton && vButton.getVisibility() == VISIBLE) {
        mTouchHandledByContentLayout = ((ImageButton) vButton).performClick();
      } else if (!(v instanceof ProgressBar)) {
        // Taps on a ProgressBar are not sent again, because TouchListener already forwarded them
        // in seek mode.
        mTouchHandledByContentLayout = false;
        handleSingleTapOrGestureEnd(e);
      }
      return mTouchHandledByContentLayout;
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      // A factor of 1 leaves the velocity unchanged.
      float velocityFactor = 1.0F;

      float x1 = velocityX / velocityFactor;
      float y1 = velocityY / velocityFactor;

      if ((e1 == null) || (e2 == null)) {
        return false;
      }
      Log.i(LOG_TAG, String.format(Locale.US, "onFling velocity (%.1f, %.1f), (%.1f, %.1f), %.1f, %.1f", e1.getX(), e1.getY(), e2.getX(), e2.getY(), x1, y1));
      if (mScrollRunnable != null) {
        mScrollRunnable.stop();
      }

      // The bounds are unlimited, so the fling is stopped only by calculateBoundaries clamping the
      // scroll. Only the differences between Scroller positions are used, so starting at the
      // finger position has no effect on the distance.
      mScrollRunnable = new ScrollRunnable((int) e2.getX(), (int) e2.getY(), (int) x1, (int) y1, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
      post(mScrollRunnable);
      mRunnableStarted = true;
      mTouchIsScrollingOrZooming = true;
      return true;
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      // Pans are ignored while the content owns the touch or a seek is in progress, but the
      // transform is still reapplied below.
      if ((!mTouchHandledByContentLayout) && (!mInSeekable)) {
        mManualScrollStarted = true;

        // The centre of the scaled container in view coordinates. Left of the view centre means
        // the right page dominates.
        float rectCenterX = mScrollX + mContentLayoutContainer.getMeasuredWidth() * mScale / 2.0F;
        if (rectCenterX < getMeasuredWidth() / 2) {
          if (!mRightPageDominant) {
            mRightPageDominant = true;
            mLeftPageDominant = false;
            dominantPageChanged();
          }
        } else if (!mLeftPageDominant) {
          mRightPageDominant = false;
          mLeftPageDominant = true;
          dominantPageChanged();
        }

        // Only the outer eighths count as one page alone. Example: view width 800 gives right only
        // below 100 and left only above 700.
        if (rectCenterX < getMeasuredWidth() / 8.0D) {
          if (!mRightPageOnlyVisible) {
            mRightPageOnlyVisible = true;
            mLeftPageOnlyVisible = false;
            visiblePageChanged();
          }
        } else if ((rectCenterX > getMeasuredWidth() * 0.875D) && (!mLeftPageOnlyVisible)) {
          mRightPageOnlyVisible = false;
          mLeftPageOnlyVisible = true;
          visiblePageChanged();
        }

        // Dominance is judged from the scroll before this move.
        updateScroll(distanceX, distanceY);
      }
      // Runs even when the pan was ignored, so pending scale passes and boundary clamps still
      // happen.
      calculateAndApplyTransformations();
      return true;
    }

    private void dominantPageChanged() {
      for (ZoomScrollViewListener listener : mListeners) {
        listener.onDominantPageChanged(mRightPageDominant);
      }
    }

    private void visiblePageChanged() {
      for (ZoomScrollViewListener listener : mListeners) {
        listener.onVisiblePageChanged(mRightPageOnlyVisible);
      }
    }
  }

  private class ScrollRunnable implements Runnable {
    /**
     * mDistanceX and mDistanceY hold the Scroller's previous position between frames. During a
     * frame they briefly hold the delta.
     */
    private Scroller mScroller = null;

    private float mDistanceX = 0.0F;

    private float mDistanceY = 0.0F;

    private boolean mStop = false;

    public ScrollRunnable(int targetX, int targetY) {
      // Path to a target: starts at the current scroll and moves by |scroll| minus target over 300
      // ms. Example: scroll 0 and target 450 give -450, so if updateScroll accepts each step the
      // content moves 450 pixels left.
      mScroller = new Scroller(getContext());

      int dx = (int) (Math.abs(mScrollX) - targetX);
      int dy = (int) (Math.abs(mScrollY) - targetY);
      mScroller.startScroll((int) mScrollX, (int) mScrollY, dx, dy, 300);

      mDistanceX = mScroller.getStartX();
      mDistanceY = mScroller.getStartY();
      Log.i(LOG_TAG, String.format(Locale.US, "onScroll: scroll runnable start distance (%.1f, %.1f)", mDistanceX, mDistanceY));
    }

    public ScrollRunnable(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY) {
      mScroller = new Scroller(getContext());
      // Fling path: the Scroller works out deceleration from the velocity within the given bounds.
      mScroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
      mDistanceX = mScroller.getStartX();
      mDistanceY = mScroller.getStartY();
      Log.i(LOG_TAG, String.format(Locale.US, "onFling: scroll runnable start distance (%.1f, %.1f)", mDistanceX, mDistanceY));
    }

    public void run() {
      // Finishing or being stopped always ends in onPostRun, which clears the animation flags and
      // settles.
      if ((mScroller.isFinished()) || (mStop)) {
        onPostRun();
        return;
      }
      mScroller.computeScrollOffset();
      // Previous position minus current position is fed to scroll as a distance. updateScroll
      // subtracts it, so the view moves exactly as the Scroller does.
      mDistanceX -= mScroller.getCurrX();
      mDistanceY -= mScroller.getCurrY();

      Log.i(LOG_TAG, String.format(Locale.US, "Scroll runnable distance (%.1f, %.1f)", mDistanceX, mDistanceY));

      if (mStop) {
        onPostRun();
        return;
      }
      scroll(mDistanceX, mDistanceY);
      // Cleared after each step because onScroll sets it, so animated steps are not counted as a
      // finger pan.
      mManualScrollStarted = false;

      // The current position becomes the reference for the next frame's delta.
      mDistanceX = mScroller.getCurrX();
      mDistanceY = mScroller.getCurrY();

      Log.i(LOG_TAG, String.format(Locale.US, "Scroll runnable current positon (%.1f, %.1f)", mDistanceX, mDistanceY));

      if (mStop) {
        onPostRun();
        return;
      }
      // Reposts itself for the next frame until the Scroller is finished or stop is called.
      post(this);
    }

    public void stop() {
      mStop = true;
    }

    private void onPostRun() {
      // Clears both flags before settling so taps and zoom tool swipes work again, then pushes the
      // final visible region.
      mTouchIsScrollingOrZooming = false;
      mRunnableStarted = false;
      for (ZoomScrollViewListener listener : mListeners) {
        listener.onSettle("ScrollRunnable finished");
      }
      sendDrawRegion();
    }
  }

  private class ZoomToolGestureListener extends GestureDetector.SimpleOnGestureListener {
    /**
     * Only the double tap acts; it closes the tool and resets horizontal scroll. Swipes are
     * measured separately in ZoomToolOnTouchListener.
     */
    @Override
    public boolean onDown(MotionEvent e) {
      return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
      // The double tap is consumed even outside zoom tool mode, where nothing happens.
      if (isInZoomTool()) {
        closeZoomTool(true, true);
      }
      return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
      return false;
    }
  }

  /**
   * Implementation of {@link View.OnTouchListener} for normal view work
   * including pan, zoom, touch handling, etc.
   */
  private class TouchListener implements View.OnTouchListener {

    /**
     * Every event is consumed. Both detectors are fed first, the content-hit view is found in
     * content coordinates, and the transform is reapplied at the end.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      //When in Zoom Tool mode, all touch events are transmitted to the ZoomToolOnTouchListener
      if (isInZoomTool()) {
        // On entering zoom tool mode the listener is replaced and this same event is forwarded, so
        // the gesture's current event is not lost.
        requestDisallowInterceptTouchEvent(true);
        View.OnTouchListener activeListener = new ZoomToolOnTouchListener();
        setOnTouchListener(activeListener);
        activeListener.onTouch(v, event);
        return true;
      }

      // The gesture detector sees every event, including during a seek, where its onScroll ignores
      // the movement.
      mGestureDetector.onTouchEvent(event);
      int pointerCount = event.getPointerCount();
      // Single-finger events are kept from the scale detector.
      if (pointerCount >= 2) {
        mScaleGestureDetector.onTouchEvent(event);
      }
      mTouchHandledByContentLayout = false;
      MotionEvent ce = copyMotionEventForContent(event);
      View v2 = getChildAtCoordinates(mContentLayoutContainer, (int) ce.getX(), (int) ce.getY());

      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          if (mScrollRunnable != null)
            mScrollRunnable.stop();
          // ACTION_DOWN stops any fling. A press on a ProgressBar, when nothing is moving, starts
          // seek mode and goes to the content.
          if ((!mTouchIsScrollingOrZooming) && (v2 != null) && ((v2 instanceof ProgressBar))) {
            mInSeekable = true;
            mContentLayoutContainer.requestDisallowInterceptTouchEvent(true);
            mTouchHandledByContentLayout = mContentLayoutContainer.dispatchTouchEvent(ce);
          }
          // The parent may not intercept from ACTION_DOWN onward. ACTION_UP releases this, and so
          // does a blocked pan at the fitted scale in updateScroll.
          requestDisallowInterceptTouchEvent(true);
          break;
        case MotionEvent.ACTION_MOVE:
          // In seek mode moves go to the content instead of panning.
          if ((!mTouchIsScrollingOrZooming) && (v2 != null) && (mInSeekable)) {
            mContentLayoutContainer.requestDisallowInterceptTouchEvent(true);
            mTouchHandledByContentLayout = mContentLayoutContainer.dispatchTouchEvent(ce);
          }

          break;
        case MotionEvent.ACTION_UP:
          if ((v2 != null) && (mInSeekable)) {
            mContentLayoutContainer.requestDisallowInterceptTouchEvent(true);
            mTouchHandledByContentLayout = mContentLayoutContainer.dispatchTouchEvent(ce);
          }
          mInSeekable = false;
          // A finger pan ends through the shared gesture-end path, which sends onSettle and the
          // draw region once the view has moved.
          if (mManualScrollStarted) {
            handleSingleTapOrGestureEnd(event);
            mManualScrollStarted = false;
          }
          // Both levels of parent interception are released, and the content-ownership flag is
          // cleared for the next gesture.
          requestDisallowInterceptTouchEvent(false);
          mContentLayoutContainer.requestDisallowInterceptTouchEvent(false);
          mTouchHandledByContentLayout = false;
          break;
      }
      Log.i(LOG_TAG, String.format(Locale.US, "onTouch: (%.1f, %.1f), %d, %b", event.getX(), event.getY(), event.getAction(), mTouchHandledByContentLayout));

      calculateAndApplyTransformations();
      return true;
    }
  }

  /**
   * Implementation of {@link View.OnTouchListener} for zoom tool work
   */
  private class ZoomToolOnTouchListener implements View.OnTouchListener {
    /**
     * x of the last ACTION_DOWN, compared with ACTION_UP to detect a swipe.
     */
    private float mLastX = 0;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
      requestDisallowInterceptTouchEvent(true);
      if (!isInZoomTool()) {
        View.OnTouchListener activeListener = new TouchListener();
        setOnTouchListener(activeListener);
        activeListener.onTouch(v, event);
        return true;
      }
      // Touches are dropped while the tool is closing, after a configuration change, or while an
      // animation runs, so one swipe cannot step through two scenes.
      if (mZoomToolIsClosing || mConfigurationChanged || mRunnableStarted) {
        return true;
      }
      mZoomToolGestureDetector.onTouchEvent(event);
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          // The detector is fed first so a double tap can close the tool before the swipe logic
          // runs.
          mLastX = event.getX();
          break;
        case MotionEvent.ACTION_UP:
          float x = event.getX();
          // Moves of 10 pixels or less are ignored. A leftward swipe, with down x greater than up
          // x, moves to the next scene; a rightward one moves to the previous scene.
          if (Math.abs(mLastX - x) > 10) {
            if (mLastX > x) {
              zoomToNextZoomScene(ZoomToolSceneMove.MOVE_NEXT);
            } else {
              zoomToNextZoomScene(ZoomToolSceneMove.MOVE_PREVIOUS);
            }
          }
          break;
      }
      return true;
    }
  }

  private class ZoomRunnable implements Runnable {
    /**
     * Length of a zoom in milliseconds; the step per millisecond is derived from it.
     */
    public static final float ZOOM_DURATION = 300f;

    private float mStartScale = 1.0F;

    private float mEndScale = 1.0F;

    private float mCurrentScale = 1.0F;

    private float mStepSizePerMillisecond = 0.0F;

    /**
     * Zero means no frame has run yet, so the first frame applies no change.
     */
    private double mPrevTimestamp = 0.0D;

    private boolean mIncrease = true;

    private boolean mStop = false;

    ZoomRunnable(float startScale, float endScale) {
      mStartScale = startScale;
      mEndScale = endScale;

      mCurrentScale = mStartScale;
      // Linear rate. Example: from 1 to 3 the rate is 2 / 300 per millisecond, so 150 ms of
      // elapsed wall-clock time gives 2.0.
      mStepSizePerMillisecond = (mEndScale - mCurrentScale) / ZOOM_DURATION;

      if (mStepSizePerMillisecond < 0.0F) {
        mIncrease = false;
      }
    }

    public void run() {
      double currTimestamp = new Date().getTime();

      // Wall-clock time makes the zoom follow real elapsed time even when frames are delayed.
      if (mPrevTimestamp == 0.0D) {
        mPrevTimestamp = currTimestamp;
      }
      double elapsedMilliseconds = currTimestamp - mPrevTimestamp;
      mPrevTimestamp = currTimestamp;

      mCurrentScale = (float) (mCurrentScale + mStepSizePerMillisecond * elapsedMilliseconds);

      // An overshoot snaps to the end scale, and that last scale is applied before finishing.
      if (((mIncrease) && (mCurrentScale >= mEndScale)) || ((!mIncrease) && (mCurrentScale <= mEndScale))) {
        mCurrentScale = mEndScale;

        mScale = mCurrentScale;
        sendScaleChanged();
        calculateAndApplyTransformations();
        onPostRun();
        return;
      }

      if (mStop) {
        onPostRun();
        return;
      }

      mScale = mCurrentScale;
      sendScaleChanged();
      calculateAndApplyTransformations();
      if (mStop) {
        onPostRun();
        return;
      }
      post(this);
    }

    public void stop() {
      mStop = true;
    }

    private void onPostRun() {
      // mScaleEnd asks for one last pivot pass, which also clears mScaling.
      mScaleEnd = true;
      mTouchIsScrollingOrZooming = false;
      mRunnableStarted = false;

      for (ZoomScrollViewListener listener : mListeners) {
        listener.onSettle("ZoomRunnable finished");
        // Checked inside the loop, so each listener is told, in portrait zoom tool mode, whether
        // the current scene is on the right page.
        if (isInZoomTool() && isInPortrait()) {
          listener.onVisiblePageChanged(mZoomScenesList.get(mCurrentZoomScene).getPage() == ZoomSceneObject.Page.RIGHT);
        }
      }
      calculateAndApplyTransformations();
      sendDrawRegion();
    }
  }

  private class SimpleScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    /**
     * Span from the previous scale event; each event multiplies the scale by the ratio of the new
     * span to this one.
     */
    private float mPreviousSpan = 0.0F;

    private boolean mZoomInTrackEventSent = false;

    private boolean mZoomOutTrackEventSent = false;

    private float mDistanceX = 0.0F;

    private float mDistanceY = 0.0F;

    private SimpleScaleGestureListener() {
    }

    public boolean onScale(ScaleGestureDetector detector) {
      float currentSpan = detector.getCurrentSpan();
      // Example: a span going from 200 to 220 multiplies the scale by 1.1 before the clamp.
      float spanMultiplier = currentSpan / mPreviousSpan;

      if (!mTouchHandledByContentLayout) {
        if (!mInSeekable) {
          mScale *= spanMultiplier;
          // The pinched scale is clamped between the fit and the maximum.
          mScale = Math.max(mMinScale, Math.min(mScale, mMaxScale));

          // How far the fingers' focus has drifted from the pivot.
          mDistanceX = detector.getFocusX() - mScalePivotX;
          mDistanceY = detector.getFocusY() - mScalePivotY;
          // Moving by the negative drift shifts the content with the fingers. When updateScroll
          // accepts, it also moves the pivot by the same amount, so the pivot lands on the focus
          // and two-finger panning works during a pinch.
          updateScroll(-mDistanceX, -mDistanceY);

          Log.i(LOG_TAG, String.format(Locale.US, "onScale %.1f, %.1f, %.1f, %.1f", mPreviousSpan, currentSpan, spanMultiplier, mScale));

          if (currentSpan > mPreviousSpan) {
            if (!mZoomInTrackEventSent) {
              mZoomInTrackEventSent = true;
              mZoomOutTrackEventSent = false;
            }
          } else if (currentSpan < mPreviousSpan) {
            if (!mZoomOutTrackEventSent) {
              mZoomInTrackEventSent = false;
              mZoomOutTrackEventSent = true;
            }
          }
          sendScaleChanged();
          calculateAndApplyTransformations();
          mTouchIsScrollingOrZooming = true;
        }
      }
      // Updated even while the content owns the touch, so the next ratio starts from the current
      // span.
      mPreviousSpan = currentSpan;

      return super.onScale(detector);
    }

    public boolean onScaleBegin(ScaleGestureDetector detector) {
      // The pivot starts at the focus, and the begin flags make the next transform pass snapshot
      // the scale before any change.
      mTouchIsScrollingOrZooming = true;

      mPreviousSpan = detector.getCurrentSpan();
      mScalePivotX = detector.getFocusX();
      mScalePivotY = detector.getFocusY();

      mScaleBegin = true;
      mScaling = true;

      calculateAndApplyTransformations();

      Log.i(LOG_TAG, String.format(Locale.US, "onScaleBegin"));

      return super.onScaleBegin(detector);
    }

    public void onScaleEnd(ScaleGestureDetector detector) {
      // Asks for the final pivot pass.
      mScaleEnd = true;

      calculateAndApplyTransformations();
      // A null event skips the tap dispatch and only settles, since the pinch has set the
      // scrolling flag.
      handleSingleTapOrGestureEnd(null);
      super.onScaleEnd(detector);
    }
  }
}
