package com.renrilor.south.florida.mobile.campuslife.directory.ui;

final class OnBoardingRunnable implements Runnable {

	private final FeedOnBoardingActivity.StepsPage.OnStepsDoneListener task;

	private OnBoardingRunnable(FeedOnBoardingActivity.StepsPage.OnStepsDoneListener task) {
		this.task = task;
	}

	static Runnable create(FeedOnBoardingActivity.StepsPage.OnStepsDoneListener task) {
		return new OnBoardingRunnable(task);
	}

	@Override
	public void run() {
		this.task.onStepsDone();

	}
}
