/*
 * Single callback that tells the game to continue.
 */
package com.netease.ntunisdk.base;

public interface OnContinueListener {
    void continueGame();
}
