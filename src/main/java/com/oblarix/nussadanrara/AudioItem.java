/*
 * Unchanging value that carries one track's title, location and description from a Playlist to the
 * adapter and the lookup callbacks.
 */
package com.oblarix.nussadanrara;

/**
 * One track of a playlist as a player screen lists it: its title, its file URL and its
 * description.
 */
final class AudioItem {
    final String name;
    final String path;
    final String description;

    AudioItem(String name, String path, String description) {
        this.name = name;
        this.path = path;
        this.description = description;
    }
}
