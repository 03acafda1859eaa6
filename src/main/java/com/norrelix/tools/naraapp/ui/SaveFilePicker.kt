package com.norrelix.tools.naraapp.ui

import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.FilenameFilter

/**
 * Save-file dialog (native FileDialog). Returns a ".sqlitedb" target or null
 * on cancel. Only the destination is picked here.
 */
internal object SaveFilePicker {

    fun choose(suggestedName: String, startIn: File?): File? {
        // FileDialog is modal, so setting it visible blocks until it closes.
        val dialog = FileDialog(null as Frame?, "Куда сохранить карту", FileDialog.SAVE).apply {
            file = suggestedName
            if (startIn != null) (startIn.takeIf { it.isDirectory })?.let { directory = it.absolutePath }
            // The filter only limits which files are listed. The extension is enforced after the
            // dialog closes.
            filenameFilter = FilenameFilter { _, name -> name.endsWith(".sqlitedb", ignoreCase = true) }
        }
        dialog.isVisible = true
        // The native window is released at once; the chosen name and folder stay readable.
        dialog.dispose()
        // Both fields are null on cancel.
        val name = dialog.file ?: return null
        val dir = dialog.directory ?: return null
        // E.g. "map.db" becomes "map.sqlitedb", and "map" becomes "map.sqlitedb".
        val chosen = File(dir, name)
        // Keep the format even if the user typed a different extension.
        return if (chosen.extension.equals("sqlitedb", ignoreCase = true)) chosen
        else File(chosen.parentFile, "${chosen.nameWithoutExtension}.sqlitedb")
    }
}
