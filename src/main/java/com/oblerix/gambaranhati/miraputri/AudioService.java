package com.oblerix.gambaranhati.miraputri;

/**
 * Stand-in for the app's audio player service, of which this code holds only the two calls that
 * the playlist manager makes: it keeps the playlist it is handed as the one it plays. No player is
 * built here.
 */
final class AudioService
{
        static Playlist playlist;

        static void onPlaylistLoaded(Playlist playlist)
        {
                AudioService.playlist = playlist;
        }

        static void onPlaylistExpanded(Playlist playlist)
        {
                AudioService.playlist = playlist;
        }
}
