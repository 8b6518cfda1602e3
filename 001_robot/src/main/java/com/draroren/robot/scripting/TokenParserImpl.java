package com.draroren.robot.scripting;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The parser of the script language. It has no state, one shared instance serves all scripts.
 */
public class TokenParserImpl implements TokenParser {

    /**
     * Every call keeps its state in locals or in a new Expression, so this one instance serves all
     * callers.
     */
    private static final TokenParserImpl PARSER = new TokenParserImpl();

    /**
     * Returns the shared parser.
     */
    public static TokenParser getParser() {
        return PARSER;
    }

    @Override
    public Map<String, String> parse(String line, List<String> args) {
        return parseParameters(line, args, false);
    }

    @Override
    public Map<String, String> parseParameters(String line, List<String> args, boolean originalValues) {
        Map<String, String> values = new LinkedHashMap<>();
        int i = 0, n = line.length();
        while (i < n) {
            while (i < n && Character.isWhitespace(line.charAt(i))) {
                i++;
            }
            if (i >= n) {
                break;
            }
            StringBuilder name = new StringBuilder();
            StringBuilder value = null;
            StringBuilder cur = name;
            boolean quoted = false;
            // Inside double quotes, whitespace does not end the token. The quotes themselves are
            // dropped, and a quote may open or close anywhere in a token.
            while (i < n && (quoted || !Character.isWhitespace(line.charAt(i)))) {
                char c = line.charAt(i++);
                // A backslash escapes only a double quote; any other backslash is kept as text.
                if (c == '\\' && i < n && line.charAt(i) == '"') {
                    cur.append('"');
                    i++;
                } else if (c == '"') {
                    quoted = !quoted;
                } else if (c == '=' && !quoted && value == null && name.length() > 0 && args.size() > 0) {
                    value = new StringBuilder();
                    cur = value;
                } else {
                    cur.append(c);
                }
            }
            if (quoted) {
                throw new IllegalArgumentException("Unterminated double quote in: " + line);
            }
            if (value != null) {
                String key = originalValues ? name.toString() : name.toString().toLowerCase();
                args.add(key);
                values.put(key, value.toString());
            } else if (args.size() < 2) {
                args.add(name.toString());
            } else {
                args.add(originalValues ? name.toString() : name.toString().toLowerCase());
            }
        }
        return values;
    }

    @Override
    public String parseCommandName(String line) {
        String s = line.trim();
        int i = 0;
        while (i < s.length() && !Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        return s.substring(0, i);
    }

    @Override
    public Number evaluateNumericExpression(String expression, Class<?> resultType, ScriptingContext ctx)
            throws UnresolvedVariableCallException {
        Expression e = new Expression(expression, ctx);
        // The expression is evaluated in double, and the casts below truncate toward zero, e.g.
        // "7/2" is 3 as Integer. Division by zero gives Infinity or NaN rather than an exception,
        // and integer casts turn these into the type's maximum or 0.
        double d = e.sum();
        e.skipSpaces();
        // Text left after a full expression, e.g. "1 2", makes it invalid instead of ignored.
        if (e.pos < expression.length()) {
            throw new IllegalArgumentException("Invalid numeric expression: " + expression);
        }
        if (Integer.class.equals(resultType)) {
            return (int) d;
        } else if (Float.class.equals(resultType)) {
            return (float) d;
        } else if (Double.class.equals(resultType) || (Number.class.equals(resultType) && d != Math.rint(d))) {
            return d;
        }
        return (long) d;
    }

    @Override
    public Number parseTime(Object value, String paramName) throws SyntaxErrorException {
        String s = value == null ? "" : value.toString().trim().toLowerCase();
        long unit = 1;
        String[] units = {"ms", "s", "m", "h", "d"};
        long[] factors = {1, 1000, 60000, 3600000, 86400000};
        for (int i = 0; i < units.length; i++) {
            // "ms" is tested first, so "500ms" is not read as seconds or minutes. Example: "1.5h"
            // is 5400000 and "500" is 500.
            if (s.endsWith(units[i]) && (i != 1 || !s.endsWith("ms"))) {
                unit = factors[i];
                s = s.substring(0, s.length() - units[i].length()).trim();
                break;
            }
        }
        try {
            double d = Double.parseDouble(s);
            // Negative times are rejected. Fractions are rounded to whole milliseconds, e.g.
            // "0.0004s" gives 0.
            if (d < 0) {
                throw new NumberFormatException();
            }
            return Long.valueOf(Math.round(d * unit));
        } catch (NumberFormatException ex) {
            throw new SyntaxErrorException("Invalid time value of the '" + paramName + "' parameter: '" + value + "'");
        }
    }

    @Override
    public Number parseNumber(String value, String paramName) throws SyntaxErrorException {
        String s = value == null ? "" : value.trim();
        try {
            // Integer is tried first, so "5" gives an Integer, while "5.0" or "3000000000" give a
            // Double.
            return Integer.valueOf(s);
        } catch (NumberFormatException ex) {
            try {
                return Double.valueOf(s);
            } catch (NumberFormatException e) {
                throw new SyntaxErrorException("Invalid number of the '" + paramName + "' parameter: '" + value + "'");
            }
        }
    }

    @Override
    public Number parseInteger(Object value, String paramName, ScriptingContext ctx) throws SyntaxErrorException {
        String s = value == null ? "" : value.toString().trim();
        try {
            return Integer.valueOf(s);
        } catch (NumberFormatException ex) {
            try {
                // Any failure of the expression, including an undefined variable, becomes a
                // SyntaxErrorException. Example: "2*3+1" gives 7.
                return evaluateNumericExpression(s, Integer.class, ctx);
            } catch (Exception e) {
                throw new SyntaxErrorException("Invalid integer value of the '" + paramName + "' parameter: '" + value + "'");
            }
        }
    }

    @Override
    public Rectangle parseRectangle(String value, String paramName) throws SyntaxErrorException {
        int[] v = new int[4];
        for (String part : value.split(",")) {
            String[] kv = part.split(":");
            int i = kv.length == 2 ? "xywh".indexOf(kv[0].trim().toLowerCase()) : -1;
            try {
                // The length test rejects multi-letter keys such as "xy", which indexOf would find
                // at 0.
                if (i < 0 || kv[0].trim().length() != 1) {
                    throw new NumberFormatException();
                }
                v[i] = Integer.parseInt(kv[1].trim());
            } catch (NumberFormatException ex) {
                throw new SyntaxErrorException("Invalid rectangle of the '" + paramName + "' parameter: '" + value
                        + "', expected x:<n>,y:<n>,w:<n>,h:<n>");
            }
        }
        // Parts may come in any order, a repeated key overrides the earlier one, and a missing one
        // stays 0: "w:10,x:5" gives (5,0,10,0).
        return new Rectangle(v[0], v[1], v[2], v[3]);
    }

    @Override
    public String rectToString(Rectangle r) {
        return "x:" + r.x + ",y:" + r.y + ",w:" + r.width + ",h:" + r.height;
    }

    @Override
    public String pointToString(Point p) {
        return "x:" + p.x + ",y:" + p.y;
    }

    @Override
    public String buttonToString(int button) {
        // Any number other than 2 or 3 is written as "left".
        return button == 2 ? "middle" : button == 3 ? "right" : "left";
    }

    @Override
    public String modifiersToString(int modifiers) {
        StringBuilder b = new StringBuilder();
        // Extended _DOWN_MASK values are needed. The order here, not the order of pressing, sets
        // the output, e.g. "ctrl+shift".
        int[] masks = {InputEvent.CTRL_DOWN_MASK, InputEvent.ALT_DOWN_MASK,
            InputEvent.SHIFT_DOWN_MASK, InputEvent.META_DOWN_MASK};
        String[] names = {"ctrl", "alt", "shift", "meta"};
        for (int i = 0; i < masks.length; i++) {
            if ((modifiers & masks[i]) != 0) {
                b.append(b.length() > 0 ? "+" : "").append(names[i]);
            }
        }
        return b.toString();
    }

    /**
     * A recursive descent evaluator of one expression.
     */
    private static class Expression {

        final String s;
        final ScriptingContext ctx;
        int pos;

        Expression(String s, ScriptingContext ctx) {
            this.s = s;
            this.ctx = ctx;
        }

        void skipSpaces() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        boolean eat(char c) {
            skipSpaces();
            if (pos < s.length() && s.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        double sum() throws UnresolvedVariableCallException {
            double d = product();
            while (true) {
                if (eat('+')) {
                    d += product();
                } else if (eat('-')) {
                    d -= product();
                } else {
                    return d;
                }
            }
        }

        double product() throws UnresolvedVariableCallException {
            double d = factor();
            while (true) {
                if (eat('*')) {
                    d *= factor();
                } else if (eat('/')) {
                    d /= factor();
                } else if (eat('%')) {
                    d %= factor();
                } else {
                    return d;
                }
            }
        }

        double factor() throws UnresolvedVariableCallException {
            // Unary signs bind tighter than * / %, so "-2*3" is (-2)*3 and "2--3" is 5.
            if (eat('-')) {
                return -factor();
            }
            if (eat('+')) {
                return factor();
            }
            if (eat('(')) {
                double d = sum();
                if (!eat(')')) {
                    throw new IllegalArgumentException("Missing ')' in the expression: " + s);
                }
                return d;
            }
            skipSpaces();
            int start = pos;
            // A token starting with a digit or '.' is a number. "1.2.3" fails in parseDouble with
            // a NumberFormatException, which is an IllegalArgumentException.
            if (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) {
                while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) {
                    pos++;
                }
                return Double.parseDouble(s.substring(start, pos));
            }
            while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '_')) {
                pos++;
            }
            if (start == pos) {
                throw new IllegalArgumentException("Invalid numeric expression: " + s);
            }
            String name = s.substring(start, pos);
            // A name of letters, digits and '_' is a context variable whose text must parse as a
            // number. Without a context, every name is unresolved.
            Object v = ctx == null ? null : ctx.getVariable(name);
            if (v == null) {
                throw new UnresolvedVariableCallException(name);
            }
            try {
                return Double.parseDouble(v.toString().trim());
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException("The variable '" + name + "' is not a number: " + v);
            }
        }
    }

    @Override
    public Number parseTime(Object value, String paramName, Object[] parts) throws SyntaxErrorException {
        Number n = parseTime(value, paramName);
        // value is not null here, because parseTime above already rejected null.
        String s = value.toString().trim().toLowerCase();
        String unit = "";
        for (String u : new String[] {"ms", "s", "m", "h", "d"}) {
            if (s.endsWith(u)) {
                unit = u;
                break;
            }
        }
        parts[0] = Double.valueOf(s.substring(0, s.length() - unit.length()).trim());
        parts[1] = unit;
        return n;
    }

    @Override
    public String colorToString(java.awt.Color c) {
        // The mask drops alpha and %06x pads, e.g. pure blue gives "0000ff".
        return String.format("%06x", c.getRGB() & 0xffffff);
    }

    @Override
    public LinkedHashMap<String, Object> parse2map(String line) {
        LinkedHashMap<String, Object> m = new LinkedHashMap<>();
        String name = parseCommandName(line);
        // An empty line returns early; any other line yields at least one token, so subList(1,
        // ...) below always has a list to work on.
        if (name.isEmpty()) {
            return m;
        }
        m.put(name.toLowerCase(), name);
        List<String> args = new java.util.ArrayList<>();
        Map<String, String> values = parseParameters(line, args, false);
        for (String a : args.subList(1, args.size())) {
            if (values.containsKey(a)) {
                m.put(a, values.get(a));
            } else if (!m.containsKey("argument")) {
                m.put("argument", a);
            } else {
                // A plain token after the argument is a keyword and maps to null.
                m.put(a.toLowerCase(), null);
            }
        }
        return m;
    }

    @Override
    public java.awt.Color parseColor(String value) {
        String s = value.trim();
        // Color(int) keeps only the low 24 bits and is always opaque.
        return new java.awt.Color(Integer.parseInt(s.startsWith("#") ? s.substring(1) : s, 16));
    }

    @Override
    public int parseMouseButton(String value) throws SyntaxErrorException {
        int i = java.util.Arrays.asList("left", "middle", "right").indexOf(value == null ? "" : value.trim().toLowerCase());
        if (i < 0) {
            throw new SyntaxErrorException("Invalid mouse button: '" + value + "', expected left, middle or right");
        }
        // Index 0..2 plus one matches the MouseEvent button numbers 1..3.
        return i + 1;
    }

    @Override
    public String fileListToString(java.io.File[] files) {
        StringBuilder b = new StringBuilder();
        for (java.io.File f : files) {
            b.append(b.length() > 0 ? ";" : "").append(f.getPath());
        }
        return b.toString();
    }
}
