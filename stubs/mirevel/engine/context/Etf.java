// Stand-in for the transaction engine's context: the named values that components read and write.
package mirevel.engine.context;

import java.util.Map;
import java.util.TreeMap;

public class Etf {
	public static final Map<String, String> CHILDREN = new TreeMap<>();

	public static void setChildValue(String name, String value) {
		CHILDREN.put(name, value);
	}

	public static String getChildValue(String name) {
		return CHILDREN.get(name);
	}
}
