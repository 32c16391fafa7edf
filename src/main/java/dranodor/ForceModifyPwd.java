/*
 * Command-line entry that connects as an administrator and sets a new password for another
 * database user without needing the old one. It reads seven positional arguments, plus an optional
 * eighth for the IP mode. It opens the connection through Common.getConnection with the admin
 * credentials, runs Common.forceModifyUserPwd, and closes the connection on every path after it
 * opens.
 */
package dranodor;

import java.sql.Connection;

/**
 * Sets a new password for a database user, connecting as an administrator.
 */
public class ForceModifyPwd {

    public static final int ARGV_COUNT = 7;

    /**
     * main
     *
     * @param argv command line arguments
     */
    public static void main(final String[] argv) {
        int length = argv.length;
        if (length < ARGV_COUNT) {
            System.out.println("parameter number is wrong.");
            System.out.println(
                    "tips: need at least 7 argv( ip, port, dbName, dbUser, newPassword, adminName, adminPassword ).");
            return;
        }

        String ip = argv[0];
        String port = argv[1];
        String dbName = argv[2];
        String dbUser = argv[3];
        String newPassword = argv[4];
        String adminName = argv[5];
        String adminPwd = argv[6];
        String ipMode = "";

        // Without an eighth argument, ipMode stays empty, which getConnection treats as IPv4.
        if (length > ARGV_COUNT) {
            ipMode = argv[7];
        }

        Connection connection = null;
        try {
            connection = Common.getConnection(ip, port, dbName, adminName, adminPwd, ipMode);
            if (connection == null) {
                System.out.println("get db connection failed.");
                return;
            }

            Common.forceModifyUserPwd(dbUser, newPassword, connection);
        } catch (Exception e) {
            // Validation and SQL exceptions are printed here rather than rethrown.
            System.out.println(e.toString());
        } finally {
            if (connection != null) {
                Common.closeConnection(connection);
            }
        }
    }
}
