/*
 * Reflects FileDownloader broadcasts for the shown episode's file on the page. PROGRESS writes the
 * byte counts into the status text and drives the download progress bar; CANCELLED and ERROR set
 * the status and hide the bar. Broadcasts whose FROM_URI is null, empty or a different URL from
 * getCurrentFileUrl() are ignored, and every handled case ends by refreshing the download menu.
 */
package com.mivorio.dev94720.app367480;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast8724_Episode$FileDownloaderReceiver extends BroadcastReceiver {
    /**
     * The page whose status text, shared downloadProgress field and menu this receiver updates.
     */
    final Podcast8724_Episode episode;
	
    public Podcast8724_Episode$FileDownloaderReceiver(Podcast8724_Episode activity) {
    	super();
    	this.episode = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
    	String action = intent.getAction();

        if ("com.mivorio.dev94720.app367480.FileDownloader.broadcast.PROGRESS".equals(action)) {
        	String fileName = intent.getStringExtra("com.mivorio.dev94720.app367480.extra.FROM_URI");
			if(fileName != null && fileName.length() > 0 && fileName.equals(episode.getCurrentFileUrl()))
        	{
		        long currentBytes = intent.getLongExtra("com.mivorio.dev94720.app367480.extra.PROGRESS_BYTES", 0L);
		        long totalBytes = intent.getLongExtra("com.mivorio.dev94720.app367480.extra.TOTAL_BYTES", 0L);
		
		        // A total of 0 or less means the size is unknown, so only the downloaded byte
		        // count is shown and the bar is left as it is.
		        if (totalBytes <= 0) {
		        	episode.setStatusText(Formatter.formatProgress(context, currentBytes, context.getString(R.string.downloading_x_bytesize)));
		        }
		        else
		        {
		        	episode.setStatusText(Formatter.formatProgressRange(context, currentBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

			        // Both counts go through the same scaleBytes, so the bar's progress and max
			        // are on one scale.
			        int progress = Formatter.scaleBytes(currentBytes);
			        int max = Formatter.scaleBytes(totalBytes);

			    	if(episode.downloadProgress == null)
			    	{ 
			    		episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
			    	}

					if(episode.downloadProgress != null)
			        {
						episode.downloadProgress.setMax(max);
			        	episode.downloadProgress.setProgress(progress);
			        	int visibility = View.VISIBLE;
			        	// Once the scaled progress reaches the scaled max the bar is hidden;
			        	// otherwise it is made visible, so a bar hidden after an earlier download
			        	// appears again.
			        	if(progress >= max)
			        	{
			        		// The download is complete.
			        		visibility = View.GONE;
			        	}
						episode.downloadProgress.setVisibility(visibility);
			        }
		        }
		        // The menu is refreshed on every progress broadcast for this file, including those
		        // with an unknown total.
		        episode.updateDownloadMenu();
        	}
        }
        else if ("com.mivorio.dev94720.app367480.FileDownloader.broadcast.CANCELLED".equals(action)) {
        	String fileName = intent.getStringExtra("com.mivorio.dev94720.app367480.extra.FROM_URI");
			if(fileName != null && fileName.length() > 0 && fileName.equals(episode.getCurrentFileUrl()))
        	{
				episode.showStatus(CacheStatus.CANCELLED);
				
				if (episode.downloadProgress == null) {
				    episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
				}
				if (episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}
	
				episode.updateDownloadMenu();
        	}            
        }
        else if ("com.mivorio.dev94720.app367480.FileDownloader.broadcast.ERROR".equals(action)) {
        	String fileName = intent.getStringExtra("com.mivorio.dev94720.app367480.extra.FROM_URI");
			if(fileName != null && fileName.length() > 0 && fileName.equals(episode.getCurrentFileUrl()))
        	{
        		// A non-empty ERROR_MESSAGE is formatted into error_message; otherwise the generic
        		// ERROR label is shown.
        		String errorMessage = intent.getStringExtra("com.mivorio.dev94720.app367480.extra.ERROR_MESSAGE");
        		if(errorMessage != null && errorMessage.length() > 0)
        		{
        			episode.setStatusText(context.getString(R.string.error_message,errorMessage));
        		}
        		else
    			{
        			episode.showStatus(CacheStatus.ERROR);
    			}
		    	
				if (episode.downloadProgress == null) {
				    episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
				}
				if (episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}
	
				episode.updateDownloadMenu();
        	}
        }

    }
}
