package com.sollevel.update;

/**
 * Told, on the download thread, how the download of an update's resources ended.
 */
public interface DownloadCallback
{
    void onDownloadStatusNotify(DownloadResult result);
}
