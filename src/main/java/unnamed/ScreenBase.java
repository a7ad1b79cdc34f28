package unnamed;

/**
 * Superclass of GameScreen; the screen uses none of its members.
 */
public abstract class ScreenBase {
}
