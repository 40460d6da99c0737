/*
 * Follows the audio service's broadcasts on the episode page. STATE_CHANGED is applied only when
 * all three hold: it comes from player type 2, the playlist's current index equals the shown
 * trackIndex, and the broadcast's item matches the playlist's current item. The play/pause
 * buttons, seek bar, ticker and status text then follow the playback state, and any other state
 * broadcast returns the page to its idle look. POSITION_CHANGED for the shown file moves the seek
 * bar and stores the position in the cache.
 */
package com.mivorio.dev94720.app367480;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast8724_Episode$AudioServiceReceiver extends BroadcastReceiver
{

    final Podcast8724_Episode episode;
	
    public Podcast8724_Episode$AudioServiceReceiver(Podcast8724_Episode activity) 
    {
    	super();
    	this.episode = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    	String action = intent.getAction();

        if ("com.mivorio.dev94720.app367480.broadcast.STATE_CHANGED".equals(action)) {
        	String statusString = intent.getStringExtra("com.mivorio.dev94720.app367480.extra.STATE");
            // A missing PLAYER_TYPE defaults to 0, which never passes the type-2 test below.
            int ptype = intent.getIntExtra("com.mivorio.dev94720.app367480.extra.PLAYER_TYPE", 0);
            AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev94720.app367480.extra.CURRENT_ITEM");
            
            // Only follow the state of this page's player while it plays the displayed track.
            if (ptype == 2 && episode.playlist != null && currentItem != null
            		&& episode.playlist.getCurrentIndex() == episode.trackIndex
					&& currentItem.isSameItem(episode.playlist.getCurrentItem()))
			{
	            // Enum.valueOf throws when STATE is null or names no PlaybackState constant.
	            PlaybackState playState = PlaybackState.valueOf(statusString);

            	// Update the appearance of the play and pause buttons.
            	episode.setPlayPauseVisible(playState == PlaybackState.Playing);
            	
            	if (playState == PlaybackState.Playing)
            	{
            		// Playing refreshes the seek bar from the service and stops the ticker. The
            		// status keeps any cached state such as DOWNLOADED and falls back to PLAYING.
            		episode.updateSeekBar();
            		episode.stopTicker();
            		episode.showStatus(episode.statusOrDefault(episode.getCurrentFileUrl(), CacheStatus.PLAYING));
            	}
            	else if (playState == PlaybackState.Paused)
            	{
            		// Paused is the only state here that starts the ticker; the other states stop
            		// it.
            		episode.startTicker();
            		episode.showStatus(CacheStatus.PAUSED);
            	}
            	else if (playState == PlaybackState.Stopped)
            	{
            		episode.resetProgress();
            		episode.stopTicker();
            		episode.showStatus(episode.statusOrDefault(episode.getCurrentFileUrl(), CacheStatus.STOPPED));
            	}
            	else if (playState == PlaybackState.Preparing)
            	{
					episode.stopTicker();

                	if(episode.playlist != null)
                	{
	        			AudioItem item = episode.playlist.getItem(episode.trackIndex);
	        			// Buffering is shown only for a cacheable item that the cache does not
	        			// have ready, or when no cache is bound.
	        			if (item != null && item.isCacheable() && (episode.audioCache == null || !episode.audioCache.isReady(item.getUrl()))) {
	        				episode.setStatusText(episode.getString(R.string.buffering));
	        			}
                	}
            	}
            	
            	// The goto-current-track item is re-evaluated only once playback is running.
            	if (PlaybackState.valueOf(statusString) == PlaybackState.Playing)
                {
                	episode.updateGotoMenu();
                }
            }
            else
            {
            	// A broadcast about another track or player resets the position to 0, shows the
            	// play button and stops the ticker.
            	episode.resetProgress();
            	episode.setPlayPauseVisible(false);
            	episode.stopTicker();
            }
        }
        else if ("com.mivorio.dev94720.app367480.broadcast.POSITION_CHANGED".equals(action)) {
        	String fileName = intent.getStringExtra("com.mivorio.dev94720.app367480.extra.FILE");
        	
        	if(episode.isCurrentFile(fileName))
        	{
    			int seekPosition = intent.getIntExtra("com.mivorio.dev94720.app367480.extra.SEEK_POSITION", 0);
    	        if (episode.getSeekBar() != null) 
    			{
					episode.seekBar.setProgress(seekPosition);
					episode.setTimeCurrent(Formatter.formatMillis(seekPosition));
    			}
    			
    			if(episode.audioCache != null)
    			{
    				// The position is stored under the file URL, the key updateProgress and
    				// updateSeekBar read back when the track is shown again.
    				episode.audioCache.putInt(fileName, seekPosition);
    			}
        	}
        }
        else if (!"com.mivorio.dev94720.app367480.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) 
        {
            // Now playing text changes are not shown on this page.
            if ("com.mivorio.dev94720.app367480.broadcast.TRACK_CHANGED".equals(action)) 
            {
            	int trackIndex = intent.getIntExtra("com.mivorio.dev94720.app367480.extra.TRACK_INDEX", -1);
            	// We only need to update this if we were not the source.
            	if (trackIndex != episode.trackIndex)
            	{
                	// showTrack changes the page only when the playlist returns an item for the
                	// index.
                	episode.showTrack(trackIndex); 
                }
            }
            else if("com.mivorio.dev94720.app367480.broadcast.ERROR".equals(action) && episode.audioService != null)
            {
            	// ERROR changes the status only while the service is bound.
            	episode.showStatus(CacheStatus.ERROR);
            }
        }
    }
}
