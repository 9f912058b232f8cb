// Stand-in for the transaction engine's message: its temporary store.
package mirevel.engine.context;

import java.util.Map;
import java.util.TreeMap;

public class Msg {
	public static final Map<String, Object> TMP = new TreeMap<>();

	public static void setTmp(String name, Object value) {
		TMP.put(name, value);
	}

	public static Object getTmp(String name) {
		return TMP.get(name);
	}
}
