/*
 * Reacts to cache-service broadcasts for the Podcast8724 activity it is built with, reading and
 * writing that activity's package-visible fields directly. Cache status changes and a finished
 * cache load redraw the list. A finished or already-cached download of a file in the current
 * playlist starts playing that entry when the sender asked for autoplay. A deleted playlist file
 * and a non-empty error message each show a long toast. The activity creates and registers this
 * receiver in onStart and unregisters it in onStop, so broadcasts are handled only while the
 * activity is started.
 */
package com.mivorio.dev94720.app367480;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast8724$AudioCacheServiceReceiver extends BroadcastReceiver {
  final Podcast8724 podcast;

  public Podcast8724$AudioCacheServiceReceiver(Podcast8724 podcast8724) {
    podcast = podcast8724;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    final String action = intent.getAction();

    // Any change in a file's cache state can change how its row is drawn, so the whole list is
    // redrawn; the adapter stays null until refreshList has set one.
    if ("com.mivorio.dev94720.app367480.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
      final BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    } else if ("com.mivorio.dev94720.app367480.AudioCache.broadcast.DOWNLOADED".equals(action) ||
        "com.mivorio.dev94720.app367480.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
      String fromUri = intent.getStringExtra("com.mivorio.dev94720.app367480.extra.FROM_URI");
      if (fromUri != null && fromUri.length() > 0) {
        // The index stays -1 when there is no playlist or the URI is not in it, so downloads of
        // files outside this playlist never start playback here.
        int index = -1;
        if (podcast.playlist != null) {
          index = podcast.playlist.indexOfUri(fromUri);
        }
        if (index != -1 &&
            intent.getBooleanExtra("com.mivorio.dev94720.app367480.extra.AUTOPLAY", false)) {
          // When the service is bound it first gets the activity's playlist, so TRACK_INDEX below
          // points into the same list. The PLAY intent is sent either way, and startAudioService
          // then binds only if no binding is done or under way.
          if (podcast.audioService != null) {
            podcast.audioService.setPlaylist(podcast.playlist);
            podcast.audioService.syncPlaylist();
            podcast.audioService.setUserInitiated(true);
          }
          final Intent playIntent = new Intent("com.mivorio.dev94720.app367480.audio.action.PLAY", null,
              podcast, AudioService.class);
          playIntent.putExtra("com.mivorio.dev94720.app367480.extra.TRACK_INDEX", index);
          playIntent.putExtra("com.mivorio.dev94720.app367480.extra.PLAYER_TYPE", 2);
          podcast.startService(playIntent);
          podcast.startAudioService();
        }
      }
    } else if ("com.mivorio.dev94720.app367480.AudioCache.broadcast.DELETED".equals(
        action)) {
      String fromUri = intent.getStringExtra("com.mivorio.dev94720.app367480.extra.FROM_URI");
      if (fromUri != null && fromUri.length() > 0) {
        int index = -1;
        if (podcast.playlist != null) {
          index = podcast.playlist.indexOfUri(fromUri);
        }
        // Only files that belong to the current playlist produce the toast.
        if (index != -1) {
          Toast.makeText(podcast, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
        }
      }
    } else if ("com.mivorio.dev94720.app367480.AudioCache.broadcast.LOADED"
        .equals(action)) {
      String filename = intent.getStringExtra("com.mivorio.dev94720.app367480.extra.FILENAME");
      // Only the load of this one named file starts a new CacheLoadTask; each such broadcast
      // replaces the stored task, and onStop cancels whichever one is stored.
      if (filename != null && filename.equals("Podcast8724_cache.dat")) {
        podcast.cacheLoadTask = new CacheLoadTask(podcast);
        if (podcast.cacheLoadTask != null) {
          podcast.cacheLoadTask.execute();
        }
        final BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    } else if ("com.mivorio.dev94720.app367480.AudioCache.broadcast.CANCELLED".equals(action)) {

    } else if ("com.mivorio.dev94720.app367480.AudioCache.broadcast.ERROR".equals(action)) {
      String errorMessage = intent.getStringExtra("com.mivorio.dev94720.app367480.extra.ERROR_MESSAGE");
      // Missing or empty messages are dropped instead of showing a blank toast.
      if (errorMessage != null && errorMessage.length() > 0) {
        Toast.makeText(podcast, errorMessage, Toast.LENGTH_LONG).show();
      }
    }
  }
}
