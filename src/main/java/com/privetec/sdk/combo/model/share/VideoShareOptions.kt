package com.privetec.sdk.combo.model.share

import com.privetec.sdk.combo.model.ShareScene

/**
 * Data class representing the options for sharing a video.
 * 分享视频的选项数据类。
 *
 * @param title The title of the video share.
 *              分享的视频标题。
 * @param text The descriptive text accompanying the video.
 *             视频附带的描述文本。
 * @param videoUrl The URL of the video to be shared.
 *                 要分享的分享视频的 URL。
 * @param videoCoverUrl The URL of the video cover.
 *                      视频封面 URL。
 * @param hashtag The hashtag associated with the video.
 *                视频关联的话题标签。
 * @param scene The share scene.
 *              分享场景。
 */
data class VideoShareOptions(
    var title: String? = "",
    var text: String? = "",
    var videoUrl: String = "",
    var videoCoverUrl: String? = "",
    var hashtag: String? = "",
    var scene: ShareScene? = null,
) : ShareOptions()
