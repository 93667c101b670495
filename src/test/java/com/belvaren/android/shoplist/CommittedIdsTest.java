/*
 * Checks that the resource ids aapt wrote into a separate R.java source match the R classes
 * compiled into the tests, and that the library package's R holds the same values. The first test
 * reads the generated source line by line and remembers the current inner class. It compares each
 * int constant by reflection, then makes a second regex pass over the whole file for styleable
 * arrays. Every mismatch is collected, so a single failure lists all of them.
 */
package com.belvaren.android.shoplist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;

/** aapt's own R (target/aapt-r, never compiled) must give every resource its committed id. */
public class CommittedIdsTest {
    /**
     * Inner-class header; its group names the resource type, which picks the R$type class to
     * compare against.
     */
    private static final Pattern CLASS = Pattern.compile("public static final class (\\w+) \\{");
    /**
     * An int constant written in hex or decimal; Integer.decode reads both forms, for example 0x1f
     * gives 31.
     */
    private static final Pattern INT = Pattern.compile("public static final int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+);");
    /**
     * An int[] initializer; [^}]* keeps a match inside one pair of braces, and because it also
     * matches line breaks, it can cover an array written over several lines.
     */
    private static final Pattern ARRAY = Pattern.compile("public static final int\\[\\] (\\w+) = \\{([^}]*)\\};");

    @Test
    public void aaptIdsEqualCommittedIds() throws Exception {
        Path aaptR = Paths.get("target/aapt-r/com/belvaren/android/shoplist/R.java");
        assertTrue("aapt did not run: " + aaptR.toAbsolutePath(), Files.exists(aaptR));
        String type = null;
        List<String> problems = new ArrayList<>();
        for (String line : Files.readAllLines(aaptR, StandardCharsets.UTF_8)) {
            Matcher c = CLASS.matcher(line);
            if (c.find()) {
                type = c.group(1);
                continue;
            }
            Matcher m = INT.matcher(line);
            // Int constants inside styleable are not compared here; only the styleable arrays are
            // checked, in the pass below.
            if (m.find() && !"styleable".equals(type)) {
                try {
                    // Reads the static field of the committed R's inner class that has the same
                    // type name. A missing class or field is recorded as a problem, not thrown.
                    int committed = Class.forName("com.belvaren.android.shoplist.R$" + type).getField(m.group(1)).getInt(null);
                    if (committed != Integer.decode(m.group(2))) {
                        problems.add(type + "/" + m.group(1) + " aapt=" + m.group(2) + " committed=0x" + Integer.toHexString(committed));
                    }
                } catch (NoSuchFieldException | ClassNotFoundException e) {
                    problems.add(type + "/" + m.group(1) + " is in res/ but not in the committed R");
                }
            }
        }
        // A whole-file pass, because an initializer spread over several lines can never match in
        // the per-line loop.
        Matcher a = ARRAY.matcher(new String(Files.readAllBytes(aaptR), StandardCharsets.UTF_8));
        while (a.find()) {
            List<Integer> aaptIds = new ArrayList<>();
            for (String v : a.group(2).split(",")) {
                // Blank pieces are skipped, so an empty initializer or a trailing comma adds no
                // element.
                if (!v.trim().isEmpty()) aaptIds.add(Integer.decode(v.trim()));
            }
            // Unlike the int pass, a styleable array that is missing from the committed R throws
            // NoSuchFieldException and fails the test at once.
            int[] committed = (int[]) R.styleable.class.getField(a.group(1)).get(null);
            List<Integer> c = new ArrayList<>();
            for (int v : committed) c.add(v);
            if (!c.equals(aaptIds)) problems.add("styleable/" + a.group(1) + " aapt=" + aaptIds + " committed=" + c);
        }
        // Comparing against the empty string puts every problem, one per line, into the failure
        // message.
        assertEquals("", String.join("\n", problems));
    }

    @Test
    public void libCopyOfREqualsMainR() throws Exception {
        // Walks only the main R's inner classes and fields, so extra entries in the library R go
        // unnoticed. Arrays are compared element by element and all other values with equals.
        for (Class<?> inner : R.class.getDeclaredClasses()) {
            Class<?> other = Class.forName("com.belvaren.shoppinglist.lib.R$" + inner.getSimpleName());
            for (Field f : inner.getFields()) {
                Object mine = f.get(null);
                Object theirs = other.getField(f.getName()).get(null);
                if (mine instanceof int[]) {
                    assertTrue(f.getName(), Arrays.equals((int[]) mine, (int[]) theirs));
                } else {
                    assertEquals(inner.getSimpleName() + "/" + f.getName(), mine, theirs);
                }
            }
        }
    }
}
