// Part of the stand-in for Cosmic's data-set engine (kd.bos.algo): the expressions of select/filter/addField, parsed and evaluated over rows.
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;

/**
 * An expression with an optional alias, e.g. {@code stdprice*qty as amount}, {@code name matname},
 * {@code case when a = '0' then b else c end d}, {@code x is not null and (y in (1,2) or z == 'k')}.
 * <p>
 * Grammar: literals ('str', integers as Integer/Long, decimals as BigDecimal, true, false, null), fields (looked up
 * ignoring letter case), {@code + - * /}, comparisons {@code = == != <> > >= < <=}, {@code like}, {@code and or not},
 * parentheses, {@code is [not] null}, {@code [not] in (...)}, {@code case when c then v ... [else v] end}.
 * Null in a comparison gives false. Use: {@code Expr.parse(text).bind(meta).eval(row)}.
 */
public final class Expr {

    private final String text;
    private final Node node;
    private final String alias;

    private Expr(String text, Node node, String alias) {
        this.text = text;
        this.node = node;
        this.alias = alias;
    }

    /** Parses an expression optionally followed by an alias ({@code as name} or just {@code name}). */
    public static Expr parse(String text) {
        Parser p = new Parser(text);
        Node n = p.expr();
        String alias = null;
        if (p.peekWord("as")) {
            p.next();
            alias = p.ident();
        } else if (p.peek().kind == Tok.IDENT) {
            alias = p.ident();
        }
        if (p.peek().kind != Tok.EOF) {
            throw new IllegalArgumentException("unexpected '" + p.peek().text + "' in expression: " + text);
        }
        return new Expr(text.trim(), n, alias);
    }

    public String getAlias() {
        return alias;
    }

    /** The column name of this expression in a select: the alias, else the field name as written, else the text. */
    public String getName() {
        if (alias != null) {
            return alias;
        }
        return node instanceof FieldNode ? ((FieldNode) node).name : text;
    }

    /** True when the expression is a plain field reference. */
    public boolean isField() {
        return node instanceof FieldNode;
    }

    /** Resolves the fields against a row layout (fails on an unknown field). */
    public Bound bind(RowMeta meta) {
        return new Bound(node.bind(meta));
    }

    @Override
    public String toString() {
        return text;
    }

    /** An expression resolved against one RowMeta. */
    public static final class Bound {
        private final Node node;

        private Bound(Node node) {
            this.node = node;
        }

        public Object eval(Object[] row) {
            return node.eval(row);
        }

        public boolean test(Object[] row) {
            return Values.isTrue(node.eval(row));
        }

        public DataType getDataType() {
            return node.type();
        }
    }

    // ---------------------------------------------------------------- nodes

    private abstract static class Node {
        abstract Node bind(RowMeta meta);

        abstract Object eval(Object[] row);

        abstract DataType type();
    }

    private static final class Lit extends Node {
        final Object value;

        Lit(Object value) {
            this.value = value;
        }

        Node bind(RowMeta meta) {
            return this;
        }

        Object eval(Object[] row) {
            return value;
        }

        DataType type() {
            return Values.typeOf(value);
        }
    }

    private static final class FieldNode extends Node {
        final String name;
        final int index;
        final DataType type;

        FieldNode(String name, int index, DataType type) {
            this.name = name;
            this.index = index;
            this.type = type;
        }

        Node bind(RowMeta meta) {
            int i = meta.getFieldIndex(name);
            return new FieldNode(name, i, meta.getFields()[i].getDataType());
        }

        Object eval(Object[] row) {
            return row[index];
        }

        DataType type() {
            return type;
        }
    }

    private static final class Unary extends Node {
        final String op;
        final Node a;

        Unary(String op, Node a) {
            this.op = op;
            this.a = a;
        }

        Node bind(RowMeta meta) {
            return new Unary(op, a.bind(meta));
        }

        Object eval(Object[] row) {
            Object v = a.eval(row);
            switch (op) {
                case "not":
                    return !Values.isTrue(v);
                case "isnull":
                    return v == null;
                case "isnotnull":
                    return v != null;
                default: // "-"
                    return v == null ? null : Values.coerce(Values.toBigDecimal(v).negate(), a.type());
            }
        }

        DataType type() {
            return "-".equals(op) ? a.type() : DataType.BooleanType;
        }
    }

    private static final class Binary extends Node {
        final String op;
        final Node a;
        final Node b;

        Binary(String op, Node a, Node b) {
            this.op = op;
            this.a = a;
            this.b = b;
        }

        Node bind(RowMeta meta) {
            return new Binary(op, a.bind(meta), b.bind(meta));
        }

        Object eval(Object[] row) {
            if ("and".equals(op)) {
                return Values.isTrue(a.eval(row)) && Values.isTrue(b.eval(row));
            }
            if ("or".equals(op)) {
                return Values.isTrue(a.eval(row)) || Values.isTrue(b.eval(row));
            }
            Object x = a.eval(row);
            Object y = b.eval(row);
            switch (op) {
                case "+":
                case "-":
                case "*":
                case "/":
                case "%":
                    return arith(x, y);
                case "like":
                    return x != null && y != null && like(Values.toStr(x), Values.toStr(y));
                default:
                    Integer c = Values.compare(x, y);
                    if (c == null) {
                        return "=".equals(op) && Values.nullMeetsZero(x, y);
                    }
                    switch (op) {
                        case "=":
                            return c == 0;
                        case "!=":
                            return c != 0;
                        case ">":
                            return c > 0;
                        case ">=":
                            return c >= 0;
                        case "<":
                            return c < 0;
                        default: // "<="
                            return c <= 0;
                    }
            }
        }

        private Object arith(Object x, Object y) {
            if (x == null || y == null) {
                return null;
            }
            if ("+".equals(op) && x instanceof String && y instanceof String) {
                return (String) x + y;
            }
            BigDecimal p = Values.toBigDecimal(x);
            BigDecimal q = Values.toBigDecimal(y);
            BigDecimal r;
            switch (op) {
                case "+":
                    r = p.add(q);
                    break;
                case "-":
                    r = p.subtract(q);
                    break;
                case "*":
                    r = p.multiply(q);
                    break;
                case "%":
                    if (q.signum() == 0) {
                        return null;
                    }
                    r = p.remainder(q);
                    break;
                default:
                    if (q.signum() == 0) {
                        return null;
                    }
                    r = p.divide(q, MathContext.DECIMAL128);
            }
            return Values.coerce(r, type());
        }

        DataType type() {
            switch (op) {
                case "+":
                case "-":
                case "*":
                case "%":
                    DataType s = a.type();
                    DataType t = b.type();
                    if ("+".equals(op) && DataType.StringType.equals(s) && DataType.StringType.equals(t)) {
                        return DataType.StringType;
                    }
                    if (isInt(s) && isInt(t)) {
                        return DataType.IntegerType.equals(s) && DataType.IntegerType.equals(t)
                                ? DataType.IntegerType : DataType.LongType;
                    }
                    return DataType.BigDecimalType;
                case "/":
                    return DataType.BigDecimalType;
                default:
                    return DataType.BooleanType;
            }
        }

        private static boolean isInt(DataType t) {
            return DataType.IntegerType.equals(t) || DataType.LongType.equals(t);
        }

        private static boolean like(String s, String pattern) {
            StringBuilder re = new StringBuilder();
            for (char c : pattern.toCharArray()) {
                if (c == '%') {
                    re.append(".*");
                } else if (c == '_') {
                    re.append('.');
                } else {
                    re.append(Pattern.quote(String.valueOf(c)));
                }
            }
            return s.matches("(?s)" + re);
        }
    }

    private static final class In extends Node {
        final Node a;
        final List<Node> items;
        final boolean negate;

        In(Node a, List<Node> items, boolean negate) {
            this.a = a;
            this.items = items;
            this.negate = negate;
        }

        Node bind(RowMeta meta) {
            List<Node> bound = new ArrayList<>();
            for (Node n : items) {
                bound.add(n.bind(meta));
            }
            return new In(a.bind(meta), bound, negate);
        }

        Object eval(Object[] row) {
            Object v = a.eval(row);
            for (Node n : items) {
                Object item = n.eval(row);
                if (Values.equal(v, item) || Values.nullMeetsZero(v, item)) {
                    return !negate;
                }
            }
            return v != null && negate;
        }

        DataType type() {
            return DataType.BooleanType;
        }
    }

    private static final class Case extends Node {
        final List<Node> whens;
        final List<Node> thens;
        final Node otherwise;

        Case(List<Node> whens, List<Node> thens, Node otherwise) {
            this.whens = whens;
            this.thens = thens;
            this.otherwise = otherwise;
        }

        Node bind(RowMeta meta) {
            List<Node> w = new ArrayList<>();
            List<Node> t = new ArrayList<>();
            for (int i = 0; i < whens.size(); i++) {
                w.add(whens.get(i).bind(meta));
                t.add(thens.get(i).bind(meta));
            }
            return new Case(w, t, otherwise == null ? null : otherwise.bind(meta));
        }

        Object eval(Object[] row) {
            for (int i = 0; i < whens.size(); i++) {
                if (Values.isTrue(whens.get(i).eval(row))) {
                    return Values.coerce(thens.get(i).eval(row), type());
                }
            }
            return otherwise == null ? null : Values.coerce(otherwise.eval(row), type());
        }

        /** The type of the first branch that is not the null literal. */
        DataType type() {
            List<Node> all = new ArrayList<>(thens);
            if (otherwise != null) {
                all.add(otherwise);
            }
            for (Node n : all) {
                if (!(n instanceof Lit && ((Lit) n).value == null)) {
                    return n.type();
                }
            }
            return DataType.StringType;
        }
    }

    // ---------------------------------------------------------------- tokens and parser

    private enum Tok { IDENT, NUM, STR, OP, EOF }

    private static final class Token {
        final Tok kind;
        final String text;

        Token(Tok kind, String text) {
            this.kind = kind;
            this.text = text;
        }

        boolean isWord(String w) {
            return kind == Tok.IDENT && text.equalsIgnoreCase(w);
        }
    }

    private static final String[] KEYWORDS = {"and", "or", "not", "is", "null", "in", "like", "case", "when", "then",
            "else", "end", "true", "false", "as"};

    private static final class Parser {
        private final String src;
        private final List<Token> toks = new ArrayList<>();
        private int pos;

        Parser(String src) {
            this.src = src;
            tokenize();
        }

        private void tokenize() {
            int i = 0;
            int n = src.length();
            while (i < n) {
                char c = src.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'' || c == '"') {
                    StringBuilder sb = new StringBuilder();
                    int j = i + 1;
                    while (true) {
                        if (j >= n) {
                            throw new IllegalArgumentException("unclosed string in expression: " + src);
                        }
                        char d = src.charAt(j);
                        if (d == c) {
                            if (j + 1 < n && src.charAt(j + 1) == c) {
                                sb.append(c);
                                j += 2;
                                continue;
                            }
                            break;
                        }
                        sb.append(d);
                        j++;
                    }
                    toks.add(new Token(Tok.STR, sb.toString()));
                    i = j + 1;
                } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(src.charAt(i + 1)))) {
                    int j = i;
                    while (j < n && (Character.isDigit(src.charAt(j)) || src.charAt(j) == '.')) {
                        j++;
                    }
                    toks.add(new Token(Tok.NUM, src.substring(i, j)));
                    i = j;
                } else if (Character.isLetter(c) || c == '_' || c == '$') {
                    int j = i;
                    while (j < n && (Character.isLetterOrDigit(src.charAt(j)) || "_$.".indexOf(src.charAt(j)) >= 0)) {
                        j++;
                    }
                    toks.add(new Token(Tok.IDENT, src.substring(i, j)));
                    i = j;
                } else {
                    String two = i + 1 < n ? src.substring(i, i + 2) : "";
                    if ("==".equals(two) || "!=".equals(two) || "<>".equals(two) || ">=".equals(two)
                            || "<=".equals(two)) {
                        toks.add(new Token(Tok.OP, two));
                        i += 2;
                    } else if ("=<>+-*/%(),".indexOf(c) >= 0) {
                        toks.add(new Token(Tok.OP, String.valueOf(c)));
                        i++;
                    } else {
                        throw new IllegalArgumentException("unexpected '" + c + "' in expression: " + src);
                    }
                }
            }
            toks.add(new Token(Tok.EOF, "<end>"));
        }

        Token peek() {
            return toks.get(pos);
        }

        Token next() {
            return toks.get(pos++);
        }

        boolean peekWord(String w) {
            return peek().isWord(w);
        }

        boolean peekOp(String op) {
            return peek().kind == Tok.OP && peek().text.equals(op);
        }

        void expectOp(String op) {
            if (!peekOp(op)) {
                throw new IllegalArgumentException("expected '" + op + "' but found '" + peek().text + "' in: " + src);
            }
            next();
        }

        void expectWord(String w) {
            if (!peekWord(w)) {
                throw new IllegalArgumentException("expected '" + w + "' but found '" + peek().text + "' in: " + src);
            }
            next();
        }

        String ident() {
            Token t = next();
            if (t.kind != Tok.IDENT) {
                throw new IllegalArgumentException("expected a name but found '" + t.text + "' in: " + src);
            }
            return t.text;
        }

        Node expr() {
            Node n = and();
            while (peekWord("or")) {
                next();
                n = new Binary("or", n, and());
            }
            return n;
        }

        Node and() {
            Node n = not();
            while (peekWord("and")) {
                next();
                n = new Binary("and", n, not());
            }
            return n;
        }

        Node not() {
            if (peekWord("not")) {
                next();
                return new Unary("not", not());
            }
            return comparison();
        }

        Node comparison() {
            Node n = additive();
            while (true) {
                Token t = peek();
                if (t.kind == Tok.OP && ("=".equals(t.text) || "==".equals(t.text) || "!=".equals(t.text)
                        || "<>".equals(t.text) || ">".equals(t.text) || ">=".equals(t.text) || "<".equals(t.text)
                        || "<=".equals(t.text))) {
                    next();
                    String op = "==".equals(t.text) ? "=" : "<>".equals(t.text) ? "!=" : t.text;
                    n = new Binary(op, n, additive());
                } else if (t.isWord("is")) {
                    next();
                    boolean neg = false;
                    if (peekWord("not")) {
                        next();
                        neg = true;
                    }
                    expectWord("null");
                    n = new Unary(neg ? "isnotnull" : "isnull", n);
                } else if (t.isWord("in") || (t.isWord("not") && toks.get(pos + 1).isWord("in"))) {
                    boolean neg = t.isWord("not");
                    if (neg) {
                        next();
                    }
                    next();
                    expectOp("(");
                    List<Node> items = new ArrayList<>();
                    if (!peekOp(")")) {
                        items.add(additive());
                        while (peekOp(",")) {
                            next();
                            items.add(additive());
                        }
                    }
                    expectOp(")");
                    n = new In(n, items, neg);
                } else if (t.isWord("like")) {
                    next();
                    n = new Binary("like", n, additive());
                } else {
                    return n;
                }
            }
        }

        Node additive() {
            Node n = multiplicative();
            while (peekOp("+") || peekOp("-")) {
                String op = next().text;
                n = new Binary(op, n, multiplicative());
            }
            return n;
        }

        Node multiplicative() {
            Node n = unary();
            while (peekOp("*") || peekOp("/") || peekOp("%")) {
                String op = next().text;
                n = new Binary(op, n, unary());
            }
            return n;
        }

        Node unary() {
            if (peekOp("-")) {
                next();
                Node a = unary();
                if (a instanceof Lit && ((Lit) a).value instanceof Number) {
                    return new Lit(Values.coerce(Values.toBigDecimal(((Lit) a).value).negate(), a.type()));
                }
                return new Unary("-", a);
            }
            if (peekOp("+")) {
                next();
                return unary();
            }
            return primary();
        }

        Node primary() {
            Token t = next();
            switch (t.kind) {
                case NUM:
                    return new Lit(number(t.text));
                case STR:
                    return new Lit(t.text);
                case OP:
                    if ("(".equals(t.text)) {
                        Node n = expr();
                        expectOp(")");
                        return n;
                    }
                    break;
                case IDENT:
                    String w = t.text.toLowerCase(Locale.ROOT);
                    switch (w) {
                        case "null":
                            return new Lit(null);
                        case "true":
                            return new Lit(Boolean.TRUE);
                        case "false":
                            return new Lit(Boolean.FALSE);
                        case "case":
                            return caseExpr();
                        default:
                            for (String k : KEYWORDS) {
                                if (k.equals(w)) {
                                    throw new IllegalArgumentException("unexpected '" + t.text + "' in: " + src);
                                }
                            }
                            return new FieldNode(t.text, -1, null);
                    }
                default:
                    break;
            }
            throw new IllegalArgumentException("unexpected '" + t.text + "' in expression: " + src);
        }

        Node caseExpr() {
            Node subject = null;
            if (!peekWord("when")) {
                subject = expr();
            }
            List<Node> whens = new ArrayList<>();
            List<Node> thens = new ArrayList<>();
            while (peekWord("when")) {
                next();
                Node w = expr();
                whens.add(subject == null ? w : new Binary("=", subject, w));
                expectWord("then");
                thens.add(expr());
            }
            if (whens.isEmpty()) {
                throw new IllegalArgumentException("case without when in: " + src);
            }
            Node otherwise = null;
            if (peekWord("else")) {
                next();
                otherwise = expr();
            }
            expectWord("end");
            return new Case(whens, thens, otherwise);
        }

        private static Object number(String s) {
            if (s.indexOf('.') >= 0) {
                return new BigDecimal(s);
            }
            BigDecimal d = new BigDecimal(s);
            if (d.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) <= 0) {
                return d.intValue();
            }
            return d.longValueExact();
        }
    }

    /** Splits a comma list at the commas outside parentheses and quotes; items are trimmed, empty items dropped. */
    public static List<String> splitList(String list) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        char quote = 0;
        StringBuilder cur = new StringBuilder();
        for (char c : list.toCharArray()) {
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                if (cur.toString().trim().length() > 0) {
                    out.add(cur.toString().trim());
                }
                cur.setLength(0);
                continue;
            }
            cur.append(c);
        }
        if (cur.toString().trim().length() > 0) {
            out.add(cur.toString().trim());
        }
        return out;
    }
}
