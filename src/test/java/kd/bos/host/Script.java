package kd.bos.host;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** Runs host console lines and returns the printed "result:"/"error:" lines, as a user reads them. */
public final class Script {
    private Script() {
    }

    public static List<String> run(String... lines) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new Console(new PrintStream(bytes, true, StandardCharsets.UTF_8)).run(Arrays.asList(lines));
        return Arrays.stream(bytes.toString(StandardCharsets.UTF_8).split("\n"))
                .filter(l -> !l.startsWith("> ")).collect(Collectors.toList());
    }

    /** The last line the script printed. */
    public static String last(String... lines) {
        List<String> out = run(lines);
        return out.get(out.size() - 1);
    }
}
