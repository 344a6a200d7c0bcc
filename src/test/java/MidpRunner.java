/*
 * Makes tests run under Robolectric with one change to its default class-loader setup: the sandbox
 * also loads classes under javax.microedition. Every other class follows the default rules.
 */
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** Robolectric never loads javax.* in its sandbox; the MIDP stand-ins use Android types, so they must be. */
public class MidpRunner extends RobolectricTestRunner {
  public MidpRunner(Class<?> c) throws InitializationError { super(c); }
  @Override protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod m) {
    // The Builder copies the default configuration so that its settings can be passed on
    // unchanged.
    InstrumentationConfiguration.Builder b = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(m));
    // An anonymous subclass needs every list passed to its constructor, since only shouldAcquire
    // changes.
    return new InstrumentationConfiguration(b.classNameTranslations, b.interceptedMethods, b.instrumentedPackages, b.instrumentedClasses,
        b.classesToNotAcquire, b.packagesToNotAcquire, b.classesToNotInstrument, b.packagesToNotInstrument, b.classesToNotInstrumentRegex) {
      // The prefix is checked first, so javax.microedition classes are loaded even where the
      // default rule would refuse them.
      @Override public boolean shouldAcquire(String name) { return name.startsWith("javax.microedition.") || super.shouldAcquire(name); }
    };
  }
}
