// Stand-in for the host platform: the launcher, the host's part of starting plug-ins. It creates the tables, runs the
// user's SQL data script, then runs each command in order and prints its result:
//   op <operation> <entity> <id>[,<id>...]        report <form id> [<field>=<value> ...] [click=<item>]        sql "<select ...>"
// Settings are system properties: kd.jdbc.url, kd.user.id, kd.org.id, kd.perm.orgs.
package kd.bos.launcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.stub.Host;

public class Launcher {

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println("usage: Launcher <data.sql> [\"op audit fa_change_dept 1\" | \"report <form> f=v\" | \"sql \\\"select ...\\\"\"] ...");
            return;
        }
        start(Files.readString(Path.of(args[0])));
        for (int i = 1; i < args.length; i++) {
            System.out.println("> " + args[i]);
            System.out.println(exec(args[i]));
        }
    }

    /** Creates the tables anew and runs the user's SQL data script. Each command, like each request of the host, starts with an empty thread cache. */
    public static void start(String script) throws Exception {
        Host.reset();
        ThreadCache.clear();
        try (Statement st = Host.connection().createStatement()) {
            for (String sql : splitStatements(script)) {
                st.execute(sql);
            }
        }
        if (!Host.connection().getAutoCommit()) {
            Host.connection().commit();
        }
    }

    /** Runs one command line and returns what it prints. */
    public static String exec(String line) {
        ThreadCache.clear();
        String[] words = words(line);
        try {
            switch (words[0]) {
                case "op":
                    return OpCommand.run(words);
                case "report":
                    return ReportCommand.run(words);
                case "sql":
                    return sql(words[1]);
                default:
                    return "unknown command: " + words[0];
            }
        } catch (Exception e) {
            return "error: " + e;
        }
    }

    private static String sql(String select) throws Exception {
        StringBuilder out = new StringBuilder();
        try (Statement st = Host.connection().createStatement(); ResultSet rs = st.executeQuery(select)) {
            ResultSetMetaData md = rs.getMetaData();
            int rows = 0;
            while (rs.next()) {
                for (int c = 1; c <= md.getColumnCount(); c++) {
                    out.append(c > 1 ? " " : "").append(md.getColumnLabel(c).toLowerCase()).append('=').append(rs.getObject(c));
                }
                out.append('\n');
                rows++;
            }
            out.append(rows).append(" row(s)");
        }
        return out.toString();
    }

    static String[] words(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder w = new StringBuilder();
        boolean quoted = false;
        boolean any = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                any = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (any) {
                    words.add(w.toString());
                }
                w.setLength(0);
                any = false;
            } else {
                w.append(c);
                any = true;
            }
        }
        if (any) {
            words.add(w.toString());
        }
        return words.toArray(new String[0]);
    }

    private static List<String> splitStatements(String script) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean inString = false;
        for (String line : script.split("\n")) {
            if (!inString && line.trim().startsWith("--")) {
                continue;
            }
            for (char c : (line + "\n").toCharArray()) {
                if (c == '\'') {
                    inString = !inString;
                }
                if (c == ';' && !inString) {
                    if (!cur.toString().isBlank()) {
                        out.add(cur.toString().trim());
                    }
                    cur.setLength(0);
                } else {
                    cur.append(c);
                }
            }
        }
        if (!cur.toString().isBlank()) {
            out.add(cur.toString().trim());
        }
        return out;
    }
}
