/*
 * Command-line entry that unlocks a locked database account while connected as an administrator.
 * It reads six positional arguments, with an optional seventh for the IP mode. It connects to the
 * given database with the admin credentials, passes the account name to Common.unlockUser, and
 * closes the connection on every path after it opens.
 */
package dranodor;

import java.sql.Connection;

/**
 * Unlocks a locked database user account.
 */
public class UnLockUser {

    public static final int ARGV_COUNT = 6;

    /**
     * main
     *
     * @param argv command line arguments
     */
    public static void main(final String[] argv) {
        int length = argv.length;
        if (length < ARGV_COUNT) {
            System.out.println("parameter number is wrong.");
            System.out.println("tips: need at least 6 argv( ip, port, unlockUser, uerDB, adminUser, adminPwd ).");
            return;
        }

        String ip = argv[0];
        String port = argv[1];
        // The account to unlock is the third argument and the database is the fourth, an order
        // that differs from the other two tools.
        String unlockUser = argv[2];
        String userDB = argv[3];
        String adminUser = argv[4];
        String adminPwd = argv[5];
        String ipMode = "";

        if (length > ARGV_COUNT) {
            ipMode = argv[6];
        }

        Connection conn = null;
        try {
            conn = Common.getConnection(ip, port, userDB, adminUser, adminPwd, ipMode);
            if (conn == null) {
                System.out.println("get db connection failed.");
                return;
            }

            // An invalid account name throws from unlockUser and is printed by the catch below.
            Common.unlockUser(unlockUser, conn);
        } catch (Exception e) {
            System.out.println(e.toString());
        } finally {
            if (conn != null) {
                Common.closeConnection(conn);
            }
        }
    }
}
