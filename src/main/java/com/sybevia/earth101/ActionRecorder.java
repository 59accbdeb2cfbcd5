/*
 * Stores the replay actions as a main-thread singleton and steps through them with a Handler.
 * parse checks each line against an argument signature before keeping it, so perform can index and
 * parse arguments without further checks. One Runnable, nextStep, is the only thing ever posted or
 * removed. nextIndex is both the playback cursor and the playing flag. The registered preferences
 * fragment is refreshed after every change so it can redraw the list and the play state.
 */
package com.sybevia.earth101;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the actions of an action file and plays them through the entry points that AppThread
 * keeps for replay. The file holds one action per line: the name of the entry point, then its
 * arguments, separated by spaces; an argument that holds spaces is put in double quotes, e.g.
 *
 * <pre>
 * setModeAR "Sky Map" Physical
 * clickButton search
 * appendSearchQuery a
 * performClick 120 300
 * showFader
 * </pre>
 *
 * Blank lines are ignored. A line whose name is no entry point, or whose arguments do not fit it
 * (count, number or single character), is skipped. Playback runs one action at a time on the main
 * thread, with a pause between them, and stops after the last one. parse, play and stop are called
 * on the main thread, and the listener is told to refresh after each of them and after each
 * action.
 */
final class ActionRecorder {
    /**
     * Time from the start of one action to the start of the next, since the next step is posted
     * just before the current action runs.
     */
    private static final long PAUSE_MILLIS = 500;

    /**
     * Created on the first getInstance call and never replaced; there is no locking, so it is
     * reached from the main thread.
     */
    private static ActionRecorder instance;

    private final List<Action> actions = new ArrayList<>();
    private ArPrefsFragment listener;
    private Handler handler;
    /**
     * Index of the next action to run, or -1 when nothing is playing.
     */
    private int nextIndex = -1;
    /**
     * One shared runnable, so cancel can remove whatever step is pending with a single
     * removeCallbacks; a new runnable per step could not be removed this way.
     */
    private final Runnable nextStep = new Runnable() {
        @Override
        public void run() {
            playNext();
        }
    };

    static class Action {
        private final String name;
        /**
         * Already checked by fits: the count matches the signature, number arguments parse and
         * character arguments are one character long.
         */
        final String[] arguments;

        private Action(String name, String[] arguments) {
            this.name = name;
            this.arguments = arguments;
        }

        String getName() {
            return name;
        }
    }

    private ActionRecorder() {
    }

    static ActionRecorder getInstance() {
        if (instance == null) instance = new ActionRecorder();
        return instance;
    }

    int getActionsCount() {
        return actions.size();
    }

    Action getAction(int index) {
        return actions.get(index);
    }

    void setListener(ArPrefsFragment listener) {
        this.listener = listener;
    }

    void clearListener(ArPrefsFragment listener) {
        // Only the registered fragment may clear itself, so a newer one stays registered.
        if (this.listener == listener) this.listener = null;
    }

    boolean isPlaying() {
        return nextIndex >= 0;
    }

    void play() {
        // Cancelling first makes a second play restart from the first action rather than run two
        // chains of steps side by side.
        cancel();
        // With no actions, nothing is posted, isPlaying stays false and the listener is not
        // refreshed.
        if (actions.isEmpty()) return;
        nextIndex = 0;
        // The handler is kept so cancel can later remove the pending step from it.
        handler = new Handler(Looper.getMainLooper());
        // Posted rather than run directly, so the first action runs after play has returned and
        // the listener has refreshed.
        handler.post(nextStep);
        notifyListener();
    }

    void stop() {
        cancel();
        notifyListener();
    }

    /**
     * Replaces the actions with those of the file text, and stops any playback.
     */
    void parse(String fileText) {
        // Stops playback before the list changes, so no pending step runs an action from the new
        // list by an old index.
        cancel();
        actions.clear();
        // Lines end at \n; the \r that ends a CRLF line counts as whitespace in split, so outside
        // quotes it never reaches a token.
        for (String line : fileText.split("\n")) {
            List<String> tokens = split(line);
            if (tokens.isEmpty()) continue;
            // The first token is the entry point and the rest are its arguments: setModeAR "Sky
            // Map" Physical gives setModeAR with ["Sky Map", "Physical"].
            String name = tokens.remove(0);
            String[] arguments = tokens.toArray(new String[0]);
            // Lines that do not fit are dropped without notice, so getActionsCount counts only the
            // kept lines.
            if (fits(name, arguments)) actions.add(new Action(name, arguments));
        }
        notifyListener();
    }

    private void cancel() {
        // The handler stays null until the first play, and then there is nothing to remove.
        if (handler != null) handler.removeCallbacks(nextStep);
        nextIndex = -1;
    }

    private void playNext() {
        // A step that finds no action at its index ends playback instead of throwing.
        if (nextIndex < 0 || nextIndex >= actions.size()) {
            nextIndex = -1;
            return;
        }
        // With 3 actions, taking index 2 moves nextIndex to 3, which equals the size, so no
        // further step is posted and nextIndex returns to -1.
        Action action = actions.get(nextIndex++);
        if (nextIndex < actions.size()) {
            handler.postDelayed(nextStep, PAUSE_MILLIS);
        } else {
            nextIndex = -1;
        }
        // The action runs after scheduling and the index update, so the refresh after the last
        // action already sees playback as stopped.
        perform(action);
        notifyListener();
    }

    private void notifyListener() {
        if (listener != null) listener.refreshActions();
    }

    /**
     * Splits a line at spaces and tabs; a double-quoted part is one token without its quotes.
     */
    private static List<String> split(String line) {
        // performClick 120 300 gives three tokens; "a b" c gives "a b" and c; a line of only
        // spaces gives none.
        List<String> tokens = new ArrayList<>();
        int length = line.length();
        int i = 0;
        while (i < length) {
            char c = line.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '"') {
                int end = line.indexOf('"', i + 1);
                // An unclosed quote takes the rest of the line as one token; i then passes the
                // length and the loop ends.
                if (end < 0) end = length;
                tokens.add(line.substring(i + 1, end));
                // Text right after a closing quote, as in "a"b, starts a new token b.
                i = end + 1;
            } else {
                int end = i;
                while (end < length && !Character.isWhitespace(line.charAt(end))) end++;
                tokens.add(line.substring(i, end));
                i = end;
            }
        }
        return tokens;
    }

    /**
     * The argument types of each entry point: s a string, i an int, f a float, c one character.
     * Returns null for a name that is no entry point.
     */
    private static String getSignature(String name) {
        // The signature's length is the argument count, so "ff" means exactly two floats.
        switch (name) {
            case "setModeAR":
                return "ss";
            case "setMapAR":
            case "selectItem":
            case "clickButton":
            case "showFader":
                return "s";
            case "selectPreview":
            case "selectSearchResult":
                return "i";
            case "performClick":
                return "ff";
            case "appendSearchQuery":
                return "c";
            case "clearSearchQuery":
            case "clearState":
            case "openInfoImage":
            case "toggleControls":
            case "hideInfo":
                return "";
            default:
                return null;
        }
    }

    private static boolean fits(String name, String[] arguments) {
        String signature = getSignature(name);
        if (signature == null) return false;
        // showFader without an argument fades to the current mode.
        if (name.equals("showFader") && arguments.length == 0) return true;
        // Otherwise the count must match exactly, so showFader with two arguments is rejected.
        if (arguments.length != signature.length()) return false;
        // The parse results are thrown away: the check is only that each one parses. An 's'
        // argument has no case, so any text passes.
        try {
            for (int i = 0; i < arguments.length; i++) {
                switch (signature.charAt(i)) {
                    case 'i':
                        Integer.parseInt(arguments[i]);
                        break;
                    case 'f':
                        // Float.parseFloat takes forms such as 120, 1.5 and 1e3.
                        Float.parseFloat(arguments[i]);
                        break;
                    case 'c':
                        // A character argument must be exactly one character, so ab is rejected.
                        if (arguments[i].length() != 1) return false;
                        break;
                }
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    private static void perform(Action action) {
        // perform relies on fits having accepted the action: it indexes args and parses numbers
        // with no checks of its own.
        AppThread appThread = AppThread.getInstance();
        String[] args = action.arguments;
        switch (action.getName()) {
            case "setModeAR":
                appThread.setModeAR(args[0], args[1]);
                break;
            case "setMapAR":
                appThread.setMapAR(args[0]);
                break;
            case "selectItem":
                appThread.selectItem(args[0]);
                break;
            case "clickButton":
                appThread.clickButton(args[0]);
                break;
            case "showFader":
                // The bare showFader form passes null.
                appThread.showFader(args.length > 0 ? args[0] : null);
                break;
            case "selectPreview":
                appThread.selectPreview(Integer.parseInt(args[0]));
                break;
            case "selectSearchResult":
                appThread.selectSearchResult(Integer.parseInt(args[0]));
                break;
            case "performClick":
                appThread.performClick(Float.parseFloat(args[0]), Float.parseFloat(args[1]));
                break;
            case "appendSearchQuery":
                appThread.appendSearchQuery(args[0].charAt(0));
                break;
            case "clearSearchQuery":
                appThread.clearSearchQuery();
                break;
            case "clearState":
                appThread.clearState();
                break;
            case "openInfoImage":
                appThread.openInfoImage();
                break;
            case "toggleControls":
                appThread.toggleControls();
                break;
            case "hideInfo":
                appThread.hideInfo();
                break;
        }
    }
}
