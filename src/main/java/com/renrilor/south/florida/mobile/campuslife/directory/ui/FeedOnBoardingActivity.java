/*
 * Shows a feed-layout onboarding screen, plays a short three-step demo on it, and then passes
 * control to the app-wide onboarding flow. onCreate must open the preference file and inflate the
 * layout before StepAnimator and the buttons look up their views. onResume reloads the configured
 * flag, relabels the skip/done button and, one second later, queues any demo steps not yet
 * scheduled. Every exit runs through confirmAndFinish and then completeOnboarding.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.transition.ChangeBounds;
import android.support.transition.TransitionManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renrilor.south.florida.mobile.campuslife.common.AccessibilityHelper;
import com.renrilor.south.florida.mobile.campuslife.common.ScreenOrientation;
import com.renrilor.south.florida.mobile.campuslife.common.events.SkipEvent;
import com.renrilor.south.florida.mobile.campuslife.common.events.TextHolder;
import com.renrilor.south.florida.mobile.campuslife.common.util.EventBusHelper;
import com.renrilor.south.florida.mobile.campuslife.common.util.LayoutPreferenceSaver;
import com.renrilor.south.florida.mobile.campuslife.common.util.ThemeTint;
import com.renrilor.south.florida.mobile.campuslife.directory.Main;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.internals.LayoutPreferenceStore;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.ui.fragments.FeedOnBoardingFragment;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;
import com.renrilor.south.florida.mobile.campuslife.widgets.fab.DubLabFabButtonCoordinator;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;

/**
 * Onboarding screen that offers to configure the feed layout; an apply event (TextHolder) or skip
 * event (SkipEvent) from the bus, or the skip/done button, ends it through confirmAndFinish.
 */
public class FeedOnBoardingActivity extends AbstractScreen implements View.OnClickListener
{
    private AccessibilityHelper sceneHelper = new AccessibilityHelper(this);
    private SharedPreferences prefs;
    private Button skipOrDoneButton;
    /**
     * Reloaded from prefs on every onResume and forced true by onApplyEvent; while false,
     * confirmAndFinish asks for confirmation before finishing.
     */
    private boolean configured;
    private StepAnimator stepAnimator;
    /**
     * Stays null when the intent has no matching extra; completeOnboarding persists it only when
     * it equals FeedLayout ignoring case, so any other value, null included, is dropped.
     */
    private String layoutName;
    /**
     * Needs setContentView to have run, since findViewById returns null otherwise; both buttons
     * report to this activity's onClick.
     */
    private void bindButtons()
    {
        skipOrDoneButton = findViewById(R.id.btnSkipDone);
        skipOrDoneButton.setOnClickListener(this);
        Button configureButton = findViewById(R.id.btnConfigure);
        configureButton.setOnClickListener(this);
        ThemeTint.tintButton(configureButton);
    }
    private void readLayoutExtra()
    {
        if (getIntent() != null && getIntent().getExtras() != null)
        {
            layoutName = getIntent().getExtras().getString("com.dub.app.vanilla.app.design.layout");
        }
    }
    private void showConfigureScreen()
    {
        // Only when accessibility is on, the helper is asked to hide the root's current children
        // before the fragment is placed into that same container.
        prepareRootScene();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.root, new FeedOnBoardingFragment())
                .setCustomAnimations(R.anim.slide_from_right, R.anim.slide_to_left)
                .commit();
    }
    private void prepareRootScene()
    {
        if(sceneHelper.isAccessibilityEnabled())
        {
            sceneHelper.hideChildrenFromAccessibility((ViewGroup) findViewById(R.id.root));
        }
    }
    private void confirmAndFinish()
    {
        // The dialog's OK callback completes onboarding; the second button has a null label and
        // listener, and the early return keeps completeOnboarding from running at once.
        if (!configured)
        {
            DialogFactory.createTwoButtonDialog(this,
                    getString(R.string.feed_not_configured),
                    getString(R.string.ok),
                    null,
                    (dialog, which) ->
                    {
                        completeOnboarding();
                        dialog.dismiss();
                    }).show();
            return;
        }
        completeOnboarding();
    }
    private void completeOnboarding()
    {
        // equalsIgnoreCase on the literal returns false for a null layoutName; a match writes the
        // name to the preference file and to both layout helpers.
        if ("FeedLayout".equalsIgnoreCase(layoutName))
        {
            prefs.edit().putString("com.dub.app.vanilla.app.design.layout", layoutName).apply();
            new LayoutPreferenceStore(this).saveLayoutPref(layoutName);
            new LayoutPreferenceSaver(this).saveLayoutPreference();
        }
        Main.getOnboarding().startFlow(this);
    }
    @Subscribe
    public void onApplyEvent(TextHolder event)
    {
        // Setting configured first makes confirmAndFinish skip the dialog, and the forced name
        // makes completeOnboarding persist FeedLayout.
        configured = true;
        layoutName = "FeedLayout";
        confirmAndFinish();
    }
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btnSkipDone:
                confirmAndFinish();
                break;
            case R.id.btnConfigure:
                showConfigureScreen();
                break;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ScreenOrientation.applyScreenOrientation(this);
        prefs = getSharedPreferences("com.dub.app.vanilla.push_service", MODE_PRIVATE);
        readLayoutExtra();
        setContentView(R.layout.activity_feed_on_boarding);
        stepAnimator = new StepAnimator(this);
        bindButtons();
        // Paired with the unregister in onDestroy, so TextHolder and SkipEvent can be delivered
        // from here until the activity is destroyed.
        EventBusHelper.registerEventBus(this);
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        EventBusHelper.unregisterEventBus(this);
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        configured = prefs.getBoolean("key_feed_configured", false);
        // Reading the flag on each resume lets the label switch from Skip to Done once the stored
        // flag turns true while this screen was paused.
        skipOrDoneButton.setText(getString(configured ? R.string.done : R.string.skip));
        // After one second runPendingSteps queues the steps not yet scheduled; once stepIndex
        // reaches 3, later resumes queue nothing.
        skipOrDoneButton.postDelayed(stepAnimator::runPendingSteps,
                TimeUnit.SECONDS.toMillis(1));
    }
    @Subscribe
    public void onSkipEvent(SkipEvent event)
    {
        confirmAndFinish();
    }

    /**
     * Plays the demo: each step moves R.id.include above one of three step views and advances the
     * tab highlight, and the last step also clears the slider's right margin. Steps are queued by
     * scheduleNextStep and run on the main-thread handler.
     */
    static class StepAnimator
    {
        private final DubLabFabButtonCoordinator fabCoordinator;
        private final View slider;
        private final LinearLayout tabs;
        private final ConstraintLayout root;
        private final View fab;
        private final int sliderMargin;

        private OnStepsDoneListener listener;
        private Handler handler;
        private long lastStepTime;
        /**
         * Index of the next step to schedule, 0 to 3; it advances when a step is queued, not when
         * it runs.
         */
        private int stepIndex = 0;
        private int[] stepViewIds = {R.id.step2, R.id.step3, R.id.step4};

        StepAnimator(FeedOnBoardingActivity owner)
        {
            this(owner, null);
        }

        StepAnimator(FeedOnBoardingActivity owner, OnStepsDoneListener listener)
        {
            root = owner.findViewById(R.id.root);
            slider = owner.findViewById(R.id.slider);
            fabCoordinator = owner.findViewById(R.id.feed_view_fab_menu_coordinator);
            fab = owner.findViewById(R.id.floatingActionButton);
            sliderMargin = (int) owner.getResources().getDimension(R.dimen.slider_animation);
            handler = new Handler(Looper.getMainLooper());
            this.listener = listener;
            fabCoordinator.addUnlabeledMenuItem(R.drawable.filter_inactive);
            fabCoordinator.addUnlabeledMenuItem(R.drawable.edit_inactive);
            tabs = owner.findViewById(R.id.tabs);
            styleTabIcons(tabs);
            selectTab(stepIndex, tabs);
        }

        private void selectTab(int index, LinearLayout tabs)
        {
            for (int idx = 0; idx < tabs.getChildCount(); idx++)
            {
                tabs.getChildAt(idx).setSelected(idx == index);
            }
        }

        private void styleTabIcons(LinearLayout tabs)
        {
            for (int idx = 0; idx < tabs.getChildCount(); idx++)
            {
                ThemeTint.tintImage((ImageView) tabs.getChildAt(idx));
            }
        }

        private void animateStep(final int idx)
        {
            ChangeBounds transition = new ChangeBounds();
            transition.setDuration(1500);
            // Must precede the constraint and margin changes below so they animate together over
            // the 1500 ms ChangeBounds.
            TransitionManager.beginDelayedTransition(root, transition);
            if (idx <= 1)
            {
                fabCoordinator.onClick(fab);
            }
            ConstraintSet constraints = new ConstraintSet();
            constraints.clone(root);
            // Anchor ids 4 and 3 are ConstraintSet.BOTTOM and ConstraintSet.TOP, so the bottom of
            // R.id.include is pinned to the top of the step view with no margin.
            constraints.connect(R.id.include, 4, stepViewIds[idx], 3, 0);
            constraints.applyTo(root);
            if (idx == 2)
            {
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) slider.getLayoutParams();
                layoutParams.rightMargin = 0;
                slider.setLayoutParams(layoutParams);
                // The 1500 ms delay equals the transition duration, so the listener fires as the
                // last step's animation ends; only the two-argument constructor supplies a
                // listener.
                if (listener != null)
                {
                    handler.postDelayed(listener::onStepsDone, 1500);
                }
            }
            // Step 0 selects tab 1 and step 2 selects tab 3, since the constructor already
            // selected tab 0.
            selectTab(idx + 1, tabs);
        }

        void runPendingSteps()
        {
            // The loop variable only counts the remaining steps, because scheduleNextStep advances
            // stepIndex itself; from stepIndex 0 it makes three calls that queue steps 0, 1 and 2.
            for (int i = this.stepIndex; i < stepViewIds.length; i++)
            {
                scheduleNextStep();
            }
        }

        // Posts the next step, keeping steps spaced by the 1.5 s transition time
        void scheduleNextStep()
        {
            if (stepIndex < stepViewIds.length)
            {
                long elapsed = System.currentTimeMillis() - this.lastStepTime;
                // lastStepTime starts at 0, so the first call posts at once. Within one
                // runPendingSteps burst the next calls see elapsed near 0: step 1 waits 1500 * 1 -
                // 0 = 1500 ms and step 2 waits 1500 * 2 - 0 = 3000 ms, all counted from nearly the
                // same instant, so the steps land 1.5 s apart.
                if (elapsed > 1500)
                {
                    int idx = stepIndex;
                    handler.post(() -> animateStep(idx));
                }
                else
                {
                    int idx = this.stepIndex;
                    long delay = 1500 * this.stepIndex - elapsed;
                    handler.postDelayed(() -> animateStep(idx), delay);
                }
                this.lastStepTime = System.currentTimeMillis();
                stepIndex += 1;
            }
        }

        interface OnStepsDoneListener
        {
            void onStepsDone();
        }
    }
}
