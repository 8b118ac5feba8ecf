// Stand-in for jDBI's Handle class, used by the tests only: runs SQL, or named SQL files found on
// the classpath, on one JDBC connection.
package org.skife.jdbi;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Handle
{
    private final Connection conn;

    Handle(Connection conn)
    {
        this.conn = conn;
    }

    /** Runs each non-blank statement of the file name.sql, separated by ";", in order. */
    public void script(String name) throws IOException, SQLException
    {
        for (String statement : load(name).split(";")) {
            if (!statement.isBlank()) {
                run(statement);
            }
        }
    }

    public void execute(String s) throws IOException, SQLException
    {
        run(sql(s));
    }

    /** Returns the rows as maps from column label, in any case, to value. */
    public Collection query(String s) throws IOException, SQLException
    {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql(s))) {
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i), rs.getObject(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    private void run(String sql) throws SQLException
    {
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
        }
    }

    /** The text of s.sql without its closing ";" where that file is on the classpath, else s. */
    private static String sql(String s) throws IOException
    {
        return Handle.class.getResource("/" + s + ".sql") == null ? s : load(s).trim().replaceAll(";$", "");
    }

    private static String load(String name) throws IOException
    {
        try (InputStream in = Handle.class.getResourceAsStream("/" + name + ".sql")) {
            if (in == null) {
                throw new IOException("no script " + name + ".sql on the classpath");
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
