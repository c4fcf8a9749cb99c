// Stand-in for the game engine that runs the game's pages (an engine is not rebuilt here). It logs
// each call (tag GameEngine), keeps the messages sent to the game in order, and lets a test or the
// start command play the game: report it started, and send the game's requests to the handlers
// registered by name.
package gameengine;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameEngine {
    private static final String TAG = "GameEngine";
    private static GameEngine current;

    public interface Handler {
        void handle(String data);
    }

    private final View view;
    private final Map<String, Handler> handlers = new HashMap<>();
    private final List<String> received = new ArrayList<>();
    private Runnable onStarted;

    public GameEngine(Context context) {
        view = new View(context);
        view.setBackgroundColor(Color.BLACK);
    }

    public View getView() {
        return view;
    }

    public void register(String name, Handler handler) {
        handlers.put(name, handler);
    }

    /** Loads the game from address, with preloadFolder holding the resources already downloaded. */
    public void start(String address, String preloadFolder, Runnable onStarted) {
        // Loads and runs nothing: the address and folder are only logged, and onStarted runs only
        // when gameStarted is called.
        Log.d(TAG, "start " + address + " preload=" + preloadFolder);
        this.onStarted = onStarted;
        current = this;
    }

    public void pause() {
        Log.d(TAG, "pause");
    }

    public void resume() {
        Log.d(TAG, "resume");
    }

    public void exit() {
        Log.d(TAG, "exit");
    }

    /** Delivers one message to the game. */
    public synchronized void send(String name, String value) {
        Log.d(TAG, "send " + name + " " + value);
        // Reaches no page; the message is only kept for received().
        received.add(name + " " + value);
    }

    // The game's side, for a test or the start command.

    /** The engine started last. */
    public static GameEngine current() {
        return current;
    }

    public void gameStarted() {
        onStarted.run();
    }

    public void request(String name, String data) {
        Log.d(TAG, "request " + name + " " + data);
        handlers.get(name).handle(data);
    }

    /** The messages delivered so far, as "name value", oldest first. */
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }
}
