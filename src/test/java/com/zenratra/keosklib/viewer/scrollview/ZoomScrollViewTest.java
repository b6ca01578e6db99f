package com.zenratra.keosklib.viewer.scrollview;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zenratra.keosklib.viewer.TestMagazineHost;
import com.zenratra.keosklib.viewer.pages.DoublePageFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h400dp-land")
public class ZoomScrollViewTest {

    private TestMagazineHost mHost;
    private DoublePageFragment mFragment;
    private ZoomScrollView mView;
    private float mFitScale;

    @Before
    public void showFirstSpread() {
        // ext-101's first spread: page 1 alone on the right, with scenes (40,60,520,300) and (40,420,520,320)
        mHost = Robolectric.buildActivity(TestMagazineHost.class, new Intent().putExtra(TestMagazineHost.EXTRA_ISSUE, "ext-101")).setup().get();
        mFragment = mHost.showSpread(0);
        // laid out before its pages are attached, as in the viewer's pager
        settle();
        mFragment.preload();
        mFragment.load();
        mView = mFragment.getZoomScrollView();
        settle();
        mFitScale = mView.getScale();
    }

    /**
     * Runs 20 steps of 50 ms, one second of main-looper time in all, so layout and zoom animations
     * can finish.
     */
    private static void settle() {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    /** View coordinates of a point of the right page, in page pixels. */
    private float[] onRightPage(float pageX, float pageY) {
        // The cover sits on the right, so the page starts at the view's horizontal centre. At the
        // 0.5 fit scale, page point (300,200) maps to x = width/2 + 150 and y = padding*0.5 + 100.
        return new float[]{mView.getWidth() / 2f + pageX * mFitScale, mView.getContentTopPadding() * mFitScale + pageY * mFitScale};
    }

    /**
     * Two taps of 50 ms each, the second starting 150 ms after the first, which the view reads as
     * a double tap.
     */
    private void doubleTap(float[] xy) {
        long t = SystemClock.uptimeMillis();
        touch(t, t, MotionEvent.ACTION_DOWN, xy);
        touch(t, t + 50, MotionEvent.ACTION_UP, xy);
        touch(t + 150, t + 150, MotionEvent.ACTION_DOWN, xy);
        touch(t + 150, t + 200, MotionEvent.ACTION_UP, xy);
        settle();
    }

    private void touch(long downTime, long eventTime, int action, float[] xy) {
        // Obtained events come from a pool, so each one is recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(downTime, eventTime, action, xy[0], xy[1], 0);
        mView.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void doubleTapZoomsToTheSceneUnderTheFingerAndASecondOneZoomsBackOut() {
        // the 1200 x 800 spread fits the 400 px height
        assertEquals(0.5f, mFitScale, 0.001f);

        // (300,200) lies inside the first scene, which spans x 40..560 and y 60..360.
        doubleTap(onRightPage(300, 200));

        assertTrue(mHost.isInZoomTool());
        assertEquals(Arrays.asList("1/2"), mHost.sceneNames);
        // the 520 x 300 scene fills the view's width or height
        float sceneScale = Math.min(mView.getWidth() / 520f, mView.getHeight() / 300f);
        // The tolerance allows 5% of the scene scale, because the zoom may include margins.
        assertEquals(sceneScale, mView.getScale(), sceneScale * 0.05f);

        // A double tap anywhere in the view leaves the zoom tool.
        doubleTap(new float[]{mView.getWidth() / 2f, mView.getHeight() / 2f});

        assertTrue(!mHost.isInZoomTool());
        assertEquals(mFitScale, mView.getScale(), 0.001f);
    }

    @Test
    public void zoomToolStepsToTheNextAndPreviousScene() {
        mHost.openZoomTool(ZoomScrollView.ZoomToolSceneMove.USE_FIRST_POSITION);
        settle();
        float firstSceneScale = mView.getScale();
        int firstSceneTop = mView.getVisibleRectInContentCoordinates().top;

        mFragment.zoomToNextZoomScene();
        settle();
        // the second scene lies 360 page pixels lower: the content is moved up by that much (its
        // offset is negative)
        assertEquals(firstSceneTop - 360, mView.getVisibleRectInContentCoordinates().top, 20);

        mFragment.zoomToPreviousZoomScene();
        settle();

        assertEquals(Arrays.asList("1/2", "2/2", "1/2"), mHost.sceneNames);
        assertEquals(firstSceneScale, mView.getScale(), 0.001f);
        assertEquals(firstSceneTop, mView.getVisibleRectInContentCoordinates().top, 5);
        // A scene zoom shows part of the page, so its scale is larger than the fit scale.
        assertTrue(firstSceneScale > mFitScale);
    }

    @Test
    public void zoomToolStepsThroughEachSceneOnceAfterTheSpreadsViewIsBuiltAgain() {
        // the pager takes the spread's view away and brings it back
        mHost.getSupportFragmentManager().beginTransaction().detach(mFragment).commitNow();
        mHost.getSupportFragmentManager().beginTransaction().attach(mFragment).commitNow();
        settle();
        mFragment.preload();
        mFragment.load();
        mView = mFragment.getZoomScrollView();
        settle();

        mHost.openZoomTool(ZoomScrollView.ZoomToolSceneMove.USE_FIRST_POSITION);
        settle();
        mFragment.zoomToNextZoomScene();
        settle();
        // past the page's last scene the tool turns the page, which the host leaves alone
        mFragment.zoomToNextZoomScene();
        settle();

        // Each scene is reported exactly once after the rebuild, and the page turn adds no name.
        assertEquals(Arrays.asList("1/2", "2/2"), mHost.sceneNames);
    }

    @Test
    public void viewInflatedFromXmlTakesItsDeclaredChildAsContent() {
        ZoomScrollView view = new ZoomScrollView(mHost, Robolectric.buildAttributeSet().build());
        View content = new View(mHost);
        // as LayoutInflater does: the declared child is added, then the inflation finishes
        view.addView(content);
        // The view was built by hand, so the inflation callback is called directly.
        view.onFinishInflate();

        assertSame(content, view.getContentLayout());
        // the container and the two page-turn buttons
        assertEquals(3, view.getChildCount());
    }
}
