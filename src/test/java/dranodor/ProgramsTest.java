/*
 * Runs each command-line program through its main method against a PostgreSQL server on the local
 * test port, then checks the result by trying to log in as the roles affected. Before every test,
 * setUp recreates three roles with known passwords, so no test depends on another's changes or on
 * the order in which tests run. The output of each program is captured with CommonTest.out and
 * searched for its success or error text. The admin credentials serve both the setup and the
 * arguments given to the programs.
 */
package dranodor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs each program as a user does, against the server stand-in started by stubs/start-server.sh.
 */
class ProgramsTest {
    /**
     * Kept as a String because it is passed as a program argument, and it is shared with
     * CommonTest.
     */
    static final String PORT = "15432";

    private static final String URL = "jdbc:postgresql://127.0.0.1:" + PORT + "/postgres";

    static final String ADMIN = "dranoadmin";

    static final String ADMIN_PWD = "Dranodor@123";

    /**
     * The common start of every usage message; each test appends the argument count it expects.
     */
    private static final String TIPS = "parameter number is wrong.\ntips: need at least ";

    /** The hyphens, which the user-name pattern allows, need the name quoted in the programs' SQL. */
    private static final String SETUP = "DROP ROLE IF EXISTS \"t-force\", \"t-modify\", \"t-locked\"; "
            + "CREATE ROLE \"t-force\" LOGIN PASSWORD 'Force@123'; "
            + "CREATE ROLE \"t-modify\" LOGIN PASSWORD 'Modify@123'; "
            + "CREATE ROLE \"t-locked\" NOLOGIN PASSWORD 'Locked@123'";

    /** "Modify@123" and "Modify@456" encrypted with the README's openssl line under CRYPTER_KEY=test-key. */
    private static final String MODIFY_123 = "U2FsdGVkX1+w0V1GIymBU6BcZMoD/tsQHmXGGLXdcCo=";

    private static final String MODIFY_456 = "U2FsdGVkX1+K0uf554CcozOKG2ERg3nYHH8J3aHBCYs=";

    /**
     * Dropping and recreating the roles returns all three to their first passwords, so t-locked is
     * again unable to log in.
     */
    @BeforeEach
    void setUp() throws SQLException {
        try (Connection conn = DriverManager.getConnection(URL, ADMIN, ADMIN_PWD);
             Statement stmt = conn.createStatement()) {
            stmt.execute(SETUP);
        }
    }

    /**
     * A login counts as good when the connection opens; the connection is closed at once, and any
     * SQLException, including a refused NOLOGIN role, counts as failure.
     */
    private static boolean canLogIn(String user, String pwd) {
        try (Connection conn = DriverManager.getConnection(URL, user, pwd)) {
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    @Test
    void forceModifyPwdSetsNewPassword() throws Throwable {
        // Arguments: ip, port, database, target role, new password, then the admin user and
        // password.
        String out = CommonTest.out(() -> ForceModifyPwd.main(
                new String[] {"127.0.0.1", PORT, "postgres", "t-force", "Force@456", ADMIN, ADMIN_PWD}));
        assertTrue(out.contains("modify Password success."), out);
        assertTrue(canLogIn("t-force", "Force@456"));
        assertFalse(canLogIn("t-force", "Force@123"));
    }

    @Test
    void modifyPwdChangesOwnPasswordOverIpv6() throws Throwable {
        // Given "::1" and mode IPV6, the program reaches the server over IPv6; it is given the old
        // and the new passwords in encrypted form.
        String out = CommonTest.out(() -> ModifyPwd.main(
                new String[] {"::1", PORT, "postgres", "t-modify", MODIFY_123, MODIFY_456, "IPV6"}));
        assertTrue(out.contains("modify Password success."), out);
        assertTrue(canLogIn("t-modify", "Modify@456"));
        assertFalse(canLogIn("t-modify", "Modify@123"));
    }

    @Test
    void unLockUserLetsRoleLogIn() throws Throwable {
        assertFalse(canLogIn("t-locked", "Locked@123"));
        // UnLockUser takes the role before the database, unlike the other two programs.
        String out = CommonTest.out(() -> UnLockUser.main(
                new String[] {"127.0.0.1", PORT, "t-locked", "postgres", ADMIN, ADMIN_PWD, "IPV4"}));
        assertTrue(out.contains("unlockUser success."), out);
        assertTrue(canLogIn("t-locked", "Locked@123"));
    }

    @Test
    void tooFewArgumentsPrintTipsAndConnectToNothing() throws Throwable {
        String[] six = {"127.0.0.1", PORT, "postgres", "t-force", "Force@456", ADMIN};
        // Six arguments are one fewer than the seven required, so only the tips are printed.
        assertTrue(CommonTest.out(() -> ForceModifyPwd.main(six)).matches(TIPS + "7 argv\\( ip.*\n"));
        assertTrue(CommonTest.out(() -> ModifyPwd.main(six)).matches(TIPS + "7 argv\\( ip.*\n"));
        String[] five = {"127.0.0.1", PORT, "t-locked", "postgres", ADMIN};
        assertTrue(CommonTest.out(() -> UnLockUser.main(five)).matches(TIPS + "6 argv\\( ip.*\n"));
        // The password still being the original one shows that the short argument lists changed
        // nothing on the server.
        assertTrue(canLogIn("t-force", "Force@123"));
    }

    @Test
    void refusedLoginChangesNothing() throws Throwable {
        String forced = CommonTest.out(() -> ForceModifyPwd.main(
                new String[] {"127.0.0.1", PORT, "postgres", "t-force", "Force@456", ADMIN, "Wrong@1234"}));
        // The error text comes from the server's refusal of the admin's wrong password.
        assertTrue(forced.contains("password authentication failed"), forced);
        assertTrue(canLogIn("t-force", "Force@123"));
        // the old password given is Modify@456, while the role's is Modify@123
        String modified = CommonTest.out(() -> ModifyPwd.main(
                new String[] {"127.0.0.1", PORT, "postgres", "t-modify", MODIFY_456, MODIFY_123, "IPV4"}));
        assertTrue(modified.contains("password authentication failed"), modified);
        assertTrue(canLogIn("t-modify", "Modify@123"));
    }
}
