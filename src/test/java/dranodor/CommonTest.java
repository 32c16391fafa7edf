/*
 * Tests the input checks and SQL building in Common directly, capturing what it prints through the
 * out helper so that messages sent to standard output can be compared exactly. The format checks
 * run in a fixed order, and the tests pin where the length limits lie. The two combineSql forms
 * report bad input differently: the two-argument form throws, while the three-argument form prints
 * a message and returns an empty string. The getConnection cases with bad input must return null
 * before any connection is tried, whereas the valid IP cases need a server listening on
 * ProgramsTest.PORT.
 */
package dranodor;

import static dranodor.ProgramsTest.ADMIN;
import static dranodor.ProgramsTest.ADMIN_PWD;
import static dranodor.ProgramsTest.PORT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The rules and error paths of Common that the programs rest on.
 */
class CommonTest {
    /** Runs the code and returns what it printed. */
    static String out(Executable code) throws Throwable {
        // The real stream is kept so it can be put back; the finally block restores it even when
        // the code under test throws, so a failing assertion does not leave later tests printing
        // into a dead buffer.
        PrintStream stdout = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush and UTF-8 on both ends make the bytes decode back to exactly the printed text.
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            code.execute();
        } finally {
            System.setOut(stdout);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    /**
     * The field name "x" is what appears in every expected message below.
     */
    private static String checkFormatMessage(String value, String reg) {
        return assertThrows(IllegalArgumentException.class, () -> Common.checkFormat(value, reg, "x")).getMessage();
    }

    @Test
    void checkFormatChecksInOrder() {
        // Each case fails a different check, which shows the order: empty first, then length, then
        // the pattern, then the blank check.
        assertEquals("Input x value is empty.", checkFormatMessage("", "^.*$"));
        // 129 spaces would fail the pattern too, yet the length message wins, so 128 is the
        // longest value that reaches the pattern.
        assertEquals("The input x value is too long, length=129", checkFormatMessage(" ".repeat(129), "^[a-z]+$"));
        assertEquals("Input x value is invalid", checkFormatMessage("ABC", "^[a-z]+$"));
        // "a b" matches the pattern but is still refused for its space, while the tab in the next
        // call passes.
        assertEquals("Input x value is invalid, cannot contais blank.", checkFormatMessage("a b", "^[a-z\\s]+$"));
        Common.checkFormat("a\tb", "^[a-z\\s]+$", "x");
        // full-width letters are matched as their ASCII forms
        Common.checkFormat("\uFF41\uFF42\uFF43", "^[a-z]+$", "x");
    }

    @Test
    void passwordAndUserNameRules() {
        // Lower case, a digit and a symbol pass, while lower case and a digit alone fail a few
        // calls below.
        assertEquals("ALTER ROLE \"u_1\" with password 'abcdefg1!' ;", Common.combineSql("u_1", "abcdefg1!"));
        // 8 + 24 = 32 characters is accepted; one more, 33, is refused below, and 7 characters are
        // refused as well.
        Common.combineSql("u", "Abcdefg1" + "x".repeat(24));
        assertThrows(IllegalArgumentException.class, () -> Common.combineSql("u", "abcdefg1"));
        assertThrows(IllegalArgumentException.class, () -> Common.combineSql("u", "Abcdef1"));
        assertThrows(IllegalArgumentException.class, () -> Common.combineSql("u", "Abcdefg1" + "x".repeat(25)));
        // A semicolon in the user name is refused before any SQL is built.
        assertThrows(IllegalArgumentException.class, () -> Common.combineSql("u;drop", "Abcdefg1"));
    }

    @Test
    void combineSqlFormsFailDifferentlyAndDoubleQuotes() throws Throwable {
        // The single quote inside the password is doubled so that the SQL literal stays closed.
        assertEquals("ALTER ROLE \"u\" with password 'Ab''cdefg1' ;", Common.combineSql("u", "Ab'cdefg1"));
        assertEquals("ALTER ROLE \"u\" identified by 'Ab''cdefg2'  replace  'Ab''cdefg1';",
                Common.combineSql("u", "Ab'cdefg1", "Ab'cdefg2"));
        // The same bad password that makes the two-argument form throw only prints here, and the
        // result is "".
        assertEquals("Input password is invalid.\n", out(() -> assertEquals("",
                Common.combineSql("u", "abcdefg1", "Abcdefg2"))));
        assertEquals("Input username is empty\n", out(() -> assertEquals("",
                Common.combineSql("", "Abcdefg1", "Abcdefg2"))));
        assertEquals("Input username is invalid.\n", out(() -> assertEquals("",
                Common.combineSql("u;drop", "Abcdefg1", "Abcdefg2"))));
    }

    @Test
    void getConnectionRejectsBadInputWithoutConnecting() throws Throwable {
        // A null IP returns null and prints nothing.
        assertEquals("", out(() -> assertNull(
                Common.getConnection(null, PORT, "postgres", ADMIN, ADMIN_PWD, "IPV4"))));
        assertEquals("Input value is invalid.\n", out(() -> assertNull(
                Common.getConnection("127.0.0.1", "port", "postgres", ADMIN, ADMIN_PWD, "IPV4"))));
        // 65536 is one above the highest port number and gets its own message.
        assertEquals("port is invalid.\n", out(() -> assertNull(
                Common.getConnection("127.0.0.1", "65536", "postgres", ADMIN, ADMIN_PWD, "IPV4"))));
        assertEquals("Input value is invalid.\n", out(() -> assertNull(
                Common.getConnection("127.0.0.1", PORT, "postgres", ADMIN, "password", "IPV4"))));
    }

    @Test
    void ipPatterns() throws Throwable {
        // A leading zero, an octet over 255, an address of the wrong family for the mode, and "::"
        // are all refused before connecting.
        for (String[] ipAndMode : new String[][] {{"256.0.0.1", "IPV4"}, {"0127.0.0.1", "IPV4"}, {"::1", "IPV4"},
                {"127.0.0.1", "IPV6"}, {"::", "IPV6"}}) {
            assertEquals("Input value is invalid.\n", out(() -> assertNull(Common.getConnection(ipAndMode[0],
                    PORT, "postgres", ADMIN, ADMIN_PWD, ipAndMode[1]))), ipAndMode[0]);
        }
        // A null mode is treated like IPV4 and the mode is matched case-insensitively; these cases
        // open real connections, so each one is closed.
        for (String[] ipAndMode : new String[][] {{"127.0.0.1", null}, {"::1", "ipv6"}, {"0:0:0:0:0:0:0:1", "IPV6"}}) {
            Connection conn = Common.getConnection(ipAndMode[0], PORT, "postgres", ADMIN, ADMIN_PWD,
                    ipAndMode[1]);
            assertNotNull(conn, ipAndMode[0]);
            conn.close();
        }
    }

    @Test
    void nullConnectionIsReported() throws Throwable {
        // Each of the three operations prints this message instead of throwing when given a null
        // connection.
        assertEquals("connection is null.\n", out(() -> Common.modifyUserPwd("u", "Abcdefg1", "Abcdefg2", null)));
        assertEquals("connection is null.\n", out(() -> Common.unlockUser("u", null)));
        assertEquals("connection is null.\n", out(() -> Common.forceModifyUserPwd("u", "Abcdefg2", null)));
    }
}
