package com.Mivolin.directcontrol;

/**
 * Implemented by DirectControlManager, which reports results through DirectControlView.
 */
public interface DirectControlModel {

    // старт контроллера при переходе вкладку с UI местного управления
    void start();

    // останов контроллера при уходе с вкладки с UI местного управления
    void stop();
}
