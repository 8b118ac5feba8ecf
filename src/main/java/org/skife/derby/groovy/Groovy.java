/*
 * Evaluates Groovy script text passed in from SQL and returns the result as one Java type per
 * method. Each call opens the calling statement's own connection through Derby's
 * "jdbc:default:connection" URL. It wraps that connection in a groovy.sql.Sql, binds it as the
 * script variable "sql", and evaluates the code in a new GroovyShell, so nothing carries over
 * between calls. The methods differ only in how they convert the result.
 */
package org.skife.derby.groovy;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.sql.Sql;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import org.codehaus.groovy.control.CompilationFailedException;

public class Groovy
{
    public static String evalString(String code) throws IOException, CompilationFailedException, SQLException
    {
        Binding b = new Binding();
        Connection c = DriverManager.getConnection("jdbc:default:connection");
        Sql sql = new Sql(c);
        b.setVariable("sql", sql);
        final GroovyShell shell = new GroovyShell(b);
        Object result = shell.evaluate(code);
        // A null result becomes the text "null"; the script "7 + 6" yields Integer 13 and so "13".
        return String.valueOf(result);
    }

    public static int evalInt(String code) throws IOException, CompilationFailedException, SQLException
    {
        Binding b = new Binding();
        Connection c = DriverManager.getConnection("jdbc:default:connection");
        Sql sql = new Sql(c);
        b.setVariable("sql", sql);
        final GroovyShell shell = new GroovyShell(b);
        Object result = shell.evaluate(code);
        // Only an Integer passes this cast; a Long such as from "7L" fails, and testConversions
        // expects that to reach SQL as an SQLException.
        return ((Integer) result);
    }

    public static Timestamp evalTimestamp(String code) throws IOException, CompilationFailedException, SQLException
    {
        Binding b = new Binding();
        Connection c = DriverManager.getConnection("jdbc:default:connection");
        Sql sql = new Sql(c);
        b.setVariable("sql", sql);
        final GroovyShell shell = new GroovyShell(b);
        final Object result = shell.evaluate(code);
        // A java.sql.Timestamp is itself a Date, so it also takes this branch and is rebuilt from
        // its millisecond value.
        if (result instanceof Date) {
            return new Timestamp(((Date) result).getTime());
        }
        else if (result instanceof Long) {
            return new Timestamp(((Long) result).longValue());
        }

        // Reached only for null, which casts to null, or a type that is neither Date nor Long.
        return (Timestamp) result;
    }

    public static BigDecimal evalDecimal(String code) throws IOException, CompilationFailedException, SQLException
    {
        Binding b = new Binding();
        Connection c = DriverManager.getConnection("jdbc:default:connection");
        Sql sql = new Sql(c);
        b.setVariable("sql", sql);
        final GroovyShell shell = new GroovyShell(b);
        final Object result = shell.evaluate(code);
        // A Groovy literal such as 7.0 is already a BigDecimal and goes straight to the cast; only
        // a double, such as "7.0d / 2.0d" giving 3.5, is converted here, from its exact binary
        // value.
        if (result instanceof Double) {
            return new BigDecimal(((Double) result).doubleValue());
        }
        return ((BigDecimal) result);
    }

    public static void evalProc(String code) throws IOException, CompilationFailedException, SQLException
    {
        Binding b = new Binding();
        Connection c = DriverManager.getConnection("jdbc:default:connection");
        Sql sql = new Sql(c);
        b.setVariable("sql", sql);
        final GroovyShell shell = new GroovyShell(b);
        shell.evaluate(code);
    }
}
