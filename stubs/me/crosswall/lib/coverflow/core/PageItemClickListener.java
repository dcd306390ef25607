/*
 * Stand-in for the coverflow library's page listener, in the form the code calls.
 */
package me.crosswall.lib.coverflow.core;

public interface PageItemClickListener {
    void onTouch();
}
