/*
 * Owns the game engine for StartActivity. initEngine puts the engine's view beneath the background
 * image, answers the game's "update" and "login" requests, and hides the background once the
 * engine reports that the game started. The other methods send named messages into the game.
 * initEngine must run first, since engine and activity stay null until then.
 */
package com.evralia.vivo;

import android.view.View;
import android.view.ViewGroup;

import gameengine.GameEngine;

/**
 * The bridge between StartActivity and the game running in the engine. Messages to the game join
 * their values with &.
 */
public class GameController {
    static final String GAME_URL = "https://cdn.example/gong3/test/index.html";
    private StartActivity activity;
    private GameEngine engine;
    private boolean enterGame = false;

    /**
     * The engine's view goes under the background picture, which is hidden once the game started.
     */
    public void initEngine(final StartActivity activity) {
        this.activity = activity;
        engine = new GameEngine(activity);
        ViewGroup root = (ViewGroup) activity.findViewById(R.id.background).getParent();
        // Index 0 draws the engine view first, so the background sibling covers it until it is
        // hidden.
        root.addView(engine.getView(), 0);
        // 游戏请求热更新（出错提示后的重试也走这里）
        engine.register("update", new GameEngine.Handler() {
            @Override
            public void handle(String data) {
                HotFixTools.getInstance().downloadZip();
            }
        });
        engine.register("login", new GameEngine.Handler() {
            @Override
            public void handle(String data) {
                SDKTools.getInstance().init(activity);
            }
        });
        engine.start(GAME_URL, Tools.getInstance().getPreloadPath(activity), new Runnable() {
            @Override
            public void run() {
                activity.setBackgroundVisible(false);
            }
        });
    }

    public boolean isEnterGame() {
        return enterGame;
    }

    public void exitGame() {
        engine.exit();
        View view = engine.getView();
        ((ViewGroup) view.getParent()).removeView(view);
    }

    public void Pause() {
        engine.pause();
    }

    public void Resume() {
        engine.resume();
    }

    // "是否需要更新&大小&个数"
    public void checkAllLoaded() {
        HotFixTools hotFix = HotFixTools.getInstance();
        // The first value is 1 when a hot fix is needed, else 0, followed by whatever
        // getUpdateSize returns.
        engine.send("checkAllLoaded", (hotFix.isNeedHotFix() ? 1 : 0) + "&" + hotFix.getUpdateSize());
    }

    public void gameOperationCb(String result) {
        engine.send("gameOperationCb", result);
    }

    public void hotfixProcess(int percent, int zipIndex, long nowsize, long tosize, String speed) {
        // E.g. 40, 2, 4096, 10240 and "1.2M/s" send "40&2&4096&10240&1.2M/s".
        engine.send("hotfixProcess", percent + "&" + zipIndex + "&" + nowsize + "&" + tosize + "&" + speed);
    }

    public void unziping() {
        engine.send("unziping", "");
    }

    public void updateEnd() {
        engine.send("updateEnd", "");
    }

    public void setUserInfo(String mid) {
        engine.send("setUserInfo", mid);
    }

    public void showLogin() {
        engine.send("showLogin", "");
    }

    public void preStart() {
        // The flag is set before the game hears preStart, so isEnterGame is already true when
        // handlerMissOrder runs.
        enterGame = true;
        engine.send("preStart", "");
        activity.handlerMissOrder();
    }

    public void checkOrder(boolean isMissOrder, String orderNumber) {
        // A boolean prints as "true" or "false", e.g. "true&cp-1".
        engine.send("checkOrder", isMissOrder + "&" + orderNumber);
    }
}
