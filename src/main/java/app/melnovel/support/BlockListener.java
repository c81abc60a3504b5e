/*
 * A single callback with no argument, so a receiver learns only that the rules changed, not which
 * rules.
 */
package app.melnovel.support;

/**
 * Told when the rules of all apps were replaced at once.
 */
public interface BlockListener {
    void onRulesChanged();
}
