/*
 * Callbacks through which a host answers and handles news layout actions.
 */
package com.welrovan.smart.android.news;

public interface IOnNewsLayoutListener {
    boolean isProInstalled();

    void onSwithToGameClicked();

    void onSearchClicked();

    void onSearchSetting();
}
