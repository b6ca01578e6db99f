/*
 * Inline purchase panel for a single magazine issue that animates in and out over its host
 * activity and offers single-issue, subscription, external-provider and promo-code actions. Once
 * the layout is inflated, init looks up the child views, builds the cover downloader and attaches
 * the click listeners that don't depend on prices. Callers must call setActivity and setCoverItem
 * before setMagazineProducts, show, hide or any click, because those paths dereference both
 * fields. An accepted products response triggers initPrices, which combines purchase state from
 * the database with PaymentHandler's cached products and store info to set each button's label,
 * listener and visibility.
 */
package com.zenratra.keosklib.viewer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.auth0.android.Auth0;
import com.auth0.android.authentication.AuthenticationAPIClient;
import com.auth0.android.authentication.AuthenticationException;
import com.auth0.android.authentication.storage.SecureCredentialsManager;
import com.auth0.android.authentication.storage.SharedPreferencesStorage;
import com.auth0.android.provider.AuthCallback;
import com.auth0.android.provider.WebAuthProvider;
import com.auth0.android.result.Credentials;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.newstorefront.PromotionCodeActivity;
import com.zenratra.keosklib.cover.newstorefront.ProvidersActivity;
import com.zenratra.keosklib.cover.newstorefront.SubscriptionActivity;
import com.zenratra.keosklib.cover.newstorefront.payment.PaymentHandler;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.download.ImageDownloader;
import com.zenratra.keosklib.payment.AbstractPaymentService;
import com.zenratra.keosklib.payment.Constants;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.Dimensions;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Paths;
import com.zenratra.keosklib.util.Util;
import com.zenratra.keosklib.viewer.smarticle.SmarticleActivity;

import java.io.File;
import java.util.ArrayList;

public class MagazineViewerBuyView extends RelativeLayout {

  /**
   * Set by setCoverItem and read by every click listener and by initPrices; setMagazineProducts
   * compares against its magazine id, so it must be set first.
   */
  private CoverItem mCoverItem;
  /**
   * Records a hideCloseButton call made before inflation, when mCloseButton is still null; init
   * applies it once the button exists.
   */
  private boolean mNeedToHideCloseButton = false;
  private TextView mCloseButton;
  private ImageView mCoverImageView;
  private ImageDownloader mImageDownloader;
  /**
   * Placeholder shown in the cover view while the large cover downloads.
   */
  private Drawable mTransparentDrawable = new ColorDrawable(Color.TRANSPARENT);
  private AppCompatTextView mSingleButton;
  private AppCompatTextView mSubscriptionButton;
  private AppCompatTextView mPakButton;
  private AppCompatTextView mPromoCodeButton;
  /**
   * Holds the last response that passed setMagazineProducts' checks: error-free and for the same
   * magazine as mCoverItem.
   */
  private MagazineProductsApiCall.MagazineProductsResponse mMagazineProducts;

  /**
   * Host activity used to start every storefront activity and to reach the toolbar in hide; it
   * stays null until setActivity is called.
   */
  private Activity mActivity;
  private PaymentHandler mPaymentHandler;
  /**
   * Handed to PaymentHandler.getInstance; it reads mActivity at call time, so a later setActivity
   * is still picked up.
   */
  private PaymentHandler.ActivityPasser mActivityPasser;
  private AppCompatTextView mMySubscriptionButton;

  public MagazineViewerBuyView(@NonNull Context context) {
    super(context);
  }

  public MagazineViewerBuyView(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
  }

  public MagazineViewerBuyView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // Child views can be found only after inflation, so all wiring happens here rather than in the
    // constructors, which only pass through.
    init();
  }

  private void init() {
    mCloseButton = (TextView)findViewById(R.id.magazine_viewer_buy_close_button);
    mCloseButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.INLINESTOREFRONT_CLOSE_CLICK, mCoverItem, 0, null);
        hide();
      }
    });
    // Applies a hideCloseButton request that arrived before inflation.
    if (mNeedToHideCloseButton) {
      mCloseButton.setVisibility(View.GONE);
    }

    mCoverImageView = (ImageView) findViewById(R.id.magazine_viewer_buy_cover);

    mSingleButton = (AppCompatTextView) findViewById(R.id.magazine_viewer_buy_single_button);
    mSubscriptionButton = (AppCompatTextView) findViewById(R.id.magazine_viewer_buy_subscribe_button);
    mMySubscriptionButton = (AppCompatTextView) findViewById(R.id.magazine_viewer_buy_my_subscription_button);
    mPakButton = (AppCompatTextView) findViewById(R.id.magazine_viewer_buy_pak_button);
    mPromoCodeButton = (AppCompatTextView) findViewById(R.id.magazine_viewer_buy_promo_code_button);

    Util.setNewStorefrontPrimaryButtonColor(mSingleButton);
    Util.setNewStorefrontSecondaryButtonColor(mSubscriptionButton);
    Util.setNewStorefrontSecondaryButtonColor(mMySubscriptionButton);
    Util.setNewStorefrontSecondaryButtonColor(mPakButton);
    Util.setNewStorefrontSecondaryButtonColor(mPromoCodeButton);

    // If external media isn't mounted, the exception is only printed and the downloader receives a
    // null covers folder.
    File coversDir = null;
    try {
      coversDir = Paths.createFolder(Paths.getPath(getContext(), Paths.PathType.COVERS, null));
    } catch (Paths.MediaNotMountedException e) {
      e.printStackTrace();
    }
    mImageDownloader = new ImageDownloader(true, coversDir, 50, 30, -1, null);

    mPromoCodeButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.INLINESTOREFRONT_COUPON_CLICK, mCoverItem, 0, null);
        // mPaymentHandler is assigned only in initPrices, and this button is made visible only
        // there, so the handler exists by the time it can be clicked.
        MagazineProductsApiCall.MagazineProductsResponse response = mPaymentHandler.getMagazineProducts(mCoverItem.getMagId());
        Intent intent = new Intent(getContext(), PromotionCodeActivity.class);
        Bundle bundle = new Bundle();
        // The promo product is stored in a Bundle under the same key that then names the Bundle
        // extra on the intent.
        bundle.putSerializable("promotion_code_product", response.getPromoCode());
        bundle.putString("magazine_id", mCoverItem.getMagazineExternalId());
        intent.putExtra("promotion_code_product", bundle);
        mActivity.startActivity(intent);
      }
    });
    mSubscriptionButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.INLINESTOREFRONT_SUBSCRIPTION_CLICK, mCoverItem, 0, null);
        Intent intent = new Intent(getContext(), SubscriptionActivity.class);
        intent.putExtra("coverItem", mCoverItem);
        mActivity.startActivity(intent);
      }
    });
    mPakButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.INLINESTOREFRONT_PAK_CLICK, mCoverItem, 0, null);

        // With Auth0 on, valid stored credentials go straight to the providers screen, and
        // otherwise a web login runs first. With Auth0 off, the providers screen opens directly.
        if (AppConfig.getInstance().getUseAuth0()) {
          Auth0 auth0 = new Auth0(mActivity);
          auth0.setOIDCConformant(true);
          auth0.setLoggingEnabled(true);
          AuthenticationAPIClient auth0Client = new AuthenticationAPIClient(auth0);
          final SecureCredentialsManager credentialsManager = new SecureCredentialsManager(mActivity, auth0Client, new SharedPreferencesStorage(mActivity));

          if (credentialsManager.hasValidCredentials()) {
            Intent intent = new Intent(getContext(), ProvidersActivity.class);
            intent.putExtra("group_id", mCoverItem.getGroupExternalId());
            mActivity.startActivity(intent);
          } else {
            AuthCallback authCallback = new AuthCallback() {

              @Override
              public void onFailure(@NonNull final Dialog dialog) {
                Log.d("auth0", "login failed");
                dialog.show();
                Util.setAuth0GroupIds(null);
              }

              @Override
              public void onFailure(final AuthenticationException exception) {
                Log.d("auth0", "login failed " + exception);
                Util.setAuth0GroupIds(null);
              }

              @Override
              public void onSuccess(@NonNull final Credentials credentials) {
                // Saving before leaving means the next click takes the hasValidCredentials branch
                // and skips the login.
                credentialsManager.saveCredentials(credentials);
                Intent intent = new Intent(getContext(), ProvidersActivity.class);
                intent.putExtra("id_token", credentials.getIdToken());
                intent.putExtra("group_id", mCoverItem.getGroupExternalId());
                mActivity.startActivity(intent);
              }
            };

            // Scheme, scope, audience and extra parameters all come from app resources, so each
            // app configures its own tenant.
            WebAuthProvider.init(auth0)
                .withScheme(getResources().getString(R.string.com_auth0_scheme))
                .withScope(getResources().getString(R.string.com_auth0_scope))
                .withAudience(getResources().getString(R.string.com_auth0_audience))
                .withParameters(Util.getAuth0Parameters(getResources()))
                .start(mActivity, authCallback);
          }
        } else {
          Intent intent = new Intent(getContext(), ProvidersActivity.class);
          intent.putExtra("group_id", mCoverItem.getGroupExternalId());
          mActivity.startActivity(intent);
        }
      }
    });

    mActivityPasser = new PaymentHandler.ActivityPasser() {
      @Override
      public Activity getActivity() {
        return mActivity;
      }
    };
  }

  /**
   * Hide close button permanently
   */
  public void hideCloseButton() {
    // Before inflation the button doesn't exist yet, so the request is deferred through
    // mNeedToHideCloseButton.
    if (mCloseButton != null) {
      mCloseButton.setVisibility(GONE);
    } else {
      mNeedToHideCloseButton = true;
    }
  }

  /**
   * Show the view to the user
   */
  public void show() {
    // Animates only from GONE, so calling show while already shown does nothing.
    if (getVisibility() == View.GONE) {
      Util.translateAnimation(this, 1f, 0f, 0f, 0f, true, false, null);
    }
  }

  /**
   * Hide the view to the user
   */
  public void hide() {
    // Exact class comparison, so a subclass of either activity won't have its toolbar auto-hide
    // re-enabled.
    if (mActivity.getClass() == MagazineViewer.class) {
      ((MagazineViewer)mActivity).mMagazineToolbar.setCanHideToolbar(true);
    } else if (mActivity.getClass() == SmarticleActivity.class) {
      ((SmarticleActivity)mActivity).mMagazineToolbar.setCanHideToolbar(true);
    }

    // Animates out only when currently VISIBLE, so repeated hide calls are harmless.
    if (getVisibility() == View.VISIBLE) {
      Util.translateAnimation(this, 0f, 1f, 0f, 0f, false, true, null);
    }
  }

  /**
   * Needs init to have run, since mImageDownloader and mCoverImageView are created there; the view
   * is resized only after the image has arrived.
   */
  public void setCoverItem(CoverItem coverItem) {
    mCoverItem  = coverItem;

    mImageDownloader.downloadImage(mCoverItem.getLargeCoverUrl(), mCoverImageView, mTransparentDrawable, null, new ImageDownloader.SimpleImageDownloadListener() {
      @Override
      public void onDownloadStarted() {

      }

      @Override
      public void onDownloadFinished(ImageView iv) {
        computeCenterImageDimensions();
      }

      @Override
      public void onDownloadAborted(boolean byScrolling, String errorText) {

      }
    }, 0);
  }

  public void setActivity(Activity activity) {
    mActivity = activity;
  }


  /**
   * Null responses, error responses and responses for another magazine are silently ignored, and
   * nothing is recomputed for them.
   */
  public void setMagazineProducts(MagazineProductsApiCall.MagazineProductsResponse response) {
    if (response != null && response.getError() == null
        && response.getCoverItem().getMagId().equals(mCoverItem.getMagId())) {
      mMagazineProducts = response;
      initPrices();
    }
  }

  private void initPrices() {
    // Creates or fetches the shared handler that the promo and single-purchase listeners later
    // use.
    mPaymentHandler = PaymentHandler.getInstance(mActivityPasser);

    boolean magazinePurchased = DatabaseFacade.wasMagazinePurchased(null, getContext(), mCoverItem.getMagId());
    MagazineProductsApiCall.MagazineProductsResponse magazineProductsResponse  = mPaymentHandler.getMagazineProducts(mCoverItem.getMagId());
    ArrayList<AbstractPaymentService.ProductInfoResult> productInfoResultList = mPaymentHandler.getProductInfo(mCoverItem.getMagId());

    // Without cached products the method returns early, and every button keeps its previous label
    // and visibility.
    if (magazineProductsResponse == null) return;

    // When products are missing or the issue isn't for sale, the three purchase buttons are
    // hidden, but the pak and promo buttons are still set further down.
    if (magazineProductsResponse.getProducts() != null && mCoverItem.isForSale()) {
      // the "my subscription" button is shown only when both the magazine and a subscription were purchased
      boolean subscriptionPurchased = DatabaseFacade.wasSubscriptionPurchased(null, magazineProductsResponse);
      if (magazinePurchased) {
        if (subscriptionPurchased) {
          mMySubscriptionButton.setVisibility(VISIBLE);
        } else {
          mMySubscriptionButton.setVisibility(GONE);
        }
      } else {
        mMySubscriptionButton.setVisibility(GONE);
      }

      // Each server product is matched with the first store entry that has the same product ID and
      // a non-empty price. Products without such an entry change nothing.
      if (productInfoResultList != null && productInfoResultList.size() != 0) {
        boolean hasSubscription = false;
        for (int i = 0; i < magazineProductsResponse.getProducts().size(); i++) {
          MagazineProductsApiCall.MagazineProductItem item = magazineProductsResponse.getProducts().get(i);
          for (final AbstractPaymentService.ProductInfoResult productInfoResult : productInfoResultList) {
            if (productInfoResult.productInfo.productID.equals(item.getProduct_id())
                && productInfoResult.productInfo.price != null && !"".equals(productInfoResult.productInfo.price)) {
              // For example, a price of 2.99 fills the buy label first, and a trial period then
              // wraps that whole label in the free-trial string.
              if (item.getType().equals("non-consumable")) {
                if (!magazinePurchased) {
                  String buyOrTrialLabel = String.format(getResources().getString(R.string.new_storefront_buy_label), productInfoResult.productInfo.price);
                  if (item.getTrialPeriod() != null && !item.getTrialPeriod().equals("")) {
                    buyOrTrialLabel = String.format(getResources().getString(R.string.new_storefront_free_trial_label), item.getTrialPeriod(), buyOrTrialLabel);
                  }
                  mSingleButton.setText(buyOrTrialLabel);
                  mSingleButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                      TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.INLINESTOREFRONT_SINGLEPURCHASE_CLICK, mCoverItem, 0, null);
                      // The listener captures this loop's productInfoResult and item, so each
                      // click buys the product matched here.
                      PaymentHandler.getInstance(mActivityPasser).startPurchase(productInfoResult.magazineID, mCoverItem.getMagazineExternalId(), productInfoResult.productInfo.productID,
                          mCoverItem.getTitle(), item.getSubscriptionId(), mCoverItem.getOwnerId(), Constants.PurchaseType.SINGLE_ISSUE);
                    }
                  });
                  mSingleButton.setVisibility(View.VISIBLE);
                } else {
                  mSingleButton.setVisibility(View.GONE);
                }
              } else if (item.getType().equals("subscription") || item.getType().equals("autorenewable-subscription")) {
                // Any matched subscription of either type is enough to show the subscribe button
                // after the loop.
                hasSubscription = true;
              }
              break;
            }
          }
        }
        if (hasSubscription) {
          mSubscriptionButton.setVisibility(View.VISIBLE);
        } else {
          mSubscriptionButton.setVisibility(View.GONE);
        }
      } else {
        // Asks the handler for product info again; the result is discarded and no button changes
        // on this pass.
        mPaymentHandler.getProductInfo(mCoverItem.getMagId());
      }
    } else {
      mSingleButton.setVisibility(View.GONE);
      mSubscriptionButton.setVisibility(View.GONE);
      mMySubscriptionButton.setVisibility(View.GONE);
    }

    // Pak and promo buttons appear only for issues not yet purchased. With Auth0 on, the pak
    // button shows a fixed login label instead of the external-subscription label.
    if (!magazinePurchased) {
      if (AppConfig.getInstance().getUseAuth0()) {
        mPakButton.setVisibility(View.VISIBLE);
        mPakButton.setText(getContext().getString(R.string.auth_button_label));
      } else {
        if (magazineProductsResponse.getExtsub() != null) {
          mPakButton.setVisibility(View.VISIBLE);
          mPakButton.setText(magazineProductsResponse.getExtsub().getButtonLabel());
        } else {
          mPakButton.setVisibility(View.GONE);
        }
      }
      if (magazineProductsResponse.getPromoCode() != null) {
        mPromoCodeButton.setVisibility(View.VISIBLE);
        mPromoCodeButton.setText(magazineProductsResponse.getPromoCode().getButtonLabel());
      } else {
        mPromoCodeButton.setVisibility(View.GONE);
      }
    } else {
      mPakButton.setVisibility(View.GONE);
      mPromoCodeButton.setVisibility(View.GONE);
    }
  }

  /**
   * Fits the cover inside a device-specific box while keeping its aspect ratio. On a phone
   * (267×356 dp), a 600×800 cover gives a ratio of 1.333 and a height of 356, which fits, so it
   * becomes 267×356. A 600×1000 cover gives a height of 445, which is too tall, so the height is
   * clamped to 356 and the width becomes 356×0.6 = 213.6.
   */
  private void computeCenterImageDimensions() {
    Drawable drawable = mCoverImageView.getDrawable();
    // Returns when the download left no drawable in the view.
    if (drawable == null) return;

    int intrinsicWidth = drawable.getIntrinsicWidth();
    int intrinsicHeight = drawable.getIntrinsicHeight();
    float ratio = (float)intrinsicHeight / intrinsicWidth;

    // we have different max values for tablets
    float maxWidth, maxHeight;
    if (Dimensions.isTablet(getResources())) {
      // Tablets narrower than 720 dp in their smallest width get the middle-sized box, and larger
      // tablets get the biggest one.
      if(Dimensions.getSmallestWidthDpi(getResources()) < 720) {
        maxWidth = Util.dpToPx(290);
        maxHeight = Util.dpToPx(450);
      } else {
        maxWidth = Util.dpToPx(410);
        maxHeight = Util.dpToPx(550);
      }
    } else {
      maxWidth = Util.dpToPx(267);
      maxHeight = Util.dpToPx(356);
    }

    // compute new image dimensions from max width (optimal) or from max height (required)
    float imageWidth = maxWidth, imageHeight;
    imageHeight = imageWidth * ratio;
    if (imageHeight > maxHeight) {
      imageHeight = maxHeight;
      float ratioHW = (float)intrinsicWidth / intrinsicHeight;
      imageWidth = imageHeight * ratioHW;
    }

    // apply the computed size to the cover image
    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mCoverImageView.getLayoutParams();
    // Layout params may be null before the view is attached to a parent, and in that case the size
    // is left unchanged.
    if (params != null) {
      params.width = Math.round(imageWidth);
      params.height = Math.round(imageHeight);
      mCoverImageView.setLayoutParams(params);
    }
  }

}
