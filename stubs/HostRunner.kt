// Stand-in for the Android host's set-up: the Robolectric runner that this project's tests and its
// start command run under. Robolectric never loads classes named com.sun.* into its sandbox, and
// this app's package is com.sun.subtitleoverlay, so this runner lets that package in; it keeps the
// local servers of subtitlestubs.server out of the sandbox, so every test class shares one server;
// it creates the manifest's content providers at start-up, as the device does; and it puts the PDF
// stand-in in place of the renderer that Robolectric does not have.
package subtitlestubs

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.robolectric.internal.bytecode.Sandbox

class HostRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration {
        val builder = InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("subtitlestubs.server.")
        return AppConfiguration(builder)
    }

    override fun getExtraShadows(method: FrameworkMethod): Array<Class<*>> =
        super.getExtraShadows(method) + ShadowPdfDocument::class.java

    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: java.lang.reflect.Method) {
        // Sandboxes are shared between test classes, so the switch is set before every test.
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType)
            .invoke(environment, true)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }

    private class AppConfiguration(builder: Builder) : InstrumentationConfiguration(
        builder.classNameTranslations,
        builder.interceptedMethods,
        builder.instrumentedPackages,
        builder.instrumentedClasses,
        builder.classesToNotAcquire,
        builder.packagesToNotAcquire,
        builder.classesToNotInstrument,
        builder.packagesToNotInstrument,
        builder.classesToNotInstrumentRegex,
    ) {
        override fun shouldAcquire(name: String): Boolean =
            name.startsWith("com.sun.subtitleoverlay.") || super.shouldAcquire(name)
    }
}
