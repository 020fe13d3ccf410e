/*
 * Starts an Equinox framework once inside the test JVM and runs the configured application on a
 * daemon thread named main-ui, which becomes the SWT display thread. It then offers the runner two
 * things: loading test classes through the host bundle, and running code synchronously on that
 * display thread. The constructor writes the policy file, builds the bundle list from the class
 * path and starts the framework. It then finds the host bundle and polls until the workbench runs
 * and has an active window. Workbench and SWT types are reached only by reflection through the
 * host bundle, so the calls act on the framework's copies rather than on this class's loader.
 */
package quota.testing;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/** Boots Equinox in-process (EclipseStarter) and runs the real IApplication (the workbench) on a "UI" thread. */
public final class OsgiWorkbench {
    /**
     * The bundle whose class loader serves the test classes and the workbench types.
     */
    static final String HOST_BSN = "com.ibm.notes.mail.quota";
    static final String APPLICATION = "host.standin.application";
    private static final Map<String, String> START = Map.of(
            "org.apache.felix.scr", "@2:start", "org.eclipse.equinox.common", "@2:start",
            "org.eclipse.equinox.event", "@2:start", "org.eclipse.core.runtime", "@start");
    /**
     * Created once by get; a failed construction leaves it null, so the next call tries again.
     */
    private static OsgiWorkbench instance;

    private final Bundle host;
    /**
     * Reflective handles, because Display and the workbench are loaded inside the framework and
     * not by this class's loader.
     */
    private final Method syncExec;
    private final Object display;

    public static synchronized OsgiWorkbench get() {
        if (instance == null) {
            try { instance = new OsgiWorkbench(); }
            catch (Exception e) { throw new IllegalStateException("could not start OSGi workbench", e); }
        }
        return instance;
    }

    private OsgiWorkbench() throws Exception {
        waitForXServer();
        // Relative to the JVM's working directory.
        Path work = Path.of("target", "osgi-test").toAbsolutePath();
        Files.createDirectories(work);
        Path customization = work.resolve("plugin_customization.ini");
        // the administrator policy of this test JVM (see the surefire executions in pom.xml)
        Files.writeString(customization, System.getProperty("quota.test.policy", "") + "\n");

        Map<String, String> p = new HashMap<>();
        p.put("osgi.bundles", bundleList());
        p.put("osgi.bundles.defaultStartLevel", "4");
        p.put("osgi.install.area", work.toUri().toString());
        p.put("osgi.configuration.area", work.resolve("configuration").toUri().toString());
        p.put("osgi.instance.area", work.resolve("workspace").toUri().toString());
        p.put("osgi.user.area", work.resolve("user").toUri().toString());
        // Discards cached framework state at each start, so the bundle list of this run is read
        // fresh.
        p.put("osgi.clean", "true");
        // Keeps the framework up if the application returns.
        p.put("osgi.noShutdown", "true");
        p.put("eclipse.consoleLog", "true");
        p.put("eclipse.application", APPLICATION);
        p.put("eclipse.pluginCustomization", customization.toString());
        // share JUnit (and this runner) between surefire and the OSGi test classes
        p.put("osgi.parentClassloader", "app");
        // With compatibility boot delegation off, only the packages listed next reach the parent
        // loader.
        p.put("osgi.compatibility.bootdelegation", "false");
        p.put("org.osgi.framework.bootdelegation", "org.junit,org.junit.*,junit.*,org.hamcrest,org.hamcrest.*,quota.testing");
        // Must be set before startup reads them.
        EclipseStarter.setInitialProperties(p);

        AtomicReference<Throwable> failure = new AtomicReference<>();
        // Counted down after startup, or in finally if startup throws, so an early failure does
        // not hold the caller for the full 60 seconds.
        CountDownLatch frameworkUp = new CountDownLatch(1);
        Thread ui = new Thread(() -> {
            try {
                EclipseStarter.startup(new String[] {"-consoleLog"}, null);
                frameworkUp.countDown();
                // Does not return while the workbench runs, which is why it has a thread of its
                // own.
                EclipseStarter.run(null);           // runs the IApplication -> PlatformUI.createAndRunWorkbench
            } catch (Throwable t) {
                failure.set(t);
                t.printStackTrace();
            } finally {
                frameworkUp.countDown();
            }
        }, "main-ui");
        // A daemon, so the JVM can exit after the tests without closing the workbench.
        ui.setDaemon(true);
        ui.start();
        if (!frameworkUp.await(60, TimeUnit.SECONDS) || failure.get() != null)
            throw new IllegalStateException("framework did not start", failure.get());

        BundleContext ctx = EclipseStarter.getSystemBundleContext();
        Bundle h = null;
        // If several bundles share the name, the last one wins.
        for (Bundle b : ctx.getBundles()) if (HOST_BSN.equals(b.getSymbolicName())) h = b;
        if (h == null) throw new IllegalStateException("bundle " + HOST_BSN + " not installed");
        host = h;

        // wait until the workbench is running and has an active window (polled on the UI thread)
        Class<?> platformUI = host.loadClass("org.eclipse.ui.PlatformUI");
        Class<?> iWorkbench = host.loadClass("org.eclipse.ui.IWorkbench");
        // One 120-second deadline covers both polling loops.
        long deadline = System.currentTimeMillis() + 120_000;
        while (!(Boolean) platformUI.getMethod("isWorkbenchRunning").invoke(null)) {
            // Stops waiting at once if the UI thread failed or ended.
            if (failure.get() != null || !ui.isAlive()) throw new IllegalStateException("workbench failed", failure.get());
            if (System.currentTimeMillis() > deadline) throw new IllegalStateException("workbench did not start");
            Thread.sleep(100);
        }
        Object workbench = platformUI.getMethod("getWorkbench").invoke(null);
        display = iWorkbench.getMethod("getDisplay").invoke(workbench);
        syncExec = display.getClass().getMethod("syncExec", Runnable.class);
        Method activeWindow = iWorkbench.getMethod("getActiveWorkbenchWindow");
        AtomicBoolean hasWindow = new AtomicBoolean();
        // getActiveWorkbenchWindow answers null off the UI thread, so it is asked inside syncExec
        // and polled every 100 ms.
        while (!hasWindow.get()) {
            if (System.currentTimeMillis() > deadline) throw new IllegalStateException("no active workbench window");
            syncExec(() -> {
                try { hasWindow.set(activeWindow.invoke(workbench) != null); }
                catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
            });
            if (!hasWindow.get()) Thread.sleep(100);
        }
        // Errors at exit are ignored so they cannot hide the test results.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try { EclipseStarter.shutdown(); } catch (Throwable ignored) { }
        }, "osgi-shutdown"));
    }

    /** Xvfb may have been started asynchronously by Maven just before this JVM: wait for its socket. */
    private static void waitForXServer() throws InterruptedException {
        String d = System.getenv("DISPLAY");
        // Only a local display such as ":99.0" has a socket to wait for; for that example, the
        // socket is /tmp/.X11-unix/X99.
        if (d == null || !d.startsWith(":")) return;
        File socket = new File("/tmp/.X11-unix/X" + d.substring(1).split("\\.")[0]);
        // Waits up to 100 × 100 ms, about 10 seconds, then goes on silently even if the socket
        // never appears.
        for (int i = 0; i < 100 && !socket.exists(); i++) Thread.sleep(100);
    }

    /**
     * Loading through the host bundle gives the test class the framework's SWT, JFace and
     * workbench classes.
     */
    public Class<?> loadTestClass(String name) throws ClassNotFoundException { return host.loadClass(name); }

    /** Runs r on the SWT UI thread, rethrowing its RuntimeExceptions/Errors unwrapped. */
    public void syncExec(Runnable r) {
        // Catching inside the runnable keeps the original throwable; otherwise Display.syncExec
        // would wrap it in an SWTException.
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        try {
            syncExec.invoke(display, (Runnable) () -> {
                try { r.run(); } catch (Throwable t) { thrown.set(t); }
            });
        } catch (ReflectiveOperationException e) {
            // The runnable catches everything itself, so this wraps only failures of the
            // reflective call.
            throw new IllegalStateException(e);
        }
        Throwable t = thrown.get();
        if (t instanceof RuntimeException) throw (RuntimeException) t;
        if (t instanceof Error) throw (Error) t;
        // A checked throwable reaches here only unchecked, and is wrapped.
        if (t != null) throw new IllegalStateException(t);
    }

    /** Every OSGi bundle (jar, or directory with META-INF/MANIFEST.MF) on the surefire test class path. */
    private static String bundleList() throws IOException {
        // Prefers surefire's test class path and falls back to the JVM's class path.
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        List<String> out = new ArrayList<>();
        for (String entry : cp.split(File.pathSeparator)) {
            File f = new File(entry);
            String bsn = bsn(f);
            // Skips entries with no bundle name and the framework and launcher, which already run
            // as the system bundle. It also skips JUnit and Hamcrest, which are boot-delegated, so
            // surefire's copies stay the only ones.
            if (bsn == null || bsn.equals("org.eclipse.osgi") || bsn.equals("org.eclipse.equinox.launcher")
                    || bsn.startsWith("org.junit") || bsn.startsWith("org.hamcrest") || bsn.startsWith("junit"))
                continue;
            // "reference:" installs the jar or folder in place; for example,
            // org.eclipse.core.runtime becomes reference:file:/…/runtime.jar@start.
            out.add("reference:" + f.toURI() + START.getOrDefault(bsn, ""));
        }
        return String.join(",", out);
    }

    private static String bsn(File f) throws IOException {
        Manifest m = null;
        if (f.isDirectory()) {
            File mf = new File(f, "META-INF/MANIFEST.MF");
            // A directory without a manifest file gives null, and so does a jar without a
            // manifest.
            if (mf.isFile()) try (InputStream in = Files.newInputStream(mf.toPath())) { m = new Manifest(in); }
        } else if (f.isFile() && f.getName().endsWith(".jar")) {
            try (JarFile jar = new JarFile(f)) { m = jar.getManifest(); }
        }
        String v = m == null ? null : m.getMainAttributes().getValue("Bundle-SymbolicName");
        // Drops directives, so "a.b;singleton:=true" gives "a.b".
        return v == null ? null : v.split(";")[0].trim();
    }
}
