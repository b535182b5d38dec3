// Stand-in for the Android runtime's dex loading, which a JVM lacks: under Robolectric a
// PathClassLoader (a BaseDexClassLoader) opens the APK as a jar, with the given parent, and loads
// the .class files zipped into it. Registered in robolectric.properties.
package com.example.comic

import dalvik.system.BaseDexClassLoader
import java.io.File
import java.net.URLClassLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(BaseDexClassLoader::class)
class ShadowBaseDexClassLoader {
    private lateinit var apk: URLClassLoader

    @Implementation
    fun __constructor__(dexPath: String, optimizedDirectory: File?, librarySearchPath: String?, parent: ClassLoader?) {
        apk = URLClassLoader(dexPath.split(File.pathSeparator).map { File(it).toURI().toURL() }.toTypedArray(), parent)
    }

    @Implementation
    fun findClass(name: String): Class<*> = apk.loadClass(name)
}
