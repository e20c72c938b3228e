package uk.co.dorvevan.cis.cis.next.data.forms

import android.content.Context
import java.io.File
import java.util.UUID

/**
 * Owns filesDir/forms_photos, where form and patrol photos and signatures are written until they
 * are uploaded or their draft is discarded. Only files inside that folder are ever deleted here.
 */
object FormsPhotoFiles {
    const val DIR_NAME = "forms_photos"

    /**
     * An unreferenced file younger than this is kept by [sweepOld]: it may belong to a form that is
     * still open (not yet saved as a draft) or to a patrol scan whose photos are still queued.
     */
    const val SWEEP_MIN_AGE_MS = 7L * 24 * 60 * 60 * 1000

    fun dir(context: Context): File = File(context.filesDir, DIR_NAME).also { it.mkdirs() }

    /** A new, not yet existing file in the folder, for a camera to write a photo into. */
    fun newPhotoFile(context: Context): File =
        File(dir(context), "${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(8)}.jpg")

    /** Deletes [path] when it is a file of the folder; any other path is left alone. */
    fun delete(context: Context, path: String?) {
        val file = File(path ?: return)
        if (file.canonicalFile.parentFile == dir(context).canonicalFile) file.delete()
    }

    fun deleteAll(context: Context, paths: Collection<String?>) = paths.forEach { delete(context, it) }

    fun readForUpload(file: File): ByteArray = file.readBytes()

    /**
     * Deletes the folder's files that [referenced] (absolute paths kept by saved drafts) does not
     * name and that are older than [SWEEP_MIN_AGE_MS]. Returns how many were deleted.
     */
    fun sweepOld(context: Context, referenced: Set<String>, now: Long = System.currentTimeMillis()): Int {
        val kept = referenced.map { File(it).canonicalPath }.toSet()
        return dir(context).listFiles().orEmpty().count { file ->
            file.isFile && file.canonicalPath !in kept &&
                now - file.lastModified() > SWEEP_MIN_AGE_MS && file.delete()
        }
    }
}
