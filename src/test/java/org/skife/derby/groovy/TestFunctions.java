/*
 * Calls the Groovy-backed SQL functions and a procedure against an embedded Derby database that is
 * rebuilt before each test and deleted after it. Most tests open a DBI handle, run the named
 * scripts "load-groovy-jars" and then "create-groovy" before calling anything, evaluate one
 * expression through a "values" query, and check column "1" of the first row. testConversions
 * instead sends its scripts as bound parameters over a plain JDBC connection, which also checks
 * how non-matching result types are converted or rejected.
 */
package org.skife.derby.groovy;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import junit.framework.TestCase;

import org.skife.jdbi.DBI;
import org.skife.jdbi.Handle;

public class TestFunctions extends TestCase
{

    /**
     * Tools.start deletes and recreates the database directory, so tables such as "something"
     * never survive from an earlier test.
     */
    @Override
    public void setUp() throws Exception
    {
        Tools.start();
    }

    @Override
    public void tearDown() throws Exception
    {
        Tools.stop();
    }

    public void testString() throws Exception
    {
        Handle h = DBI.open(Tools.CONN_STRING);
        h.script("load-groovy-jars");
        h.script("create-groovy");
        Collection s = h.query("values groovy_string('7 + 6')");
        Iterator i = s.iterator();
        assertTrue(i.hasNext());
        Map row = (Map) i.next();
        // The unnamed column of a "values" query is read back under the key "1".
        assertEquals("13", row.get("1"));
    }

    public void testInt() throws Exception
    {
        Handle h = DBI.open(Tools.CONN_STRING);
        h.script("load-groovy-jars");
        h.script("create-groovy");
        Collection s = h.query("values groovy_int('7 + 6')");
        Iterator i = s.iterator();
        assertTrue(i.hasNext());
        Map row = (Map) i.next();
        assertEquals(new Integer(13), row.get("1"));
    }

    public void testTimestamp() throws Exception
    {
        Handle h = DBI.open(Tools.CONN_STRING);
        h.script("load-groovy-jars");
        h.script("create-groovy");
        Collection s = h.query("values groovy_timestamp('new java.sql.Timestamp(7)')");
        Iterator i = s.iterator();
        assertTrue(i.hasNext());
        Map row = (Map) i.next();
        assertEquals(new Timestamp(7), row.get("1"));
    }

    public void testDecimal() throws Exception
    {
        Handle h = DBI.open(Tools.CONN_STRING);
        h.script("load-groovy-jars");
        h.script("create-groovy");
        Collection s = h.query("values groovy_decimal('(7.0 / 2.0)')");
        Iterator i = s.iterator();
        assertTrue(i.hasNext());
        Map row = (Map) i.next();
        // Groovy computes 3.5 here, so the expected 3 depends on the decimal function cutting its
        // result to scale 0, as testConversions notes.
        assertEquals(new BigDecimal(3.0), row.get("1"));
    }

    public void testSqlAvailable() throws Exception
    {
        Handle h = DBI.open(Tools.CONN_STRING);
        h.script("load-groovy-jars");
        h.script("create-groovy");
        // "fancy" names a query whose first column is expected to be the text form of the bound
        // sql variable, showing that scripts can reach it.
        Collection s = h.query("fancy");
        Iterator i = s.iterator();
        assertTrue(i.hasNext());
        Map row = (Map) i.next();
        assertTrue(row.get("1").toString().startsWith("groovy.sql.Sql"));
    }

    public void testProc() throws Exception
    {
        Handle h = DBI.open(Tools.CONN_STRING);
        // The table must exist before the procedure runs, because the statement named
        // "use-the-proc" is expected to leave the single id 7 in it.
        h.execute("create table something ( id integer )");
        h.script("load-groovy-jars");
        h.script("create-groovy");

        h.execute("use-the-proc");
        Collection s = h.query("select id from something");
        Iterator i = s.iterator();
        assertTrue(i.hasNext());
        Map row = (Map) i.next();

        assertEquals(new Integer(7), row.get("id"));
    }

    public void testConversions() throws Exception
    {
        Handle h = DBI.open(Tools.CONN_STRING);
        h.script("load-groovy-jars");
        h.script("create-groovy");
        // A plain JDBC connection is used here so each script can be sent as a bound parameter
        // rather than as quoted SQL text.
        Connection c = Tools.getConnection();
        // A Long is read as milliseconds since the epoch.
        assertEquals(new Timestamp(7), eval(c, "groovy_timestamp", "7L"));
        // A Double becomes a decimal, cut to the declared scale 0.
        assertEquals(new BigDecimal(3.0), eval(c, "groovy_decimal", "7.0d / 2.0d"));
        try {
            eval(c, "groovy_int", "7L");
            fail("a Long is not an Integer");
        }
        catch (SQLException e) {
            // expected
        }
        c.close();
    }

    private static Object eval(Connection c, String function, String script) throws SQLException
    {
        // Only the script is bound as a parameter; the function name is concatenated into the SQL,
        // so it must be a valid routine name.
        PreparedStatement ps = c.prepareStatement("values " + function + "(?)");
        ps.setString(1, script);
        ResultSet rs = ps.executeQuery();
        assertTrue(rs.next());
        // Returns column 1 of the first row; any further rows are ignored.
        return rs.getObject(1);
    }
}
