package quota.testing;

import org.junit.runner.Description;
import org.junit.runner.Runner;
import org.junit.runner.manipulation.Filter;
import org.junit.runner.manipulation.Filterable;
import org.junit.runner.manipulation.NoTestsRemainException;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;

/**
 * JUnit 4 runner used as {@code @RunWith(WorkbenchRunner.class)}. Surefire loads the test class from the plain
 * class path; this runner ignores that copy, boots Equinox + the workbench once per JVM ({@link OsgiWorkbench}),
 * loads the same-named class through the test fragment's (= host bundle's) class loader and runs it with a normal
 * BlockJUnit4ClassRunner on the SWT UI thread. org.junit.* and quota.testing.* are boot-delegated to the
 * application class loader, so JUnit classes/annotations and the RunNotifier are shared with surefire.
 */
public class WorkbenchRunner extends Runner implements Filterable {
    private final BlockJUnit4ClassRunner delegate;

    public WorkbenchRunner(Class<?> surefireCopy) throws Exception {
        Class<?> osgiCopy = OsgiWorkbench.get().loadTestClass(surefireCopy.getName());
        delegate = new BlockJUnit4ClassRunner(osgiCopy);
    }

    @Override public Description getDescription() { return delegate.getDescription(); }

    @Override public void filter(Filter filter) throws NoTestsRemainException { delegate.filter(filter); }

    @Override
    public void run(RunNotifier notifier) {
        OsgiWorkbench.get().syncExec(() -> delegate.run(notifier));
    }
}
