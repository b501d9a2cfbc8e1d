/*
 * Gives each application command one key stroke, built when the enum initialises, with Ctrl or, on
 * macOS, Cmd as the menu modifier. Callers can go both ways: from a shortcut to its stroke or
 * display text, and from a pressed stroke back to its shortcut through a table filled once after
 * all constants exist. No two constants as listed share a stroke, so each lookup has a single
 * answer.
 */
package se.pelrabex.mt;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.KeyStroke;

/**
 * The application's keyboard shortcuts. "Menu" below is Ctrl, or Cmd on
 * macOS.
 */
public enum KeyboardShortcut {

    // Workspace window
    NEW_MODEL(KeyEvent.VK_N, Mask.MENU),
    OPEN_MODEL(KeyEvent.VK_O, Mask.MENU),
    OPEN_MODEL_IN_WINDOW(KeyEvent.VK_O, Mask.MENU_SHIFT),
    CLOSE_TAB(KeyEvent.VK_W, Mask.MENU),
    PRINT(KeyEvent.VK_P, Mask.MENU),
    PUBLISH(KeyEvent.VK_P, Mask.MENU_SHIFT),
    SAVE_TO_IMAGE(KeyEvent.VK_I, Mask.MENU_SHIFT),
    IMPORT(KeyEvent.VK_I, Mask.MENU),
    EXPORT(KeyEvent.VK_E, Mask.MENU),
    OBJECT_BROWSER(KeyEvent.VK_B, Mask.MENU),
    TOGGLE_NAVIGATOR(KeyEvent.VK_N, Mask.MENU_SHIFT),

    // Editing
    COPY(KeyEvent.VK_C, Mask.MENU),
    COPY_SPECIAL(KeyEvent.VK_C, Mask.MENU_SHIFT),
    CUT(KeyEvent.VK_X, Mask.MENU),
    PASTE(KeyEvent.VK_V, Mask.MENU),
    PASTE_AS_COPY(KeyEvent.VK_V, Mask.MENU_SHIFT),
    UNDO(KeyEvent.VK_Z, Mask.MENU),
    REDO(KeyEvent.VK_Y, Mask.MENU),
    DELETE(Mask.MAC ? KeyEvent.VK_BACK_SPACE : KeyEvent.VK_DELETE, 0),
    SELECT_ALL(KeyEvent.VK_A, Mask.MENU),
    EDIT_LABEL(KeyEvent.VK_F2, 0),
    PROPERTIES(KeyEvent.VK_ENTER, InputEvent.ALT_DOWN_MASK),
    FOLLOW_BREAKDOWN(KeyEvent.VK_ENTER, Mask.MENU),
    REFRESH_VIEW(KeyEvent.VK_F5, 0),
    ESC(KeyEvent.VK_ESCAPE, 0),
    NEXT_TAB(KeyEvent.VK_TAB, 0),
    PREV_TAB(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK),
    FREEZE(KeyEvent.VK_F, Mask.MENU),
    RELATION_TOOL(KeyEvent.VK_R, Mask.MENU),
    SWITCH_SYMBOL(KeyEvent.VK_T, Mask.MENU),
    TOGGLE_QUICKDRAW(KeyEvent.VK_Q, Mask.MENU_SHIFT),

    // Zoom
    ZOOM_IN(KeyEvent.VK_ADD, Mask.MENU),
    /**
     * A second stroke for zooming in, on the main keyboard's equals key, beside the numeric keypad
     * plus used by ZOOM_IN.
     */
    ZOOM_IN_ALT(KeyEvent.VK_EQUALS, Mask.MENU),
    ZOOM_OUT(KeyEvent.VK_MINUS, Mask.MENU),
    ZOOM_RESET(KeyEvent.VK_0, Mask.MENU),

    // Moving the selection: arrows move a little (half a grid step), with Shift more
    MOVE_UP(KeyEvent.VK_UP, InputEvent.SHIFT_DOWN_MASK),
    MOVE_DOWN(KeyEvent.VK_DOWN, InputEvent.SHIFT_DOWN_MASK),
    MOVE_LEFT(KeyEvent.VK_LEFT, InputEvent.SHIFT_DOWN_MASK),
    MOVE_RIGHT(KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK),
    MOVE_UP_SMALL(KeyEvent.VK_UP, 0),
    MOVE_DOWN_SMALL(KeyEvent.VK_DOWN, 0),
    MOVE_LEFT_SMALL(KeyEvent.VK_LEFT, 0),
    MOVE_RIGHT_SMALL(KeyEvent.VK_RIGHT, 0),

    // Selecting the nearest symbol in a direction
    SELECT_UP(KeyEvent.VK_UP, InputEvent.ALT_DOWN_MASK),
    SELECT_DOWN(KeyEvent.VK_DOWN, InputEvent.ALT_DOWN_MASK),
    SELECT_LEFT(KeyEvent.VK_LEFT, InputEvent.ALT_DOWN_MASK),
    SELECT_RIGHT(KeyEvent.VK_RIGHT, InputEvent.ALT_DOWN_MASK),

    // Scrolling to an edge of the model
    GO_TO_TOP_EDGE(KeyEvent.VK_UP, Mask.MENU),
    GO_TO_BOTTOM_EDGE(KeyEvent.VK_DOWN, Mask.MENU),
    GO_TO_LEFT_EDGE(KeyEvent.VK_LEFT, Mask.MENU),
    GO_TO_RIGHT_EDGE(KeyEvent.VK_RIGHT, Mask.MENU),

    // Aligning and adjusting the selection
    ALIGN(KeyEvent.VK_A, Mask.MENU_SHIFT),
    ADJUST_TOP(KeyEvent.VK_UP, Mask.MENU_SHIFT),
    ADJUST_BOTTOM(KeyEvent.VK_DOWN, Mask.MENU_SHIFT),
    ADJUST_LEFT(KeyEvent.VK_LEFT, Mask.MENU_SHIFT),
    ADJUST_RIGHT(KeyEvent.VK_RIGHT, Mask.MENU_SHIFT),
    JUSTIFY(KeyEvent.VK_J, Mask.MENU_SHIFT),
    ADJUST_SIZE(KeyEvent.VK_E, Mask.MENU_SHIFT),
    ADJUST_WIDTH(KeyEvent.VK_W, Mask.MENU_SHIFT),
    ADJUST_HEIGHT(KeyEvent.VK_H, Mask.MENU_SHIFT),
    ADJUST_CIRCLE(KeyEvent.VK_R, Mask.MENU_SHIFT),
    ADJUST_FONT(KeyEvent.VK_F, Mask.MENU_SHIFT),
    ADJUST_COLOR(KeyEvent.VK_K, Mask.MENU_SHIFT),
    ADJUST_LABEL_BOUNDS(KeyEvent.VK_L, Mask.MENU_SHIFT),
    CENTER_ALIGN_LABEL(KeyEvent.VK_M, Mask.MENU_SHIFT),
    EDGE_LABEL_ROTATION(KeyEvent.VK_T, Mask.MENU_SHIFT),
    SPACE(KeyEvent.VK_D, Mask.MENU_SHIFT),
    SPACE_SIMPLE(KeyEvent.VK_D, Mask.MENU),
    CLEAR_CONTROL_POINTS(Mask.MAC ? KeyEvent.VK_BACK_SPACE : KeyEvent.VK_DELETE, Mask.MENU_SHIFT),

    // Grid
    USE_GRID(KeyEvent.VK_G, Mask.MENU),
    SNAP_TO_GRID(KeyEvent.VK_G, Mask.MENU_SHIFT);

    /**
     * Modifier masks; in a nested class so the enum constants can use them.
     */
    private static final class Mask {
        /**
         * The enum's own static fields are set only after its constants are built, and these
         * values are not compile-time constants, so the constants could not read them there; this
         * class is initialised when the first constant's arguments read it. A missing os.name
         * counts as not macOS, and Locale.ROOT keeps the lower-casing free of locale rules.
         */
        static final boolean MAC = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac");
        static final int MENU = MAC ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK;
        /**
         * For example CTRL_DOWN_MASK | SHIFT_DOWN_MASK on Windows or Linux, and META_DOWN_MASK |
         * SHIFT_DOWN_MASK on macOS.
         */
        static final int MENU_SHIFT = MENU | InputEvent.SHIFT_DOWN_MASK;
    }

    /**
     * Filled in the static block rather than in the constructor, because this map is still null
     * while the constants are being built.
     */
    private static final Map<KeyStroke, KeyboardShortcut> BY_KEY_STROKE = new HashMap<>();

    static {
        for (KeyboardShortcut sc : values()) {
            // A later constant with an equal stroke would replace the earlier one here, and
            // getShortcut would then find only the later one.
            BY_KEY_STROKE.put(sc.keyStroke, sc);
        }
    }

    private final KeyStroke keyStroke;

    KeyboardShortcut(int keyCode, int modifiers) {
        // This makes a key-pressed stroke, so only pressed strokes with the same key code and
        // modifiers are equal to it.
        this.keyStroke = KeyStroke.getKeyStroke(keyCode, modifiers);
    }

    /**
     * @return the key stroke of this shortcut
     */
    public KeyStroke getKeyStroke() {
        return keyStroke;
    }

    /**
     * @return the key stroke as shown to the user, e.g. "Ctrl+Shift+C"
     */
    public String getKeystrokeString() {
        String modifiers = InputEvent.getModifiersExText(keyStroke.getModifiers());
        String key = KeyEvent.getKeyText(keyStroke.getKeyCode());
        // A shortcut without modifiers, such as EDIT_LABEL, shows the key text alone, for example
        // F2, with no leading plus.
        return modifiers.isEmpty() ? key : modifiers + "+" + key;
    }

    /**
     * @param keyStroke a key stroke, e.g. from {@link KeyStroke#getKeyStrokeForEvent}
     * @return the shortcut it makes, or null if it is none
     */
    public static KeyboardShortcut getShortcut(KeyStroke keyStroke) {
        // A stroke for a key-release or key-typed event never equals the pressed strokes in the
        // table, so it gives null.
        return keyStroke == null ? null : BY_KEY_STROKE.get(keyStroke);
    }
}
