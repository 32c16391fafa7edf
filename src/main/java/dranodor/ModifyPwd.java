/*
 * Command-line entry that lets a database user change their own password by proving the old one.
 * The two password arguments are decrypted with CrypterUtil before use. The user then connects
 * with the old password, and Common.modifyUserPwd issues an ALTER ROLE that names both passwords,
 * after which the connection is closed.
 */
package dranodor;

import com.huawei.hadoop.security.crypter.CrypterUtil;

import java.sql.Connection;

/**
 * Changes a database user's password using the user's old password.
 */
public class ModifyPwd {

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
            System.out.println("tips: need at least 7 argv( ip, port, dbName, dbUser, oldPassword, newPassword ).");
            return;
        }

        String ip = argv[0];
        String port = argv[1];
        String dbName = argv[2];
        String dbUser = argv[3];
        String oldPwd = argv[4];
        String newPwd = argv[5];
        // The IP mode is read from the seventh argument, which this tool requires, unlike the
        // other two tools.
        String ipMode = argv[6];

        Connection conn = null;
        // Decryption happens before any connection is attempted; a failure on either password
        // prints a message and exits.
        try {
            newPwd = CrypterUtil.decrypt(newPwd);
            oldPwd = CrypterUtil.decrypt(oldPwd);
        } catch (Exception e1) {
            System.out.println("Failed to decrypt pwd.");
            return;
        }
        try {
            // The connection uses dbUser and the decrypted old password, so a wrong old password
            // fails at connect time, before any statement is sent.
            conn = Common.getConnection(ip, port, dbName, dbUser, oldPwd, ipMode);
            if (conn == null) {
                System.out.println("get db connection failed.");
                return;
            }

            Common.modifyUserPwd(dbUser, oldPwd, newPwd, conn);
        } catch (Exception e) {
            System.out.println(e.toString());
        } finally {
            if (conn != null) {
                Common.closeConnection(conn);
            }
        }
    }
}
