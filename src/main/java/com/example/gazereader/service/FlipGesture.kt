package com.example.gazereader.service

/** 悬浮模式注入的翻页手势，需与阅读 App 的翻页方式一致。 */
enum class FlipGesture { SWIPE_LEFT, SWIPE_RIGHT, TAP, SWIPE_UP, SWIPE_DOWN }
