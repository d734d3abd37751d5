/*
 * Orders message entities by id with the highest first, for use in descending sorts.
 */
package com.vallaria.messenger.nativeapp

import com.vallaria.messenger.nativeapp.data.db.MessageEntity

internal class GapSyncMessageIdDescending : Comparator<MessageEntity> {
    override fun compare(a: MessageEntity, b: MessageEntity): Int = compareValues(b.id, a.id)
}
