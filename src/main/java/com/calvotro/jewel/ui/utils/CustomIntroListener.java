/*
 * Drives the intro screen for IntroController. It parses an intro model from JSON and opens tapped
 * intro links in WebViewActivity. When the controller asks for a local splash, it fills the card
 * holder's image slots with randomly picked bundled jewelry pictures, fades and shrinks two logos
 * into view, and slowly zooms the holder. It then hands the view to IntroController.showLocalIntro
 * with a length of 3500, the same as the zoom. The server intro's finish callback and the local
 * splash's finish callback do the same two things in the same order: start WebViewPool loading,
 * then show the privacy dialog.
 */
package com.calvotro.jewel.ui.utils;

import android.animation.ValueAnimator;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.calvotro.clover_app.IntroController;
import com.calvotro.clover_app.models.IntroModel;
import com.calvotro.clover_common.ViewHelper;
import com.calvotro.jewel.R;
import com.calvotro.jewel.presenter.Presenter;
import com.calvotro.jewel.ui.activity.WebViewActivity;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Random;

public class CustomIntroListener implements IntroController.OnIntroListener, IntroController.OnIntroFinishListener {
    AppCompatActivity activity;
    public CustomIntroListener(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Any exception from Gson is swallowed and null is returned, so callers must handle a null
     * model for malformed JSON.
     */
    public IntroModel convertModel(String jsonModel) {
        Gson gson = new Gson();
        IntroModel introModel = null;
        try {
            introModel = gson.fromJson(jsonModel, IntroModel.class);
        } catch (Exception ex) {
        }

        return introModel;
    }

    @Override
    public void onIntroClick(String url) {
        // A null url means the tap is ignored.
        if (url != null) {
            WebViewActivity.start(activity, url);
        }
    }

    /**
     * A server intro has ended: what follows the local splash follows it too.
     */
    @Override
    public void onIntroFinish() {
        WebViewPool.initLoad(activity);
        Presenter.showPrivacyDialog(activity);
    }

    @Override
    public void showLocalIntro() {
        ViewGroup introView = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.include_intro, null);
        final ViewGroup introContainer = introView.findViewById(R.id.rlInnerCardHolder);
        final ImageView ivIntroLogo = introView.findViewById(R.id.ivIntroLogo);
        final ImageView ivIntroLogo2 = introView.findViewById(R.id.ivIntroLogo2);
        // The cast assumes ivLogo sits in a RelativeLayout; the logo is lifted 32dp from the
        // bottom.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ((ImageView) introView.findViewById(R.id.ivLogo)).getLayoutParams();
        layoutParams.bottomMargin = ViewHelper.dp2px(32);

        // Both logos start invisible; alphaAnimator brings them in.
        ivIntroLogo.setAlpha(0f);
        ivIntroLogo2.setAlpha(0f);

        Random random = new Random();
        for (int i = 0; i < introContainer.getChildCount(); i++) {
            if (introContainer.getChildAt(i) instanceof ImageView) {
                // nextInt(22) + 1 gives 1 to 22, so a draw of 0 loads splash_jewelry_1.png and 21
                // loads splash_jewelry_22.png; each slot draws independently, so pictures may
                // repeat.
                int imageIndex = random.nextInt(22) + 1;
                ImageLoader.getInstance().displayImage("assets://splash_images/splash_jewelry_" + String.valueOf(imageIndex) + ".png", (ImageView) introContainer.getChildAt(i));
            }
        }
        ValueAnimator alphaAnimator = ValueAnimator.ofFloat(0f, 1f);
        alphaAnimator.setDuration(2500);
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float alpha = (float) valueAnimator.getAnimatedValue();
                ivIntroLogo.setAlpha(alpha);
                // Scale falls from 1.4 at alpha 0 to 1.0 at alpha 1, e.g. 1.2 at alpha 0.5.
                float scale = (float) (1.4 - 0.4 * alpha);
                ivIntroLogo.setScaleX(scale);
                ivIntroLogo.setScaleY(scale);

                // The second logo only appears in the second half, e.g. alpha 0.75 gives it 0.5,
                // and it shares the first logo's scale.
                if (alpha > 0.5) {
                    ivIntroLogo2.setAlpha(alpha * 2 - 1);
                    ivIntroLogo2.setScaleX(scale);
                    ivIntroLogo2.setScaleY(scale);
                }
            }
        });

        // The holder zooms from 1 to 1.4 over 3500, the same length passed to showLocalIntro
        // below.
        ValueAnimator scaleAnimator = ValueAnimator.ofFloat(1f, 1.4f);
        scaleAnimator.setDuration(3500);
        scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float scale = (float) valueAnimator.getAnimatedValue();
                introContainer.setScaleX(scale);
                introContainer.setScaleY(scale);
            }
        });

        alphaAnimator.start();
        scaleAnimator.start();

        // The window's content view is the parent that the intro view is shown in.
        IntroController.showLocalIntro(
                (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content),
                introView,
                3500,

                new IntroController.OnIntroFinishListener() {
                    @Override
                    public void onIntroFinish() {
                        WebViewPool.initLoad(activity);
                        Presenter.showPrivacyDialog(activity);
                    }
                }
        );
    }
}
