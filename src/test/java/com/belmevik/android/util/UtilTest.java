/*
 * Checks the one- to four-argument let overloads of UtilKt. The closure runs only when no argument
 * is null, and the runs list keeps the order of the calls.
 */
package com.belmevik.android.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.junit.Test;

public class UtilTest {

    @Test
    public void letRunsItsClosureOnlyWhenEveryArgumentIsNonNull() {
        List<String> runs = new ArrayList<>();
        UtilKt.let("a", a -> runs.add(a));
        UtilKt.let("a", "b", (a, b) -> { runs.add(a + b); return Unit.INSTANCE; });
        UtilKt.let("a", "b", "c", (a, b, c) -> { runs.add(a + b + c); return Unit.INSTANCE; });
        UtilKt.let("a", "b", "c", "d", (a, b, c, d) -> { runs.add(a + b + c + d); return Unit.INSTANCE; });
        // Each null case would add x, so any extra element means a closure ran with a null
        // argument.
        UtilKt.let(null, a -> runs.add("x"));
        UtilKt.let("a", null, (a, b) -> { runs.add("x"); return Unit.INSTANCE; });
        UtilKt.let("a", "b", null, (a, b, c) -> { runs.add("x"); return Unit.INSTANCE; });
        UtilKt.let("a", "b", "c", null, (a, b, c, d) -> { runs.add("x"); return Unit.INSTANCE; });
        assertEquals(List.of("a", "ab", "abc", "abcd"), runs);
    }
}
