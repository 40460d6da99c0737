package com.mivorio.dev94720.app367480;

/**
 * One running download of FileDownloader: the url and the downloader that reports its progress.
 * FileDownloader sets cancelled from the main thread and HttpDownloader polls it while copying.
 */
final class DownloadTask
{
    final FileDownloader downloader;
    final String url;
    volatile boolean cancelled;

    DownloadTask(FileDownloader downloader, String url)
    {
        this.downloader = downloader;
        this.url = url;
    }
}
