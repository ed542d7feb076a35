/*
 * Stand-in for the maker's library net.vplay.util, which is published nowhere (see README).
 */
package net.vplay.util;

/** Receives the application's UI events: an event code and its parameters. */
public interface UiUpdateListener {
    void updateUi(int what, Object... params);
}
