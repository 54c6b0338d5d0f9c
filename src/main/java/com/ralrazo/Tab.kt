package com.ralrazo

/** The pages of the calendar window. */
enum class Tab { Calendar, Events, NotificationSettings, DefaultAlerts, CountrySettings, Tags, CalendarSync, AppUpdate, About }

/** How the Calendar page shows time. */
enum class CalendarViewMode { Day, Week, Month, Year }
