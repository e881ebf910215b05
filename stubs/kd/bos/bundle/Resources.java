/* Stand-in for the platform's message lookup: the project's resource bundle on the classpath. */
package kd.bos.bundle;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class Resources {

	public static String getString(String project, String key, Object... args) {
		return MessageFormat.format(ResourceBundle.getBundle(project).getString(key), args);
	}
}
