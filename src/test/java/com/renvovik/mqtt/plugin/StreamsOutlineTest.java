/*
 * Checks that the static helpers of StreamsKtExternalSyntheticApiModelOutline0 build file system
 * exceptions and an SNI host name from exactly the arguments given. It also checks that
 * getFromCache returns one cached value per class from a ClassValueCtorCache$cache$1.
 */
package com.renvovik.mqtt.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.nio.file.FileSystemException;
import java.nio.file.NoSuchFileException;
import java.util.List;

import kotlin.streams.jdk8.StreamsKtExternalSyntheticApiModelOutline0;
import kotlinx.coroutines.internal.ClassValueCtorCache$cache$1;

import org.junit.Test;

public class StreamsOutlineTest {

    @Test
    public void helpersBuildFromTheirArgumentsAndTheCacheKeepsOneValuePerClass() {
        FileSystemException exception = StreamsKtExternalSyntheticApiModelOutline0.newFileSystemException("a", "b", "why");
        assertEquals(List.of("a", "b", "why"), List.of(exception.getFile(), exception.getOtherFile(), exception.getReason()));
        exception = StreamsKtExternalSyntheticApiModelOutline0.newNoSuchFileException("c", "d", "gone");
        // The second helper's declared type is FileSystemException, but it must build a
        // NoSuchFileException.
        assertEquals(NoSuchFileException.class, exception.getClass());
        assertEquals(List.of("c", "d", "gone"), List.of(exception.getFile(), exception.getOtherFile(), exception.getReason()));
        assertEquals("broker.local", StreamsKtExternalSyntheticApiModelOutline0.newSniHostName("broker.local").getAsciiName());

        // A ClassValue computes its value once per class and hands back the same object
        // afterwards, so both lookups must return the identical array.
        ClassValueCtorCache$cache$1 cache = new ClassValueCtorCache$cache$1();
        Object first = StreamsKtExternalSyntheticApiModelOutline0.getFromCache(cache, StringBuilder.class);
        assertSame(first, StreamsKtExternalSyntheticApiModelOutline0.getFromCache(cache, StringBuilder.class));
        // getFromCache reads through the ClassValue itself, so a direct get gives the same object.
        assertSame(cache.get(StringBuilder.class), first);
    }
}
