/*
 * Stand-in for the Oracle OCI JDBC driver and the FCS server behind it, which need Oracle's native
 * client and a database server that cannot be had here. It takes jdbc:oracle: URLs and hands each
 * connection to sqlite-jdbc: an in-memory database with another in-memory one attached as
 * anl_pnw_fia_fcs. Its biosum_volume table computes the six *_calc columns from each row's own
 * dia, ht and cull with plain formulas; they stay null where dia or ht is null.
 */
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver {

	/* gross cubic feet: form factor 0.42 times 0.005454154 * dia^2 * ht (the cylinder in cubic feet) */
	private static final String TABLE = "create table anl_pnw_fia_fcs.biosum_volume ("
			+ "tre_cn text, vol_loc_grp text, spcd real, dia real, ht real, actualht real, cr real,"
			+ " statuscd integer, treeclcd integer, roughcull integer, cull integer, decaycd integer, totage integer,"
			+ " volcfgrs_calc real as (0.42 * 0.005454154 * dia * dia * ht),"
			+ " volcsgrs_calc real as (0.85 * volcfgrs_calc),"
			+ " volcfnet_calc real as (volcfgrs_calc * (1 - coalesce(cull, 0) / 100.0)),"
			+ " voltsgrs_calc real as (1.15 * volcfgrs_calc),"
			+ " drybiom_calc real as (volcfnet_calc * 0.45 * 62.4),"
			+ " drybiot_calc real as (voltsgrs_calc * 0.45 * 62.4))";

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		Connection conn = new org.sqlite.JDBC().connect("jdbc:sqlite::memory:", new Properties());
		try (Statement stmt = conn.createStatement()) {
			stmt.execute("attach database ':memory:' as anl_pnw_fia_fcs");
			stmt.execute(TABLE);
		}
		return conn;
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith("jdbc:oracle:");
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
