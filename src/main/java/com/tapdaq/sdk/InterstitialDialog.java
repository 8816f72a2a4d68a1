/*
 * Shows an interstitial ad's bitmap in a transparent dialog with no title. The image is sized to
 * at most 80 percent of the screen, with a close button at its top-right corner. The constructor
 * reads the screen size first, because the button diameter, margins and image size all derive from
 * it. It then builds the views and wires them in setUp. Tapping the image closes the dialog, fires
 * the click callback, starts the ad's click intent and sends click analytics. Tapping the button
 * or outside the image only closes it. Each dismiss reports didCloseInterstitial to the global
 * callbacks.
 */
package com.tapdaq.sdk;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

class InterstitialDialog extends Dialog {

    /**
     * Button diameter as a fraction of the longer screen side; a 1920 px side gives (int) 76.8 =
     * 76 px.
     */
    private static final double SCREEN_X_BUTTON_RATIO = 0.04;
    /**
     * Largest fraction of the screen height or width that the image may take.
     */
    private static final double MAX_SCREEN_INTERSTITIAL_RATIO = 0.8;

    private int screenHeight;
    private int screenWidth;
    /**
     * Half the button diameter, used as the image margin on every side. This puts the button's
     * centre, drawn at the frame's top right, exactly on the image's top-right corner.
     */
    private int xButtonOffset;
    private final int xButtonDiameter;

    private InterstitialAd interstitial;
    private final Bitmap image;

    private final ImpressionData impressionData;
    private final FrameLayout frameLayout;
    private final ImageView interstitialView;
    private final XButton xButtonView;


    public InterstitialDialog(Context context, InterstitialAd interstitialAd) {
        super(context);
        // Must run before getXButtonDiameterPixels and setUp, which read screenHeight and
        // screenWidth.
        setScreenDimensions(context);

        interstitial = interstitialAd;
        Creative creative = interstitialAd.getCreative();
        this.image = creative.getImage();

        // The impression is always labelled INTERSTITIAL_PORTRAIT, whatever the screen shape.
        impressionData = new ImpressionData(interstitialAd.getApplicationId(),
                interstitialAd.getTargetingId(),
                interstitialAd.getSubscriptionId(),
                creative.getCreativeId(),
                CreativeType.INTERSTITIAL_PORTRAIT);

        xButtonDiameter = getXButtonDiameterPixels();
        xButtonOffset = (int) (xButtonDiameter * 0.5);
        frameLayout = new FrameLayout(context);
        interstitialView = new ImageView(context);
        xButtonView = new XButton(context, xButtonDiameter);

        // Runs last, because its steps configure the views and use the offset created above.
        setUp(context);
    }

    private void setScreenDimensions(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;
    }

    private void setUp(final Context context) {
        // requestWindowFeature has to come before setContentView, which setUp calls at its end.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(true);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setUpFrameLayout();
        setUpInterstitialView(context);
        setUpXButtonView(context);

        // The image is added before the button, so the button draws on top where the two overlap.
        frameLayout.addView(interstitialView);
        frameLayout.addView(xButtonView);

        this.setContentView(frameLayout);
    }

    private void setUpFrameLayout() {
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        this.frameLayout.setLayoutParams(frameLayoutParams);
    }

    private void setUpInterstitialView(final Context context) {
        FrameLayout.LayoutParams layoutParamsInterstitial = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        setHeightAndWidthLayoutParams(context, layoutParamsInterstitial);

        layoutParamsInterstitial.setMargins(xButtonOffset, xButtonOffset, xButtonOffset, xButtonOffset);

        interstitialView.setImageBitmap(image);
        interstitialView.setClickable(true);
        interstitialView.setLayoutParams(layoutParamsInterstitial);
        interstitialView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss runs first, so didCloseInterstitial is reported before
                // didClickInterstitial.
                dismiss();
                Tapdaq.tapdaq().callbacks().didClickInterstitial();
                getContext().startActivity(interstitial.getClickIntent(context));
                sendClickData(context);
            }
        });
    }

    /*
     *  To ensure that the ad is not streched beyond its NATURAL aspect ratio, the ad has to be
     *  forced to conform top or left of the screen by setting it to a maximum height or width
     *  of a defined constant.
     *
     */
    private void setHeightAndWidthLayoutParams(Context context, FrameLayout.LayoutParams layoutParamsInterstitial) {

        // Both ratios are height over width, so a larger value means a taller shape.
        double displayRatio = getDisplayAspectRatio();
        double imageRatio = getInterstitialAspectRatio();

        // Example: a 1080×1920 screen (ratio 1.78) and a 600×1200 image (ratio 2.0) give height
        // (int) 1536 and width 768, keeping the image's ratio.
        if (imageRatio > displayRatio) { // constrain to the max height
            int constrainedHeight = (int) (screenHeight * MAX_SCREEN_INTERSTITIAL_RATIO);
            double constraintRatio = constrainedHeight / (double) getInterstitialAsDrawable(context).getIntrinsicHeight();

            layoutParamsInterstitial.height = constrainedHeight;
            layoutParamsInterstitial.width = (int) (constraintRatio * getInterstitialAsDrawable(context).getIntrinsicWidth());
        } else if (imageRatio < displayRatio) { // constrain to the max width
            int constrainedWidth = (int) (screenWidth * MAX_SCREEN_INTERSTITIAL_RATIO);
            double constraintRatio = constrainedWidth / (double) getInterstitialAsDrawable(context).getIntrinsicWidth();

            layoutParamsInterstitial.width = constrainedWidth;
            layoutParamsInterstitial.height = (int) (constraintRatio * getInterstitialAsDrawable(context).getIntrinsicHeight());
        } else {    // constrain to both
            layoutParamsInterstitial.height = (int) (screenHeight * MAX_SCREEN_INTERSTITIAL_RATIO);
            layoutParamsInterstitial.width = (int) (screenWidth * MAX_SCREEN_INTERSTITIAL_RATIO);
        }
    }

    private BitmapDrawable getInterstitialAsDrawable(Context context) {
        return new BitmapDrawable(context.getResources(), image);
    }

    private double getInterstitialAspectRatio() {
        return image.getHeight() / (double) image.getWidth();
    }

    private double getDisplayAspectRatio() {
        return screenHeight / (double) screenWidth;
    }

    @SuppressLint("RtlHardcoded")
    private void setUpXButtonView(Context context) {
        FrameLayout.LayoutParams layoutParamsXButton = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // With only RIGHT given, the vertical position defaults to the top, which places the
        // button at the frame's top-right corner.
        layoutParamsXButton.gravity = Gravity.RIGHT;

        // An empty bitmap, diameter pixels square, is set as the image, which gives the
        // wrap-content view that size.
        Bitmap bitmap = Bitmap.createBitmap(xButtonDiameter, xButtonDiameter, Bitmap.Config.ARGB_8888);
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);

        xButtonView.setImageDrawable(drawable);
        xButtonView.setLayoutParams(layoutParamsXButton);
        xButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only closes the dialog; no click data is sent from the button.
                dismiss();
            }
        });
    }

    private void sendClickData(Context context) {
        ClickData clickData = new ClickData(interstitial.getApplicationId(),
                interstitial.getTargetingId(),
                interstitial.getSubscriptionId(),
                interstitial.getCreative().getCreativeId(),
                CreativeType.INTERSTITIAL_PORTRAIT);

        Tapdaq.tapdaq().sendStats(clickData, context);
    }

    private int getXButtonDiameterPixels() {

        // Uses the longer side, so portrait and landscape give the same diameter.
        return (screenHeight > screenWidth) ?
                (int) (screenHeight * SCREEN_X_BUTTON_RATIO) :
                (int) (screenWidth * SCREEN_X_BUTTON_RATIO);
    }

    public ImpressionData getImpressionData() {
        return impressionData;
    }

    @Override
    public void dismiss() {
        // Also reached when the dialog is cancelled, since Dialog.cancel ends by calling dismiss.
        Tapdaq.tapdaq().callbacks().didCloseInterstitial();
        super.dismiss();
    }

    @Override
    public void cancel() {
        super.cancel();
    }

    public ImageView getInterstitialView() {
        return interstitialView;
    }

    public ImageView getxButtonView() {
        return xButtonView;
    }
}
