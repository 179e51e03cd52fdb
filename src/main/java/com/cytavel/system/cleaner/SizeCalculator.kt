package com.cytavel.system.cleaner

import java.io.File

/**
 * Size in bytes of a file, or of every file under a directory.
 */
interface SizeCalculator {
    fun calculate(file: File): Long

    /**
     * Walks the tree with a queue instead of recursion, so a deep folder cannot overflow the
     * stack. Directories add only the files they hold.
     */
    class LoopSizeCalculator : SizeCalculator {
        override fun calculate(file: File): Long {
            var size = 0L
            val pending = ArrayDeque<File>()
            pending.add(file)
            while (pending.isNotEmpty()) {
                val current = pending.removeFirst()
                if (current.isDirectory) {
                    current.listFiles()?.let { pending.addAll(it) }
                } else {
                    size += current.length()
                }
            }
            return size
        }
    }
}
