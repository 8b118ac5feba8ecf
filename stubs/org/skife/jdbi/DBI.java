// Stand-in for jDBI's DBI class, used by the tests only: opens a Handle on a JDBC URL.
package org.skife.jdbi;

import java.sql.DriverManager;
import java.sql.SQLException;

public class DBI
{
    public static Handle open(String url) throws SQLException
    {
        return new Handle(DriverManager.getConnection(url));
    }
}
