/*
 * Applies playlist-manager results to the Podcast8724 activity. A loaded or expanded playlist
 * replaces the activity's playlist and gets repeat mode OFF and the activity's playback order. It
 * is then handed to the audio service, the list is redrawn and the options menu is rebuilt; only
 * the loaded case also writes it back through savePlaylist. PLAYLIST_NOT_LOADED falls back to
 * expandPlaylist, whose result comes back as PLAYLIST_EXPANDED. The expanded case and an
 * ERROR_EXPANDING error both stop the refresh spinner.
 */
package com.mivorio.dev94720.app367480;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast8724$PlaylistManagerReceiver extends BroadcastReceiver {
  final Podcast8724 podcast;

  public Podcast8724$PlaylistManagerReceiver(Podcast8724 podcast8724) {
    podcast = podcast8724;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    final String action = intent.getAction();
    if ("com.mivorio.dev94720.app367480.Podcast8724.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
      // Computed against the old playlist, before it is replaced. It is true when the service is
      // bound and holds either no playlist or the same list the activity was showing. For example,
      // an unbound service gives false, and a bound service playing some other list also gives
      // false.
      boolean paused = (podcast.audioService == null ||
          podcast.audioService.getPlaylist() != null &&
          podcast.audioService.getPlaylist().isSameList(podcast.playlist) == false) ? false : true;

      RepeatMode repeatMode = RepeatMode.OFF;
      PlaybackOrder playbackOrder = podcast.getPlaybackOrder();
      // The manager passes the playlist through a static holder, not through the intent.
      Playlist loaded = Podcast8724_PlaylistManager.getPlaylist();

      if (loaded != null) {
        podcast.playlist = loaded;
        // syncServicePlaylist below overwrites this repeat mode with the service's own mode
        // whenever the service already holds a playlist.
        podcast.playlist.setRepeatMode(repeatMode);
        podcast.playlist.setPlaybackOrder(playbackOrder);

        podcast.syncServicePlaylist(podcast.playlist);

        podcast.refreshList(podcast.getListView());
        podcast.savePlaylist();

        // Hands the new list to the service a second time, so a service that held the activity's
        // previous list ends up with the new one.
        if (paused) {
          podcast.audioService.setPlaylist(podcast.playlist);
          podcast.audioService.syncPlaylist();
        }

        podcast.invalidateOptionsMenu();
      }
    } else if ("com.mivorio.dev94720.app367480.Podcast8724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
        .equals(action)) {
      // The saved file could not be used, so the playlist is rebuilt from assets instead.
      podcast.expandPlaylist();
    } else if ("com.mivorio.dev94720.app367480.Podcast8724.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
        .equals(action)) {
      // Same test as in the loaded case, again taken before the playlist field is replaced.
      boolean paused = (podcast.audioService == null ||
          podcast.audioService.getPlaylist() != null &&
          podcast.audioService.getPlaylist().isSameList(podcast.playlist) == false) ? false : true;

      RepeatMode repeatMode = RepeatMode.OFF;
      PlaybackOrder playbackOrder = podcast.getPlaybackOrder();
      Playlist playlistLoaded = Podcast8724_PlaylistManager.getPlaylist();

      if (playlistLoaded != null) {
        podcast.playlist = playlistLoaded;
        podcast.playlist.setRepeatMode(repeatMode);
        podcast.playlist.setPlaybackOrder(playbackOrder);

        podcast.syncServicePlaylist(podcast.playlist);

        podcast.refreshList(podcast.getListView());
        if (paused) {
          podcast.audioService.setPlaylist(podcast.playlist);
          podcast.audioService.syncPlaylist();
        }

        podcast.invalidateOptionsMenu();
      }
      // Runs whether or not a playlist was produced, so the spinner started by expandPlaylist
      // stops in this case.
      podcast.hideRefreshProgress();
    } else if ("com.mivorio.dev94720.app367480.Podcast8724.PlaylistManager.broadcast.PLAYLIST_SAVED"
        .equals(action)) {

    } else if ("com.mivorio.dev94720.app367480.Podcast8724.PlaylistManager.broadcast.ERROR".equals(action)) {
      String statusString = intent.getStringExtra("com.mivorio.dev94720.app367480.PlaylistManager.extra.STATUS");
      if (statusString != null) {
        // valueOf throws IllegalArgumentException when the status string is not a PlaylistStatus
        // name.
        PlaylistStatus status = PlaylistStatus.valueOf(statusString);
        switch (status) {
          case ERROR_EXPANDING:
            podcast.hideRefreshProgress();
            break;
          default:
            break;
        }
      }
    }
  }
}
