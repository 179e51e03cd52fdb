package com.cytavel.system.cleaner

//清理垃圾策略，CLEAN: 垃圾清理， DONTCLEAN: 不要清理, UNINSTALL:卸载
enum class RubbishStrategy {
    CLEAN, DONTCLEAN, UNINSTALL
}
