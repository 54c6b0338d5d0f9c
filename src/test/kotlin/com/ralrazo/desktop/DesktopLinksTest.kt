/*
 * Checks that DesktopLinks.fragmentFrom pulls the invite fragment out of a padded link with a
 * trailing query, and returns null when the fragment is not an invite.
 */
package com.ralrazo.desktop

import com.ralrazo.models.EventSeries
import com.ralrazo.sharing.eventlink.EventShareLink
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.datetime.LocalDate

class DesktopLinksTest {
    @Test
    fun fragmentFromKeepsOnlyAnInvite() {
        val fragment = EventShareLink(EventSeries("e", "Dinner", LocalDate(2025, 6, 2)), "friend").fragment()
        assertEquals(fragment, DesktopLinks.fragmentFrom(" calendite://invite#$fragment?ref=mail\n"))
        assertNull(DesktopLinks.fragmentFrom("calendite://invite#not-an-invite"))
    }
}
