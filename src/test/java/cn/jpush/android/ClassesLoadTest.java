/*
 * Walks the compiled classes under target/classes and loads each class in the listed packages with
 * initialization, so any static initializer that throws fails the test.
 */
package cn.jpush.android;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClassesLoadTest {

	// Each class of src/main/java, the string-table decoders among them, initializes
	@Test
	public void everyMainClassInitializes() throws Exception {
		Path root = Paths.get("target/classes");
		List<String> names;
		try (Stream<Path> files = Files.walk(root)) {
			// For example, cn/jpush/android/PushConfig.class becomes cn.jpush.android.PushConfig;
			// nested classes keep their $ names.
			names = files.map(root::relativize).map(Path::toString)
					.filter(p -> p.matches("(cn/jpush|com/common|com/example)/.*\\.class"))
					.map(p -> p.replace(".class", "").replace('/', '.')).collect(Collectors.toList());
		}
		for (String name : names) {
			Class.forName(name, true, getClass().getClassLoader());
		}
		// Guards against a wrong root, where finding no classes would let the loop pass without
		// checking anything.
		assertTrue(names.size() > 40);
	}
}
