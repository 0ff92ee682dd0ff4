/* Stand-in of the platform's database access: one embedded H2 database (in memory, for this
 * process) behind every route. The KSQL forms the code sends are translated: the catalogue views
 * KSQL_USERTABLES, KSQL_USERCOLUMNS and KSQL_INDEXES over H2's information schema (names compared
 * ignoring case), "IF NOT EXISTS (SELECT ...) statement", and "EXEC P_ALTERPK 'key', 'table',
 * 'columns', ..." (the table's primary key replaced); H2 takes "ALTER TABLE t ADD (c def)" as it is. */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DB {
    private static final Log LOG = LogFactory.getLog(DB.class);
    private static final Pattern IF_NOT_EXISTS = Pattern.compile("(?is)IF\\s+NOT\\s+EXISTS\\s*\\((SELECT[^()]*)\\)\\s*(.+)");
    private static final Pattern ALTER_PK = Pattern.compile("(?is)EXEC\\s+P_ALTERPK\\s+'([^']+)'\\s*,\\s*'([^']+)'\\s*,\\s*'([^']+)'.*");
    private static final String[] CATALOGUE = {
        "KSQL_USERTABLES AS SELECT CAST(TABLE_NAME AS VARCHAR_IGNORECASE) KSQL_TABNAME FROM INFORMATION_SCHEMA.TABLES"
                + " WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_TYPE = 'BASE TABLE'",
        "KSQL_USERCOLUMNS AS SELECT CAST(TABLE_NAME AS VARCHAR_IGNORECASE) KSQL_COL_TABNAME,"
                + " CAST(COLUMN_NAME AS VARCHAR_IGNORECASE) KSQL_COL_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'PUBLIC'",
        "KSQL_INDEXES AS SELECT CAST(TABLE_NAME AS VARCHAR_IGNORECASE) KSQL_TABNAME,"
                + " CAST(INDEX_NAME AS VARCHAR_IGNORECASE) KSQL_INDNAME FROM INFORMATION_SCHEMA.INDEXES WHERE TABLE_SCHEMA = 'PUBLIC'"};
    private static Connection connection;

    private static Connection connection() throws Exception {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:aidb");
            try (Statement st = connection.createStatement()) {
                for (String view : CATALOGUE) {
                    st.execute("CREATE VIEW " + view);
                }
            }
        }
        return connection;
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    public static synchronized <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (Exception e) {
            throw new KDException(e.getMessage());
        }
    }

    /** True when the statement ran; false, with the error logged, when the database refused it. */
    public static synchronized boolean execute(DBRoute route, String sql) {
        try {
            run(route, sql.trim());
            return true;
        } catch (Exception e) {
            LOG.error("DB.execute " + sql + ": " + e.getMessage());
            return false;
        }
    }

    private static void run(DBRoute route, String sql) throws Exception {
        Matcher ifNot = IF_NOT_EXISTS.matcher(sql);
        if (ifNot.matches()) {
            if (!query(route, ifNot.group(1), ResultSet::next)) {
                run(route, ifNot.group(2).trim());
            }
            return;
        }
        Matcher pk = ALTER_PK.matcher(sql);
        if (pk.matches()) {
            String table = pk.group(2);
            String old = query(route, "SELECT CONSTRAINT_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS WHERE TABLE_SCHEMA = 'PUBLIC'"
                    + " AND TABLE_NAME = UPPER(?) AND CONSTRAINT_TYPE = 'PRIMARY KEY'", new Object[]{table}, rs -> rs.next() ? rs.getString(1) : null);
            if (old != null) {
                run(route, "ALTER TABLE " + table + " DROP CONSTRAINT " + old);
            }
            sql = "ALTER TABLE " + table + " ADD CONSTRAINT " + pk.group(1) + " PRIMARY KEY (" + pk.group(3) + ")";
        }
        try (Statement st = connection().createStatement()) {
            st.execute(sql);
        }
    }
}
