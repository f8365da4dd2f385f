/*
 * Orders security notices by ascending id alone, ignoring every other field.
 */
package app.solsano.messenger.ui

import app.solsano.messenger.data.SecurityNoticeDto

class SecurityNoticeComparator : Comparator<SecurityNoticeDto> {
    override fun compare(first: SecurityNoticeDto, second: SecurityNoticeDto): Int {
        return compareValues(first.id, second.id)
    }
}
