package com.sollevel.update;

/**
 * How the download of an update's resources ended.
 */
public enum DownloadResult
{
    DOWNLOAD_SUCCESSFUL,
    DOWNLOAD_FAILED,
    DOWNLOAD_INTERNAL_ERROR
}
