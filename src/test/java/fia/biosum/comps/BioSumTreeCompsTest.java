/*
 * Runs BioSumTreeComps in a separate JVM against a throwaway SQLite file, then reads that file
 * back to check what the program wrote. makeDb builds and fills biosum_volume. run launches the
 * program and stores its combined console text in the shared output field. rows reads the results
 * back in numeric tre_cn order, and assertCalculated recomputes the expected values from each
 * row's dia, ht and cull. Each test calls makeDb before run, and its assertions read output only
 * after run returns.
 */
package fia.biosum.comps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/* main ends in System.exit, so each test runs the program in a child JVM on a database it makes. */
public class BioSumTreeCompsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Holds the last run's stdout and stderr together, and serves as the failure message when an
	 * exit code assertion fails.
	 */
	private String output;

	private int run(String... args) throws Exception {
		// Uses the running JVM's own java binary and classpath, so the child process loads the
		// same classes and JDBC drivers as the test.
		List<String> cmd = new ArrayList<>(Arrays.asList(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), BioSumTreeComps.class.getName()));
		cmd.addAll(Arrays.asList(args));
		File out = tmp.newFile();
		// Merging stderr into the same file keeps messages from both streams in output; waitFor
		// blocks until the child exits and returns its exit code.
		int code = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start().waitFor();
		output = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		return code;
	}

	/* Rows get tre_cn "1".."rows"; the row named nullRow has no dia or ht. */
	private File makeDb(int rows, int nullRow) throws Exception {
		// The fixed name is safe because TemporaryFolder gives each test a fresh root directory.
		File db = new File(tmp.getRoot(), "trees.db");
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db)) {
			c.createStatement().execute("create table biosum_volume (tre_cn text, vol_loc_grp text, spcd real,"
					+ " dia real, ht real, actualht real, cr real, statuscd integer, treeclcd integer,"
					+ " roughcull integer, cull integer, decaycd integer, totage integer, volcfgrs_calc real,"
					+ " volcsgrs_calc real, volcfnet_calc real, voltsgrs_calc real, drybiom_calc real, drybiot_calc real)");
			// With autocommit off, the whole batch is committed once at the end instead of row by
			// row.
			c.setAutoCommit(false);
			PreparedStatement ps = c.prepareStatement("insert into biosum_volume (tre_cn, vol_loc_grp, spcd, dia, ht,"
					+ " actualht, cr, statuscd, treeclcd, roughcull, cull, decaycd, totage)"
					+ " values (?, 'S26LEOR', 202, ?, ?, ?, 40, 1, 2, 0, ?, null, 80)");
			for (int i = 1; i <= rows; i++) {
				ps.setString(1, Integer.toString(i));
				// Example for row 3: dia is 10.5 + 3 = 13.5, ht is 60 + 3 = 63, and cull is 3 % 4
				// * 5 = 15.
				ps.setObject(2, i == nullRow ? null : 10.5 + i % 7);
				ps.setObject(3, i == nullRow ? null : 60 + i % 13);
				ps.setObject(4, i == nullRow ? null : 60 + i % 13);
				ps.setInt(5, i % 4 * 5);
				ps.addBatch();
			}
			ps.executeBatch();
			c.commit();
		}
		return db;
	}

	/* Returns the six calculated columns of each row, in tre_cn order, after dia, ht and cull. */
	private static List<Double[]> rows(File db) throws Exception {
		List<Double[]> rows = new ArrayList<>();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db);
				ResultSet rs = c.createStatement().executeQuery("select dia, ht, cull, volcfgrs_calc, volcsgrs_calc,"
						+ " volcfnet_calc, voltsgrs_calc, drybiom_calc, drybiot_calc from biosum_volume"
						+ " order by cast(tre_cn as integer)")) {
			while (rs.next()) {
				Double[] row = new Double[9];
				for (int k = 0; k < 9; k++)
					row[k] = rs.getObject(k + 1) == null ? null : rs.getDouble(k + 1);
				rows.add(row);
			}
		}
		return rows;
	}

	private static void assertCalculated(Double[] row) {
		// Example for row 1 (dia 11.5, ht 61, cull 5): gross is about 18.48 and net is about
		// 17.56.
		double gross = 0.42 * 0.005454154 * row[0] * row[0] * row[1];
		double net = gross * (1 - row[2] / 100);
		double[] expected = { gross, 0.85 * gross, net, 1.15 * gross, net * 0.45 * 62.4, 1.15 * gross * 0.45 * 62.4 };
		for (int k = 0; k < 6; k++)
			assertEquals(expected[k], row[k + 3], expected[k] * 1e-5);
	}

	@Test
	public void fullRunFillsCalculatedColumnsAndClearsStaleErrorLog() throws Exception {
		// Row 3 has null dia and ht, so its calculated columns, at index 2, must stay null.
		File db = makeDb(5, 3);
		File errLog = new File(tmp.getRoot(), "fcs_error_msg.txt");
		Files.write(errLog.toPath(), "stale".getBytes(StandardCharsets.UTF_8));

		assertEquals(output, 0, run(db.getPath()));
		assertFalse(errLog.exists());
		List<Double[]> rows = rows(db);
		for (int i = 0; i < 5; i++) {
			if (i != 2)
				assertCalculated(rows.get(i));
		}
		for (int k = 3; k < 9; k++)
			assertNull(rows.get(2)[k]);
	}

	@Test
	public void limitUpdatesOnlyTheFirstRowsAcrossBatches() throws Exception {
		File db = makeDb(1200, 0);

		// With a limit of 1005, the first 1005 rows must be filled and the remaining 195 must stay
		// null.
		assertEquals(output, 0, run(db.getPath(), "1005"));
		List<Double[]> rows = rows(db);
		for (int i = 0; i < 1200; i++) {
			if (i < 1005)
				assertCalculated(rows.get(i));
			else
				assertNull(rows.get(i)[3]);
		}
	}

	@Test
	public void argumentErrorsExitWithTheirCodes() throws Exception {
		File db = makeDb(1, 0);
		// The OS reports exit code -2 as its low byte, 254, hence the mask.
		assertEquals(-2 & 0xff, run(db.getPath(), "abc"));
		assertTrue(output.contains("Invalid tree count limit specified"));
		assertEquals("Invalid tree count limit specified", new String(
				Files.readAllBytes(new File(tmp.getRoot(), "fcs_error_msg.txt").toPath()), StandardCharsets.UTF_8));

		assertEquals(-1 & 0xff, run(new File(tmp.getRoot(), "missing.db").getPath()));
		assertTrue(output.contains("Specified sqlite database path does not exist"));

		// With no arguments at all, the program must exit with code -1 and print its usage
		// message.
		assertEquals(-1 & 0xff, run());
		assertTrue(output.contains("No command line options specified.  Please include the full path to the sqlite db file"));
	}
}
