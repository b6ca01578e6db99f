/*
 * Stands in for the viewer activity so a DoublePageFragment can be shown on its own. onCreate
 * parses the issue's XML and builds a bare FrameLayout container and a progress handler, and
 * showSpread places one fragment in that container. The MagazineContainerInterface methods answer
 * with fixed values, except for the content, the issue folder and the zoom-tool flag, which
 * openZoomTool sets and onZoomToolClosed clears. Scene changes are collected in sceneNames for
 * tests to read.
 */
package com.zenratra.keosklib.viewer;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.magazine.MagazineXmlDownloader;
import com.zenratra.keosklib.viewer.loadmanager.LoadManager;
import com.zenratra.keosklib.viewer.loadprogress.LoadProgressHandler;
import com.zenratra.keosklib.viewer.pages.DoublePageFragment;
import com.zenratra.keosklib.viewer.scrollview.ZoomScrollView;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A host for DoublePageFragments in tests, in the part the viewer activity plays: it holds the
 * issue of a served folder and the zoom-tool state.
 */
public class TestMagazineHost extends FragmentActivity implements MagazineContainerInterface {

    public static final String EXTRA_ISSUE = "issue";
    /** The folder of the issue's files, when not the served folder. */
    public static final String EXTRA_PATH = "path";

    /**
     * Generated per host so that showSpread can replace whatever the FrameLayout holds.
     */
    public final int containerId = View.generateViewId();
    public final List<String> sceneNames = new ArrayList<String>();
    /**
     * The spread shown last by showSpread. openZoomTool calls it, so a spread must be shown before
     * the zoom tool is opened.
     */
    public DoublePageFragment fragment;
    private MagazineContent mContent;
    private String mIssueDir;
    private boolean mInZoomTool = false;
    /**
     * One LoadManager answers both getDecryptPdfLoadManager and getLoadManager.
     */
    private final LoadManager mLoadManager = new LoadManager();
    private LoadProgressHandler mLoadProgressHandler;
    public View progressView;

    /**
     * The issue folder under stubs/server/data/issues.
     */
    public static MagazineContent readIssue(String extId) throws Exception {
        // The path is relative, so it resolves against the directory the tests run in.
        InputStream in = new FileInputStream("stubs/server/data/issues/" + extId + "/xml");
        try {
            return MagazineXmlDownloader.parse(in);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // EXTRA_PATH only changes the folder that getMagazinePath reports. The content is still
        // parsed from the served folder named by EXTRA_ISSUE, so EXTRA_ISSUE is needed in both
        // cases.
        mIssueDir = getIntent().hasExtra(EXTRA_PATH) ? getIntent().getStringExtra(EXTRA_PATH)
                : "stubs/server/data/issues/" + getIntent().getStringExtra(EXTRA_ISSUE);
        try {
            mContent = readIssue(getIntent().getStringExtra(EXTRA_ISSUE));
        } catch (Exception e) {
            // onCreate cannot throw checked exceptions, so a read or parse failure is rethrown
            // unchecked and fails the test.
            throw new RuntimeException(e);
        }
        FrameLayout root = new FrameLayout(this);
        root.setId(containerId);
        setContentView(root);
        // The progress view is never added to the layout; it exists only to feed the
        // LoadProgressHandler.
        progressView = new View(this);
        mLoadProgressHandler = new LoadProgressHandler(progressView);
    }

    public DoublePageFragment showSpread(int position) {
        fragment = new DoublePageFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        // commitNow runs the replace at once, so the returned fragment is already attached when
        // the test uses it.
        getSupportFragmentManager().beginTransaction().replace(containerId, fragment).commitNow();
        return fragment;
    }

    @Override public int getGroupId() { return mContent.getGroupId(); }
    /**
     * The pager position is always 0, and the jump methods below do nothing and return false,
     * because this host has no pager.
     */
    @Override public int getPagerCurrentItem() { return 0; }
    @Override public MagazineContent getMagazineContent() { return mContent; }
    @Override public String getMagazinePath() { return mIssueDir; }
    @Override public boolean jumpToPage(int position, boolean drawWhenReady) { return false; }
    @Override public boolean jumpToMagazinePage(int magazinePage) { return false; }

    @Override
    public void openZoomTool(ZoomScrollView.ZoomToolSceneMove zoomToolSceneMove) {
        mInZoomTool = true;
        fragment.openZoomTool(0, zoomToolSceneMove);
    }

    @Override public void resetScale() { }
    @Override public boolean isInZoomTool() { return mInZoomTool; }
    @Override public void onZoomToolEntered() { }
    @Override public void onZoomToolClosed(boolean isTopLevel) { mInZoomTool = false; }
    /**
     * Every scene the fragment reports is appended, so a test can read the order in which the
     * scenes were shown.
     */
    @Override public void onZoomToolSceneChanged(String sceneName) { sceneNames.add(sceneName); }
    @Override public void onPageSideChanged(boolean leftSide) { }
    @Override public void scrollToNextPage() { }
    @Override public void scrollToPreviousPage() { }
    @Override public String getMagazineExternalMagID() { return null; }
    @Override public void onSingleTapUp(Object event) { }
    @Override public LoadManager getDecryptPdfLoadManager() { return mLoadManager; }
    @Override public LoadManager getLoadManager() { return mLoadManager; }
    @Override public LoadProgressHandler getLoadProgressHandler() { return mLoadProgressHandler; }
    @Override public void openSmarticleForArticleId(String externalArticleID) { }
    @Override public boolean getIsForSale() { return false; }
}
