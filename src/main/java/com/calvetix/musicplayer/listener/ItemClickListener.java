/*
 * Callback that receives the adapter position of the tapped row.
 */
package com.calvetix.musicplayer.listener;

public interface ItemClickListener {
    void onItemClick(int position);
}
