/*
 * Shows a five-page swipeable tutorial of phone screenshots, with a caption image below that
 * changes per page and a radio group that both follows and drives the current page. The
 * page-change listener keeps the indexer, caption and buttons in step, and uses the page field to
 * tell when the user leaves a particular page. A skip button slides in from the right and slides
 * out on the last page, where a Get Started button drops in from above instead. Confirming skip,
 * tapping Get Started and pressing Back each call ConsentUtils.checkGDPR. Analytics sessions open
 * in onStart and close in onStop.
 */
package com.calvavik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.flurry.android.FlurryAgent;
import com.calvavik.consent.ConsentUtils;
import com.calvavik.utils.LogService;

public class HelpActivity extends Activity {

    private static final String TAG = HelpActivity.class.getSimpleName();
    private ViewPager viewPager;
    private RadioGroup pageIndexer;
    private ImageView skipButton;
    private ImageView tipsText;
    private ImageView getStarted;
    /**
     * Index of the page shown before the latest selection; onPageSelected compares it with the new
     * position before overwriting it.
     */
    private int page = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_layout);

        // Configures the analytics agent with logging off; done in onCreate so it precedes the
        // session opened in onStart.
        new FlurryAgent.Builder().withLogEnabled(false).build(this, "YOUR_FLURRY_API_KEY");
        skipButton = (ImageView) findViewById(R.id.buttonSkip);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling the dialog or pressing the negative button leaves the user on the
                // current page; only the positive button goes on to the consent check.
                AlertDialog alertDialog = new AlertDialog.Builder(HelpActivity.this)
                        .setMessage(getString(R.string.alert_skip_help_tutorial_message))
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.message_skip_tutorial), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ConsentUtils.checkGDPR(HelpActivity.this);
                            }
                        })
                        .setNegativeButton(getString(R.string.message_donot_skip_tutorial), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                alertDialog.show();
            }
        });

        getStarted = (ImageView) findViewById(R.id.buttonGetStarted);

        getStarted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConsentUtils.checkGDPR(HelpActivity.this);
            }
        });
        // Stays hidden until the last page is selected.
        getStarted.setVisibility(View.GONE);

        tipsText = (ImageView) findViewById(R.id.textTip);
        // onPageSelected does not fire for the initial page, so page 0's caption is set here.
        tipsText.setImageResource(R.drawable.bottom_01);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(new ImagesPageAdapter());

        pageIndexer = (RadioGroup) findViewById(R.id.pageIndexer);
        for (int i = 0; i < pageIndexer.getChildCount(); i++) {
            // Final copy of the index for the listener to capture, since i keeps changing.
            final int page_nr = i;
            ((RadioButton) pageIndexer.getChildAt(i)).setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Only the newly checked button acts; the button the group unchecks
                            // also fires, with false.
                            if (isChecked)
                                viewPager.setCurrentItem(page_nr);
                        }
                    });
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageSelected(int position) {
                ((RadioButton) pageIndexer.getChildAt(position)).setChecked(true);
                // Undoes the GONE that hideSkipButton sets after sliding out on page 4.
                skipButton.setVisibility(View.VISIBLE);
                // The upgrade flag decides which index counts as the page being left: 3 when set,
                // 4 otherwise; leaving it slides Get Started away and the skip button back in. For
                // example, when not upgraded, going from 4 to 3 hides Get Started, while going
                // from 2 to 3 does nothing here.
                if (AppConfig.getIfAppWasUpgraded(HelpActivity.this)) {
                    if (page == 3 && position != 3) {
                        hideGetStartedButton();
                        showSkipButton();
                    }
                } else {
                    if (page == 4 && position != 4) {
                        hideGetStartedButton();
                        showSkipButton();
                    }
                }
                // Stored only after the comparison above, which needs the previous value.
                page = position;
                switch (position) {
                    case 0:
                        tipsText.setImageResource(R.drawable.bottom_01);
                        break;

                    case 1:
                        tipsText.setImageResource(R.drawable.bottom_02);
                        break;

                    case 2:
                        tipsText.setImageResource(R.drawable.bottom_5);
                        break;

                    case 3:
                        tipsText.setImageResource(R.drawable.bottom_03);
                        break;

                    case 4:
                        tipsText.setImageResource(R.drawable.bottom_04);
                        hideSkipButton();
                        showGetStartedButton();
                        break;
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the skip button slides in again whenever the activity returns to
        // the foreground.
        showSkipButton();
        FlurryAgent.onStartSession(this);
    }

    private void showSkipButton() {
        // Offsets are pixels from the view's laid-out position: it starts 100 px to the right and
        // bounces into place over 700 ms.
        TranslateAnimation animation = new TranslateAnimation(100.0f, 0.0f, 0.0f, 0.0f);
        animation.setDuration(700);
        animation.setInterpolator(new BounceInterpolator());
        // Cancels any running slide, such as a hide, before starting this one.
        skipButton.clearAnimation();
        skipButton.startAnimation(animation);
    }

    private void hideSkipButton() {
        // The view returns to its resting place when an animation without fill-after ends, hence
        // the GONE set in the end callback.
        TranslateAnimation animation = new TranslateAnimation(0.0f, 100.0f, 0.0f, 0.0f);
        animation.setDuration(700);
        animation.setInterpolator(new BounceInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hidden once it has slid out, unless the pager already left the last page (a
                // slide cut short by showSkipButton also ends here).
                if (viewPager.getCurrentItem() == 4) {
                    skipButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        skipButton.clearAnimation();
        skipButton.startAnimation(animation);
    }

    private void showGetStartedButton() {
        // Starts 200 px above its position and slides down into place.
        TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, -200.0f, 0.0f);
        animation.setDuration(700);
        // The view must be visible before the animation starts, or nothing is drawn. A cancelled
        // slide-up ends (and hides it) in clearAnimation, so visibility is set after that.
        getStarted.clearAnimation();
        getStarted.setVisibility(View.VISIBLE);
        getStarted.startAnimation(animation);
    }

    private void hideGetStartedButton() {
        // Slides 200 px up; the end callback then removes it so it does not reappear at its
        // resting place.
        TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, 0.0f, -200.0f);
        animation.setDuration(700);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                getStarted.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Cancels a running show first; that animation has no end listener, so the button stays
        // visible until this hide finishes.
        getStarted.clearAnimation();
        getStarted.startAnimation(animation);

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with onStartSession in onStart.
        FlurryAgent.onEndSession(this);
    }

    private class ImagesPageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Must match cases 0 to 4 below and the caption switch in onPageSelected, and the
            // radio group needs a RadioButton child for each page, since onPageSelected casts
            // getChildAt(position).
            return 5;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the page view itself as its key, so an identity check is
            // enough.
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A fresh view is built each time a page is instantiated; the pager calls destroyItem
            // for pages that move outside its offscreen range.
            ImageView image = new ImageView(getBaseContext());
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setLayoutParams(new ViewGroup.MarginLayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            image.setImageBitmap(null);
            image.destroyDrawingCache();
            // Screenshot order matches the captions in onPageSelected: position 2 pairs phone_05
            // with bottom_5, and positions 3 and 4 use the _03 and _04 images.
            switch (position) {
                case 0:
                    image.setImageResource(R.drawable.phone_01);
                    break;

                case 1:
                    image.setImageResource(R.drawable.phone_02);
                    break;

                case 2:
                    image.setImageResource(R.drawable.phone_05);
                    break;

                case 3:
                    image.setImageResource(R.drawable.phone_03);
                    break;

                case 4:
                    image.setImageResource(R.drawable.phone_04);
                    break;
            }
            container.addView(image);
            // The returned object is the key that isViewFromObject compares against.
            return image;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem added to the same container.
            container.removeView((ImageView) object);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogService.log(TAG, "onPause() called");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogService.log(TAG, "onDestroy() called");
    }

    @Override
    public void onBackPressed() {
        // Runs the consent check before the default Back handling finishes the activity.
        ConsentUtils.checkGDPR(this);
        super.onBackPressed();
    }

}
