/*
 * Tests NewStorefrontDefaultView with one dynamic proxy serving as both its data source and its
 * e-paper listener. The proxy records each call by method name, adding the cover's title when the
 * first argument is a CoverItem. It answers the download list and the payment handler and returns
 * null for everything else. setUp hands the view a free and a paid cover, and the tests read which
 * action buttons are visible after clicks and download events.
 */
package com.zenratra.keosklib.cover.newstorefront.customviews;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverItemList;
import com.zenratra.keosklib.cover.interfaces.MagazineOverviewDatasource;
import com.zenratra.keosklib.cover.newstorefront.interfaces.NewStorefrontEpaperListener;
import com.zenratra.keosklib.cover.newstorefront.payment.PaymentHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;

/**
 * The storefront's e-paper page with a recording storefront around it (CoverManager and
 * NewStorefrontFragment play these parts in the app).
 */
@RunWith(RobolectricTestRunner.class)
public class NewStorefrontDefaultViewTest {

    private final List<String> mCalls = new ArrayList<String>();
    /**
     * Magazine ids the view is told are downloading; the proxy adds to it on a download press, and
     * a test clears it to end the download.
     */
    private final ArrayList<String> mDownloading = new ArrayList<String>();
    private NewStorefrontDefaultView mView;
    private CoverItem mFree;
    private CoverItem mPaid;

    @Before
    public void setUp() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final PaymentHandler paymentHandler = PaymentHandler.getNewInstance(new PaymentHandler.ActivityPasser() {
            public Activity getActivity() {
                return activity;
            }
        });
        InvocationHandler recorder = new InvocationHandler() {
            // Both interfaces share this handler, so calls from either land in one list, in order.
            public Object invoke(Object proxy, Method method, Object[] args) {
                String name = method.getName();
                if (name.equals("getDownloadInProgressList")) {
                    return mDownloading;
                }
                if (name.equals("getmPaymentHandler")) {
                    return paymentHandler;
                }
                if (name.equals("onDownloadButtonPressed")) {
                    mDownloading.add(((CoverItem) args[0]).getMagId());
                }
                // initPaymentHandler and setPakButtonVisibility are answered but not recorded, so
                // the compared lists hold only the other calls.
                if (!name.equals("initPaymentHandler") && !name.equals("setPakButtonVisibility")) {
                    // For example, onDownloadButtonPressed with the free cover records
                    // "onDownloadButtonPressed Free Issue"; a call without arguments records just
                    // its name.
                    mCalls.add(name + (args != null && args[0] instanceof CoverItem ? " " + ((CoverItem) args[0]).getTitle() : ""));
                }
                return null;
            }
        };
        mView = new NewStorefrontDefaultView(activity, null);
        mView.setDataSource((MagazineOverviewDatasource) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{MagazineOverviewDatasource.class}, recorder));
        mView.setEpaperListener((NewStorefrontEpaperListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{NewStorefrontEpaperListener.class}, recorder));
        activity.setContentView(mView);

        mFree = cover("Free Issue", false);
        mPaid = cover("Paid Issue", true);
        // The first cover of this list becomes the chosen one, as the first test shows.
        mView.onCoverflowDownload(new CoverItemList(new ArrayList<CoverItem>(Arrays.asList(mFree, mPaid))));
        // Runs the work the view posted to the main looper, then clears the calls so each test
        // sees only its own.
        ShadowLooper.idleMainLooper();
        mCalls.clear();
    }

    private static CoverItem cover(String title, boolean forSale) {
        // A random magazine id per cover keeps the two covers and their download states apart.
        String magId = "mag-" + UUID.randomUUID();
        return new CoverItem(magId, 7, title, "About " + title, 4, 1000, 0L, null, null, null, null, null,
                forSale, "ext-" + magId, "grp-1");
    }

    private String visibleButtons() {
        // Names of the visible buttons, joined with commas in the fixed order of ids, for example
        // read,download.
        StringBuilder visible = new StringBuilder();
        int[] ids = {R.id.storefront_view_read, R.id.storefront_view_download, R.id.storefront_view_stop,
                R.id.storefront_view_delete, R.id.storefront_view_buy, R.id.storefront_view_progress};
        String[] names = {"read", "download", "stop", "delete", "buy", "progress"};
        for (int i = 0; i < ids.length; i++) {
            if (mView.findViewById(ids[i]).getVisibility() == View.VISIBLE) {
                visible.append(visible.length() == 0 ? "" : ",").append(names[i]);
            }
        }
        return visible.toString();
    }

    private void click(int id) {
        mView.findViewById(id).performClick();
    }

    @Test
    public void theFirstCoverIsChosenDownloadedWithProgressAndStopped() {
        assertEquals("Free Issue", ((TextView) mView.findViewById(R.id.storefront_view_title)).getText().toString());
        assertEquals("read,download", visibleButtons());

        click(R.id.storefront_view_download);
        assertEquals("[onDownloadButtonPressed Free Issue]", mCalls.toString());
        // While the free cover's id is in the download list, stop and progress replace read and
        // download.
        assertEquals("stop,progress", visibleButtons());
        mView.onUpdateProgress(mFree.getMagId(), 3, 10);
        ProgressBar progress = (ProgressBar) mView.findViewById(R.id.storefront_view_progress);
        // onUpdateProgress with 3 and 10 sets progress 3 and maximum 10.
        assertEquals(3, progress.getProgress());
        assertEquals(10, progress.getMax());

        click(R.id.storefront_view_stop);
        // Clearing the list first means downloadStopped finds the cover no longer downloading, so
        // read and download come back.
        mDownloading.clear();
        mView.downloadStopped(mFree.getMagId());
        assertEquals("[onDownloadButtonPressed Free Issue, onStopButtonPressed Free Issue]", mCalls.toString());
        assertEquals("read,download", visibleButtons());
    }

    @Test
    public void anUnboughtIssueFromTheStripOffersBuyingAndOpensWhileItsPriceIsUnknown() {
        RecyclerView strip = (RecyclerView) mView.findViewById(R.id.storefront_view_archive);
        // Child 1 of the strip is the paid cover; clicking it makes it the chosen cover through
        // setCenterCoverItem.
        strip.getChildAt(1).performClick();

        assertEquals("[setCenterCoverItem Paid Issue]", mCalls.toString());
        assertEquals("read,buy", visibleButtons());
        // With no store price known, Buy calls onReadMagazineRequest for the paid issue.
        click(R.id.storefront_view_buy);
        assertEquals("onReadMagazineRequest Paid Issue", mCalls.get(1));
    }
}
