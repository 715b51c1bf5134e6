/*
 * A presenter that also consumes pairs, and adds two callbacks, onNextStep and onSkip, for moving
 * on or skipping.
 */
package com.renrilor.south.florida.mobile.campuslife.modulesmanagement;

import com.renrilor.south.florida.mobile.campuslife.common.interfaces.PairConsumer;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Presenter;

public interface ModulesManagementOnBoardingPresenter extends Presenter, PairConsumer {
    void onNextStep();

    void onSkip();
}
