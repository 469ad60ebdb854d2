/*
 * Parses a condition by recursive descent over a token list. tokenize splits the text, then or
 * calls and, and calls comparison, and comparison calls unary, so || binds loosest and ! and
 * parentheses bind tightest. The tokens and read position live in instance fields that each
 * evaluate call resets, so one instance must not evaluate two conditions at the same time. Each
 * comparison result is also appended to the caller's list, in the order parsing reaches it.
 */
package com.ixnotec.guide.jexpp;

import java.util.ArrayList;
import java.util.List;

/**
 * Evaluates the guard conditions of guide transitions: literals (numbers, true, false, other words
 * as text), comparisons (== != &lt; &lt;= &gt; &gt;=), !, &amp;&amp;, || and parentheses. Numbers
 * compare as numbers, anything else as text.
 */
public final class ExpressionEvaluator {

    private List<String> tokens;
    private int pos;

    /**
     * @param condition the condition, e.g. "1 == 1 &amp;&amp; !false"
     * @param testCases the collected sub-results; each evaluated comparison is added to it
     * @return "true" or "false"
     */
    public Object evaluate(String condition, ArrayList testCases) {
        tokens = tokenize(condition);
        pos = 0;
        boolean result = truth(or(testCases));
        return String.valueOf(result);
    }

    /**
     * Both sides are parsed before they are combined, so comparisons to the right of || are still
     * appended to testCases even when the left side is already true.
     */
    private Object or(ArrayList testCases) {
        Object left = and(testCases);
        while ("||".equals(peek())) {
            pos++;
            Object right = and(testCases);
            left = truth(left) || truth(right);
        }
        return left;
    }

    private Object and(ArrayList testCases) {
        Object left = comparison(testCases);
        while ("&&".equals(peek())) {
            pos++;
            Object right = comparison(testCases);
            left = truth(left) && truth(right);
        }
        return left;
    }

    private Object comparison(ArrayList testCases) {
        Object left = unary(testCases);
        String op = peek();
        if (op != null && (op.equals("==") || op.equals("!=") || op.equals("<") || op.equals("<=")
                || op.equals(">") || op.equals(">="))) {
            pos++;
            Object right = unary(testCases);
            // Both sides are compared as numbers when both parse, so "1.0 == 1" gives 0 and is
            // true; "abc < abd" falls back to text order.
            int cmp = compare(left, right);
            boolean result;
            switch (op) {
                case "==": result = cmp == 0; break;
                case "!=": result = cmp != 0; break;
                case "<": result = cmp < 0; break;
                case "<=": result = cmp <= 0; break;
                case ">": result = cmp > 0; break;
                default: result = cmp >= 0; break;
            }
            testCases.add(result);
            return result;
        }
        return left;
    }

    /**
     * A missing ")" is accepted: the inner result is returned and nothing more is consumed.
     */
    private Object unary(ArrayList testCases) {
        String token = peek();
        if ("!".equals(token)) {
            pos++;
            return !truth(unary(testCases));
        }
        if ("(".equals(token)) {
            pos++;
            Object inner = or(testCases);
            if (")".equals(peek())) {
                pos++;
            }
            return inner;
        }
        // Any other token, even an operator in operand position, becomes a literal. At end of
        // input pos still advances and "" is returned, which truth reads as false.
        pos++;
        return token == null ? "" : token;
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : null;
    }

    /**
     * Boolean results pass through unchanged. Anything else is true only when its text is "true"
     * in any case, so "1" and "yes" are false.
     */
    private static boolean truth(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return "true".equalsIgnoreCase(String.valueOf(value));
    }

    private static int compare(Object left, Object right) {
        String l = String.valueOf(left);
        String r = String.valueOf(right);
        try {
            return Double.compare(Double.parseDouble(l), Double.parseDouble(r));
        } catch (NumberFormatException e) {
            return l.compareTo(r);
        }
    }

    /**
     * Two-character operators are tried first so that "<=" is not split into "<" and "=". The trim
     * check rejects pairs such as "= " that occur inside the lookup string with its spaces.
     */
    private static List<String> tokenize(String text) {
        List<String> result = new ArrayList<String>();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (i + 1 < text.length() && "== != <= >= && ||".contains(text.substring(i, i + 2))
                    && text.substring(i, i + 2).trim().length() == 2) {
                result.add(text.substring(i, i + 2));
                i += 2;
            } else if ("()!<>".indexOf(c) >= 0) {
                result.add(String.valueOf(c));
                i++;
            } else {
                // A word runs until whitespace or an operator character. A lone =, & or | stops
                // the loop at once, and the i == start step turns it into a one-character token.
                int start = i;
                while (i < text.length() && !Character.isWhitespace(text.charAt(i))
                        && "()!<>=&|".indexOf(text.charAt(i)) < 0) {
                    i++;
                }
                if (i == start) {
                    i++;
                }
                result.add(text.substring(start, i));
            }
        }
        return result;
    }
}
