// Stand-in for the transaction engine's log: one line a call on standard output.
package mirevel.engine.context;

public class Log {
	public static void info(String fmt, Object... args) {
		System.out.println("INFO  " + String.format(fmt, args));
	}

	public static void error(String fmt, Object... args) {
		System.out.println("ERROR " + String.format(fmt, args));
	}

	public static void error(Throwable e, String where) {
		System.out.println("ERROR " + where + ": " + e);
	}
}
