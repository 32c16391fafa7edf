/*
 * Validates connection and account inputs against fixed patterns, opens a PostgreSQL JDBC
 * connection, and runs ALTER ROLE statements that change a password, set one as an administrator,
 * or unlock an account. Callers first get a connection from getConnection, which returns null when
 * any input is null or fails validation. They then pass it to modifyUserPwd, forceModifyUserPwd or
 * unlockUser, and release it with closeConnection. Each statement is built as text after
 * checkFormat has vetted the names and passwords, with quotes doubled so that values stay inside
 * their quotes. Results and most failures are reported by printing to standard output.
 */
package dranodor;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Shared helpers for connecting to DranoDor and changing role settings.
 */
public class Common {
    /**
     * Accepts 8 to 32 characters that include at least three of four kinds: uppercase, lowercase,
     * digit, and any other character. For example, Abcdefg1 passes with upper, lower and digit,
     * while abcdefg1 has only two kinds and fails.
     */
    private static final String GUASSDB_PWD_REGEX =
            "^(?:(?=.*[A-Z])(?=.*[a-z])(?=.*[0-9])|(?=.*[A-Z])(?=.*[a-z])(?=.*[^A-Za-z0-9])|(?=.*[A-Z])(?=.*[0-9])"
                    + "(?=.*[^A-Za-z0-9])|(?=.*[a-z])(?=.*[0-9])(?=.*[^A-Za-z0-9])).{8,32}$";

    /**
     * Allowed user name characters are letters, digits, underscore, hyphen, whitespace, dot,
     * parentheses, colon and @#!$%&, and quotes are not in the set. checkFormat still rejects the
     * space character separately, even though whitespace matches here.
     */
    private static final String GUASSDB_USERNAME_REGEX = "^[a-z0-9A-Z_\\-\\s\\.\\(\\):@#!\\$%&]+$";

    /**
     * Uses the same character set as the user name pattern.
     */
    private static final String GUASSDB_DBNAME_REGEX = "^[a-z0-9A-Z_\\-\\s\\.\\(\\):@#!\\$%&]+$";

    private static final String IPV4_REGEX =
            "\\b((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\."
                    + "((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\b";

    /**
     * Accepts full or ::-compressed hexadecimal forms, including ones that end in a dotted IPv4
     * part. getConnection skips this pattern for ::1.
     */
    private static final String IPV6_REGEX =
            "(^((([\\dA-Fa-f]{1,4}:){7}(([\\dA-Fa-f]{1,4}){1}|(((2([0-4]\\d|5[0-5])|[0-1]\\d\\d|\\d{1,2}){0,1})"
                    + "/(2([0-4]\\d|5[0-5])|[0-1]\\d\\d|\\d{1,2}))))|(([\\dA-Fa-f]{1,4}:){6}((:[\\dA-Fa-f]{1,4}){1}|"
                    + ":(((2([0-4]\\d|5[0-5])|[0-1]\\d\\d|\\d{1,2}){0,1})/(2([0-4]\\d|5[0-5])|[0-1]"
                    + "\\d\\d|\\d{1,2}))|:((22[0-3]|2[0-1]\\d|[0-1]\\d\\d|\\d{1,2})([.](2([0-4]\\d|5[0-5])|[0-1]"
                    + "\\d\\d|\\d{1,2})){3})|:))|(([\\dA-Fa-f]{1,4}:){5}((:[\\dA-Fa-f]{1,4}){1,2}|:(((2([0-4]\\d|5[0-5])"
                    + "|[0-1]\\d\\d|\\d{1,2}){0,1})/(2([0-4]\\d|5[0-5])|[0-1]\\d\\d|\\d{1,2}))|:((22[0-3]|2[0-1]\\d|"
                    + "[0-1]\\d\\d|\\d{1,2})([.](2([0-4]\\d|5[0-5])|[0-1]\\d\\d|\\d{1,2})){3})|:))|(([\\dA-Fa-f]"
                    + "{1,4}:){4}((:[\\dA-Fa-f]{1,4}){1,3}|:(((2([0-4]\\d|5[0-5])|[0-1]\\d\\d|\\d{1,2}){0,1})/(2(["
                    + "0-4]\\d|5[0-5])|[0-1]\\d\\d|\\d{1,2}))|:((22[0-3]|2[0-1]\\d|[0-1]\\d\\d|\\d{1,2})"
                    + "([.](2([0-4]\\d|5[0-5])|[0-1]\\d\\d|\\d{1,2})){3})|:))|(([\\dA-Fa-f]{1,4}:){3}"
                    + "((:[\\dA-Fa-f]{1,4}){1,4}|:(((2([0-4]\\d|5[0-5])|[0-1]\\d\\d|\\d{1,2}){0,1})/(2([0-4]\\d|5[0-5])"
                    + "|[0-1]\\d\\d|\\d{1,2}))|:((22[0-3]|2[0-1]\\d|[0-1]\\d\\d|\\d{1,2})([.](2([0-4]\\d|5[0-5])|[0-1]"
                    + "\\d\\d|\\d{1,2})){3})|:))|(([\\dA-Fa-f]{1,4}:){2}((:[\\dA-Fa-f]{1,4}){1,5}"
                    + "|:(((2([0-4]\\d|5[0-5])|[0-1]\\d\\d|\\d{1,2}){0,1})/(2([0-4]\\d|5[0-5])"
                    + "|[0-1]\\d\\d|\\d{1,2}))|:((22[0-3]|2[0-1]\\d|[0-1]\\d\\d|\\d{1,2})([.](2([0-4]\\d|5[0-5])"
                    + "|[0-1]\\d\\d|\\d{1,2})){3})|:))|(([\\dA-Fa-f]{1,4}:){1}((:[\\dA-Fa-f]{1,4}){1,6}"
                    + "|:(((2([0-4]\\d|5[0-5])|[0-1]\\d\\d|\\d{1,2}){0,1})/(2([0-4]\\d|5[0-5])"
                    + "|[0-1]\\d\\d|\\d{1,2}))"
                    + "|:((22[0-3]|2[0-1]\\d|[0-1]\\d\\d|\\d{1,2})([.](2([0-4]\\d|5[0-5])|[0-1]\\d\\d|\\d{1,2})){3})"
                    + "|:))|:(((:[\\dA-Fa-f]{1,4}){1,7})|:(((2([0-4]\\d|5[0-5])|[0-1]\\d\\d|\\d{1,2})"
                    + "{0,1})/(2([0-4]\\d|5[0-5])|[0-1]\\d\\d|\\d{1,2})" + ")|(:[fF]{4}){0,1}"
                    + ":((22[0-3]|2[0-1]\\d|[0-1]\\d\\d|\\d{1,2})([.](2([0-4]\\d|5[0-5])|[0-1]\\d\\d|\\d{1,2})){3})))$)";

    /**
     * Serves as the type label for both user name and password checks, so either failure produces
     * the same message text.
     */
    private static final String USERNAME_OR_PWD_INVALID = "username or password";

    private static final int INET_PORT_MAX = 65535;

    /**
     * Sets the upper bound on raw input length in checkFormat, which is tested before
     * normalization and pattern matching.
     */
    private static final int MAXLENGTH = 128;

    private static final String BLANK = " ";

    private static final String IPV4_MODE = "IPV4";

    private static final String IPV6_MODE = "IPV6";

    /**
     * Loopback address that getConnection accepts in IPv6 mode without running the IPv6 pattern.
     */
    private static final String IPV6_LOCALHOST = "::1";

    /**
     * getConnection
     *
     * @param ip String address of the source DB.
     * @param port String port of the source DB.
     * @param dbName String name of the source DB.
     * @param username String user name for the source DB.
     * @param passwd String password for the source DB.
     * @param ipMode String "IPV6" for an IPv6 address, anything else for IPv4.
     * @return Connection instance or null.
     * @throws Exception when the connection cannot be opened
     */
    public static Connection getConnection(String ip, String port, String dbName, String username, String passwd,
                                           String ipMode) throws Exception {
        // Any null argument makes the method return null before parsing, so ipMode is the only
        // input that may be null; a null ipMode falls to the IPv4 branch.
        if (isNull(ip, port, dbName, username, passwd)) {
            return null;
        }
        try {
            // A non-numeric port throws NumberFormatException, a subclass of
            // IllegalArgumentException, so it lands in the catch below and the method returns
            // null.
            int portNumber = Integer.parseInt(port);
            if (portNumber < 0 || portNumber > INET_PORT_MAX) {
                System.out.println("port is invalid.");
                return null;
            }

            if (IPV6_MODE.equalsIgnoreCase(ipMode)) {
                if (!IPV6_LOCALHOST.equals(ip)) {
                    checkFormat(ip, IPV6_REGEX, "ipv6");
                }
                ip = String.format("[%s]", ip);
            } else {
                checkFormat(ip, IPV4_REGEX, "ipv4");
            }

            checkFormat(dbName, GUASSDB_DBNAME_REGEX, "database name");
            checkFormat(passwd, GUASSDB_PWD_REGEX, USERNAME_OR_PWD_INVALID);
            checkFormat(username, GUASSDB_USERNAME_REGEX, USERNAME_OR_PWD_INVALID);
        } catch (IllegalArgumentException e) {
            // Validation failures from checkFormat end here with a null return rather than an
            // exception. Driver errors from the connect call below still propagate to the caller.
            System.out.println("Input value is invalid.");
            return null;
        }

        Connection conn;
        StringBuilder sb = new StringBuilder("jdbc:postgresql://");
        sb.append(ip).append(":").append(port).append("/").append(dbName);
        String sourceURL = sb.toString();
        conn = DriverManager.getConnection(sourceURL, username, passwd);
        if (conn != null) {
            System.out.println("Connection succeed.");
        } else {
            System.out.println("Connection failed.");
        }
        return conn;
    }

    /**
     * closeConnection
     *
     * @param conn Connection.
     */
    public static void closeConnection(final Connection conn) {
        // A null connection is ignored. When close fails, the message is printed and the success
        // line is skipped.
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException e) {
                System.out.println(e.getMessage());
                return;
            }
            System.out.println("release Connection succeed.");
        }
    }

    /**
     * modifyUserPwd
     *
     * @param userName String
     * @param oldPwd String
     * @param newPwd String
     * @param conn Connection
     * @throws Exception Exception
     */
    public static void modifyUserPwd(final String userName, final String oldPwd, final String newPwd,
                                     final Connection conn)
            throws Exception {
        if (conn == null) {
            System.out.println("connection is null.");
            return;
        }
        // This overload prints why a password or user name failed and returns an empty string, so
        // an empty result means nothing is sent.
        String sql = combineSql(userName, oldPwd, newPwd);
        if (sql.isEmpty()) {
            return;
        }

        PreparedStatement statement = null;
        try {
            statement = conn.prepareStatement(sql);
            // execute returns false when the statement yields an update count rather than a result
            // set, which is what ALTER ROLE produces, so false is reported as success.
            boolean hasResultSet = statement.execute();
            if (hasResultSet == false) {
                System.out.println("modify Password success.");
            } else {
                System.out.println("modify Password failed.");
            }
        } catch (SQLException e) {
            System.out.println("modify Password failed." + e.getMessage());
            e.printStackTrace();
        } finally {
            // The statement is closed on every path, including after an SQLException; a failed
            // close only prints.
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                    System.out.println("modify Password failed." + e.getMessage());
                }
            }
        }
    }

    /**
     * unlockUser
     *
     * @param unlockUser String
     * @param conn Connection
     * @throws Exception Exception
     */
    public static void unlockUser(final String unlockUser, final Connection conn) throws Exception {
        if (conn == null) {
            System.out.println("connection is null.");
            return;
        }
        // A failure throws to the caller. The name is quoted as an identifier, with double quotes
        // doubled, so it stays one role name in the statement.
        checkFormat(unlockUser, GUASSDB_USERNAME_REGEX, "user");
        StringBuilder sb = new StringBuilder("ALTER ROLE ");
        sb.append("\"").append(unlockUser.replace("\"", "\"\"")).append("\" ACCOUNT UNLOCK; ");
        String sql = sb.toString();
        PreparedStatement stmt = null;
        try {
            stmt = conn.prepareStatement(sql);
            // As in modifyUserPwd, a false return from execute means an update count and is
            // reported as success. SQL errors are printed without their message.
            boolean hasResultSet = stmt.execute();
            if (hasResultSet == false) {
                System.out.println("unlockUser success.");
            } else {
                System.out.println("unlockUser failed.");
            }
        } catch (SQLException e) {
            System.out.println("unlockUser failed.");
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    System.out.println("unlockUser failed.");
                }
            }
        }
    }

    /**
     * forceModifyUserPwd
     *
     * @param userName String
     * @param newPwd String
     * @param conn Connection
     * @throws Exception Exception
     */
    public static void forceModifyUserPwd(final String userName, final String newPwd, final Connection conn)
            throws Exception {
        if (conn == null) {
            System.out.println("connection is null.");
            return;
        }
        // This overload validates by throwing, so an invalid user name or password raises
        // IllegalArgumentException to the caller instead of printing.
        String sql = combineSql(userName, newPwd);
        if (sql.isEmpty()) {
            return;
        }

        PreparedStatement stmt = null;
        try {
            stmt = conn.prepareStatement(sql);
            boolean hasResultSet = stmt.execute();
            if (hasResultSet == false) {
                System.out.println("modify Password success.");
            } else {
                System.out.println("modify Password failed.");
            }
        } catch (SQLException e) {
            System.out.println("modify Password failed." + e.getMessage());
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    System.out.println("modify Password failed.");
                }
            }
        }
    }

    /**
     * checkFormat
     *
     * @param value String
     * @param reg String
     * @param type String
     */
    public static void checkFormat(final String value, final String reg, final String type) {
        // Checks run in a fixed order: empty or null, then length, then pattern, then space. The
        // first failure throws IllegalArgumentException with the type label in its message.
        if (StringUtils.isEmpty(value)) {
            throw new IllegalArgumentException(String.format(Locale.ENGLISH, "Input %s value is empty.", type));
        }
        if (value.length() > MAXLENGTH) {
            throw new IllegalArgumentException(String.format(Locale.ENGLISH,
                    "The input %s value is too long, length=%s", type, value.length()));
        }

        // The pattern is tested against the NFKC form, so compatibility characters map first; for
        // example, a full-width letter A normalizes to ASCII A and matches a letter class. The
        // length check above and the space check below use the raw value.
        String checkValue = Normalizer.normalize(value, Normalizer.Form.NFKC);
        // The pattern is compiled on every call.
        Pattern ptn = Pattern.compile(reg);
        Matcher matcher = ptn.matcher(checkValue);
        if (!matcher.matches()) {
            throw new IllegalArgumentException(String.format(Locale.ENGLISH, "Input %s value is invalid", type));
        }

        // The name patterns include whitespace, so a space passes matching and is rejected
        // explicitly here. Only the space character is tested.
        if (value.contains(BLANK)) {
            throw new IllegalArgumentException(
                    String.format(Locale.ENGLISH, "Input %s value is invalid, cannot contais blank.", type));
        }
    }

    /**
     * Returns true when the array itself or any element is null. Empty strings count as present
     * and are left to checkFormat.
     */
    private static boolean isNull(final Object... reference) {
        if (reference == null) {
            return true;
        }
        for (Object object : reference) {
            if (object == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * combineSql
     *
     * @param userName User Name
     * @param newPwd New Pwd
     * @return combine string
     */
    public static String combineSql(String userName, String newPwd) {
        // Both checks throw on failure, so no statement is built from invalid input.
        checkFormat(userName, GUASSDB_USERNAME_REGEX, "username");
        checkFormat(newPwd, GUASSDB_PWD_REGEX, USERNAME_OR_PWD_INVALID);
        StringBuilder sb = new StringBuilder("ALTER ROLE ");
        // the name is quoted as an identifier and single quotes are doubled, so the name and the
        // password stay inside their quotes
        sb.append("\"").append(userName.replace("\"", "\"\"")).append("\" with password ")
                .append("'").append(newPwd.replace("'", "''")).append("' ;");
        // For example, user admin1 and password Abc'12345 give: ALTER ROLE "admin1" with password
        // 'Abc''12345' ;
        return sb.toString();
    }

    /**
     * combineSql
     *
     * @param userName User Name
     * @param oldPwd Old Pwd
     * @param newPwd New Pwd
     * @return combine string
     */
    public static String combineSql(final String userName, final String oldPwd, final String newPwd) {
        // Passwords are checked first, then the user name. Each failure prints a short message and
        // returns an empty string instead of throwing.
        try {
            checkFormat(oldPwd, GUASSDB_PWD_REGEX, USERNAME_OR_PWD_INVALID);
            checkFormat(newPwd, GUASSDB_PWD_REGEX, USERNAME_OR_PWD_INVALID);
        } catch (IllegalArgumentException e) {
            System.out.println("Input password is invalid.");
            return "";
        }
        // An empty user name gets its own message here. checkFormat would also reject it, but the
        // catch below would print the generic invalid message.
        if (StringUtils.isEmpty(userName)) {
            System.out.println("Input username is empty");
            return "";
        }
        try {
            checkFormat(userName, GUASSDB_USERNAME_REGEX, "username");
        } catch (IllegalArgumentException e) {
            System.out.println("Input username is invalid.");
            return "";
        }

        StringBuilder sb = new StringBuilder("ALTER ROLE ");
        // the name is quoted as an identifier and single quotes are doubled, so the name and the
        // passwords stay inside their quotes
        sb.append("\"").append(userName.replace("\"", "\"\"")).append("\" identified by ")
                .append("'").append(newPwd.replace("'", "''")).append("'  replace  ")
                .append("'").append(oldPwd.replace("'", "''")).append("';");
        // The new password comes before the old one: user u1, new Newpass1 and old Oldpass1 give
        // ALTER ROLE "u1" identified by 'Newpass1'  replace  'Oldpass1';
        return sb.toString();
    }
}
