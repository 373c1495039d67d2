package com.valtetor.pokergaga.application;

import android.app.Application;

/**
 * The app's Application. getInstance() returns the running instance, for code that has no Context.
 */
public class PokerGagaApplication extends Application {

    private static PokerGagaApplication instance = null;

    public static PokerGagaApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
