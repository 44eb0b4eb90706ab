// Stand-in for Minecraft's Util.
package net.minecraft.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Util {
    private static final ExecutorService IO_POOL = Executors.newCachedThreadPool(Thread.ofPlatform().daemon().name("IO-Worker-", 1).factory());
    private static final DateTimeFormatter FILENAME_DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss");

    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    public static ExecutorService ioPool() {
        return IO_POOL;
    }

    public static String getFilenameFormattedDateTime() {
        return LocalDateTime.now().format(FILENAME_DATE_TIME);
    }
}
