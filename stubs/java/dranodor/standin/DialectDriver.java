package dranodor.standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Stands in for the DranoDor server's dialect on PostgreSQL. This driver takes jdbc:postgresql: URLs
 * before the PostgreSQL driver does, opens every connection through it, and rewrites the two
 * statements that PostgreSQL's grammar lacks as they are prepared: "identified by 'new' replace 'old'"
 * becomes "PASSWORD 'new'" and "ACCOUNT UNLOCK" becomes "LOGIN". Every other statement passes
 * unchanged.
 */
public class DialectDriver implements Driver {
    private static final String LITERAL = "'(?:[^']|'')*'";

    private static final String ROLE = "(?:\"(?:[^\"]|\"\")*\"|\\S+)";

    private static final String ALTER_ROLE = "(?is)^(\\s*ALTER\\s+ROLE\\s+" + ROLE + "\\s+)";

    private static final Pattern IDENTIFIED_BY_REPLACE = Pattern.compile(ALTER_ROLE
            + "identified\\s+by\\s+(" + LITERAL + ")\\s+replace\\s+" + LITERAL + "(\\s*;?\\s*)$");

    private static final Pattern ACCOUNT_UNLOCK =
            Pattern.compile(ALTER_ROLE + "ACCOUNT\\s+UNLOCK(\\s*;?\\s*)$");

    static {
        // Registered before the PostgreSQL driver class is loaded, so DriverManager asks this one first.
        try {
            DriverManager.registerDriver(new DialectDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        Connection conn = acceptsURL(url) ? new org.postgresql.Driver().connect(url, info) : null;
        if (conn == null) {
            return null;
        }
        return (Connection) Proxy.newProxyInstance(DialectDriver.class.getClassLoader(),
                new Class<?>[] {Connection.class}, (proxy, method, args) -> {
                    if ("prepareStatement".equals(method.getName())) {
                        args[0] = rewrite((String) args[0]);
                    }
                    try {
                        return method.invoke(conn, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    private static String rewrite(String sql) {
        String sqlPassword = IDENTIFIED_BY_REPLACE.matcher(sql).replaceFirst("$1PASSWORD $2$3");
        return ACCOUNT_UNLOCK.matcher(sqlPassword).replaceFirst("$1LOGIN$2");
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith("jdbc:postgresql:");
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        return new org.postgresql.Driver().getPropertyInfo(url, info);
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
