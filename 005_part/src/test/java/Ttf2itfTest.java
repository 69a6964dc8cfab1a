/*
 * Runs the ttf2itf converter in a child JVM with this test's classpath and checks the text it
 * writes. It checks the header and closing lines, the number of outlines per character, the effect
 * of the stroke tolerance on the point count, and the usage text and exit status for bad
 * arguments. run captures the console and exit status, convert adds the font arguments and reads
 * the output back, and outlines picks one character's geometry objects from that output.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs ttf2itf as its command does, with DejaVu Sans from Debian's fonts-dejavu-core.
 */
class Ttf2itfTest {
    @TempDir
    Path dir;
    String console;

    private int run(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(
            System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-cp", System.getProperty("java.class.path"), "ttf2itf"));
        cmd.addAll(Arrays.asList(args));
        Path out = dir.resolve("console.txt");
        // stderr is merged into stdout and written to a file, so console holds all output of the
        // last run for assertion messages; each run overwrites that file.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out.toFile()).start();
        int status = p.waitFor();
        console = Files.readString(out);
        return status;
    }

    private List<String> convert(String style, String name, String... more) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList("-font", "DejaVu Sans", "-style", style,
            "-output", dir.resolve(name).toString()));
        args.addAll(Arrays.asList(more));
        assertEquals(0, run(args.toArray(new String[0])), console);
        // The output is read as ASCII and split at CRLF line ends, so each list entry is one line.
        return Arrays.asList(new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.US_ASCII).split("\r\n"));
    }

    /** The geometry objects of a character: the lines from each "OBJE n ch" up to its ELIN. */
    private static List<List<String>> outlines(List<String> itf, int ch) {
        List<List<String>> objects = new ArrayList<>();
        int start = itf.indexOf("TABL FontChar_Surface_Geometry");
        for (int i = start; i < itf.size(); i++) {
            String[] w = itf.get(i).split(" ");
            // ch is compared as its decimal code, so 'O' matches OBJE lines whose third word is
            // 79; requiring exactly three words leaves out longer OBJE lines.
            if (w[0].equals("OBJE") && w.length == 3 && w[2].equals("" + ch)) {
                List<String> o = new ArrayList<>();
                while (!itf.get(++i).equals("ELIN")) o.add(itf.get(i));
                objects.add(o);
            }
        }
        return objects;
    }

    @Test
    void plainAndBoldWriteTheSymbologyTables() throws Exception {
        for (String style : new String[] {"plain", "bold"}) {
            List<String> itf = convert(style, style + ".itf");
            assertEquals(Arrays.asList("SCNT", "DejaVu Sans " + style + " Font", "////", "MTID ExtendedSymbology",
                "MODL ExtendedSymbology", "TOPI ExtendedSigns", "TABL Font", "OBJE 1 DejaVu Sans 1 0.333", "ETAB",
                "TABL FontChar"), itf.subList(0, 10));
            assertTrue(itf.contains("TABL FontChar_Surface"));
            assertEquals(Arrays.asList("ETAB", "ETOP", "EMOD", "ENDE"), itf.subList(itf.size() - 4, itf.size()));
            // O has an outer and an inner contour, i has a stem and a dot, l has one contour, and
            // the space has none.
            assertEquals(2, outlines(itf, 'O').size());
            assertEquals(1, outlines(itf, 'l').size());
            assertEquals(2, outlines(itf, 'i').size());
            assertEquals(0, outlines(itf, ' ').size());
        }
    }

    @Test
    void aSmallerToleranceGivesMorePoints() throws Exception {
        int coarse = outlines(convert("plain", "coarse.itf", "-stroke_tol", "0.01"), 'O').get(0).size();
        int fine = outlines(convert("plain", "fine.itf", "-stroke_tol", "0.0001"), 'O').get(0).size();
        // A tolerance of 0.0001 must give more points in O's first outline than a tolerance of
        // 0.01.
        assertTrue(fine > coarse, fine + " <= " + coarse);
    }

    @Test
    void badArgumentsShowTheUsage() throws Exception {
        // No arguments, a missing -output, and an unknown style must each exit with 1 and print
        // the usage text.
        String[][] bad = {
            {},
            {"-font", "DejaVu Sans", "-style", "plain"},
            {"-font", "DejaVu Sans", "-style", "wide", "-output", dir.resolve("x.itf").toString()},
        };
        for (String[] args : bad) {
            assertEquals(1, run(args));
            assertTrue(console.contains("usage: ttf2itf -font <font>"), console);
        }
    }
}
