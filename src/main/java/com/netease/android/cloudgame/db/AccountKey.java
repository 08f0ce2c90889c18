package com.netease.android.cloudgame.db;

/**
 * The keys of the user's config store; the server's config names are these names.
 */
public enum AccountKey {
    room_chat_black_phone,
    room_private_chat_black_phone,
    room_black_phone,
    group_chat_black_phone,
    PRIVATE_CHAT_SWITCH_OPEN,
    MY_USER_LEVEL,
    DEBUG
}
