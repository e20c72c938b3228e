package uk.co.dorvevan.cis.cis.next.nfc

import android.nfc.Tag
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Hands the tags that MainActivity's NFC foreground dispatch reads to whichever screen is
 * collecting. There is no replay, so a tag read earlier never reaches a screen opened later.
 */
object NfcTagBus {
    private val _scans = MutableSharedFlow<String>(extraBufferCapacity = 8, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /** Tag ids as upper-case hex, one per read. */
    val scans: SharedFlow<String> = _scans.asSharedFlow()

    fun emit(tag: Tag) {
        _scans.tryEmit(tag.id.joinToString("") { "%02X".format(it) })
    }

    /** The comparable form of a tag id: hex digits only, upper case ("04:a1:b2" gives "04A1B2"). */
    fun normalize(id: String?): String = id.orEmpty().filter { it.isLetterOrDigit() }.uppercase()
}
