package com.norrelix.tools.naraapp.ui

import java.io.File
import javax.swing.JFileChooser
import javax.swing.UIManager

/**
 * Swing folder dialog with the system look and feel. Only a folder can be
 * chosen; null on cancel, if the folder cannot be created, or if the chosen
 * directory is not writable.
 */
internal object FolderPicker {

    fun choose(current: File, title: String = "Куда сохранять снимки"): File? {
        try {
            // If the system look and feel cannot be set, the dialog keeps the default one.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName())
        } catch (e: Throwable) {}
        return JFileChooser().apply {
            dialogTitle = title
            fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
            // A file or missing path opens in its parent, which may be null.
            currentDirectory = if (current.isDirectory) current else current.parentFile
            // Preselect only an existing directory.
            selectedFile = if (current.isDirectory) current else null
            isAcceptAllFileFilterUsed = false
            approveButtonText = "Выбрать"
        }.let { chooser ->
            if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return null
            val picked = chooser.selectedFile ?: return null
            // A typed folder may not exist yet, so it is created before the writability check.
            if (!picked.isDirectory && !picked.mkdirs()) return null
            if (!picked.canWrite()) return null
            return picked
        }
    }
}
