/*
 * Copies audio-service playback broadcasts onto the Podcast8724 activity's list, seek bar and text
 * views. Every broadcast is ignored unless isPlaylistPlaying reports that the bound service holds
 * the same list as the activity, so events about another playlist never touch this screen. Like
 * the activity's other receivers, it is registered in onStart and unregistered in onStop.
 */
package com.mivorio.dev94720.app367480;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Podcast8724$AudioServiceReceiver extends BroadcastReceiver {
  final Podcast8724 podcast;

  public Podcast8724$AudioServiceReceiver(Podcast8724 podcast8724) {
    podcast = podcast8724;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if (podcast.isPlaylistPlaying()) {
      if ("com.mivorio.dev94720.app367480.broadcast.STATE_CHANGED".equals(action)) {
        final BaseAdapter adapter = (BaseAdapter) podcast
            .getListAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev94720.app367480.broadcast.POSITION_CHANGED".equals(action)) {
        // onStop clears seekBar. While it is null, position updates are dropped, and the
        // elapsed-time text only changes together with the bar.
        if (podcast.seekBar != null) {
          // A missing extra gives 0, which moves the bar back to the start.
          int seekPosition = intent.getIntExtra("com.mivorio.dev94720.app367480.extra.SEEK_POSITION", 0);

          podcast.seekBar.setProgress(seekPosition);

          // The time view is looked up on first use and kept on the activity.
          if(podcast.timeCurrentView == null) {
            podcast.timeCurrentView = (TextView)podcast.findViewById(R.id.time_current);
          }
          if(podcast.timeCurrentView != null) {
            podcast.timeCurrentView.setText(Formatter.formatMillis(seekPosition));
          }
        }
      } else if ("com.mivorio.dev94720.app367480.broadcast.NOW_PLAYING_TEXT_CHANGED"
          .equals(action)) {
      } else if ("com.mivorio.dev94720.app367480.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev94720.app367480.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.mivorio.dev94720.app367480.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          // setTrackTitle also stores the text in statusText, so an error shown here survives a
          // configuration change through onSaveInstanceState.
          podcast.setTrackTitle(errorMessage);
        }
      }
    }
  }
}
