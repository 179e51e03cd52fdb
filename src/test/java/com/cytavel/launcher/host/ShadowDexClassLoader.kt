package com.cytavel.launcher.host

import dalvik.system.BaseDexClassLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.net.URLClassLoader

/**
 * Android's part in loading a plugin (registered in robolectric.properties): a DexClassLoader reads
 * the classes of the jars on its path. Off a device those jars hold .class files, which this loads
 * with the loader's parent.
 */
@Implements(BaseDexClassLoader::class)
class ShadowDexClassLoader {
    private var jars: URLClassLoader? = null

    @Implementation
    protected fun __constructor__(dexPath: String, optimizedDirectory: File?, librarySearchPath: String?, parent: ClassLoader?) {
        jars = URLClassLoader(dexPath.split(File.pathSeparator).map { File(it).toURI().toURL() }.toTypedArray(), parent)
    }

    @Implementation
    protected fun findClass(name: String): Class<*> = jars?.loadClass(name) ?: throw ClassNotFoundException(name)
}
