// Stand-in for the transaction engine's database access. The JDBC URL, user and password come from
// the system properties mirevel.jdbc.url, mirevel.jdbc.user and mirevel.jdbc.password; by default an
// H2 database in the file mirevel.mv.db of the working folder.
package mirevel.atc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import mirevel.engine.context.Etf;
import mirevel.engine.context.Log;

public class Atc {
	public static final String DEFAULT_URL = "jdbc:h2:./mirevel;DATABASE_TO_UPPER=FALSE";

	/**
	 * Runs sql and puts row i's columns into the context as group[i].LABEL and the row count under
	 * count. Returns 0 with rows, 2 with none and -1 on an SQLException.
	 */
	public static int QueryInGroup(String sql, String group, String count) {
		try (Connection c = DriverManager.getConnection(System.getProperty("mirevel.jdbc.url", DEFAULT_URL),
				System.getProperty("mirevel.jdbc.user", "sa"), System.getProperty("mirevel.jdbc.password", ""));
				Statement st = c.createStatement();
				ResultSet rs = st.executeQuery(sql)) {
			ResultSetMetaData meta = rs.getMetaData();
			int rows = 0;
			for (; rs.next(); rows++) {
				for (int col = 1; col <= meta.getColumnCount(); col++) {
					Etf.setChildValue(group + "[" + rows + "]." + meta.getColumnLabel(col), rs.getString(col));
				}
			}
			Etf.setChildValue(count, String.valueOf(rows));
			return rows == 0 ? 2 : 0;
		} catch (SQLException e) {
			Log.error(e, "QueryInGroup");
			return -1;
		}
	}
}
