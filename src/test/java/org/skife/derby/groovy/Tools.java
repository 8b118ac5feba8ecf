/*
 * Creates and removes the embedded Derby database "testing" used by the tests, keeping its files
 * under build/db. start must run before getConnection or createTestSchema. stop undoes start by
 * shutting Derby down, deleting the files and deregistering the driver that start kept in the
 * static field.
 */
package org.skife.derby.groovy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.derby.jdbc.EmbeddedDriver;

public class Tools
{
    public static final String CONN_STRING = "jdbc:derby:testing";

    public static Driver driver;

    public static final void start() throws SQLException, IOException
    {
        // Derby resolves the relative database name "testing" against this home, so the database
        // is created in build/db/testing.
        System.setProperty("derby.system.home", "build/db");
        File db = new File("build/db");
        FileUtils.deleteDirectory(db);
        db.mkdirs();

        Properties props = new Properties();
        props.setProperty("derby.storage.fileSyncTransactionLog", "true");
        FileOutputStream outs = new FileOutputStream("build/db/derby.properties");
        props.store(outs, "auto-generated properties for unit testing");
        outs.close();

        driver = new EmbeddedDriver();
        DriverManager.registerDriver(driver);
        Connection conn = DriverManager.getConnection("jdbc:derby:testing;create=true");
        conn.close();
    }

    public static final void stop() throws IOException
    {
        try {
            // Derby signals a successful shutdown by throwing an SQLException, so the exception is
            // ignored here.
            DriverManager.getConnection("jdbc:derby:testing;shutdown=true");
        }
        catch (SQLException e) {
            // ignore
        }
        // The directory is deleted only after shutdown, once Derby no longer has the database
        // open.
        FileUtils.deleteDirectory(new File("build/db"));
        try {
            DriverManager.deregisterDriver(driver);    
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
        System.gc();
    }

    public static final Connection getConnection() throws SQLException
    {
        // Each call opens a new connection, and the caller must close it.
        return DriverManager.getConnection(CONN_STRING);
    }

    public static final void createTestSchema() throws SQLException
    {
        Connection conn = getConnection();
        Statement stmt = conn.createStatement();
        stmt.execute("create table something ( id integer, name varchar(50) )");
        stmt.close();
        conn.close();
    }
}
