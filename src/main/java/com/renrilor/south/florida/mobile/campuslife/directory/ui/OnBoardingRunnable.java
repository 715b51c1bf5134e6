/*
 * Wraps an OnStepsDoneListener as a Runnable: create builds the wrapper, and each run calls the
 * listener's onStepsDone, so the callback can be posted wherever a Runnable is accepted.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

final class OnBoardingRunnable implements Runnable {

	private final FeedOnBoardingActivity.StepAnimator.OnStepsDoneListener task;

	private OnBoardingRunnable(FeedOnBoardingActivity.StepAnimator.OnStepsDoneListener task) {
		this.task = task;
	}

	static Runnable create(FeedOnBoardingActivity.StepAnimator.OnStepsDoneListener task) {
		return new OnBoardingRunnable(task);
	}

	@Override
	public void run() {
		this.task.onStepsDone();

	}
}
