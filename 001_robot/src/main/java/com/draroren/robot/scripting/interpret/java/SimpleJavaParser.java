package com.draroren.robot.scripting.interpret.java;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * A simple parser of the structure of Java source: classes, blocks with their branches (try,
 * catch, finally, if, else) and statements, without the Java grammar. Comments and string and
 * character literals are skipped.
 */
class SimpleJavaParser {

    /**
     * The kinds of elements.
     */
    enum ElementType {
        /** A class, interface or enum body. */
        TYPE_CLASS,
        /** A block such as a method body, a loop or an if statement. */
        TYPE_BLOCK,
        /** A try statement with its catch and finally branches. */
        TYPE_TRY,
        /** A statement ending with a semicolon. */
        TYPE_STATEMENT
    }

    /**
     * An element of the source: its offsets [start, end), the words of its definition and, for
     * a block, the {definition start, opening brace} offsets of each branch.
     */
    static class JavaElement {

        /**
         * -1 while the element is open; after the whole text is read, elements still open get the
         * text length.
         */
        int start;
        int end = -1;
        ElementType type;
        Collection<String> literals = new ArrayList<>();
        /**
         * Each entry is {definition start, opening brace}, in text order. The first entry is added
         * when the element is created; catch, finally and else add more.
         */
        List<int[]> branchOffsets = new ArrayList<>();
        private JavaElement parent;
        private String name;
        /**
         * The parenthesis depth when the brace opened. It is restored when the element closes,
         * because the depth is reset to 0 inside the body. This keeps a brace inside parentheses,
         * such as an anonymous class in an argument list, from breaking the count outside it.
         */
        private int parenthesis;

        boolean isBlock() {
            return type != ElementType.TYPE_STATEMENT;
        }

        boolean isStatement() {
            return type == ElementType.TYPE_STATEMENT;
        }

        boolean contains(int offset) {
            return offset >= start && offset < end;
        }

        /** Returns whether the element lies within the range. */
        boolean isInside(int from, int to) {
            return from <= start && end <= to;
        }

        /** Returns the outermost statement among this element and its parents, or null. */
        JavaElement getTopmostParentStatement() {
            // Walks all the way up and keeps the last match, so an outer statement wins over an
            // inner one.
            JavaElement r = null;
            for (JavaElement p = this; p != null; p = p.parent) {
                if (p.isStatement()) {
                    r = p;
                }
            }
            return r;
        }

        boolean isInBranchDefinition(int offset) {
            return isInBranchDefinition(offset, null);
        }

        /** Returns whether the offset is in the definition of a branch, whose index goes to the array. */
        boolean isInBranchDefinition(int offset, int[] branchIndex) {
            for (int i = 0; i < branchOffsets.size(); i++) {
                int[] b = branchOffsets.get(i);
                // Both ends are inclusive, so the opening brace itself counts as part of the
                // definition.
                if (offset >= b[0] && offset <= b[1]) {
                    if (branchIndex != null) {
                        branchIndex[0] = i;
                    }
                    return true;
                }
            }
            return false;
        }

        /** Returns whether this element is a parent (at any level) of the other one. */
        boolean isParent(JavaElement el) {
            for (JavaElement p = el.parent; p != null; p = p.parent) {
                if (p == this) {
                    return true;
                }
            }
            return false;
        }

        boolean areOffsetsInDifferentBranches(int offset1, int offset2) {
            return branch(offset1) != branch(offset2);
        }

        /**
         * Relies on the ascending order of the branches. An offset before the first branch gives
         * -1.
         */
        private int branch(int offset) {
            int b = -1;
            for (int i = 0; i < branchOffsets.size() && branchOffsets.get(i)[0] <= offset; i++) {
                b = i;
            }
            return b;
        }

        /** Returns the nearest element (this one or a parent) that holds the other one. */
        JavaElement getCommonParent(JavaElement other) {
            for (JavaElement p = this; p != null; p = p.parent) {
                if (p == other || p.isParent(other)) {
                    return p;
                }
            }
            // Reached when the two elements share no ancestor.
            return null;
        }

        JavaElement getParent() {
            return parent;
        }

        /** Returns this element or its parent that is a child of the common parent with the other one. */
        JavaElement getSibling(JavaElement other) {
            JavaElement common = getCommonParent(other);
            for (JavaElement p = this; p != null; p = p.parent) {
                if (p.parent == common) {
                    return p;
                }
            }
            // Reached when the common parent is this element or null.
            return this;
        }

        ElementType getType() {
            return type;
        }

        /** Returns the name of a class or method, or null. */
        String getName() {
            return name;
        }

        @Override
        public String toString() {
            return type + (name == null ? "" : " " + name) + " [" + start + "," + end + ") " + literals;
        }
    }

    /**
     * Parses the text of a document.
     * @return the elements ordered by their start offsets, parents before children.
     */
    List<JavaElement> parse(Document doc) {
        String text;
        try {
            text = doc.getText(0, doc.getLength());
        } catch (BadLocationException ex) {
            return new ArrayList<>();
        }
        List<JavaElement> all = new ArrayList<>();
        Deque<JavaElement> stack = new ArrayDeque<>();
        List<String> words = new ArrayList<>();
        // closed is the element just ended by '}'. Only a following catch, finally or else may
        // reopen it; any other token clears it. reopened is the element waiting for the brace or
        // semicolon of its new branch.
        JavaElement closed = null, reopened = null;
        int defStart = -1, branchStart = -1, paren = 0, n = text.length(), i = 0;
        String method = null;
        while (i < n) {
            char c = text.charAt(i);
            // A space past the end, so a lone trailing '/' starts no comment.
            char next = i + 1 < n ? text.charAt(i + 1) : ' ';
            if (c == '/' && next == '/') {
                while (i < n && text.charAt(i) != '\n') {
                    i++;
                }
                continue;
            }
            if (c == '/' && next == '*') {
                int e = text.indexOf("*/", i + 2);
                // An unterminated block comment swallows the rest of the text.
                i = e < 0 ? n : e + 2;
                continue;
            }
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            if (Character.isJavaIdentifierStart(c)) {
                int s = i;
                while (i < n && Character.isJavaIdentifierPart(text.charAt(i))) {
                    i++;
                }
                String w = text.substring(s, i);
                // The branch keyword pushes the closed element back on the stack, so the branch
                // body's children get it as parent.
                if (closed != null && (w.equals("catch") || w.equals("finally") || w.equals("else"))) {
                    stack.push(closed);
                    closed.literals.add(w);
                    closed.end = -1;
                    reopened = closed;
                    branchStart = s;
                } else if (reopened == null) {
                    if (defStart < 0) {
                        defStart = s;
                    }
                    words.add(w);
                }
                closed = null;
                continue;
            }
            closed = null;
            if (c == '"' || c == '\'') {
                if (defStart < 0 && reopened == null) {
                    defStart = i;
                }
                // Stops on the closing quote, which the common increment then passes. A backslash
                // skips the escaped character, and an unterminated literal runs to the end.
                for (i++; i < n && text.charAt(i) != c; i++) {
                    if (text.charAt(i) == '\\') {
                        i++;
                    }
                }
            } else if (c == '(') {
                if (paren == 0 && !words.isEmpty()) {
                    // The last word before the first top-level parenthesis, e.g. "run" in "void
                    // run() {" or "if" in "if (x) {".
                    method = words.get(words.size() - 1);
                }
                paren++;
            } else if (c == ')') {
                paren--;
            } else if (c == '{') {
                // The brace counts as a branch only while the reopened element is still on top of
                // the stack.
                if (reopened != null && reopened == stack.peek()) {
                    reopened.branchOffsets.add(new int[]{branchStart, i});
                    reopened.parenthesis = paren;
                } else {
                    JavaElement e = new JavaElement();
                    // A bare block with no definition starts at its brace.
                    e.start = defStart < 0 ? i : defStart;
                    e.literals.addAll(words);
                    if (words.contains("class") || words.contains("interface") || words.contains("enum")) {
                        e.type = ElementType.TYPE_CLASS;
                        // indexOf gives -1 for an absent keyword, so the maximum picks the one
                        // that is present.
                        int k = Math.max(words.indexOf("class"), Math.max(words.indexOf("interface"), words.indexOf("enum")));
                        e.name = k + 1 < words.size() ? words.get(k + 1) : null;
                    } else {
                        e.type = !words.isEmpty() && words.get(0).equals("try") ? ElementType.TYPE_TRY : ElementType.TYPE_BLOCK;
                        e.name = method;
                    }
                    e.parent = stack.peek();
                    e.parenthesis = paren;
                    e.branchOffsets.add(new int[]{e.start, i});
                    all.add(e);
                    stack.push(e);
                }
                reopened = null;
                words.clear();
                defStart = -1;
                method = null;
                paren = 0;
            } else if (c == '}') {
                // An unmatched '}' is ignored.
                if (!stack.isEmpty()) {
                    closed = stack.pop();
                    closed.end = i + 1;
                    paren = closed.parenthesis;
                }
                words.clear();
                defStart = -1;
                i++;
                continue;
            } else if (c == ';' && paren == 0) {
                // A branch without braces, as in "else return x;", ends at its semicolon. It stays
                // closed, so a further else can chain onto it.
                if (reopened != null && reopened == stack.peek()) {
                    stack.pop();
                    reopened.end = i + 1;
                    paren = reopened.parenthesis;
                    closed = reopened;
                    reopened = null;
                } else if (defStart >= 0) {
                    JavaElement e = new JavaElement();
                    e.start = defStart;
                    e.end = i + 1;
                    e.type = ElementType.TYPE_STATEMENT;
                    e.literals.addAll(words);
                    e.parent = stack.peek();
                    all.add(e);
                }
                words.clear();
                defStart = -1;
                method = null;
            } else if (defStart < 0 && reopened == null) {
                defStart = i;
            }
            i++;
        }
        for (JavaElement e : all) {
            if (e.end < 0) {
                e.end = n;
            }
        }
        // On equal starts the longer element comes first, so a parent precedes a child starting at
        // the same offset.
        all.sort((a, b) -> a.start != b.start ? Integer.compare(a.start, b.start) : Integer.compare(b.end, a.end));
        return all;
    }
}
