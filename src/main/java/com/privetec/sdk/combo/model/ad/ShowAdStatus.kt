/*
 * Stages of a shown ad, reported through ShowAdSuccessMessage.
 */
package com.privetec.sdk.combo.model.ad

/**
 * 广告展示状态
 */
enum class ShowAdStatus {
    START,
    CLICKED,
    REWARDED,
    CLOSED
}
