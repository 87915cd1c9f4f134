/*
 * Stand-in for the Oracle OCI JDBC driver under its newer name; the work is done by the stand-in
 * oracle.jdbc.driver.OracleDriver in stubs/.
 */
package oracle.jdbc;

public class OracleDriver extends oracle.jdbc.driver.OracleDriver {
}
