/*
 * Loads a second copy of the helper classes from a folder of their own, through a class loader
 * that defines gov.va.ccrs.helpers classes itself instead of asking its parent, so their static
 * state and resource lookups start from that folder. One test puts a config.properties without
 * sourceFolder beside the copied classes and expects uploadFiles to fail with that message. The
 * other hides all resources from the context class loader and expects the helpers, given a config
 * object, to write one error file. Calls go through reflection, because the copied classes are not
 * the types the test was compiled against.
 */
package gov.va.ccrs.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import gov.va.ccrs.examples.CcraConfig;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The helpers as they start from a deployed folder of their own: its
 * config.properties beside the classes, or none at all when the host hands in
 * a config object.
 */
public class ConfigLookupTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readsTheConfigFileBesideTheClasses() throws Exception {
		ClassLoader loader = deployHelpers();
		Path config = folder.getRoot().toPath().resolve("classes/config.properties");
		// Reuses the config.properties from the test classpath, with every sourceFolder line
		// dropped.
		List<String> lines = Files.readAllLines(Paths.get(CcraConfig.class.getResource("/config.properties").toURI()));
		lines.removeIf(line -> line.startsWith("sourceFolder="));
		Files.write(config, lines);

		try {
			call(loader, "sFTPHelper", "uploadFiles");
			fail("the config file beside the classes has no sourceFolder");
		} catch (InvocationTargetException ex) {
			assertEquals("Source Folder is empty in the config.properties file", ex.getCause().getMessage());
		}
	}

	@Test
	public void startsWithNoConfigFileFromTheConfigObject() throws Exception {
		ClassLoader loader = deployHelpers();
		CcraConfig conf = CcraConfig.load();
		conf.setFilePath(folder.getRoot() + "/logs/");
		ClassLoader context = Thread.currentThread().getContextClassLoader();
		// A loader with no URLs and a null parent finds no config.properties; the original context
		// loader is restored in finally so later code on this thread is not affected.
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[0], null));
		try {
			// withConfigObject is called on each helper before WriteText, so the write depends
			// only on the config object.
			call(loader, "sFTPHelper", "withConfigObject", conf);
			call(loader, "TextFileHelper", "withConfigObject", conf);
			call(loader, "TextFileHelper", "WriteText", "written");
		} finally {
			Thread.currentThread().setContextClassLoader(context);
		}
		// Exactly one file, the dated error file, is expected in the logs folder.
		assertEquals(1, new File(conf.getFilePath()).list().length);
	}

	/** Copies the helper classes into a folder of their own, and loads them anew from there. */
	private ClassLoader deployHelpers() throws Exception {
		// The folder that holds the compiled sFTPHelper.class; every file in it is copied.
		Path helpers = Paths.get(sFTPHelper.class.getResource("sFTPHelper.class").toURI()).getParent();
		File classes = folder.newFolder("classes");
		Path target = Files.createDirectories(classes.toPath().resolve("gov/va/ccrs/helpers"));
		for (File file : helpers.toFile().listFiles()) {
			Files.copy(file.toPath(), target.resolve(file.getName()));
		}
		return new URLClassLoader(new URL[] { classes.toURI().toURL() }, ConfigLookupTest.class.getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				// Classes outside the helper package come from the test's own loader through the
				// parent; helper classes are defined from the copied folder.
				if (!name.startsWith("gov.va.ccrs.helpers.")) {
					return super.loadClass(name, resolve);
				}
				synchronized (getClassLoadingLock(name)) {
					// findLoadedClass returns a class this loader has already defined, because
					// defining the same name twice in one loader throws LinkageError.
					Class<?> loaded = findLoadedClass(name);
					return loaded != null ? loaded : findClass(name);
				}
			}
		};
	}

	/** Calls the static method of a helper from the loader. */
	private static void call(ClassLoader loader, String helper, String method, Object... args) throws Exception {
		Class<?> type = loader.loadClass("gov.va.ccrs.helpers." + helper);
		// Matches on name, parameter count and the type of the first argument, so WriteText with
		// "written" picks the overload that takes a String.
		for (Method candidate : type.getMethods()) {
			if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length
					&& (args.length == 0 || candidate.getParameterTypes()[0].isInstance(args[0]))) {
				candidate.invoke(null, args);
				return;
			}
		}
		throw new NoSuchMethodException(method);
	}
}
