package com.draroren.robot.scripting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TokenParserImplTest {

    private final TokenParser p = TokenParserImpl.getParser();

    @Test
    void splitsCommandLines() {
        List<String> args = new ArrayList<>();
        // The command name keeps its case and parameter names are lowercased; quoted values lose
        // their escapes, and a word without '=' gets no map entry.
        Map<String, String> v = p.parse("Step \"My \\\"first\\\" step\" Pass Instruct=\"do it\" x=1", args);
        assertEquals(Arrays.asList("Step", "My \"first\" step", "pass", "instruct", "x"), args);
        assertEquals("do it", v.get("instruct"));
        assertEquals("1", v.get("x"));
        assertFalse(v.containsKey("pass"));
        args.clear();
        // With true, parameter names keep their case.
        assertEquals("v", p.parseParameters("Var MyVar=v a=\"b c\"", args, true).get("MyVar"));
        assertEquals(Arrays.asList("Var", "MyVar", "a"), args);
        args.clear();
        assertEquals("x", p.parse("Timer load=x", args).get("load"));
        assertEquals(Arrays.asList("Timer", "load"), args);
        assertEquals("Wait", p.parseCommandName("  Wait 5s"));
        // An unclosed quote is rejected.
        assertThrows(IllegalArgumentException.class, () -> p.parse("Log \"open", new ArrayList<>()));
    }

    @Test
    void parsesTimesNumbersAndExpressions() throws Exception {
        // A number without a unit is milliseconds; units ignore case, and negative times are
        // rejected.
        assertEquals(500L, p.parseTime("500", "t"));
        assertEquals(500L, p.parseTime("500ms", "t"));
        assertEquals(1500L, p.parseTime("1.5s", "t"));
        assertEquals(120000L, p.parseTime("2m", "t"));
        assertEquals(3600000L, p.parseTime("1H", "t"));
        assertThrows(SyntaxErrorException.class, () -> p.parseTime("abc", "t"));
        assertThrows(SyntaxErrorException.class, () -> p.parseTime("-1", "t"));
        ScriptingContext ctx = new ScriptingContextImpl();
        ctx.setVariable("a", "4");
        // Precedence: 2 + 3 × 4 = 14.
        assertEquals(14L, p.evaluateNumericExpression("2 + 3 * a", Long.class, ctx));
        // (1 - 2) % 3 is -1: the remainder takes the sign of the dividend, as in Java.
        assertEquals(-1, p.evaluateNumericExpression("(1 - 2) % 3", Integer.class, ctx));
        // With Double, 5/2 is 2.5 and not 2.
        assertEquals(2.5, p.evaluateNumericExpression("5/2", Double.class, ctx));
        assertEquals("b", assertThrows(UnresolvedVariableCallException.class,
                () -> p.evaluateNumericExpression("b+1", Long.class, ctx)).getVariableName());
        assertThrows(IllegalArgumentException.class, () -> p.evaluateNumericExpression("1+", Long.class, ctx));
        // a is "4", so 4 + 5 = 9.
        assertEquals(9, p.parseInteger("a+5", "n", ctx));
        assertThrows(SyntaxErrorException.class, () -> p.parseInteger("x", "n", ctx));
        // A missing h becomes 0, and spaces after commas are ignored.
        assertEquals(new java.awt.Rectangle(1, 22, 3, 0), p.parseRectangle("x:1, y:22,w:3", "r"));
        assertEquals("x:1,y:22,w:3,h:0", p.rectToString(p.parseRectangle("x:1,y:22,w:3,h:0", "r")));
        assertThrows(SyntaxErrorException.class, () -> p.parseRectangle("x:1,z:2", "r"));
    }
}
