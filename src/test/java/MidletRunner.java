import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside the game as MicroEmulator runs it: headless, the MIDlet Main started
 * from target/classes by the emulator's own MIDlet class loader, and the test class loaded by that
 * same loader, so the tests see the running game's classes. Each test class runs in its own JVM.
 */
public class MidletRunner extends BlockJUnit4ClassRunner
{
	public MidletRunner(Class<?> test) throws Exception
	{
		super(start(test));
	}

	private static Class<?> start(Class<?> test) throws Exception
	{
		Headless.main(new String[] { "--appclasspath", "target/classes:target/test-classes", "Main" });
		for (int i = 0; MIDletBridge.getCurrentMIDlet() == null && i < 100; i++)
			Thread.sleep(100);
		MIDletClassLoader loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		// JUnit's annotations must be the runner's own for it to find the tests.
		Class<?>[] shared = { Test.class, Test.None.class, Before.class, After.class, RunWith.class };
		for (int i = 0; i < shared.length; i++)
			loader.disableClassPreporcessing(shared[i]);
		return Class.forName(test.getName(), true, loader);
	}
}
