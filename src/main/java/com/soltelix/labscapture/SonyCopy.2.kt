package com.soltelix.labscapture

enum class SonyTone { SUCCESS, INFO, WARNING, ERROR }

// The tone each notice kind is shown in.
val SonyNoticeKind.tone: SonyTone
    get() = when (this) {
        SonyNoticeKind.READY,
        SonyNoticeKind.CARD_ALL_IN,
        SonyNoticeKind.CARD_DONE,
        -> SonyTone.SUCCESS

        SonyNoticeKind.CARD_READING,
        SonyNoticeKind.CARD_CATCH_UP,
        SonyNoticeKind.CARD_IMPORTING,
        SonyNoticeKind.CARD_CHECKED,
        -> SonyTone.INFO

        SonyNoticeKind.CARD_EMPTY,
        SonyNoticeKind.QUEUE_LEFT,
        SonyNoticeKind.LEFT_ON_CAMERA,
        SonyNoticeKind.SAVE_PC_ONLY,
        SonyNoticeKind.SAVE_OTHER,
        SonyNoticeKind.RAW_ONLY,
        SonyNoticeKind.HEIF,
        -> SonyTone.WARNING

        SonyNoticeKind.NO_ANSWER,
        SonyNoticeKind.SAVE_UNREADABLE,
        SonyNoticeKind.INCOMPLETE,
        SonyNoticeKind.NOT_SAVED,
        -> SonyTone.ERROR
    }
