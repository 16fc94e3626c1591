/*
 * Builds a framed, multi-line report for a datasource that failed to start, either on connect or
 * while running an init script. Both public entry points pass a phase label to format, which
 * reduces the error to its deepest cause and reads the live settings from DataSourceSettings and
 * its dialect. The report then gets a config block with the URI credentials and password hidden,
 * the error class and message with any MySQL or PostgreSQL codes, and fix hints chosen by phase,
 * dialect and MySQL error code. The phase label literal must stay identical between
 * initScriptFailed and appendRemediation.
 */
package mnv.io.data.exception;

import io.vertx.mysqlclient.MySQLException;
import io.vertx.pgclient.PgException;

import mnv.io.data.config.DataSourceSettings;
import mnv.io.data.dialect.DbDialect;

/**
 * Định dạng thông báo lỗi khi khởi động datasource — dễ đọc, có gợi ý xử lý.
 */
public final class DatasourceStartupError {

    /**
     * Static-only utility, so instances are blocked.
     */
    private DatasourceStartupError() {
    }

    /**
     * Passes a null script, so the report has no script line.
     */
    public static String connectionFailed(Throwable error) {
        return format("KẾT NỐI", null, error);
    }

    /**
     * The script value is printed as given, under the configuration block.
     */
    public static String initScriptFailed(String script, Throwable error) {
        return format("SCRIPT KHỞI TẠO", script, error);
    }

    /**
     * Sections are appended in a fixed order: header, config, optional script, error details, SQL
     * hints, then remediation, closed by a separator line.
     */
    private static String format(String phase, String script, Throwable error) {
        // Reporting the deepest cause lets the instanceof checks below see a MySQLException or
        // PgException even when it arrives wrapped in other exceptions.
        Throwable root = unwrap(error);
        DbDialect dialect = DataSourceSettings.dialect();
        StringBuilder sb = new StringBuilder(512);
        sb.append('\n').append("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n");
        sb.append("  LỖI DATASOURCE — ").append(phase).append('\n');
        sb.append("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n\n");
        sb.append("Không thể khởi động module database (mnvx-data).\n\n");
        sb.append("── Cấu hình hiện tại ──\n");
        appendConfig(sb, dialect);
        if (script != null) {
            sb.append("  Script  : ").append(script).append('\n');
        }
        sb.append('\n');
        sb.append("── Chi tiết lỗi ──\n");
        // A cause without a message prints the literal text null after the class name.
        sb.append("  ").append(root.getClass().getSimpleName()).append(": ").append(root.getMessage()).append('\n');
        appendSqlHints(sb, root, dialect);
        sb.append('\n');
        sb.append("── Gợi ý xử lý ──\n");
        appendRemediation(sb, root, dialect, phase);
        sb.append('\n').append("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n");
        return sb.toString();
    }

    /**
     * A non-blank connection URI takes priority over every other setting, even for SQLite.
     * Otherwise SQLite shows only the file, and server dialects show host:port, database, user and
     * a password hint.
     */
    private static void appendConfig(StringBuilder sb, DbDialect dialect) {
        sb.append("  Dialect : ").append(dialect.id()).append('\n');
        String uri = DataSourceSettings.connectionUri();
        if (uri != null && !uri.isBlank()) {
            sb.append("  URI     : ").append(maskUri(uri)).append('\n');
        } else if (dialect.isSqlite()) {
            sb.append("  File    : ").append(DataSourceSettings.database()).append('\n');
        } else {
            sb.append("  Host    : ").append(DataSourceSettings.host())
                    .append(':').append(DataSourceSettings.port()).append('\n');
            sb.append("  Database: ").append(DataSourceSettings.database()).append('\n');
            sb.append("  User    : ").append(blankToDash(DataSourceSettings.username())).append('\n');
            sb.append("  Password: ").append(passwordHint()).append('\n');
        }
    }

    private static void appendSqlHints(StringBuilder sb, Throwable root, DbDialect dialect) {
        // MySQL errors always print the numeric code, with SQLState only when present. PostgreSQL
        // errors add a line only when a SQLState exists.
        if (root instanceof MySQLException mysql) {
            sb.append("  Mã MySQL: ").append(mysql.getErrorCode());
            if (mysql.getSqlState() != null) {
                sb.append("  SQLState: ").append(mysql.getSqlState());
            }
            sb.append('\n');
            explainMysqlCode(sb, mysql.getErrorCode());
        } else if (root instanceof PgException pg && pg.getSqlState() != null) {
            sb.append("  SQLState: ").append(pg.getSqlState()).append('\n');
        }
    }

    /**
     * Only the five listed codes get an explanation line. Any other code adds nothing.
     */
    private static void explainMysqlCode(StringBuilder sb, int code) {
        String meaning = switch (code) {
            case 1045 -> "Sai username/password hoặc user không được phép từ IP máy client";
            case 1049 -> "Database chưa tồn tại";
            case 1130 -> "Host client không được phép kết nối";
            case 2002 -> "Không kết nối được tới host (server tắt, sai host/port, firewall)";
            case 2003 -> "Không kết nối được tới MySQL/MariaDB trên host:port";
            default -> null;
        };
        if (meaning != null) {
            sb.append("  Ý nghĩa : ").append(meaning).append('\n');
        }
    }

    private static void appendRemediation(StringBuilder sb, Throwable root, DbDialect dialect, String phase) {
        // Matches the exact label passed by initScriptFailed, so script hints come first and then
        // the connection hints that follow.
        if ("SCRIPT KHỞI TẠO".equals(phase)) {
            sb.append("  • Script SQL phải đúng dialect — cấu hình datasource.init.script hoặc InitScriptProvider\n");
            sb.append("  • Tắt tạm: datasource.init.enabled: false nếu schema đã có sẵn\n");
        }
        // SQLite returns here, so no MySQL or generic server hints are added for it, whatever the
        // cause.
        if (dialect.isSqlite()) {
            sb.append("  • Kiểm tra đường dẫn file và quyền ghi thư mục chứa database\n");
            return;
        }
        if (root instanceof MySQLException mysql) {
            switch (mysql.getErrorCode()) {
                case 1045 -> {
                    sb.append("  • Sửa datasource.username / datasource.password trong application.yml\n");
                    sb.append("  • Hoặc set biến môi trường: DATASOURCE_USERNAME, DATASOURCE_PASSWORD\n");
                    sb.append("  • Cấp quyền từ IP client (Docker thường là 172.17.0.1 hoặc dùng '%'):\n");
                    sb.append("      CREATE USER 'app'@'%' IDENTIFIED BY 'mat-khau';\n");
                    sb.append("      GRANT ALL ON mnvx.* TO 'app'@'%';\n");
                    sb.append("      FLUSH PRIVILEGES;\n");
                }
                case 1049 -> sb.append("  • Tạo database: CREATE DATABASE mnvx CHARACTER SET utf8mb4;\n");
                case 2002, 2003 -> {
                    sb.append("  • Kiểm tra MariaDB/MySQL đang chạy: docker ps / systemctl status mariadb\n");
                    sb.append("  • Kiểm tra datasource.host và datasource.port\n");
                }
                // MySQL codes without a dedicated case, and all non-MySQL causes, get the generic
                // hints.
                default -> appendGenericDbHints(sb);
            }
        } else {
            appendGenericDbHints(sb);
        }
    }

    private static void appendGenericDbHints(StringBuilder sb) {
        sb.append("  • Kiểm tra server DB đang chạy và reachable từ máy app\n");
        sb.append("  • Kiểm tra application.yml hoặc biến DATASOURCE_*\n");
        sb.append("  • Tắt DB tạm: datasource.enabled: false\n");
    }

    /**
     * Follows getCause until it is null or points back at the same throwable. The argument must be
     * non-null, or the first getCause call throws.
     */
    private static Throwable unwrap(Throwable error) {
        Throwable current = error;
        while (current.getCause() != null && current.getCause() != current) {
            current = current.getCause();
        }
        return current;
    }

    private static String maskUri(String uri) {
        int at = uri.indexOf('@');
        if (at < 0) {
            return uri;
        }
        int schemeEnd = uri.indexOf("://");
        if (schemeEnd < 0) {
            return "***@" + uri.substring(at + 1);
        }
        return uri.substring(0, schemeEnd + 3) + "***@" + uri.substring(at + 1);
    }

    /**
     * The password itself is never printed, only its length. For example, a 6-character value
     * gives "**** (6 ký tự)", and a null or blank value gives the empty placeholder.
     */
    private static String passwordHint() {
        String pwd = DataSourceSettings.password();
        if (pwd == null || pwd.isBlank()) {
            return "(trống)";
        }
        return "**** (" + pwd.length() + " ký tự)";
    }

    /**
     * Null and whitespace-only usernames show the same placeholder as an empty password.
     */
    private static String blankToDash(String value) {
        return value == null || value.isBlank() ? "(trống)" : value;
    }
}
