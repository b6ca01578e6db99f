package com.zenratra.keosklib.viewer;

import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.viewer.loadmanager.LoadManager;
import com.zenratra.keosklib.viewer.loadprogress.LoadProgressHandler;
import com.zenratra.keosklib.viewer.scrollview.ZoomScrollView;

public interface MagazineContainerInterface {

    /**
     * Implemented by the viewer that hosts the magazine pages and tools.
     */
    public int getGroupId();
    public int getPagerCurrentItem();
    public MagazineContent getMagazineContent();
    public String getMagazinePath();

    /**
     * Returns whether the jump was performed; drawWhenReady asks for drawing once the target page
     * is loaded.
     */
    public boolean jumpToPage(int position, boolean drawWhenReady);

    /**
     * Takes a magazine page number, which may differ from the pager position used by jumpToPage.
     */
    public boolean jumpToMagazinePage(int magazinePage);

    /**
     * Open Zoom / Content tool of magazine
     */
    public void openZoomTool(ZoomScrollView.ZoomToolSceneMove zoomToolSceneMove);

    /**
     * Reset the magazine scale
     */
    public void resetScale();

    public boolean isInZoomTool();

    /**
     * The zoom tool was entered
     */
    public void onZoomToolEntered();

    /**
     * The zoom tool was closed
     */
    public void onZoomToolClosed(boolean isTopLevel);
    /**
     * Called with the name of the scene shown after the zoom tool moves to another scene.
     */
    public void onZoomToolSceneChanged(String sceneName);

    /**
     * Are we currently on the left or rigth side of the spreed?
     * @param leftSide
     */
    public void onPageSideChanged(boolean leftSide);

    public void scrollToNextPage();
    public void scrollToPreviousPage();

    public String getMagazineExternalMagID();

    public void onSingleTapUp(Object event);

    /**
     * Separate from getLoadManager, this one serves loading of encrypted PDF pages.
     */
    LoadManager getDecryptPdfLoadManager();
    LoadManager getLoadManager();

    public LoadProgressHandler getLoadProgressHandler();

    public void openSmarticleForArticleId(String externalArticleID);

    public boolean getIsForSale();
}
