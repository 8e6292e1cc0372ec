/*
 * Callback that receives an index each time a selection index changes.
 */
package com.gardafen.members.sdk.views;

public interface DropDownSelectedListener {
    void onIndexChanged(int theIndex);
}
