package com.taltario.pi.solo.camera.main;

import com.taltario.pi.solo.camera.common.ValueCallback;

import java.util.List;

/**
 * The start screen: the presenter checks permissions, prepares the AR themes and the direct-connect
 * black list, then tells the view where to go.
 */
public class MainContract {

    interface MainPresenterContract {
        void checkPermissions();

        void disposeSubscriptions();
    }

    interface MainView extends ValueCallback<MainPresenterContract> {
        void showLoading();

        void showConnectionTutorial();

        void requestPermissions(List<String> permissions);

        void showMainScreen();
    }
}
