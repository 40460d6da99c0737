/*
 * Turns audio-cache broadcasts into updates on the episode page it holds: the status text, the
 * download progress bar and the download menu. Every branch except LOADED first reads a file URL
 * from the intent. It acts only when that URL equals the episode's getCurrentFileUrl(), so events
 * for other episodes are dropped. When a download finishes, or the file was already cached, the
 * receiver records the new state and play position in the bound cache. If the broadcast asked for
 * autoplay, it also starts AudioService with a PLAY intent through the episode's startAndBind.
 */
package com.mivorio.dev94720.app367480;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Monitors the state of the audio cache in order to keep the status text and
 * download menu items in sync.
 */
public class Podcast8724_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
    /**
     * The page this receiver updates; every branch reads and writes its package-level fields and
     * methods directly, so it is created with the live activity, as onStart does.
     */
    final Podcast8724_Episode episode;
    
    public Podcast8724_Episode$AudioCacheServiceReceiver(Podcast8724_Episode activity) {
    	super();
    	this.episode = activity;
    }
    			
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev94720.app367480.AudioCache.broadcast.LOADED".equals(action)) {
            String file = intent.getStringExtra("com.mivorio.dev94720.app367480.extra.FILENAME");
            // LOADED is matched on the cache's own data file name, not on a track URL, so it
            // refreshes the menu whichever track is shown.
            if (file != null && file.equals(Podcast8724_Episode.CACHE_FILENAME)) {
            	episode.updateDownloadMenu();
            }
        }
        else if("com.mivorio.dev94720.app367480.AudioCache.broadcast.DOWNLOADING".equals(action))
        {
            String fileName = intent.getStringExtra("com.mivorio.dev94720.app367480.extra.FROM_URI");
            if (fileName != null && fileName.length() > 0 && fileName.equals(episode.getCurrentFileUrl())) {
            	episode.updateDownloadMenu();
            }
        }
        else if ("com.mivorio.dev94720.app367480.AudioCache.broadcast.DOWNLOADED".equals(action) ||
        		"com.mivorio.dev94720.app367480.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        	// We have a new file.
            String fileName = intent.getStringExtra("com.mivorio.dev94720.app367480.extra.FROM_URI");
            // A null or empty FROM_URI is rejected before the comparison, so such a broadcast
            // never counts as the shown track.
            if (fileName != null && fileName.length() > 0 && fileName.equals(episode.getCurrentFileUrl())) {
            	// Hide the progress bar for this file download.
            	if(episode.downloadProgress == null)
            	{ 
            		// The bar is looked up on first use and kept in the activity field, which the
            		// downloader receiver also uses.
            		episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
            	}
    			if(episode.downloadProgress != null)
    			{ 
    				episode.downloadProgress.setVisibility(View.GONE);
    			}
            	episode.updateDownloadMenu();
            	
            	// A missing AUTOPLAY extra counts as false, so the file is then only marked as
            	// downloaded.
            	boolean autoplay = intent.getBooleanExtra("com.mivorio.dev94720.app367480.extra.AUTOPLAY", false);
            	if (autoplay) {
            		// The intent names AudioService explicitly and is only sent further down, by
            		// startAndBind, after the cache has been updated.
            		Intent i = new Intent("com.mivorio.dev94720.app367480.audio.action.PLAY", null,
            				episode.getApplicationContext(), AudioService.class);
            		episode.showStatus(CacheStatus.PLAYING);
            		
            		// The cache is updated only while the episode has a bound cache and a
            		// playlist. When the service is bound and reports a position other than -1,
            		// the position is stored with the state, so 42000 is stored with PLAYING;
            		// otherwise only the state is written.
            		if(fileName != null && episode.audioCache != null && episode.playlist != null)
            		{
	            		int playpos = -1;
	            		if(episode.audioService != null)
	            			playpos = episode.audioService.getPosition();
	            		if(playpos != -1)
	            		{
	            			episode.audioCache.putItem(fileName, playpos, CacheStatus.PLAYING);
	            		}
	            		else
	            		{
	            			episode.audioCache.putState(fileName, CacheStatus.PLAYING);
	            		}
            		}

            		// Player type 2 is the type the episode binds with in onStart and the only
            		// type whose state broadcasts the page follows, so playback started here shows
            		// up on this page.
            		i.putExtra("com.mivorio.dev94720.app367480.extra.TRACK_INDEX", episode.trackIndex);
            		i.putExtra("com.mivorio.dev94720.app367480.extra.PLAYER_TYPE", 2);
            		episode.startAndBind(i);
            	} else {
            		// Without autoplay the status becomes DOWNLOADED, and the same
            		// position-or-state rule stores that state.
            		episode.showStatus(CacheStatus.DOWNLOADED);
            		if(fileName != null && episode.audioCache != null && episode.playlist != null)
            		{
	            		int playpos = -1;
	            		if(episode.audioService != null)
	            			playpos = episode.audioService.getPosition();
	            		if(playpos != -1)
	            		{
	            			episode.audioCache.putItem(fileName, playpos, CacheStatus.DOWNLOADED);
	            		}
	            		else
	            		{
	            			episode.audioCache.putState(fileName, CacheStatus.DOWNLOADED);
	            		}
            		}
            	}
            }
        }
        else if ("com.mivorio.dev94720.app367480.AudioCache.broadcast.DELETED".equals(action)) {
        	String fileName = intent.getStringExtra("com.mivorio.dev94720.app367480.extra.FROM_URI");
        	if(fileName != null && fileName.length() > 0 && fileName.equals(episode.getCurrentFileUrl())) {
        		episode.setStatusText(context.getString(R.string.status_deleted));
        		if (episode.handler != null) {
        			// StatusClearTask, given this receiver, runs on the episode's handler after
        			// 4500 ms, that is 4.5 seconds.
        			episode.handler.postDelayed(new StatusClearTask(this), 4500);
        		}
				Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted),
						Toast.LENGTH_LONG).show();
        	}
        }
        else if ("com.mivorio.dev94720.app367480.AudioCache.broadcast.CANCELLED".equals(action)) {
        	String fileName = intent.getStringExtra("com.mivorio.dev94720.app367480.extra.FROM_URI");
        	if(fileName != null && fileName.length() > 0 && fileName.equals(episode.getCurrentFileUrl())) {
	        	episode.showStatus(CacheStatus.CANCELLED);
				episode.updateDownloadMenu();
        	}
        }
        else if ("com.mivorio.dev94720.app367480.AudioCache.broadcast.ERROR".equals(action)) {
        	String fileName = intent.getStringExtra("com.mivorio.dev94720.app367480.extra.FROM_URI");
        	if(fileName != null && fileName.length() > 0 && fileName.equals(episode.getCurrentFileUrl())) {
        		// A non-empty ERROR_MESSAGE is shown inside the error_message string; otherwise
        		// the generic ERROR label is shown.
        		String errorMessage = intent.getStringExtra("com.mivorio.dev94720.app367480.extra.ERROR_MESSAGE");
        		if(errorMessage != null && errorMessage.length() > 0)
        		{
        			episode.setStatusText(context.getString(R.string.error_message,errorMessage));
        		}
        		else
    			{
        			episode.showStatus(CacheStatus.ERROR);
    			}

				episode.updateDownloadMenu();
        	}
        }
        else if ("com.mivorio.dev94720.app367480.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        	// A file has changed status.
        	// If that file is the currently selected one, update our status display and menu.
        	String fileName = intent.getStringExtra("com.mivorio.dev94720.app367480.extra.FILE");
        	if(fileName != null && fileName.length() > 0 && fileName.equals(episode.getCurrentFileUrl())) {
        		String strStatus = intent.getStringExtra("com.mivorio.dev94720.app367480.extra.STATUS");
        		if(strStatus != null)
        		{
	        		// Enum.valueOf throws IllegalArgumentException when the STATUS string names no
	        		// CacheStatus constant, and nothing in this method catches it.
	        		CacheStatus status = CacheStatus.valueOf(strStatus);
	        		episode.showStatus(status);
				
	        		episode.updateDownloadMenu();
        		}
        	}
        }
    }

}
