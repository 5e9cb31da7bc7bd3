/*
 * Stages of an app update download, from connecting to awaiting confirmation.
 */
package com.calmeto.app

enum class UpdateDownloadStage {
    Connecting,
    Downloading,
    Verifying,
    OpeningDownload,
    AwaitingConfirmation,
}
