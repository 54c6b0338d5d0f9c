package com.ralrazo.desktop

/** Whether the platform delivery mechanism has been granted. */
enum class AlertAccess { NotAsked, Granted, Refused }
