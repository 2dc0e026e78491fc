/*
 * Starts the Spring Boot application with scheduling enabled, after printing a version banner and
 * pointing the JNA library path at the CRT folder. If startup throws, the cause chain is checked
 * first. A chain holding a class whose name includes SilentExitException is rethrown untouched.
 * Any other throwable first gets a boxed diagnosis on standard error and is then rethrown, so
 * startup fails with the original error either way.
 */
package com.talvadex;

import lombok.RequiredArgsConstructor;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
@RequiredArgsConstructor
public class ActaApplication {

    private static ConfigurableApplicationContext context;

    public static void main(String[] args) throws Exception {
        System.out.println("You are using version -1.0  -21-6-2025");
        // Set before SpringApplication.run so that native libraries loaded through JNA are looked
        // up in ./CRT. The path is relative to the working directory, so it depends on the folder
        // the process is started from.
        System.setProperty("jna.library.path", "./CRT");

        try {
            SpringApplication.run(ActaApplication.class, args);
        } catch (Throwable t) {
            // Check for SilentExitException anywhere in the cause chain
            if (isSilentExit(t)) {
                throw t; // Re-throw silent exits without printing a diagnosis
            }
            
            printStartupFailure(t);
            // Re-throw the exception so startup still fails
            throw t;
        }
    }

    /**
     * Follows getCause links outward from the thrown object and matches on the class name text
     * rather than on a type. Returns false when the chain ends without a match.
     */
    private static boolean isSilentExit(Throwable t) {
        Throwable current = t;
        while (current != null) {
            if (current.getClass().getName().contains("SilentExitException")) {
                return true;
            }
            current = current.getCause();
        }
        return false;
    }

    /**
     * Prints a header naming the top-level throwable, then tests each cause's message in chain
     * order against two known patterns. The first match prints its diagnosis and ends the scan, so
     * at most one diagnosis appears. The generic hint is printed only when nothing matched.
     */
    private static void printStartupFailure(Throwable t) {
        System.err.println("========================================================================");
        System.err.println("                     ACTA SERVICE STARTUP FAILURE                       ");
        System.err.println("========================================================================");
        System.err.println("An error occurred during application startup: " + t.toString());

        // Walk the cause chain to provide a better recommendation
        Throwable cause = t;
        boolean found = false;
        while (cause != null) {
            String message = cause.getMessage();
            if (message != null) {
                // The logging case needs either the Logback phrase alone, or both
                // "FileNotFoundException" and "spring.log" in the same message. A message holding
                // only one of those two falls through to the port test.
                if (message.contains("Logback configuration error") || (message.contains("FileNotFoundException") && message.contains("spring.log"))) {
                    System.err.println("\nDIAGNOSIS: LOGGING PERMISSION ERROR");
                    System.err.println("The service does not have permission to write to the default log file in C:\\Windows\\TEMP.");
                    System.err.println("RECOMMENDED ACTION:");
                    System.err.println("1. Run the application/service with Administrator privileges.");
                    System.err.println("2. Or configure a writable log path (e.g., using -Dlogging.file.name=\"C:\\path\\to\\your\\logs\\startup.log\").");
                    found = true;
                    break;
                } else if (message.contains("Port already in use") || message.contains("Address already in use") || cause.getClass().getName().contains("PortInUseException")) {
                    System.err.println("\nDIAGNOSIS: PORT ALREADY IN USE");
                    // The port number here is fixed wording and is not read from the running
                    // configuration.
                    System.err.println("Another service or process is already using the port configured for this application (default: 8020).");
                    System.err.println("RECOMMENDED ACTION:");
                    System.err.println("1. Stop the other process currently using port 8020.");
                    System.err.println("2. Or change the application port by adding --server.port=NEW_PORT to the start arguments.");
                    found = true;
                    break;
                }
            }
            cause = cause.getCause();
        }

        // found stays false when the whole chain was walked without a match, including a chain
        // where every message is null.
        if (!found) {
            System.err.println("\nRECOMMENDED ACTION:");
            System.err.println("Please check if the required drivers, JNA libraries (in ./CRT), or port settings are configured correctly.");
        }
        System.err.println("========================================================================");
    }

}
