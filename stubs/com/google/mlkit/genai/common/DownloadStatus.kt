/*
 * Stand-in for ML Kit GenAI's common types (com.google.mlkit:genai-common, not served here). See
 * README, "Stand-ins".
 */
package com.google.mlkit.genai.common

sealed class DownloadStatus {
    class DownloadStarted(val bytesToDownload: Long) : DownloadStatus()
    class DownloadProgress(val totalBytesDownloaded: Long) : DownloadStatus()
    object DownloadCompleted : DownloadStatus()
    class DownloadFailed(val e: GenAiException) : DownloadStatus()
}

class GenAiException(message: String, cause: Throwable? = null, val errorCode: Int) : Exception(message, cause)
