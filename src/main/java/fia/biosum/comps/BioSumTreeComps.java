/*
 * Copies tree records from a SQLite file into an Oracle table, reads computed volume and biomass
 * columns back from that table, and writes them into the same SQLite table matched on tre_cn. main
 * runs the whole job in one pass: it checks arguments, opens both connections, inserts in batches,
 * pauses, then updates SQLite in batches. Both connections run with auto-commit off, so SQLite
 * changes persist only through the explicit commits. writeErrLog only records argument errors next
 * to the database file.
 */
package fia.biosum.comps;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.ParseException;
import java.util.Properties;

import oracle.jdbc.OracleDriver;

import org.apache.commons.io.FilenameUtils;
import org.sqlite.SQLiteConfig;

public class BioSumTreeComps {

	/**
	 * Expects args[0] to be the SQLite file path and an optional args[1] row limit. It exits with
	 * -1 if the path is missing, -2 on other setup errors, and 0 when done.
	 */
	public static void main(String[] args) throws SQLException, NumberFormatException, IOException, ParseException {
		
		String errFileName = null;
		String errString = null;
		String treeDb = null;
		String treeLimit = null;

		/* parse command line args */
		if (args == null || args.length == 0) {
			errString = "No command line options specified.  Please include the full path to the sqlite db file";
			System.out.println(errString);
			System.exit(-1);
		} else {
			treeDb = args[0];
			/* Validate specified sqlite filename */
			Path treePath = Paths.get(treeDb);
			if (Files.notExists(treePath)) {
				errString = "Specified sqlite database path does not exist";
				System.out.println(errString);
				System.exit(-1);
			}
			// For "/data/trees.db" the error log becomes "/data/fcs_error_msg.txt". Any old log is
			// removed first, so a log left after a run belongs to that run.
			errFileName = FilenameUtils.getFullPath(treeDb)+"fcs_error_msg.txt";
			Files.deleteIfExists(Paths.get(errFileName));
		}
		if (args.length == 2) {
			try {
		        // Parsing and re-printing turns " 5" into an error but "007" into "7", so only a
		        // plain integer reaches the LIMIT clause below.
		        treeLimit = Integer.toString(Integer.parseInt(args[1]));
		     } catch(NumberFormatException e) {
		    	 errString = "Invalid tree count limit specified";
		    	 System.out.println(errString);
		    	 writeErrLog(errFileName, errString);
		         System.exit(-2);
			}
		}
		int i = 1;
		long startTime = System.currentTimeMillis();
		/* Load the Oracle JDBC driver */
		try {
			Class.forName("oracle.jdbc.driver.OracleDriver");
		} catch (ClassNotFoundException e) {
			System.out.println("Oracle JDBC Not Found");
			e.printStackTrace();
			System.exit(-2);
			return;
		}
		/* Oracle connection from OCI instantclient using TNSNAMES entry */
		Connection oraConn = null;
		try {
			DriverManager.registerDriver(new OracleDriver());
			Properties dbProps = new Properties();
			// Connects through the OCI driver using a TNS alias with empty properties, so
			// credentials must come from the client setup.
			oraConn = DriverManager.getConnection("jdbc:oracle:oci:@fiadb01p",dbProps);
			// Auto-commit is off, so the Oracle inserts stay in this session's open transaction.
			// They are visible to the later select on the same connection.
			oraConn.setAutoCommit(false);
		} catch (SQLException e) {
			System.out.println("Oracle srcConn Failed");
			e.printStackTrace();
			System.exit(-2);
			return;
		}
		if (oraConn != null) {
			System.out.println("Oracle oraConn Successful");
		
		Statement oraStmt = oraConn.createStatement();
	    oraStmt.setFetchSize(1000);
	    SQLiteConfig treeConf = new SQLiteConfig();
	    // FULL synchronous mode makes SQLite sync to disk on each commit, which trades speed for
	    // durability of the batched updates.
	    treeConf.setSynchronous(SQLiteConfig.SynchronousMode.FULL);
		Connection treeConn = null;
		try {
		    treeConn = DriverManager.getConnection("jdbc:sqlite:"+treeDb, treeConf.toProperties());
			treeConn.setAutoCommit(false);
		} catch (SQLException e) {
			// Closes the Oracle session before exiting when the SQLite file can't be opened.
			oraConn.close();
			errString = "Invalid sqlite tree database";
			System.out.println(errString);
			System.exit(-2);
		}
		String sqlString = "insert into anl_pnw_fia_fcs.biosum_volume "
				 +"(tre_cn, vol_loc_grp, spcd, dia, ht, actualht, cr, statuscd, treeclcd, roughcull, cull, decaycd, totage)"
				 + "values (?,?,?,?,?,?,?,?,?,?,?,?,?)";
		PreparedStatement fcsPs = oraConn.prepareStatement(sqlString);
		
		sqlString = "update biosum_volume set volcfgrs_calc=?,"
		         + "volcsgrs_calc=?,volcfnet_calc=?,voltsgrs_calc=?,drybiom_calc=?,drybiot_calc=?"
                 +" where tre_cn = ?";
	    PreparedStatement treePs = treeConn.prepareStatement(sqlString);
	    Statement treeStmt = treeConn.createStatement();
	    treeStmt.setFetchSize(1000);
	    
	    
	    System.out.println("Loading records to FCS");
	    // With no limit every row of biosum_volume is sent; otherwise only the first treeLimit
	    // rows the query returns are sent.
	    if (treeLimit == null)
	    	sqlString = "select tre_cn, vol_loc_grp, spcd, dia, ht, actualht, cr, statuscd, treeclcd, roughcull, cull, decaycd, totage from biosum_volume";
	    else
 	        sqlString = "select tre_cn, vol_loc_grp, spcd, dia, ht, actualht, cr, statuscd, treeclcd, roughcull, cull, decaycd, totage from biosum_volume "
	    		      +"limit "+treeLimit;
	    	
		ResultSet treeRs = treeStmt.executeQuery(sqlString);
	    while (treeRs.next () ) {
	    	// Each parameter is bound as SQL NULL when the source column is null. Otherwise it is
	    	// bound from the column's text: 1–2 as strings, 3–7 as floats, 8–13 as ints.
	    	if (treeRs.getObject(1) != null)
	    	    fcsPs.setString(1,treeRs.getString(1));
	    	else
	    		fcsPs.setNull(1, Types.VARCHAR);
	    	if (treeRs.getObject(2) != null)
	    	    fcsPs.setString(2,treeRs.getString(2));
	    	else
	    		fcsPs.setNull(2, Types.VARCHAR);	    	
	    	if (treeRs.getObject(3) != null)
	    	    fcsPs.setFloat(3,Float.parseFloat(treeRs.getString(3)));
	    	else
	    		fcsPs.setNull(3, Types.FLOAT);
	    	if (treeRs.getObject(4) != null)
	    	    fcsPs.setFloat(4,Float.parseFloat(treeRs.getString(4)));
	    	else
	    		fcsPs.setNull(4, Types.FLOAT);
	    	if (treeRs.getObject(5) != null)
	    	    fcsPs.setFloat(5,Float.parseFloat(treeRs.getString(5)));
	    	else
	    		fcsPs.setNull(5, Types.FLOAT);
	    	if (treeRs.getObject(6) != null)
	    	    fcsPs.setFloat(6,Float.parseFloat(treeRs.getString(6)));
	    	else
	    		fcsPs.setNull(6, Types.FLOAT);
	    	if (treeRs.getObject(7) != null)
	    	    fcsPs.setFloat(7,Float.parseFloat(treeRs.getString(7)));
	    	else
	    		fcsPs.setNull(7, Types.FLOAT);
	    	// Integer.parseInt needs whole-number text here; a value stored as text like "2.0"
	    	// throws NumberFormatException and ends main.
	    	if (treeRs.getObject(8) != null)
	    	    fcsPs.setInt(8,Integer.parseInt(treeRs.getString(8)));
	    	else
	    		fcsPs.setNull(8, Types.INTEGER);
	    	if (treeRs.getObject(9) != null)
	    	    fcsPs.setInt(9,Integer.parseInt(treeRs.getString(9)));
	    	else
	    		fcsPs.setNull(9, Types.INTEGER);
	    	if (treeRs.getObject(10) != null)
	    	    fcsPs.setInt(10,Integer.parseInt(treeRs.getString(10)));
	    	else
	    		fcsPs.setNull(10, Types.INTEGER);
	    	if (treeRs.getObject(11) != null)
	    	    fcsPs.setInt(11,Integer.parseInt(treeRs.getString(11)));
	    	else
	    		fcsPs.setNull(11, Types.INTEGER);
	    	if (treeRs.getObject(12) != null)
	    	    fcsPs.setInt(12,Integer.parseInt(treeRs.getString(12)));
	    	else
	    		fcsPs.setNull(12, Types.INTEGER);
	    	if (treeRs.getObject(13) != null)
	    	    fcsPs.setInt(13,Integer.parseInt(treeRs.getString(13)));
	    	else
	    		fcsPs.setNull(13, Types.INTEGER);
	    	
	        fcsPs.addBatch();
	        /* send batch every 1000 recs */
	        if (i%1000 == 0) {
	            fcsPs.executeBatch(); 
	        }
	        if (i%10000 == 0) {
               System.out.println("insert to fcs: "+Integer.toString(i));
	        }
	        i++;
	    }
	    // Sends the remaining partial batch; without it up to 999 rows would never reach Oracle.
	    fcsPs.executeBatch(); 
	    try {
		    // Waits ten seconds before reading the calculated columns back. An interrupt only
		    // restores the thread's flag and the run continues.
		    Thread.sleep(10000);
	    } catch(InterruptedException ex) {
	        Thread.currentThread().interrupt();
	    }
	    System.out.println("Updating records in Sqlite");
	    i = 1;
	    // Reads every row of the Oracle table, not just the rows inserted above, so each one
	    // present drives an update.
	    sqlString = "select volcfgrs_calc, volcsgrs_calc, volcfnet_calc, voltsgrs_calc, drybiom_calc, drybiot_calc, tre_cn"
		  + " from anl_pnw_fia_fcs.biosum_volume";
	       ResultSet fcsRs = oraStmt.executeQuery(sqlString);
           while (fcsRs.next () ) {
	    	   // The six calculated values are bound in the same order as the SET list, with nulls
	    	   // kept as SQL NULL.
	    	   if (fcsRs.getObject(1) != null)
	    	       treePs.setFloat(1,Float.parseFloat(fcsRs.getString(1)));
	    	   else
	    		   treePs.setNull(1, Types.FLOAT);
	    	   if (fcsRs.getObject(2) != null)
	    	       treePs.setFloat(2,Float.parseFloat(fcsRs.getString(2)));
	    	   else
	    		   treePs.setNull(2, Types.FLOAT);
	    	   if (fcsRs.getObject(3) != null)
	    	       treePs.setFloat(3,Float.parseFloat(fcsRs.getString(3)));
	    	   else
	    		   treePs.setNull(3, Types.FLOAT);
	    	   if (fcsRs.getObject(4) != null)
	    	       treePs.setFloat(4,Float.parseFloat(fcsRs.getString(4)));
	    	   else
	    		   treePs.setNull(4, Types.FLOAT);
	    	   if (fcsRs.getObject(5) != null)
	    	       treePs.setFloat(5,Float.parseFloat(fcsRs.getString(5)));
	    	   else
	    		   treePs.setNull(5, Types.FLOAT);
	    	   if (fcsRs.getObject(6) != null)
	    	       treePs.setFloat(6,Float.parseFloat(fcsRs.getString(6)));
	    	   else
	    		   treePs.setNull(6, Types.FLOAT);
	    	   
	    	   // tre_cn goes last to fill the WHERE placeholder. A key with no matching SQLite row
	    	   // updates nothing and raises no error.
	    	   treePs.setString(7,fcsRs.getString(7));
	    	   
	    	   treePs.addBatch();
	    	   /* commit transaction every 1000 recs */
	           if (i%1000 == 0) {
	               treePs.executeBatch(); 
	               treeConn.commit();	               
	           }
		       if (i%10000 == 0) {
	               System.out.println("updating sqlite: "+Integer.toString(i));
		       }
	           i++;
	       }
	    
	    // Flushes and commits the final partial batch, for example the last 300 of 5,300 rows.
	    treePs.executeBatch(); 
	    treeConn.commit();	         
 
		treeConn.close();
		oraConn.close();
		}
        long endTime = System.currentTimeMillis();
		// Dividing the milliseconds by 60000 gives minutes, for example 90000 ms prints 1.5.
		double totTime = (endTime-startTime)/60000d;
        System.out.println("Total Execution Time: "+Double.toString(totTime));
	    System.exit(0);
	}
	
	/**
	 * Overwrites errFileName with errString; an I/O failure is printed but not rethrown, so the
	 * caller's exit still happens.
	 */
	public static void writeErrLog(String errFileName, String errString) {
     
		  try {
		      FileWriter myWriter = new FileWriter(errFileName);
		      myWriter.write(errString);
		      myWriter.close();
		    } catch (IOException e) {
		      System.out.println("An error occurred.");
		      e.printStackTrace();
	    }
		
	}
}
