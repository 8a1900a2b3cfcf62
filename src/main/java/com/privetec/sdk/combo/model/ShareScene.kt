/*
 * Two share targets: friends and the timeline.
 */
package com.privetec.sdk.combo.model

/**
 * 分享场景
 */
enum class ShareScene {
    FRIEND,
    TIMELINE
}
