/*
 * Tests WinService end to end by running it in a separate java process, because stop and the usage
 * handler end the JVM and would otherwise end the test runner. Each test hands a command and a
 * service class to launch, then checks the child's exit status, stdout and stderr.
 */
package gartelix.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Runs WinService in a child JVM as a user does: stop and the usage handler end the JVM.
 */
public class WinServiceTest
{
    /**
     * Service with a main method; it prints its arguments so the test can see they were passed
     * through unchanged.
     */
    public static class Echo
    {
        public static void main(String[] args)
        {
            System.out.println("echo " + String.join(" ", args));
        }
    }

    public static class Task implements Runnable
    {
        public void run()
        {
            System.out.println("task ran");
        }
    }

    /**
     * Service whose run asks WinService to stop this same service inside the child JVM.
     */
    public static class Stopper implements Runnable
    {
        public void run()
        {
            WinService.main(new String[]{"stop", Stopper.class.getName()});
            // Reached only if the stop call returns; stopEndsTheServiceJvm expects this line never
            // to print.
            System.out.println("after stop");
        }
    }

    /** Returns the exit status, stdout and stderr of WinService run with these arguments. */
    private static String[] launch(String... args) throws Exception
    {
        File out = File.createTempFile("out", ".txt");
        File err = File.createTempFile("err", ".txt");
        // Uses the running JVM's java binary and the target class folders relative to the working
        // directory, so the tests must run from the project root.
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", "target/classes" + File.pathSeparator + "target/test-classes", WinService.class.getName()));
        cmd.addAll(Arrays.asList(args));
        // waitFor blocks until the child exits. Writing output to files instead of pipes keeps the
        // child from stalling on a full pipe buffer.
        int status = new ProcessBuilder(cmd).redirectOutput(out).redirectError(err).start().waitFor();
        return new String[]{String.valueOf(status), new String(Files.readAllBytes(out.toPath())),
                new String(Files.readAllBytes(err.toPath()))};
    }

    private static void checkStarts(String cmd) throws Exception
    {
        String[] r = launch(cmd, Echo.class.getName(), "a", "b");
        // Stderr is the failure message, so a failed start shows the child's error.
        assertEquals(r[2], "0", r[0]);
        assertTrue(r[1], r[1].contains("Start " + Echo.class.getName() + ".main([a, b])"));
        assertTrue(r[1], r[1].contains("echo a b"));

        r = launch(cmd, Task.class.getName());
        assertEquals(r[2], "0", r[0]);
        assertTrue(r[1], r[1].contains("Start " + Task.class.getName() + ".run()"));
        assertTrue(r[1], r[1].contains("task ran"));
    }

    @Test
    public void startCallsMainOrRun() throws Exception
    {
        checkStarts("start");
    }

    @Test
    public void runCallsMainOrRun() throws Exception
    {
        checkStarts("run");
    }

    @Test
    public void stopEndsTheServiceJvm() throws Exception
    {
        String[] r = launch("start", Stopper.class.getName());
        assertEquals(r[2], "0", r[0]);
        assertTrue(r[1], r[1].contains("Stop " + Stopper.class.getName()));
        assertFalse(r[1], r[1].contains("after stop"));
    }

    @Test
    public void badCommandsPrintUsage() throws Exception
    {
        // The four cases are an unknown command, a missing class name, an unknown class, and Echo
        // with no arguments. Each must exit with status 1, print usage on stderr and start
        // nothing.
        String[][] cases = {{"bogus", "x"}, {"start"}, {"start", "no.such.Service"}, {"start", Echo.class.getName()}};
        for(String[] args : cases)
        {
            String[] r = launch(args);
            assertEquals(r[2], "1", r[0]);
            assertTrue(r[2], r[2].contains("Usage: " + WinService.class.getName()));
            assertFalse(r[1], r[1].contains("Start"));
        }
    }
}
