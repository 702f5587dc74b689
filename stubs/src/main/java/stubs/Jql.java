/*
 * Turns a query string into a filter and a sort order over issues stored as JSON: lex splits the
 * text into tokens, or, and, unary and clause descend over them by precedence to build the where
 * predicate, and orderBy builds the comparator. Both read issue fields through values. Unknown
 * values are gathered during the whole parse and thrown together only after the syntax has been
 * accepted.
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * The JQL subset the program sends to the stand-in's search: clauses {@code field op value} joined by
 * AND / OR / NOT and parentheses, then an optional ORDER BY. Operators: = != IN, NOT IN, IS [NOT]
 * EMPTY, and ~ !~ on text fields. Values compare ignoring case. Errors come back as Jira-style
 * messages (400 with errorMessages): a syntax error or unknown field stops at once, while unknown
 * values (projects, types, priorities, issue keys) are collected so that every missing key of an
 * "issue in (...)" is named, each between single quotes exactly as written in the query.
 */
final class Jql {
    private record Tok(String s, boolean quoted) {
        boolean is(String w) { return !quoted && s.equalsIgnoreCase(w); }
    }

    private static final Set<String> TEXT = Set.of("summary", "description", "text");
    private static final Set<String> KEY = Set.of("key", "issue", "issuekey", "id");
    private static final Set<String> FIELDS = Set.of("project", "issuetype", "type", "key", "issue", "issuekey", "id",
            "summary", "description", "text", "labels", "priority", "component", "fixversion", "affectedversion",
            "status", "assignee", "reporter");
    private static final Set<String> KEYWORDS = Set.of("and", "or", "not", "in", "is", "order", "by", "empty", "null");

    private final List<Tok> toks = new ArrayList<>();
    private final List<String> unknownValues = new ArrayList<>();
    private final JiraStandIn ctx;
    private int i;
    Predicate<JsonNode> where = x -> true;
    Comparator<JsonNode> order = Comparator.comparingLong(Jql::num);

    private Jql(JiraStandIn ctx) { this.ctx = ctx; }

    static Jql parse(String text, JiraStandIn ctx) {
        Jql q = new Jql(ctx);
        q.lex(text == null ? "" : text);
        if (q.more() && !q.peek().is("order")) q.where = q.or();
        if (q.more() && q.peek().is("order")) q.orderBy();
        if (q.more()) throw q.syntax("Expecting either 'OR' or 'AND' but got '" + q.peek().s + "'.");
        if (!q.unknownValues.isEmpty()) throw JiraStandIn.fail(400, JiraStandIn.jiraErr(q.unknownValues.toArray(String[]::new)));
        return q;
    }

    private void lex(String s) {
        int n = s.length();
        for (int p = 0; p < n; ) {
            char c = s.charAt(p);
            if (Character.isWhitespace(c)) { p++; continue; }
            if ("(),".indexOf(c) >= 0) { toks.add(new Tok(String.valueOf(c), false)); p++; continue; }
            if (c == '"' || c == '\'') {
                StringBuilder b = new StringBuilder();
                int q = p + 1;
                for (; q < n && s.charAt(q) != c; q++) {
                    if (s.charAt(q) == '\\' && q + 1 < n) q++;
                    b.append(s.charAt(q));
                }
                if (q >= n) throw syntax("The quoted string starting at character " + p + " has not been completed.");
                toks.add(new Tok(b.toString(), true));
                p = q + 1;
            } else if ("=!~<>".indexOf(c) >= 0) {
                int q = p + 1;
                if (q < n && (s.charAt(q) == '=' || (c == '!' && s.charAt(q) == '~'))) q++;
                String op = s.substring(p, q);
                if (op.equals("!")) throw syntax("Unexpected character '!' at character " + p + ".");
                toks.add(new Tok(op, false));
                p = q;
            } else {
                int q = p;
                while (q < n && !Character.isWhitespace(s.charAt(q)) && "(),=!~<>\"'".indexOf(s.charAt(q)) < 0) q++;
                toks.add(new Tok(s.substring(p, q), false));
                p = q;
            }
        }
    }

    private boolean more() { return i < toks.size(); }
    private Tok peek() { return toks.get(i); }
    private boolean eat(String w) { if (more() && peek().is(w)) { i++; return true; } return false; }
    private Tok next(String what) {
        if (!more()) throw syntax("Expecting " + what + " but reached the end of the query.");
        return toks.get(i++);
    }
    private void expect(String w) {
        Tok t = next("'" + w + "'");
        if (!t.is(w)) throw syntax("Expecting '" + w + "' but got '" + t.s + "'.");
    }
    private RuntimeException syntax(String m) { return JiraStandIn.fail(400, JiraStandIn.jiraErr("Error in the JQL Query: " + m)); }
    private static RuntimeException error(String m) { return JiraStandIn.fail(400, JiraStandIn.jiraErr(m)); }
    private static boolean punct(Tok t) { return !t.quoted && (t.s.matches("[(),=!~<>]+") || KEYWORDS.contains(t.s.toLowerCase(Locale.ROOT))); }

    private Predicate<JsonNode> or() {
        Predicate<JsonNode> p = and();
        while (eat("or")) p = p.or(and());
        return p;
    }

    private Predicate<JsonNode> and() {
        Predicate<JsonNode> p = unary();
        while (eat("and")) p = p.and(unary());
        return p;
    }

    private Predicate<JsonNode> unary() {
        if (eat("not")) return unary().negate();
        if (eat("(")) { Predicate<JsonNode> p = or(); expect(")"); return p; }
        return clause();
    }

    private Predicate<JsonNode> clause() {
        Tok f = next("a field name");
        if (punct(f)) throw syntax("Expecting a field name but got '" + f.s + "'.");
        String field = f.s.toLowerCase(Locale.ROOT);
        if (!FIELDS.contains(field)) throw error("Field '" + f.s + "' does not exist or you do not have permission to view it.");
        String op;
        if (eat("in")) op = "in";
        else if (more() && peek().is("not") && i + 1 < toks.size() && toks.get(i + 1).is("in")) { i += 2; op = "not in"; }
        else if (eat("is")) op = eat("not") ? "is not" : "is";
        else op = next("an operator").s;
        // No range operators (<, >, <=, >=) are allowed on any field here, whereas Jira accepts
        // them on fields such as priority.
        Set<String> allowed = TEXT.contains(field) ? Set.of("~", "!~", "is", "is not") : Set.of("=", "!=", "in", "not in", "is", "is not");
        if (!allowed.contains(op)) {
            if (!op.matches("[=!~<>]+|in|not in|is|is not")) throw syntax("Expecting an operator but got '" + op + "'.");
            throw error("The operator '" + op + "' is not supported by the '" + f.s + "' field.");
        }
        boolean neg = op.startsWith("!") || op.startsWith("not") || op.equals("is not");
        if (op.startsWith("is")) {
            Tok v = next("EMPTY");
            if (!v.is("empty") && !v.is("null")) throw syntax("Expecting EMPTY or NULL but got '" + v.s + "'.");
            return is -> values(is, field).isEmpty() != neg;
        }
        List<String> vals = new ArrayList<>();
        if (op.endsWith("in")) {
            expect("(");
            do vals.add(value()); while (eat(","));
            expect(")");
        } else vals.add(value());
        check(field, f.s, vals);
        if (TEXT.contains(field)) {
            // Here ~ is a plain case-insensitive substring test with asterisks removed, unlike
            // Jira's full-text search, which matches whole words with stemming and wildcards.
            String needle = vals.get(0).replace("*", "").toLowerCase(Locale.ROOT);
            return is -> values(is, field).stream().anyMatch(v -> v.toLowerCase(Locale.ROOT).contains(needle)) != neg;
        }
        return is -> values(is, field).stream().anyMatch(v -> vals.stream().anyMatch(v::equalsIgnoreCase)) != neg;
    }

    private String value() {
        Tok t = next("a value");
        if (punct(t)) throw syntax("Expecting a value but got '" + t.s + "'.");
        return t.s;
    }

    private void check(String field, String written, List<String> vals) {
        for (String v : vals) {
            boolean known = switch (field) {
                case "project" -> ctx.project(v) != null;
                case "issuetype", "type" -> ctx.hasIssueType(v);
                case "priority" -> JiraStandIn.find(ctx.st.path("priorities"), v) != null;
                case "key", "issue", "issuekey", "id" -> ctx.find(v) != null;
                default -> true;
            };
            if (known) continue;
            unknownValues.add(KEY.contains(field)
                    ? "An issue with key '" + v + "' does not exist for field '" + written + "'."
                    : "The value '" + v + "' does not exist for the field '" + written + "'.");
        }
    }

    private void orderBy() {
        i++;
        expect("by");
        Comparator<JsonNode> c = null;
        do {
            Tok f = next("a field name");
            String k = f.s.toLowerCase(Locale.ROOT);
            Comparator<JsonNode> one = switch (k) {
                case "id", "issue", "created", "updated", "rank" -> Comparator.comparingLong(Jql::num);
                case "key", "issuekey" -> Comparator.comparing((JsonNode is) -> first(is, "project")).thenComparingLong(Jql::keyNum);
                case "summary", "issuetype", "type", "priority", "status", "project" -> Comparator.comparing((Function<JsonNode, String>) is -> first(is, k));
                // Only the fields listed above can be sorted on here, while Jira allows ORDER BY
                // on most fields.
                default -> throw error("Field '" + f.s + "' does not exist or you do not have permission to view it.");
            };
            if (eat("desc")) one = one.reversed(); else eat("asc");
            c = c == null ? one : c.thenComparing(one);
        } while (eat(","));
        order = c.thenComparingLong(Jql::num);
    }

    private static String first(JsonNode is, String field) {
        List<String> v = values(is, field);
        return v.isEmpty() ? "" : v.get(0).toLowerCase(Locale.ROOT);
    }

    static long num(JsonNode is) { return Long.parseLong(is.path("id").asText("0")); }
    private static long keyNum(JsonNode is) { String k = is.path("key").asText(); return Long.parseLong(k.substring(k.lastIndexOf('-') + 1)); }

    /** The values of one JQL field on a stored issue; an empty list is EMPTY. */
    static List<String> values(JsonNode is, String field) {
        JsonNode f = is.path("fields");
        List<String> out = new ArrayList<>();
        switch (field) {
            case "project" -> add(out, f.path("project"), "key", "id", "name");
            case "issuetype", "type" -> add(out, f.path("issuetype"), "name", "id");
            case "key", "issue", "issuekey", "id" -> add(out, is, "key", "id");
            case "summary", "description" -> add(out, f, field);
            // Here the text field searches only summary and description, while Jira's text field
            // also covers environment, comments and text custom fields.
            case "text" -> add(out, f, "summary", "description");
            case "labels" -> f.path("labels").forEach(l -> out.add(l.asText()));
            case "priority" -> add(out, f.path("priority"), "name", "id");
            case "component" -> f.path("components").forEach(c -> add(out, c, "name", "id"));
            case "fixversion" -> f.path("fixVersions").forEach(c -> add(out, c, "name", "id"));
            case "affectedversion" -> f.path("versions").forEach(c -> add(out, c, "name", "id"));
            case "status" -> add(out, f.path("status"), "name", "id");
            case "assignee", "reporter" -> add(out, f.path(field), "name", "key");
            default -> { }
        }
        return out;
    }

    private static void add(List<String> out, JsonNode n, String... keys) {
        for (String k : keys) if (n.hasNonNull(k) && !n.get(k).asText().isEmpty()) out.add(n.get(k).asText());
    }
}
