/*
 * Launches the chip emulator as a separate JVM for one sample folder and reader port, then polls
 * the PC/SC reader until a card is seen. close stops that process and polls until the card is
 * gone, so another chip can use the same reader afterwards. Inserted wraps the same start and
 * close as JUnit 5 class-level callbacks.
 */
package com.talvadex;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Runs the chip stand-in (stubs/card/VirtualCard.java) on a card folder in one of vpcd's two
 * readers, and waits until pcscd sees the chip come and go.
 */
public class VirtualCardProcess implements AutoCloseable {

    /**
     * The base is the project.basedir system property when set, otherwise the parent of the
     * working directory.
     */
    public static final Path cards = Path.of(System.getProperty("project.basedir", ".."), "stubs", "card");
    /**
     * The constructor maps this port to reader "Virtual PCD 00 00". Any other port, including
     * secondReaderPort, maps to "Virtual PCD 00 01".
     */
    public static final int firstReaderPort = 35963;
    public static final int secondReaderPort = 35964;

    private final Process process;
    private final CardTerminal terminal;

    public VirtualCardProcess(Path folder, int port) throws Exception {
        // This uses the java launcher of the JVM running the tests. Passing a .java file runs the
        // emulator source directly, with no separate compile step.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // The emulator's stdout and stderr are merged and appended to virtual-card.log in the
        // working directory, so output from earlier runs is kept.
        process = new ProcessBuilder(java, cards.resolve("VirtualCard.java").toString(), folder.toString(), String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File("virtual-card.log"))).start();
        try {
            terminal = TerminalFactory.getInstance("PC/SC", null).terminals()
                    .getTerminal(port == firstReaderPort ? "Virtual PCD 00 00" : "Virtual PCD 00 01");
            waitForCard(true);
        } catch (Exception e) {
            process.destroyForcibly();
            throw e;
        }
    }

    public static VirtualCardProcess start(String sample, int port) throws Exception {
        return new VirtualCardProcess(cards.resolve(sample), port);
    }

    private void waitForCard(boolean present) throws Exception {
        // The deadline is 30 seconds with a check every 100 ms, which gives up to about 300 polls
        // before the exception.
        long deadline = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < deadline) {
            if (terminal.isCardPresent() == present) {
                return;
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("Chip did not " + (present ? "appear in " : "leave ") + terminal.getName());
    }

    @Override
    public void close() throws Exception {
        // The result of waitFor is not checked. The following waitForCard(false) is what confirms
        // that PC/SC has seen the chip leave.
        process.destroy();
        process.waitFor(10, TimeUnit.SECONDS);
        waitForCard(false);
    }

    /**
     * Keeps a sample chip inserted for the whole test class: {@code @RegisterExtension static Inserted ...}.
     */
    public static class Inserted implements BeforeAllCallback, AfterAllCallback {

        private final String sample;
        private final int port;
        private VirtualCardProcess chip;

        public Inserted(String sample, int port) {
            this.sample = sample;
            this.port = port;
        }

        @Override
        public void beforeAll(ExtensionContext context) throws Exception {
            chip = start(sample, port);
        }

        @Override
        public void afterAll(ExtensionContext context) throws Exception {
            // chip stays null when beforeAll threw, and then there is nothing to close.
            if (chip != null) {
                chip.close();
            }
        }
    }
}
