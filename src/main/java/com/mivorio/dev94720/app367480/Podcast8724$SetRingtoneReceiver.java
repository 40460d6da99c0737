/*
 * Receives the ringtone-set and error broadcasts of SetRingtoneService, which setRingtoneFromItem
 * starts, for the Podcast8724 activity that registers this receiver in onStart and unregisters it
 * in onStop.
 */
package com.mivorio.dev94720.app367480;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast8724$SetRingtoneReceiver extends BroadcastReceiver {
  final Podcast8724 podcast;

  public Podcast8724$SetRingtoneReceiver(Podcast8724 podcast8724) {
    podcast = podcast8724;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if ("com.mivorio.dev94720.app367480.SetRingtoneService.RINGTONE_SET".equals(action)) {
      ;
    } else if ("com.mivorio.dev94720.app367480.SetRingtoneService.ERROR".equals(action)) {
      ;
    }
  }
}
