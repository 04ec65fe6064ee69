package com.calvetix.musicplayer.data;

import com.calvetix.musicplayer.model.Song;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Playback state shared by the screens and PlaybackService. currentPosition indexes queue, -1
 * before a song is chosen; playOrder holds the queue indices still to play.
 */
public class PlaybackState {
    /**
     * Static, so every screen and the service in the same process see the same queue.
     */
    public static final List<Song> queue = new ArrayList<>();
    public static final List<Integer> playOrder = new ArrayList<>();
    public static int currentPosition = -1;
    public static long currentSongId = -1;
    public static long listId;
    public static int listType;
    /** The current song is loaded and not playing. */
    public static boolean paused;
    public static boolean isPlaying;
    public static boolean shuffle, repeatOne, repeatAll, restored, useCustomEqualizer;

    /** Takes the song at index out of the queue; playOrder and currentPosition follow the rest. */
    public static void removeFromQueue(int index) {
        queue.remove(index);
        // Cast to Integer so the value index is removed, not the element at position index.
        playOrder.remove((Integer) index);
        for (int i = 0; i < playOrder.size(); i++) {
            // Indices above the removed one move down by one: removing 2 from [0, 2, 3, 4] leaves
            // [0, 2, 3].
            if (playOrder.get(i) > index) playOrder.set(i, playOrder.get(i) - 1);
        }
        // Only removals before the current song shift the current index.
        if (index < currentPosition) currentPosition--;
    }

    /** The queue's indices other than the current one, in order, or shuffled when shuffle is on. */
    public static void resetPlayOrder() {
        playOrder.clear();
        for (int i = 0; i < queue.size(); i++) {
            // The current song is left out because it is already playing.
            if (i != currentPosition) playOrder.add(i);
        }
        if (shuffle) Collections.shuffle(playOrder);
    }
}
